/*
 * Sizes the thumbnail frame to a refSize square with an 8-unit gap before the text, centering its
 * content.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

internal class ReferenceImageFrameAttr(
    private val refSize: Float,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.width(refSize)
        attr.height(refSize)
        attr.marginRight(8f)
        attr.justifyContentCenter()
    }
}
