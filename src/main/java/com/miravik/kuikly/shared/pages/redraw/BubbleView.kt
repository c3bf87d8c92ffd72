/*
 * Assembles one marker's bubble: the frame attributes and the click, long-press and pan handlers,
 * then the tail and the body as child views, added in that order.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class BubbleView(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(BubbleFrameAttr(page, marker))
        view.event(MarkerEvents(page, marker))
        view.View(
            BubbleTailView(page, marker),
        )
        view.View(
            BubbleBodyView(page, marker),
        )
    }
}
