/*
 * Covers the thumbnail with a rounded refSize square that fades from fully clear black at the top
 * to 60% black at the bottom.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.views.DivAttr

internal class ReferenceOverlayAttr(
    private val refSize: Float,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.positionAbsolute()
        attr.left(0f)
        // These are the same left 0 and bottom 2 offsets that ReferenceActionAttr uses, so the
        // gradient and label layers line up exactly.
        attr.bottom(2f)
        attr.size(refSize, refSize)
        attr.borderRadius(8f)
        attr.backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(Color(0x00, 0x00, 0x00, 0f), 0f),
            ColorStop(Color(0x00, 0x00, 0x00, 0.6f), 1f),
        )
    }
}
