/*
 * Styles the dark rounded box that holds the marker's label, taking its sizes from the
 * MarkerBubbleView helpers so it matches the frame and tail; dragging shrinks its corners and side
 * padding.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.DivAttr

internal class BubbleBodyAttr(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        val widthPx = MarkerBubbleView.currentBubbleWidth(page, marker)
        val bodyHeightPx = MarkerBubbleView.currentBubbleBodyHeight(page, marker)
        val tailSizePx = MarkerBubbleView.currentBubbleTailSize(page, marker)
        // The same four arguments go to isBubbleBelowMarker in BubbleTailAttr, so body and tail
        // must agree on which side of the marker the bubble sits.
        val isBelowMarker = page.vm.isBubbleBelowMarker(
            marker = marker,
            markerSize = MarkerBubbleView.MARKER_SIZE,
            aboveHeight = MarkerBubbleView.currentBubbleHeight(page, marker),
            belowHeight = bodyHeightPx,
        )
        attr.positionAbsolute()
        attr.left(0f)
        // Below the marker the tail sits at the top, so the body moves down by half the tail: 10 /
        // 2 = 5 normally, 6 / 2 = 3 while dragging.
        attr.top(if (isBelowMarker) tailSizePx / 2f else 0f)
        attr.width(widthPx)
        attr.height(bodyHeightPx)
        attr.backgroundColor(Color(0xFF404040))
        attr.borderRadius(if (MarkerBubbleView.isDragging(page, marker)) 4f else 8f)
        attr.alignItemsCenter()
        attr.justifyContentCenter()
        attr.padding(
            left = if (MarkerBubbleView.isDragging(page, marker)) 4f else 8f,
            right = if (MarkerBubbleView.isDragging(page, marker)) 4f else 8f,
        )
    }
}
