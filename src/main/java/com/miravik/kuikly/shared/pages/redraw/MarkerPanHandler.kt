/*
 * Forwards pan gestures to handleDrag with this marker's id, the gesture state and the page
 * coordinates. Unlike the long-press handler, it passes the state through unchanged.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.event.PanGestureParams

internal class MarkerPanHandler(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (PanGestureParams) -> Unit {
    override fun invoke(params: PanGestureParams) {
        page.vm.handleDrag(
            markerId = marker.id,
            state = params.state,
            pageX = params.pageX,
            pageY = params.pageY,
        )
    }
}
