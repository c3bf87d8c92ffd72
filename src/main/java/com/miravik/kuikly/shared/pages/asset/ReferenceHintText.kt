/*
 * Applies the fixed hint label style to the text inside the reference action layer.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.TextView

internal object ReferenceHintText : (TextView) -> Unit {
    override fun invoke(text: TextView) {
        text.attr(ReferenceHintTextAttr)
    }
}
