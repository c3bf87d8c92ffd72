package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.event.LongPressParams

internal class MarkerLongPressHandler(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (LongPressParams) -> Unit {
    override fun invoke(params: LongPressParams) {
        // A cancelled long press is reported as "cancel" whatever its state, so the drag for this
        // marker ends.
        page.vm.handleDrag(marker.id, if (params.isCancel) "cancel" else params.state, params.pageX, params.pageY)
    }
}
