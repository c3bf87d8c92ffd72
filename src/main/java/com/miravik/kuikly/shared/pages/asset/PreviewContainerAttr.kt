/*
 * Sizes a container to the full page and centres its children on both axes, with 24-point
 * horizontal padding keeping content off the edges.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

internal class PreviewContainerAttr(
    private val pageWidth: Float,
    private val pageHeight: Float,
) : ViewAttr<DivAttr>() {
    override fun body(attr: DivAttr) {
        attr.width(pageWidth)
        attr.height(pageHeight)
        attr.alignItemsCenter()
        attr.justifyContentCenter()
        attr.padding(left = 24f, right = 24f)
    }

}
