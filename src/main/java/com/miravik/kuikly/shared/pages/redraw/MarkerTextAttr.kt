/*
 * Styles the single-line label inside the bubble body, showing the view model's display text in
 * translucent white.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.TextAttr

internal class MarkerTextAttr(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (TextAttr) -> Unit {
    override fun invoke(attr: TextAttr) {
        attr.text(page.vm.markerDisplayText(marker))
        // While dragging, font size and line height are both halved, from 12/18 to 6/9, to match
        // the smaller bubble.
        attr.fontSize(if (MarkerBubbleView.isDragging(page, marker)) 6f else 12f)
        attr.lineHeight(if (MarkerBubbleView.isDragging(page, marker)) 9f else 18f)
        attr.color(Color(0xCCFFFFFF))
        attr.lines(1)
    }
}
