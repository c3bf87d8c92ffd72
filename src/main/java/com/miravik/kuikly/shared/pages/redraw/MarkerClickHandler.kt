/*
 * Opens the edit overlay for this marker when the bubble is tapped.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.event.ClickParams

internal class MarkerClickHandler(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (ClickParams) -> Unit {
    override fun invoke(params: ClickParams) {
        // Taps are ignored while any marker, not only this one, is being dragged.
        if (page.vm.draggingMarkerId == null) {
            page.vm.beginEditOverlay(marker.id)
        }
    }
}
