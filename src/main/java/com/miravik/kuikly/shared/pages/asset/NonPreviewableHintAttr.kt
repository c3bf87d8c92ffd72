/*
 * Styles the optional hint line with the given string, 12-point size, a fixed colour and an
 * 8-point gap below the message.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.TextAttr

internal class NonPreviewableHintAttr(private val hintText: String) : ViewAttr<TextAttr>() {
    override fun body(attr: TextAttr) {
        attr.text(hintText)
        attr.fontSize(12f)
        attr.color(Color(0x73FFFFFF))
        attr.marginTop(8f)
    }

}
