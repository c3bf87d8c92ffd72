/*
 * Adds an empty layer that carries only the gradient styling from ReferenceOverlayAttr.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivView

internal class ReferenceOverlay(
    private val refSize: Float,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(ReferenceOverlayAttr(refSize))
    }
}
