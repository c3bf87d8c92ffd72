/*
 * Registers long-press, pan and click handlers on a marker div, each built from the same page and
 * marker.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivEvent

internal class MarkerEventsConfig(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivEvent) -> Unit {
    override fun invoke(event: DivEvent) {
        event.longPress(MarkerLongPressHandler(page, marker))
        event.pan(MarkerPanHandler(page, marker))
        event.click(MarkerClickHandler(page, marker))
    }
}
