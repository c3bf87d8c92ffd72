/*
 * Applies BubbleTailAttr to a div with no children, so the tail is only a styled shape.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivView

internal class BubbleTailView(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(BubbleTailAttr(page, marker))
    }
}
