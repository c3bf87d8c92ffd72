/*
 * Reacts to primary page swipes: on a changed index it stores the new tab index and starts shake
 * detection on the AI square tab, stopping it on any other tab.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

/**
 * 横向轮播事件处理器
 */
internal class PageListEventHandler(
    private val view: InspirationTabPagerView
) : (PageListEvent) -> Unit {
    override fun invoke(event: PageListEvent) {
        event.pageIndexDidChanged { data ->
            val index = (data as? JSONObject)?.optInt("index", 0) ?: 0
            if (view.currentPrimaryTabIndex != index) {
                view.currentPrimaryTabIndex = index
                // 切换Tab时，根据是否为AI广场tab决定是否启动摇一摇检测
                if (view.isAiSquareTab()) {
                    view.startShakeDetection()
                } else {
                    view.stopShakeDetection()
                }
            }
            // Runs even when the index did not change.
            view.reportPageExposureIfNeeded()
        }
    }
}
