/*
 * Forwards the pager's scroll and page-change events to the sheet view, which does the handling.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

internal class FilterBottomSheetPageListEvent(
    private val ctx: FilterBottomSheetView,
) : (PageListEvent) -> Unit {
    override fun invoke(event: PageListEvent) {
        event.scroll { params -> ctx.dispatchPageListScroll(params) }
        // Falls back to the current active tab index when params is not a JSONObject or lacks
        // "index", so a malformed event re-reports the current tab.
        event.pageIndexDidChanged { params ->
            ctx.dispatchPageIndexChanged((params as? JSONObject)?.optInt("index", ctx.activeTabIndex()) ?: ctx.activeTabIndex())
        }
    }
}
