/*
 * Entry point for one marker's overlay: a full-size layer that shows the bubble only while no
 * marker is being edited. The companion object holds the shared size rules. Every attribute class
 * asks it for the width, heights and tail size, and each of these switches to a smaller value
 * while this marker is the one being dragged.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivView

internal class MarkerBubbleView(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivView) -> Unit {

    override fun invoke(view: DivView) {
        view.attr(MarkerLayerAttr(page, marker))
        // The bubble is only shown while no marker is being edited.
        view.vif(
            EditingMarkerIdIsNull(page),
            BubbleVifBranch(page, marker),
        )
    }

    companion object {
        const val MARKER_SIZE = 32f

        /**
         * True only for the marker whose id equals draggingMarkerId; every size, z-order and
         * opacity switch depends on this.
         */
        fun isDragging(page: RedrawPage, marker: RedrawMarker): Boolean {
            return page.vm.draggingMarkerId == marker.id
        }

        /**
         * The width depends on the displayed text, so it changes when the text or the dragging
         * state changes.
         */
        fun currentBubbleWidth(page: RedrawPage, marker: RedrawMarker): Float {
            return redrawBubbleWidth(
                text = page.vm.markerDisplayText(marker),
                isDragging = isDragging(page, marker),
            )
        }

        fun currentBubbleHeight(page: RedrawPage, marker: RedrawMarker): Float {
            // Full frame height, 32 or 16; the matching body heights are 27 and 14.
            return if (isDragging(page, marker)) 16f else 32f
        }

        fun currentBubbleBodyHeight(page: RedrawPage, marker: RedrawMarker): Float {
            return if (isDragging(page, marker)) 14f else 27f
        }

        fun currentBubbleTailSize(page: RedrawPage, marker: RedrawMarker): Float {
            return if (isDragging(page, marker)) 6f else 10f
        }
    }
}
