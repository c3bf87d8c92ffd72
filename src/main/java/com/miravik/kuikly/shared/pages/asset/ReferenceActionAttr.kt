/*
 * Places a refSize square absolutely at the thumbnail's left edge, 2 up from the bottom, matching
 * the overlay, with its label pinned to the bottom and centered horizontally.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

internal class ReferenceActionAttr(
    private val refSize: Float,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.positionAbsolute()
        attr.left(0f)
        attr.bottom(2f)
        attr.size(refSize, refSize)
        attr.justifyContentFlexEnd()
        attr.alignItemsCenter()
    }
}
