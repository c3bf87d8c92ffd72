/*
 * Holds the settings an ArtworkFeedView is given when it is built: its starting position and
 * preloaded page state, page size, display-mode flags, and the optional bridge and repository it
 * works through. Every field is a plain mutable value with a default, so anything the caller
 * leaves unset keeps that default.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.tencent.kuikly.core.base.ComposeAttr

/**
 * ArtworkFeedView 属性定义
 */
class ArtworkFeedViewAttr : ComposeAttr() {
    /** 初始位置 */
    var initialIndex: Int = 0
    /**
     * Null by default, so it stays unset when a caller passes no preloaded items.
     */
    var initialItemsJson: String? = null
    var initialLoadedPage: Int = 0
    var initialHasNext: Boolean = true
    var shareKey: String = ""
    var followType: String = "FOLLOW_TYPE_UNKNOWN"
    var mediaTab: String = "all"  // 媒体类型
    var accountId: String = ""
    var pageSource: String = ""
    /** 页面宽度 */
    var pageViewWidth: Float = 0f
    /** 页面高度 */
    var pageViewHeight: Float = 0f
    /** 初始 taskType */
    private var taskType: String = ""
    /** 事件桥接，可选 */
    var bridgeModule: BridgeModule? = null
    /** 是否展示收藏按钮相关样式 */
    var showCollectButton: Boolean = false
    /** 进入来源 */
    var enterSource: String = ArtworkDetailEnterSource.ARTWORK_LIST.value
    /** 当前用户是否为作品作者 */
    var isOwnArtwork: Boolean = false
    /** isOwnArtwork 是否已解析完成 */
    var isOwnArtworkResolved: Boolean = false
    /** 是否为唯一分享弹层模式 */
    var isSingleShareMode: Boolean = false

    /** 作品仓库 */
    var repository: ArtworkRepository? = null
}
