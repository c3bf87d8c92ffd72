/*
 * Connects the paged list's drag, scroll-end and page-change events to the preview page. The drag
 * flag changes only when this item is the active one, so lists for other items leave the shared
 * nineGridHorizontalDragging flag untouched. Page changes are forwarded whether or not the item is
 * active.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

internal class NineGridPreviewEvent(
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val pageWidth: Float
) : (PageListEvent) -> Unit {
    override fun invoke(pageListEvent: PageListEvent) {
        pageListEvent.dragBegin { params ->
            if (ctx.isActiveItem(item)) {
                ctx.nineGridHorizontalDragging = true
            }
        }
        pageListEvent.dragEnd { params ->
            if (ctx.isActiveItem(item)) {
                ctx.nineGridHorizontalDragging = false
            }
        }
        // scrollEnd also clears the flag, so either of the two end events resets it.
        pageListEvent.scrollEnd { params ->
            if (ctx.isActiveItem(item)) {
                ctx.nineGridHorizontalDragging = false
            }
        }
        pageListEvent.pageIndexDidChanged { params ->
            ctx.handleNineGridPageChanged(
                item = item,
                pageIndex = (params as? JSONObject)?.optInt("index", ctx.nineGridPageIndex) ?: ctx.nineGridPageIndex,
                pageWidth = pageWidth
            )
        }
    }
}
