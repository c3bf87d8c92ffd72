/*
 * Fills a marker's inner div with the MarkerBadgeAttr styling and one text child built by
 * MarkerLabel.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text

internal class MarkerBadge(
    private val marker: RedrawMarker,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(MarkerBadgeAttr)
        view.Text(MarkerLabel(marker))
    }
}
