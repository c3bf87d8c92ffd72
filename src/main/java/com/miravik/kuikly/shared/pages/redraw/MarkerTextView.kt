/*
 * Applies MarkerTextAttr to the label, which recomputes its content and style from the view model.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.TextView

internal class MarkerTextView(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (TextView) -> Unit {
    override fun invoke(view: TextView) {
        view.attr(MarkerTextAttr(page, marker))
    }
}
