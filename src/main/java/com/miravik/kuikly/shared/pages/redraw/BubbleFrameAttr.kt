/*
 * Places the outer bubble container absolutely, asking the view model for its top and left from
 * the marker and the current bubble sizes.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivAttr

internal class BubbleFrameAttr(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        val markerSize = MarkerBubbleView.MARKER_SIZE
        val widthPx = MarkerBubbleView.currentBubbleWidth(page, marker)
        val heightPx = MarkerBubbleView.currentBubbleHeight(page, marker)
        val bodyHeightPx = MarkerBubbleView.currentBubbleBodyHeight(page, marker)
        attr.positionAbsolute()
        // Both the full height and the body height are passed, as aboveHeight and belowHeight; the
        // body and tail attributes pass the same pair to isBubbleBelowMarker, so all three must
        // change together.
        attr.top(
            page.vm.bubbleTop(
                marker,
                markerSize = markerSize,
                aboveHeight = heightPx,
                belowHeight = bodyHeightPx,
            )
        )
        attr.left(page.vm.bubbleLeft(marker, widthPx))
        attr.width(widthPx)
        attr.height(heightPx)
        // While dragging, the frame sits at zIndex 20 at half opacity; otherwise it uses 12 and is
        // fully opaque.
        attr.zIndex(if (MarkerBubbleView.isDragging(page, marker)) 20 else 12)
        attr.opacity(if (MarkerBubbleView.isDragging(page, marker)) 0.5f else 1f)
        attr.alignItemsCenter()
    }
}
