/*
 * Holds the overlay's HTML file name; assigning a different name calls show on the owning view,
 * while assigning the current name does nothing.
 */
package com.miravik.kuikly.shared.components.captcha

import com.tencent.kuikly.core.base.ComposeAttr

class CaptchaDialogOverlayAttr(
    private val view: CaptchaDialogOverlayView
) : ComposeAttr() {

    var htmlFile: String = "slide_index.html"
        set(value) {
            if (field == value) return
            field = value
            view.show(value)
        }
}
