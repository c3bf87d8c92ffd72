/*
 * Assembles one marker entry: outer attributes, a bubble view, and a body that exists only while
 * MarkerVisibleCheck returns true.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class MarkerItem(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(MarkerItemAttr(page, marker))
        view.View(MarkerBubbleView(page, marker))
        // While a different marker is being edited, this marker's body branch is left out of the
        // tree.
        view.vif(MarkerVisibleCheck(page, marker), MarkerBodyVif(page, marker))
    }
}
