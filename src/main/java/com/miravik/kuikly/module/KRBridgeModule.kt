package com.miravik.kuikly.module

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.miravik.kuikly.container.KuiklyImagePickerActivity
import com.obvodor.core.net.RxHttpInit
import com.obvodor.util.LogUtil
import com.tencent.aai.AAIClient
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.IOException
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    companion object {
        /** 图片选择器结果回调 */
        private var pendingImagePickerCallback: ((Any?) -> Unit)? = null

        /** 语音输入：录音权限结果回调 */
        private var pendingVoicePermissionCallback: ((Any?) -> Unit)? = null

        /** 语音输入：本次授权对应的参数 */
        private var pendingVoicePermissionParams: String? = null

        /** 独立麦克风权限结果回调（不触发语音识别） */
        private var pendingStandaloneMicrophonePermissionCallback: ((Any?) -> Unit)? = null
    }

    /** 语音识别 SDK 客户端实例 */
    private var voiceClient: AAIClient? = null

    /** 语音识别结果回调 */
    private var voiceRecognitionCallback: ((Any?) -> Unit)? = null

    /** Kuikly → Native 方法分发入口 */
    override fun call(method: String, o: Any?, function: ((Any?) -> Unit)?): Any? {
        // The picker is routed before the type check, so it accepts any parameter type, not just
        // String or null.
        if (method == "getImagePicker") {
            return getImagePicker(o, function)
        }
        return when (o) {
            // The cast to String? picks the String overload. Without it, the call would resolve
            // back to this Any? overload and recurse.
            null -> call(method, null as String?, function)
            is String -> call(method, o, function)
            else -> {
                // Other parameter types fail through the callback. The result is null when there
                // is no callback.
                function?.invoke(actionFailed("不支持的参数类型", "INVALID_PARAMS"))
            }
        }
    }

    override fun call(method: String, s: String?, function: ((Any?) -> Unit)?): Any? {
        when (method) {
            // ── 基础 ──
            "reportDT" -> { }
            "closePage" -> { closePage() }
            "toast" -> { toast(s) }
            "showAlert" -> { showAlert(s, function) }
            "showCaptcha" -> { showCaptcha(function) }
            "log" -> { log(s) }
            "showLoading" -> { showLoading(s) }
            "hideLoading" -> { hideLoading() }
            "isLoggedIn" -> { return isLoggedIn() }
            "sendCode" -> { }
            "openDemoPage" -> { openDemoPage(function) }
            "getUserInfo" -> { getUserInfo(function) }
            "getLocalUserInfo" -> { getLocalUserInfo(function) }
            "getLocalUserInfoSync" -> { return getLocalUserInfoSync() }
            "setStatusBarStyle" -> { setStatusBarStyle(s) }
            "setCachedToNative" -> { setCachedToNative(s, function) }
            "getCachedFromNative" -> { return getCachedFromNative(s) }
            "navigateToHome" -> { navigateToHome(s, function) }
            "isEmulator" -> { return isEmulator() }
            // ── 业务 ──
            "reportFollowChanged" -> { reportFollowChanged(s, function) }
            "reportRealtime" -> { reportRealtime(s) }
            "reportMainTabPageEnter" -> { reportMainTabPageEnter(s) }
            "reportMainTabPageLeave" -> { reportMainTabPageLeave() }
            "localServeTime" -> { localServeTime(function) }
            "currentTimestamp" -> { return currentTimestamp() }
            "dateFormatter" -> { return dateFormatter(s) }
            "copyToPasteboard" -> { copyToPasteboard(s) }
            // ── HTTP 请求 ──
            "httpRequest" -> { performHttpRequest(s, function) }
            // ── 语音输入 ──
            "startVoiceRecognition" -> { startVoiceRecognition(s, function) }
            "stopVoiceRecognition" -> { stopVoiceRecognition() }
            // ── 媒体与分享 ──
            "requestMicrophonePermission" -> { requestMicrophonePermission(function) }
            "openAppSettings" -> { openAppSettings() }
            "vibrate" -> { vibrate(s) }
            "previewImage" -> { previewImage(s, function) }
            "getImageInfo" -> { getImageInfo(s, function) }
            "cropAvatarImage" -> { cropAvatarImage(s, function) }
            "uploadProfileImage" -> { uploadProfileImage(s, function) }
            "uploadGenerationImage" -> { uploadGenerationImage(s, function) }
            "shareToWeChat" -> { shareToWeChat(s, function) }
            "saveMediaToAlbum" -> { saveMediaToAlbum(s, function) }
            "sendAssetChanged" -> { sendAssetChanged(s, function) }
            "jumpToWebView" -> { jumpToWebView(s, function) }
            "login" -> { login(function) }
            "notifyLoginSuccess" -> { handleNotifyLoginSuccess(s, function) }
            else -> { return function?.invoke(actionFailed("方法不存在", "METHOD_NOT_FOUND")) }
        }
        // Fire-and-forget methods return Unit. Methods that produce a value return early above.
        return Unit
    }

    // region 图片选择器

    /**
     * 打开图片选择器，通过 [KuiklyImagePickerActivity] 启动。
     */
    private fun getImagePicker(params: Any?, callback: ((Any?) -> Unit)?): Any? {
        val activity: Activity = this.activity ?: run {
            callback?.invoke(actionFailed("Activity 为空", "NO_ACTIVITY")); return null
        }
        val sourceType = parseImagePickerType(params)
        // Only source types 1 and 2 are accepted. Anything else is rejected before the pending
        // callback is touched.
        if (sourceType !in listOf(1, 2)) {
            callback?.invoke(actionFailed("无效的图片来源类型", "INVALID_PARAMS")); return null
        }
        // Settle any earlier picker caller with null before replacing it, so its callback is not
        // left waiting forever. The pending callback lives in the companion, so only one picker
        // request can be pending across all module instances.
        pendingImagePickerCallback?.invoke(null)
        pendingImagePickerCallback = callback
        return try {
            KuiklyImagePickerActivity.createIntent(activity, sourceType).let { activity.startActivity(it) }; null
        } catch (e: Exception) {
            // Clear the pending callback so a later picker request does not invoke this failed
            // caller again with null.
            pendingImagePickerCallback = null; LogUtil.e("KuiklyBridge", "getImagePicker error: ${e.message}", e)
            callback?.invoke(actionFailed("打开图片选择器失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    // endregion

    // region HTTP 请求
    /** 执行 HTTP 请求：解析 [jsonParams] 中的 url/method/params/headers/token，走子线程网络请求 */
    private fun performHttpRequest(jsonParams: String?, callback: ((Any?) -> Unit)?) {
        if (jsonParams.isNullOrEmpty()) {
            // Even this immediate failure goes through dispatchCallback, so the caller is always
            // answered on the main thread.
            dispatchCallback(callback, buildErrorResponse(0, "参数为空", "", "GET"))
            return
        }
        val threadAdapter = KuiklyRenderAdapterManager.krThreadAdapter
        // If no thread adapter is registered, the request never runs and the callback is never
        // invoked.
        threadAdapter?.executeOnSubThread {
            try {
                val jsonObj = JSONObject(jsonParams)
                val urlStr = jsonObj.optString("url")
                // The method defaults to GET and is upper-cased, so "post" becomes "POST".
                val method = jsonObj.optString("method", "GET").uppercase()
                val body = jsonObj.optJSONObject("params")
                val headers = jsonObj.optJSONObject("headers")
                val ignoreToast = jsonObj.optBoolean("ignoreToast", false)
                val requiresToken = jsonObj.optBoolean("requiresToken", true)

                LogUtil.d("KuiklyBridge", "performHttpRequest ignoreToast=$ignoreToast requiresToken=$requiresToken")

                val fullUrl = buildFullUrl(urlStr)
                val httpClient = RxHttpInit.okHttpClient
                val request = buildRequest(fullUrl, method, body, headers, requiresToken)

                val startTime = System.currentTimeMillis()

                // 打印请求日志
                LogUtil.logNetwork("<------ KuiklyBridge request start ------>\n$method $fullUrl\n" +
                    request.headers.joinToString("\n") { "${it.first}: ${it.second}" })

                // `use` closes the response. The body can be read only once, so rawBody is reused
                // for both the log and the result.
                httpClient.newCall(request).execute().use { response ->
                    val durationMs = System.currentTimeMillis() - startTime
                    val statusCode = response.code
                    // A blank reason phrase becomes "OK" on success and stays empty on failure.
                    val statusText = response.message.ifBlank { if (response.isSuccessful) "OK" else "" }
                    // Repeated header values are joined with commas, e.g. two Set-Cookie values
                    // "a" and "b" become "a,b".
                    val responseHeaders = response.headers.toMultimap().mapValues { it.value.joinToString(",") }
                    val rawBody = response.body?.string() ?: ""
                    val protocol = response.protocol.name.lowercase()

                    // 打印响应日志
                    val summary = "$protocol/$statusCode $statusText ${durationMs}ms"
                    val headerLines = response.headers.joinToString("\n") { "${it.first}: ${it.second}" }
                    LogUtil.logNetwork("<------ KuiklyBridge request end ------>\n$method $fullUrl\n\n$summary\n$headerLines\n\n$rawBody")

                    if (!response.isSuccessful) {
                        // An empty error body falls back to a status message, e.g. "HTTP 404".
                        val errorMsg = rawBody.ifEmpty { "HTTP $statusCode" }
                        dispatchCallback(callback, buildErrorResponse(statusCode, errorMsg, fullUrl, method, durationMs, responseHeaders, statusText, rawBody))
                    } else {
                        // The body is a map when it parses as a JSON object, otherwise the raw
                        // text. Blank text yields null.
                        val bodyObj = parseBodyOrNull(rawBody)
                        dispatchCallback(callback, mapOf(
                            "success" to true,
                            "statusCode" to statusCode,
                            "body" to (bodyObj?.let { jsonObjectToMap(it) } ?: rawBody.takeIf { it.isNotBlank() }),
                            "requestUrl" to fullUrl,
                            "requestMethod" to method,
                            "durationMs" to durationMs,
                            "responseHeaders" to responseHeaders,
                            "statusText" to statusText,
                            "rawBody" to rawBody,
                        ))
                    }
                }
            } catch (e: IOException) {
                // IOException must be caught before Exception, which would otherwise swallow it.
                // These errors carry no URL or method.
                LogUtil.e("KuiklyBridge", "httpRequest IO error: ${e.message}", e)
                dispatchCallback(callback, buildErrorResponse(0, e.message ?: "网络请求失败"))
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "httpRequest error: ${e.message}", e)
                dispatchCallback(callback, buildErrorResponse(0, e.message ?: "请求异常"))
            }
        }
    }

    /**
     * 确保回调在主线程执行。
     */
    private fun dispatchCallback(callback: ((Any?) -> Unit)?, data: Any?) {
        if (callback == null) return
        val activity = this.activity
        if (activity != null) {
            // runOnUiThread runs at once when already on the UI thread; otherwise it posts.
            activity.runOnUiThread { callback.invoke(data) }
        } else {
            // With no activity, the callback is still posted to the main looper.
            Handler(Looper.getMainLooper()).post { callback.invoke(data) }
        }
    }

    // endregion

}
