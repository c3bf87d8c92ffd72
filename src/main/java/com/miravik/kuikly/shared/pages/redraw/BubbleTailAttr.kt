/*
 * Draws the bubble's pointer as a square of the tail size, rotated 45 degrees and filled with the
 * body's color, so it shows as a diamond tip.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.views.DivAttr

internal class BubbleTailAttr(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        val widthPx = MarkerBubbleView.currentBubbleWidth(page, marker)
        val bodyHeightPx = MarkerBubbleView.currentBubbleBodyHeight(page, marker)
        val tailSized = MarkerBubbleView.currentBubbleTailSize(page, marker)
        val isBelowMarker = page.vm.isBubbleBelowMarker(
            marker = marker,
            markerSize = MarkerBubbleView.MARKER_SIZE,
            aboveHeight = MarkerBubbleView.currentBubbleHeight(page, marker),
            belowHeight = bodyHeightPx,
        )
        attr.positionAbsolute()
        // The horizontal offset comes from the view model, which is given both the bubble width
        // and the tail size.
        attr.left(page.vm.bubbleTailLeft(marker, widthPx, tailSized))
        // Below the marker the tail starts at the frame's top; above it, the tail starts half a
        // tail above the body's bottom: 27 - 10 / 2 = 22 normally, or 14 - 6 / 2 = 11 while
        // dragging.
        attr.top(
            if (isBelowMarker) 0f else bodyHeightPx - tailSized / 2f,
        )
        attr.width(tailSized)
        attr.height(tailSized)
        attr.backgroundColor(Color(0xFF404040))
        attr.transform(Rotate(45f))
    }

}
