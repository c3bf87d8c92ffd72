/*
 * Holds the settings a host sets on the tab pager: the top slot, the bridge module, sizes,
 * paddings, flags and keys. It also carries values the host cannot reassign.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.base.ComposeAttr
import com.tencent.kuikly.core.base.ViewContainer

/**
 * primaryTabs is built from defaultInspirationPrimaryTabs when each instance is created. Like
 * loadMoreRemainingItemCount, it is a val, so every instance starts with the two default primary
 * tabs and a load-more threshold of 8.
 */
class InspirationTabPagerAttr : ComposeAttr() {

    /**
     * 主 Tab 初始是否处于选中态。
     */
    var mainTabInitiallySelected: Boolean = true

    /**
     * 灵感榜单顶部插槽。
     */
    var inspirationTopView: (ViewContainer<*, *>.() -> Unit)? = null

    /**
     * 宿主注入的 BridgeModule 实例。
     */
    var bridgeModule: BridgeModule? = null

    /**
     * 面板总高度。
     */
    var containerHeight: Float = 0f

    /**
     * 顶部预留空间（标签行之上），默认 0。
     */
    var contentTopPadding: Float = 0f

    /**
     * 是否开启摇晃交互。
     */
    var shakeEnabled: Boolean = false

    /**
     * 悬停时顶部预留高度，默认 0。
     */
    var hoverPaddingTop: Float = 0f

    /** 是否为底部安全区预留占位 */
    var reserveBottomSafeArea: Boolean = true

    /**
     * 灵感榜单本地配置的两级 Tab 数据。
     */
    val primaryTabs: List<InspirationPrimaryTabConfig> = defaultInspirationPrimaryTabs()

    /**
     * 是否展示“创意榜单”Tab，默认 true。
     */
    var showHotAssetsTab: Boolean = true

    /**
     * 摇晃提示的本地防重 key，默认空。
     */
    var shakeHintStorageKey: String = ""

    /** 宿主页面来源，默认空。 */
    var pageSource: String = ""

    /**
     * 剩余条目数达到此值时触发加载更多。
     */
    val loadMoreRemainingItemCount: Int = 8
}
