/*
 * Wraps the hint styling for a text view and passes the hint string through unchanged.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.TextView

internal class NonPreviewableHintView(private val hintText: String) : ViewAttr<TextView>() {
    override fun body(view: TextView) {
        view.attr(NonPreviewableHintAttr(hintText))
    }
}
