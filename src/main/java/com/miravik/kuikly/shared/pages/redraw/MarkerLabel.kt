/*
 * Applies MarkerLabelAttr to the badge's text view, so the label shows the marker's id.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.TextView

internal class MarkerLabel(
    private val marker: RedrawMarker,
) : (TextView) -> Unit {
    override fun invoke(text: TextView) {
        text.attr(MarkerLabelAttr(marker))
    }
}
