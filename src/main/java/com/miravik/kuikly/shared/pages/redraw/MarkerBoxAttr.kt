/*
 * Places a 42 by 42 round hit area absolutely, asking the view model for the left and top of this
 * marker at that size.
 */
package com.miravik.kuikly.shared.pages.redraw

import com.tencent.kuikly.core.views.DivAttr

internal class MarkerBoxAttr(
    private val page: RedrawPage,
    private val marker: RedrawMarker,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.positionAbsolute()
        attr.left(page.vm.markerLeft(marker, 42f))
        attr.top(page.vm.markerTop(marker, 42f))
        attr.width(42f)
        attr.height(42f)
        attr.borderRadius(21f)
        // The marker whose id matches draggingMarkerId gets zIndex 30, so it is drawn above the
        // resting markers at 14.
        attr.zIndex(if (page.vm.draggingMarkerId == marker.id) 30 else 14)
        attr.alignItemsCenter().justifyContentCenter()
    }
}
