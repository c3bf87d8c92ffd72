/*
 * Adds the hint label layer over the thumbnail; ReferenceActionAttr sizes and places it from the
 * shared refSize.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text

internal class ReferenceAction(
    private val refSize: Float,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(ReferenceActionAttr(refSize))
        view.Text(ReferenceHintText)
    }
}
