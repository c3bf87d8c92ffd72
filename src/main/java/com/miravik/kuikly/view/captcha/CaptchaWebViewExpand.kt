package com.miravik.kuikly.view.captcha

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import com.tencent.kuikly.core.render.android.expand.component.KRView

/**
 * Native view behind the Kuikly "CaptchaWebView": loads the captcha page named by "htmlFile" from
 * assets. The page calls window.CaptchaBridge.onCaptchaReady() once it shows, and
 * window.CaptchaBridge.onCaptchaResult(json) with {ret, ticket, randstr, errorMessage}; both reach
 * the Kuikly events of the same names.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class CaptchaWebViewExpand(context: Context) : KRView(context) {

    private val webView = WebView(context).apply {
        settings.javaScriptEnabled = true
        layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var htmlFile: String? = null
    private var onCaptchaReady: ((Any?) -> Any?)? = null
    private var onCaptchaResult: ((Any?) -> Any?)? = null

    init {
        webView.addJavascriptInterface(CaptchaBridge(), BRIDGE_NAME)
        addView(webView)
    }

    @Suppress("UNCHECKED_CAST")
    override fun setProp(propKey: String, propValue: Any): Boolean {
        return when (propKey) {
            "htmlFile" -> {
                val file = propValue.toString()
                // The same file set again keeps the page that is already loading.
                if (file != htmlFile) {
                    htmlFile = file
                    webView.loadUrl("file:///android_asset/$file")
                }
                true
            }
            "webViewVisible" -> {
                // Invisible, not gone, so the page keeps loading behind the spinner.
                val visible = propValue.toString().let { it == "true" || it == "1" }
                webView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
                true
            }
            "onCaptchaReady" -> {
                onCaptchaReady = propValue as? ((Any?) -> Any?)
                true
            }
            "onCaptchaResult" -> {
                onCaptchaResult = propValue as? ((Any?) -> Any?)
                true
            }
            else -> super.setProp(propKey, propValue)
        }
    }

    override fun onDestroy() {
        onCaptchaReady = null
        onCaptchaResult = null
        webView.removeJavascriptInterface(BRIDGE_NAME)
        webView.destroy()
        super.onDestroy()
    }

    /** Called by the captcha page on the WebView's script thread; the events run on the main thread. */
    inner class CaptchaBridge {
        @JavascriptInterface
        fun onCaptchaReady() {
            mainHandler.post { onCaptchaReady?.invoke(null) }
        }

        @JavascriptInterface
        fun onCaptchaResult(result: String?) {
            mainHandler.post { onCaptchaResult?.invoke(result) }
        }
    }

    private companion object {
        const val BRIDGE_NAME = "CaptchaBridge"
    }
}
