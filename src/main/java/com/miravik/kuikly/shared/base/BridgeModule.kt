/*
 * Wraps native-side functions (alerts, toasts, logging, HTTP, login, sharing, image handling,
 * asset events, vibration, voice recognition) in one Kuikly module under the name
 * "HRBridgeModule". Each public method packs its arguments into a JSONObject and hands it to one
 * of two private helpers that call toNative. callNativeMethod does not wait for a reply and
 * delivers any reply through an optional callback. syncCallNativeMethod returns the native reply
 * directly as a String. Most callback methods have a suspend overload that turns the single
 * callback into a return value with suspendCoroutine. No state is shared between calls.
 */
package com.miravik.kuikly.shared.base

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class BridgeModule : Module() {

    /**
     * Kuikly uses this name to route calls to the native module, so it must match the name the
     * native side uses.
     */
    override fun moduleName(): String {
        return "HRBridgeModule"
    }

    fun closePage() {
        callNativeMethod("closePage", null)
    }

    fun log(content: String) {
        val params = JSONObject()
        params.put("content", content)
        callNativeMethod("log", params)
    }

    fun copyToPasteboard(content: String) {
        val params = JSONObject()
        params.put("content", content)
        callNativeMethod("copyToPasteboard", params)
    }

    /**
     * Null arguments are left out of the params rather than sent as null. Buttons go into the
     * array in the order confirm, then cancel, so with confirm = null and cancel = "No" the array
     * is ["No"] and the cancel label sits at index 0.
     */
    fun showAlert(title: String?,
                  message: String?,
                  confirm: String?,
                  cancel: String?,
                  responseCallbackFn: (JSONObject) -> Unit)
    {
        val params = JSONObject()
        val buttons = JSONArray()
        confirm?.let { buttons.put(it) }
        cancel?.let { buttons.put(it) }
        params.put("buttons", buttons)
        title?.let { params.put("title", it) }
        message?.let { params.put("message", it) }
        callNativeMethod("showAlert", params, responseCallbackFn)
    }

    /**
     * This form always sends type "info", while toastDefault sends "default".
     */
    fun toast(content: String) {
        this.toast(content, "info")
    }

    fun toastDefault(content: String) {
        this.toast(content, "default")
    }

    fun toast(content: String, type: String) {
        val params = JSONObject().apply {
            put("content", content)
            // A blank type leaves the "type" key out entirely, so the native side receives only
            // "content".
            if (type.isNotBlank()) {
                put("type", type)
            }
        }
        callNativeMethod("toast", params)
    }

    /**
     * The native key is "reportRealtime", with a lowercase t, even though the Kotlin name is
     * reportRealTime.
     */
    fun reportRealTime(eventCode: String, data: JSONObject) {
        val params = JSONObject().apply {
            put("eventCode", eventCode)
            put("data", data)
        }
        callNativeMethod("reportRealtime", params)
    }

    fun reportMainTabPageEnter(pageName: String) {
        val params = JSONObject().apply {
            put("pageName", pageName)
        }
        callNativeMethod("reportMainTabPageEnter", params)
    }

    fun reportMainTabPageLeave() {
        callNativeMethod("reportMainTabPageLeave", null)
    }

    /**
     * The native reply is a string. An empty reply gives 0, and a non-numeric reply makes toLong
     * throw NumberFormatException.
     */
    fun currentTimeStamp(): Long {
        val result = syncCallNativeMethod("currentTimestamp", null)
        if (result.isNotEmpty()) {
            return result.toLong()
        } else {
            return 0
        }
    }

    /**
     * The defaults decide which keys are sent. ignoreToast defaults to false, so "ignoreToast":
     * false is included unless the caller passes null. requiresToken defaults to null, so its key
     * is omitted unless the caller sets it.
     */
    fun httpRequest(url: String,
                    method: String = "GET",
                    params: JSONObject? = null,
                    headers: JSONObject? = null,
                    ignoreToast: Boolean? = false,
                    requiresToken: Boolean? = null,
                    callbackFn: (JSONObject) -> Unit) {
        val responseParams = JSONObject().apply {
            put("url", url)
            put("method", method)
            params?.let { put("params", it) }
            headers?.let { put("headers", it) }
            ignoreToast?.let { put("ignoreToast", it) }
            requiresToken?.let { put("requiresToken", it) }
        }
        callNativeMethod("httpRequest", responseParams, callbackFn)
    }

    /**
     * suspend 版本的 httpRequest 方法，使用 suspendCoroutine 实现
     */
    suspend fun httpRequest(url: String,
                            method: String = "GET",
                            params: JSONObject? = null,
                            headers: JSONObject? = null,
                            ignoreToast: Boolean? = false,
                            requiresToken: Boolean? = null): JSONObject {
        // The coroutine stays suspended until native invokes the callback. The callback must fire
        // exactly once, because a second resume on the same continuation throws
        // IllegalStateException. The same holds for every suspendCoroutine wrapper below.
        return suspendCoroutine { continuation ->
            this.httpRequest(url, method, params, headers, ignoreToast, requiresToken) { result ->
                continuation.resume(result)
            }
        }
    }

    /**
     * 打开 WebView 页面
     */
    fun jumpToWebView(url: String,
                      title: String?,
                      callbackFn: ((JSONObject) -> Unit)?) {
        val responseParams = JSONObject().apply {
            put("url", url)
            title?.let { put("title", it) }
        }
        callNativeMethod("jumpToWebView", responseParams, callbackFn)
    }

    /**
     * suspend 版本的 jumpToWebView 方法，使用 suspendCoroutine 实现
     */
    suspend fun jumpToWebView(url: String, title: String?): JSONObject {
        // This passes a non-null lambda, so the suspend form always asks for a reply, while the
        // callback form may pass null.
        return suspendCoroutine{ continuation ->
            this.jumpToWebView(url, title) { result ->
                continuation.resume(result)
            }
        }
    }

    /**
     * 获取 TOKEN 对应用户信息
     */
    fun getUserInfo(callbackFn: (JSONObject) -> Unit) {
        callNativeMethod("getUserInfo", null, callbackFn)
    }

    /**
     * suspend 版本的 getUserInfo 方法
     * 获取 TOKEN 对应用户信息，使用 suspendCoroutine 实现
     */
    suspend fun getUserInfo(): JSONObject {
        return suspendCoroutine { continuation ->
            this.getUserInfo { result ->
                continuation.resume(result)
            }
        }
    }

    fun getLocalUserInfo(callbackFn: (JSONObject) -> Unit) {
        callNativeMethod("getLocalUserInfo", null, callbackFn)
    }

    /**
     * A blank reply returns null. A reply that JSONObject cannot parse also returns null, because
     * runCatching swallows the exception, so callers cannot tell these two cases apart.
     */
    fun getLocalUserInfoSync(): JSONObject? {
        val result = syncCallNativeMethod("getLocalUserInfoSync", null)
        if (result.isBlank()) {
            return null
        }
        return runCatching { JSONObject(result) }.getOrNull()
    }

    suspend fun getLocalUserInfo(): JSONObject {
        return suspendCoroutine { continuation ->
            this.getLocalUserInfo { result ->
                continuation.resume(result)
            }
        }
    }

    fun isLoggedIn(): Boolean {
        // String.toBoolean is true only for "true" in any letter case, so an empty or unexpected
        // reply counts as logged out.
        return syncCallNativeMethod("isLoggedIn", null).toBoolean()
    }

    fun login(callbackFn: ((JSONObject) -> Unit)?) {
        callNativeMethod("login", null, callbackFn)
    }

    suspend fun login(): JSONObject {
        return suspendCoroutine { continuation ->
            this.login { result ->
                continuation.resume(result)
            }
        }
    }

    fun shareToWeChat(params: JSONObject, callbackFn: (JSONObject) -> Unit) {
        callNativeMethod("shareToWeChat", params, callbackFn)
    }

    suspend fun shareToWeChat(params: JSONObject): JSONObject {
        return suspendCoroutine { continuation ->
            this.shareToWeChat(params) { result ->
                continuation.resume(result)
            }
        }
    }

    /**
     * When targetFragment is null, the native side still receives an empty JSONObject, not null
     * params.
     */
    fun navigateToHome(targetFragment: String?, callbackFn: ((JSONObject) -> Unit)?) {
        val params = JSONObject().apply {
            targetFragment?.let { put("targetFragment", it) }
        }
        callNativeMethod("navigateToHome", params, callbackFn)
    }

    fun navigateToHome(params: JSONObject, callbackFn: ((JSONObject) -> Unit)?) {
        callNativeMethod("navigateToHome", params, callbackFn)
    }

    /**
     * targetFragment is a String?, so this call resolves to the String? overload, not the
     * JSONObject one.
     */
    suspend fun navigateToHome(targetFragment: String?): JSONObject {
        return suspendCoroutine { continuation ->
            this.navigateToHome(targetFragment) { result ->
                continuation.resume(result)
            }
        }
    }

    suspend fun navigateToHome(params: JSONObject): JSONObject {
        return suspendCoroutine { continuation ->
            this.navigateToHome(params) { result ->
                continuation.resume(result)
            }
        }
    }

    /**
     * The callback defaults to null, so callers can fire the notification without waiting for a
     * reply.
     */
    fun notifyLoginSuccess(
        params: JSONObject,
        callbackFn: ((JSONObject) -> Unit)? = null
    ) {
        callNativeMethod("notifyLoginSuccess", params, callbackFn)
    }

    fun imagePicker(type: Int,
                    callbackFn: (JSONObject) -> Unit) {
        // Unlike the other methods, this one goes through asyncToNativeMethod under the key
        // "getImagePicker" and passes the Int as a positional argument array instead of a
        // JSONObject.
        asyncToNativeMethod("getImagePicker", arrayOf(type), callbackFn)
    }

    fun getImageInfo(source: String, callbackFn: (JSONObject) -> Unit) {
        val params = JSONObject().apply {
            put("source", source)
        }
        callNativeMethod("getImageInfo", params, callbackFn)
    }

    /**
     * The eight numbers are sent under keys that match the parameter names, with no conversion or
     * validation on this side. How they map to a crop is decided by the native implementation.
     */
    fun cropAvatarImage(source: String,
                        viewportWidth: Float,
                        viewportHeight: Float,
                        cropWidth: Float,
                        cropHeight: Float,
                        scale: Float,
                        translateX: Float,
                        translateY: Float,
                        callbackFn: (JSONObject) -> Unit) {
        val params = JSONObject().apply {
            put("source", source)
            put("viewportWidth", viewportWidth)
            put("viewportHeight", viewportHeight)
            put("cropWidth", cropWidth)
            put("cropHeight", cropHeight)
            put("scale", scale)
            put("translateX", translateX)
            put("translateY", translateY)
        }
        callNativeMethod("cropAvatarImage", params, callbackFn)
    }

    fun uploadProfileImage(source: String,
                           profileType: String,
                           callbackFn: (JSONObject) -> Unit) {
        val params = JSONObject().apply {
            put("source", source)
            put("profileType", profileType)
        }
        callNativeMethod("uploadProfileImage", params, callbackFn)
    }

    suspend fun uploadProfileImage(source: String, profileType: String): JSONObject {
        return suspendCoroutine { continuation ->
            this.uploadProfileImage(source, profileType) { result ->
                continuation.resume(result)
            }
        }
    }

    fun uploadGenerationImage(source: String, callbackFn: (JSONObject) -> Unit) {
        val params = JSONObject().apply {
            put("source", source)
        }
        callNativeMethod("uploadGenerationImage", params, callbackFn)
    }

    suspend fun uploadGenerationImage(source: String): JSONObject {
        return suspendCoroutine { continuation ->
            this.uploadGenerationImage(source) { result ->
                continuation.resume(result)
            }
        }
    }

    /**
     * 保存资产媒体到相册
     */
    fun saveMediaToAlbum(source: String,
                         mediaType: String,
                         callbackFn: (JSONObject) -> Unit) {
        val params = JSONObject().apply {
            put("source", source)
            put("mediaType", mediaType)
        }
        callNativeMethod("saveMediaToAlbum", params, callbackFn)
    }

    suspend fun saveMediaToAlbum(source: String, mediaType: String): JSONObject {
        return suspendCoroutine { continuation ->
            this.saveMediaToAlbum(source, mediaType) { result ->
                continuation.resume(result)
            }
        }
    }

    /**
     * Only action is required. Each nullable field is added only when it is non-null, so the
     * native side sees absent keys rather than null values.
     */
    fun sendAssetChanged(action: String,
                         assetId: String?,
                         taskId:String?,
                         subTaskId:String?,
                         source:String?,
                         popupCoverImageUrl:String?,
                         popupSubtitle: String?,
                         popupShareDescription: String?,
                         callbackFn: ((JSONObject) -> Unit)?) {
        val params = JSONObject().apply {
            put("action", action)
            assetId?.let { put("assetId", it) }
            taskId?.let { put("taskId", it) }
            subTaskId?.let { put("subTaskId", it) }
            source?.let { put("source", it) }
            popupCoverImageUrl?.let { put("popupCoverImageUrl", it) }
            popupSubtitle?.let { put("popupSubtitle", it) }
            popupShareDescription?.let { put("popupShareDescription", it) }
        }
        callNativeMethod("sendAssetChanged", params, callbackFn)
    }

    /**
     * Named arguments forward each value to the callback form, so the eight parameters, most of
     * them the same type, cannot be swapped by position.
     */
    suspend fun sendAssetChanged(
        action: String,
        assetId: String? = null,
        taskId: String? = null,
        subTaskId: String? = null,
        source: String? = null,
        popupCoverImageUrl: String? = null,
        popupSubtitle: String? = null,
        popupShareDescription: String? = null
    ): JSONObject {
        return suspendCoroutine { continuation ->
            sendAssetChanged(
                action = action,
                assetId = assetId,
                taskId = taskId,
                subTaskId = subTaskId,
                source = source,
                popupCoverImageUrl = popupCoverImageUrl,
                popupSubtitle = popupSubtitle,
                popupShareDescription = popupShareDescription,
                callbackFn = { result -> continuation.resume(result) }
            )
        }
    }

    fun reportFollowChanged(accountId: String,
                            isFollowing: Boolean,
                            callbackFn: ((JSONObject) -> Unit)? = null) {
        val params = JSONObject().apply {
            put("accountId", accountId)
            put("isFollowing", isFollowing)
        }
        // The callback handed to native is always this non-null wrapper, so native is always given
        // a reply handler. A reply is simply dropped when callbackFn is null.
        callNativeMethod("reportFollowChanged", params) { result ->
            callbackFn?.invoke(result)
        }
    }

    fun openDemoPage() {
        callNativeMethod("openDemoPage", null)
    }

    fun openAppSettings() {
        callNativeMethod("openAppSettings", null)
    }

    /**
     * Both values are sent as given and are not range-checked here. With no arguments the payload
     * is {"durationMs":200,"amplitude":-1}.
     */
    fun vibrate(durationMs: Int = 200, amplitude: Int = -1) {
        callNativeMethod("vibrate", JSONObject().apply {
            put("durationMs", durationMs)
            put("amplitude", amplitude)
        })
    }

    fun requestMicrophonePermission(callbackFn: (JSONObject) -> Unit) {
        callNativeMethod("requestMicrophonePermission", null, callbackFn)
    }

    fun startVoiceRecognition(params: JSONObject?, callbackFn: (JSONObject) -> Unit) {
        // This is the only method here that calls toNative directly and passes true as the first
        // argument, where callNativeMethod and syncCallNativeMethod pass false.
        toNative(true, "startVoiceRecognition", params?.toString(), callbackFn, false)
    }

    fun stopVoiceRecognition() {
        callNativeMethod("stopVoiceRecognition", null)
    }

    /// 用于异步调用 native 方法
    /// - Parameters:
    ///   - methodName: 方法 Key
    ///   - params: 调用方法的入参
    ///   - callbackFn: 回调原生执行方法以后调用 kuikly 侧的回调
    private fun callNativeMethod(methodName: String, params: JSONObject?, callbackFn: ((JSONObject) -> Unit)? = null) {
        // params is serialized with toString, so native receives a JSON string, or null when
        // params is null. The last argument is false, which marks the call as non-blocking.
        this.toNative(false, methodName, params?.toString(), callbackFn, false)
    }

    /// 用于同步调用 native 方法
    /// - Parameters:
    ///   - methodName: 方法 Key
    ///   - params: 调用方法的入参
    ///   - callbackFn: 回调原生执行方法以后调用 kuikly 侧的回调
    /// - Returns: native 调用结果
    private fun syncCallNativeMethod(
        methodName: String, params: JSONObject?, callbackFn: ((JSONObject) -> Unit)? = null
    ): String {
        // This is the same call as callNativeMethod except that the final argument is true, so
        // toNative returns the native result immediately. Whatever it returns is converted to a
        // String for callers such as currentTimeStamp and isLoggedIn.
        val result = this.toNative(false, methodName, params?.toString(), callbackFn, true)
        return result.toString()
    }

    companion object {

    }

}
