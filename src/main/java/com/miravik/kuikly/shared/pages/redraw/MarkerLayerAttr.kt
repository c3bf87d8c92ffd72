/*
 * Stretches the marker's layer over its whole parent by pinning all four edges at 0.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivAttr

internal class MarkerLayerAttr(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.positionAbsolute()
        attr.top(0f)
        attr.left(0f)
        attr.right(0f)
        attr.bottom(0f)
        // The dragged marker's layer rises to 38, above the other layers at 12.
        attr.zIndex(if (page.vm.draggingMarkerId == marker.id) 38 else 12)
    }
}
