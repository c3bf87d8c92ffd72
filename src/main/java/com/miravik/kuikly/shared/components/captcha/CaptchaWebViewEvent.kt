/*
 * Registers handlers for the native view's ready and result events; the result payload reaches the
 * handler as text, or null when absent.
 */
package com.miravik.kuikly.shared.components.captcha

import com.tencent.kuikly.core.base.event.Event

class CaptchaWebViewEvent : Event() {
    fun onCaptchaReady(handler: () -> Unit) {
        register("onCaptchaReady") { handler() }
    }

    fun onCaptchaResult(handler: (String?) -> Unit) {
        register("onCaptchaResult") { data -> handler(data?.toString()) }
    }

    companion object
}
