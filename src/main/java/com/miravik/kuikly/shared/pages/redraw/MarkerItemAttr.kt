/*
 * Attribute block for the marker's outer div, leaving every attribute at its default.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivAttr

internal class MarkerItemAttr(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
    }
}
