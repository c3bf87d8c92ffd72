/*
 * Sets the thumbnail caption: a fixed label at font size 10, line height 16, in 80% opaque white.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.TextAttr

internal object ReferenceHintTextAttr : (TextAttr) -> Unit {
    override fun invoke(attr: TextAttr) {
        attr.text("参考图")
        attr.fontSize(10f)
        attr.lineHeight(16f)
        attr.color(Color(0xFF, 0xFF, 0xFF, 0.8f))
    }
}
