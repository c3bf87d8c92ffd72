/*
 * Builds the bubble body: a div styled by BubbleBodyAttr, holding one Text child whose content and
 * style come from MarkerTextView.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text

internal class BubbleBodyView(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(BubbleBodyAttr(page, marker))
        view.Text(
            MarkerTextView(page, marker),
        )
    }
}
