package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.tencent.kuikly.core.views.ScrollParams

/** 吸顶 Tab section 的上下文，以函数形式提供状态读取与选择回调。 */
data class AssetHomeStickyTabsSectionContext(
    val pageViewWidth: () -> Float,
    val stickyTabsWidth: () -> Float,
    val updateStickyTabsHeight: (Float) -> Unit,
    val availableTopTabs: () -> List<AssetHomeTopTab>,
    val currentTopTab: () -> AssetHomeTopTab,
    val topTabsScrollParams: () -> ScrollParams,
    val stickyTopTabWidth: () -> Float,
    val requestSelectTopTab: (AssetHomeTopTab) -> Unit,
    val currentMediaTabs: () -> List<AssetHomeMediaTab>,
    val currentMediaTab: () -> AssetHomeMediaTab,
    val mediaTabsScrollParams: () -> ScrollParams,
    val requestSelectMediaTab: (AssetHomeMediaTab) -> Unit,
    val sourceFilterLabel: () -> String,
    val requestOpenSourceFilter: () -> Unit,
    val isSourceFilterVisible: () -> Boolean,
)
