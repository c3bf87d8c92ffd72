/*
 * Shared attribute object for an overlay pinned to the left, right and bottom edges, with a
 * vertical gradient background.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.views.DivAttr

internal object PreviewOverlayAttr : ViewAttr<DivAttr>() {
    override fun body(attr: DivAttr) {
        attr.positionAbsolute()
        attr.left(0f)
        attr.right(0f)
        attr.bottom(0f)
        // Draws above sibling views that have a lower zIndex.
        attr.zIndex(12)
        attr.padding(top = 40f, left = 16f, bottom = 102f, right = 16f)
        // The gradient runs from fully transparent at the top to 0.4 alpha at the bottom.
        attr.backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(Color(30, 30, 30, 0f), 0f),
            ColorStop(Color(30, 30, 30, 0.4f), 1f),
        )
    }

}
