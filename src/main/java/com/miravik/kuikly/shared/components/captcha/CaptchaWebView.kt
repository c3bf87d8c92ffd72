/*
 * Declares a view rendered by the native component registered as "CaptchaWebView", plus a DSL
 * helper that adds one to any container and applies its init block.
 */
package com.miravik.kuikly.shared.components.captcha

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.ViewContainer

class CaptchaWebView : DeclarativeBaseView<CaptchaWebViewAttr, CaptchaWebViewEvent>() {
    override fun createAttr(): CaptchaWebViewAttr = CaptchaWebViewAttr()
    override fun createEvent(): CaptchaWebViewEvent = CaptchaWebViewEvent()
    override fun viewName(): String = "CaptchaWebView"

    companion object
}

fun ViewContainer<*, *>.CaptchaWebView(init: CaptchaWebView.() -> Unit) {
    addChild(CaptchaWebView(), init)
}
