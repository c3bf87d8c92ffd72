/*
 * Content of the vif branch: while the condition holds, it places a single BubbleView for the
 * marker inside the ConditionView.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.View

internal class BubbleVifBranch(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (ConditionView) -> Unit {
    override fun invoke(view: ConditionView) {
        view.View(
            BubbleView(page, marker),
        )
    }
}
