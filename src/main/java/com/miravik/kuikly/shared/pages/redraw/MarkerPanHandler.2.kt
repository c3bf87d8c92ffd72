package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.event.PanGestureParams

internal class MarkerPanHandler(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (PanGestureParams) -> Unit {
    override fun invoke(params: PanGestureParams) {
        // The pan state goes to the same drag handler as the long press, keyed by marker id.
        page.vm.handleDrag(marker.id, params.state, params.pageX, params.pageY)
    }
}
