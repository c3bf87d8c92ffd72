/*
 * Handles swipes in one primary tab's secondary PageList, mapping the page index to a secondary
 * tab config. It filters programmatic jumps, rebuilds the selected key when it changes, fetches
 * that tab's first page by its data tab index and reports exposure.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

/**
 * 二级横滑事件处理器，index 映射到真实的二级 tab
 */
internal class SecondaryPageListEventHandler(
    private val view: InspirationTabPagerView,
    private val primaryIndex: Int,
    private val secondaryTabs: List<InspirationSecondaryTabConfig>
) : (PageListEvent) -> Unit {
    override fun invoke(event: PageListEvent) {
        event.pageIndexDidChanged { data ->
            val secondaryIndex = (data as? JSONObject)?.optInt("index", 0) ?: 0
            // 程序化切换时只认目标页，忽略中间页的回调
            val pending = view.pendingSecondaryPageIndexes[primaryIndex]
            // With a pending target of 3 reached from page 0, callbacks for pages 1 and 2 are
            // dropped.
            if (pending != null && secondaryIndex != pending) {
                return@pageIndexDidChanged
            }
            if (pending != null && pending == secondaryIndex) {
                view.pendingSecondaryPageIndexes.remove(primaryIndex)
            }
            // An index beyond the tabs list ends handling with no fetch or exposure report.
            val key = secondaryTabs.getOrNull(secondaryIndex)?.key ?: return@pageIndexDidChanged
            if (view.selectedSecondaryTabKeys.getOrNull(primaryIndex) != key) {
                view.rebuildSecondaryTabKeys(primaryIndex, key)
            }
            // 二级tab切换后使用底层数据 index 拉取数据
            secondaryTabs.getOrNull(secondaryIndex)?.let { secondaryTab ->
                view.fetchFirstPageIfNeeded(secondaryTab.dataTabIndex)
            }
            view.reportPageExposureIfNeeded()
        }
    }
}
