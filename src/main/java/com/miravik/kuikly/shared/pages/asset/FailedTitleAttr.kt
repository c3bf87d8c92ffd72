/*
 * Styles the failure caption as centred, dimmed white text placed 8 points below the failure
 * image.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.TextAttr

internal object FailedTitleAttr : ViewAttr<TextAttr>() {
    override fun body(attr: TextAttr) {
        attr.marginTop(8f)
        attr.text("生成失败")
        attr.fontSize(13f)
        attr.lineHeight(18.2f)
        // Alpha 0.6 keeps the caption fainter than full white.
        attr.color(Color(255, 255, 255, 0.6f))
        attr.textAlignCenter()
    }

}
