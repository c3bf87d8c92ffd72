/*
 * Builds a marker's body: MarkerBoxAttr places it from the page's view model, MarkerEvents
 * attaches its handlers, and MarkerBadge draws the inner circle.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class MarkerBody(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(MarkerBoxAttr(page, marker))
        view.event(MarkerEvents(page, marker))
        view.View(MarkerBadge(marker))
    }
}
