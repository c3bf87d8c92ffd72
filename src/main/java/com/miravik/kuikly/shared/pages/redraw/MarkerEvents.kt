/*
 * Wires the bubble's gestures: a tap opens editing, while long-press and pan both feed the same
 * handleDrag call in the view model.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivEvent

internal class MarkerEvents(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivEvent) -> Unit {
    override fun invoke(event: DivEvent) {
        event.click(MarkerClickHandler(page, marker))
        event.longPress(MarkerLongPressHandler(page, marker))
        event.pan(MarkerPanHandler(page, marker))
    }
}
