/*
 * Applies the failure caption styling to a text view in one step.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.TextView

internal object FailedTitleText : ViewAttr<TextView>() {
    override fun body(view: TextView) {
        view.attr(FailedTitleAttr)
    }

}
