/*
 * Positions a square reference image with 8-point rounded corners absolutely at the parent's left
 * edge, 2 points above its bottom, with both sides set to refSize.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ReferencePreviewImageAttr

internal class ReferenceImageAttr(
    private val referImageUrl: String,
    private val refSize: Float,
) : (ReferencePreviewImageAttr) -> Unit {
    override fun invoke(attr: ReferencePreviewImageAttr) {
        attr.positionAbsolute()
        attr.left(0f)
        attr.bottom(2f)
        attr.src(referImageUrl)
        attr.size(refSize, refSize)
        attr.borderRadius(8f)
    }
}
