/*
 * Mounts a CaptchaDialogOverlayView pinned to every edge of the receiver, handing it the HTML file
 * name and the caller's ready, result and dismiss callbacks.
 */
package com.miravik.kuikly.shared.components.captcha

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.CaptchaDialogOverlay(
    htmlFile: String = "slide_index.html",
    onCaptchaReady: () -> Unit = {},
    onCaptchaResult: (String) -> Unit,
    onDismiss: () -> Unit,
    init: (CaptchaDialogOverlayView.() -> Unit)? = null,
) {
    addChild(CaptchaDialogOverlayView()) {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            // This assignment goes through the attr setter, which calls show on the view only when
            // the name differs from the one already held.
            this.htmlFile = htmlFile
        }
        event {
            this.onCaptchaReady = onCaptchaReady
            this.onCaptchaResult = onCaptchaResult
            this.onDismiss = onDismiss
        }
        // Runs last, so anything the init block sets overrides the values assigned above.
        init?.invoke(this)
    }
}
