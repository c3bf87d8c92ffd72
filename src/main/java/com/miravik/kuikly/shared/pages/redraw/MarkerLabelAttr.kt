/*
 * Renders the marker id as the badge text at size 13 with medium weight and a dark colour, capped
 * at one line.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.TextAttr

internal class MarkerLabelAttr(
    private val marker: RedrawMarker,
) : (TextAttr) -> Unit {
    override fun invoke(attr: TextAttr) {
        attr.text(marker.id.toString()).fontSize(13f).lineHeight(18.2f).fontWeightMedium().color(Color(0xFF111111)).lines(1)
    }
}
