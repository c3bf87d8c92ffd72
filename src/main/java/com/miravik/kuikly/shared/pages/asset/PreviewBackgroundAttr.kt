/*
 * Sizes a div to the full page and gives it a fixed opaque background colour behind the preview.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.DivAttr

internal class PreviewBackgroundAttr(
    private val pageWidth: Float,
    private val pageHeight: Float,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.width(pageWidth)
        attr.height(pageHeight)
        attr.backgroundColor(Color(0xFF111111L))
    }
}
