/*
 * Fills the true branch of a vif condition with one child view that MarkerBody builds for the same
 * page and marker.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.View

internal class MarkerBodyVif(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (ConditionView) -> Unit {
    override fun invoke(branch: ConditionView) {
        branch.View(MarkerBody(page, marker))
    }
}
