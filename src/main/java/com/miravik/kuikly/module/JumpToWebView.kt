package com.miravik.kuikly.module

import android.content.Context
import com.miravik.ui.activity.WebViewActivity
import com.obvodor.util.LogUtil

internal class JumpToWebView(
    private val context: Context?,
    private val url: String?,
    private val title: String?,
    private val callback: ((Any?) -> Unit)?,
    private val module: KRBridgeModule
) {
    operator fun invoke() {
        try {
            // A null url or title throws here, and the catch below reports it as NATIVE_ERROR.
            WebViewActivity.start(context, url!!, title!!)
            // Success is reported only when start returns without throwing.
            callback?.invoke(module.actionSuccess("跳转 WebView 成功"))
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "jumpToWebView error: ${e.message}", e)
            callback?.invoke(module.actionFailed("跳转 WebView 失败: ${e.message}", "NATIVE_ERROR"))
        }
    }
}
