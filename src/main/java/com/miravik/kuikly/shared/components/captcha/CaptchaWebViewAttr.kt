/*
 * Each setter sends its value to the native view under a named key and returns the attr for
 * chaining.
 */
package com.miravik.kuikly.shared.components.captcha

import com.tencent.kuikly.core.base.Attr

class CaptchaWebViewAttr : Attr() {
    fun htmlFile(value: String): CaptchaWebViewAttr {
        "htmlFile" with value
        return this
    }
    fun webViewVisible(visible: Boolean): CaptchaWebViewAttr {
        "webViewVisible" with visible
        return this
    }
}
