/*
 * Forwards long-press gestures to handleDrag with this marker's id and the page coordinates.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.event.LongPressParams

internal class MarkerLongPressHandler(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (LongPressParams) -> Unit {
    override fun invoke(params: LongPressParams) {
        page.vm.handleDrag(
            markerId = marker.id,
            state = if (params.isCancel) "cancel" else params.state,
            pageX = params.pageX,
            pageY = params.pageY,
        )
    }
}
