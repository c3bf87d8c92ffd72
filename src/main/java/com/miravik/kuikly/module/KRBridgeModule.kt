/*
 * Bridges Kuikly pages to native Android features. Both call overloads feed one when table keyed
 * by method name. A few handlers return a value at once; the rest answer through the callback with
 * maps from actionSuccess, actionFailed, actionNeedLogin or buildErrorResponse. Network, upload,
 * decoding and gallery work runs off the main thread, and results move back to the main thread
 * before the callback runs. Image features share one path: resolveMediaSourceFile downloads or
 * maps the source, the EXIF helpers turn it upright, and finally blocks delete downloaded copies.
 * Picker and permission callbacks wait in companion fields until the dispatch functions answer
 * them.
 */
package com.miravik.kuikly.module

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.hjq.toast.Toaster
import com.miravik.DemoListActivity
import com.miravik.MainActivity
import com.miravik.data.entity.UserInfoResponse
import com.miravik.data.repository.request.UserRepository
import com.miravik.dialog.CommonDialog
import com.miravik.kuikly.container.KuiklyImagePickerActivity
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.navigation.AppNavigatorHolder
import com.miravik.photoview.PhotoViewActivity
import com.miravik.ui.activity.WebViewActivity
import com.miravik.upload.model.AssetParams
import com.miravik.upload.model.FileUploadPart
import com.miravik.upload.model.UploadFinishData
import com.miravik.upload.model.UploadFinishResponse
import com.miravik.upload.model.UploadInitResponse
import com.miravik.upload.model.UploadPartResponse
import com.miravik.upload.repository.UploadRepository
import com.miravik.utils.LoadingHelper
import com.miravik.utils.LoginEventSenderHolder
import com.miravik.utils.LoginRequiredPages
import com.miravik.utils.LoginUtils
import com.miravik.wechat.ImageLoader
import com.miravik.wechat.WeChatManager
import com.miravik.zhiyan.ZhiyanCustomTrackPlugin
import com.miravik.zhiyan.ZhiyanPVPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.obvodor.core.data.model.entity.TokenResponse
import com.obvodor.core.net.EnvironmentConfig
import com.obvodor.core.net.NetUrl
import com.obvodor.core.net.RxHttpInit
import com.obvodor.ext.util.finishActivityByPageName
import com.obvodor.ext.util.mmkv
import com.obvodor.ext.util.toastError
import com.obvodor.ext.util.toastInfo
import com.obvodor.ext.util.toastSuccess
import com.obvodor.ext.util.toastWarn
import com.obvodor.util.LogUtil
import com.tencent.aai.AAIClient
import com.tencent.aai.audio.data.AudioRecordDataSource
import com.tencent.aai.exception.ClientException
import com.tencent.aai.exception.ServerException
import com.tencent.aai.listener.AudioRecognizeResultListener
import com.tencent.aai.listener.AudioRecognizeStateListener
import com.tencent.aai.model.AudioRecognizeConfiguration
import com.tencent.aai.model.AudioRecognizeRequest
import com.tencent.aai.model.AudioRecognizeResult
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * KR 桥接模块
 *
 * KuiklyRender 与 Android 原生通信的核心桥接模块
 *
 * 主要功能：
 * - 处理 Kotlin 侧发送的方法调用
 *
 * Kuikly render module that bridges login state and user info between Kuikly pages and the native
 * side; callbacks get maps built by actionSuccess, actionFailed or actionNeedLogin.
 * Bridge module offering native helpers such as avatar crop geometry, saving images and videos
 * to the gallery, toasts, loading overlays and clipboard access.
 */
class KRBridgeModule : KuiklyRenderBaseModule() {

    /**
     * Companion state is shared by every module instance in the process. So at most one
     * image-picker request, one voice-permission request and one standalone microphone request can
     * be pending at a time. A new picker request first cancels the old one, while a new permission
     * request simply overwrites its slot.
     */
    companion object {
        /** 图片选择器结果回调 */
        private var pendingImagePickerCallback: ((Any?) -> Unit)? = null

        /** 语音输入：录音权限结果回调 */
        private var pendingVoicePermissionCallback: ((Any?) -> Unit)? = null

        /** 语音输入：本次授权对应的参数 */
        private var pendingVoicePermissionParams: String? = null

        /** 独立麦克风权限结果回调（不触发语音识别） */
        private var pendingStandaloneMicrophonePermissionCallback: ((Any?) -> Unit)? = null

        /**
         * Tag passed to most LogUtil calls in this class; several methods pass the same literal
         * text directly instead.
         */
        internal const val TAG = "KuiklyBridge"
        /**
         * Has the same value as REQ_MICROPHONE_PERMISSION_STANDALONE, and
         * requestMicrophonePermission(callback) requests with it. So results for that request land
         * in the standalone branch of dispatchVoicePermissionResult, which answers with a status
         * map.
         */
        internal const val REQUEST_CODE_RECORD_AUDIO = 1002
        /**
         * Request code of the voice-recognition permission path. dispatchVoicePermissionResult
         * answers it with a retry or error event and does not start recognition itself.
         */
        private const val REQ_MICROPHONE_PERMISSION_FOR_VOICE_RECOGNITION = 1001
        private const val REQ_MICROPHONE_PERMISSION_STANDALONE = 1002

        /**
         * Calls PackageManager.getPermissionFlags through reflection to tell a denial the user has
         * fixed apart from an ordinary one. Any failure (method not found, access refused, a
         * non-Int result) yields false, so the caller then reports plain "denied" instead of
         * "denied_permanently".
         */
        private fun isMicrophonePermissionUserFixed(context: Context): Boolean {
            return runCatching {
                val getPermissionFlags = PackageManager::class.java.getMethod(
                    "getPermissionFlags",
                    String::class.java,
                    String::class.java,
                    UserHandle::class.java
                )
                // The as? Int cast plus ?: 0 turns a null or unexpected return value into "no
                // flags set", which reads as not user-fixed.
                val flags = (getPermissionFlags.invoke(
                    context.packageManager,
                    Manifest.permission.RECORD_AUDIO,
                    context.packageName,
                    Process.myUserHandle()
                ) as? Int) ?: 0
                // 2 = PackageManager.FLAG_PERMISSION_USER_FIXED (hidden system API)
                flags and 2 != 0
            }.getOrElse {
                LogUtil.w("KuiklyBridge", "[voiceRecognition] getPermissionFlags unavailable: ${it.message}")
                false
            }
        }

        /**
         * Routes a RECORD_AUDIO permission result to the companion callback that matches
         * requestCode. Codes other than the two handled ones are ignored and leave every pending
         * slot untouched. Each branch copies its callback and clears the field before invoking it,
         * so the callback fires at most once and a new request started from inside it is not
         * wiped.
         */
        internal fun dispatchVoicePermissionResult(
            activity: Activity,
            requestCode: Int,
            granted: Boolean
        ) {
            when (requestCode) {
                REQ_MICROPHONE_PERMISSION_FOR_VOICE_RECOGNITION -> {
                    val params = pendingVoicePermissionParams
                    val callback = pendingVoicePermissionCallback
                    pendingVoicePermissionParams = null
                    pendingVoicePermissionCallback = null
                    // A grant answers with {event: "retry"}. A denial answers with the same
                    // PERMISSION_DENIED error shape that the private requestMicrophonePermission
                    // overload sends when a rationale is due, so Kuikly can handle both denials in
                    // one place.
                    if (granted) {
                        LogUtil.w("KuiklyBridge", "[voiceRecognition] 权限已授予，startVoiceRecognition 需由调用方重新触发")
                        callback?.invoke(mapOf("event" to "retry"))
                    } else {
                        LogUtil.w("KuiklyBridge", "[voiceRecognition] 麦克风权限被用户拒绝")
                        callback?.invoke(mapOf(
                            "event" to "error",
                            "code" to "PERMISSION_DENIED",
                            "message" to "麦克风权限未开启，请在设置中开启"
                        ))
                    }
                }
                // Standalone results carry only a status map. On denial the user-fixed flag is
                // checked again after the dialog, so a denial the system has just marked as
                // user-fixed is reported as denied_permanently rather than denied.
                REQ_MICROPHONE_PERMISSION_STANDALONE -> {
                    val callback = pendingStandaloneMicrophonePermissionCallback
                    pendingStandaloneMicrophonePermissionCallback = null
                    if (granted) {
                        LogUtil.i("KuiklyBridge", "[voiceRecognition] 独立权限申请已授予")
                        callback?.invoke(mapOf("status" to "granted"))
                    } else {
                        val status = if (isMicrophonePermissionUserFixed(activity)) "denied_permanently" else "denied"
                        LogUtil.w("KuiklyBridge", "[voiceRecognition] 独立权限申请被拒绝, status=$status")
                        callback?.invoke(mapOf("status" to status))
                    }
                }
            }
        }

        /**
         * Completes the picker round trip started by getImagePicker and passes the result through
         * as given, null included. The slot is cleared before the invoke, so a second delivery
         * cannot reach the same callback.
         */
        internal fun dispatchImagePickerResult(result: String?) {
            val callback = pendingImagePickerCallback
            pendingImagePickerCallback = null
            callback?.invoke(result)
        }

        /**
         * Reads the picker source type from whichever shape the bridge delivered: the first
         * element of an array, list or JSONArray, or the "type" field of a JSON string. listOf(2)
         * gives 2 and {"type":1} gives 1. Null, an empty list, a non-numeric first element or
         * unparseable text all give 0, which getImagePicker rejects.
         */
        private fun parseImagePickerType(params: Any?): Int {
            return when (params) {
                is Array<*> -> (params.firstOrNull() as? Number)?.toInt() ?: 0
                is List<*> -> (params.firstOrNull() as? Number)?.toInt() ?: 0
                is JSONArray -> if (params.length() > 0) params.optInt(0, 0) else 0
                is String -> runCatching {
                    JSONObject(params).optInt("type", 0)
                }.getOrDefault(0)
                else -> 0
            }
        }
    }

    /** 语音识别 SDK 客户端实例 */
    private var voiceClient: AAIClient? = null

    /** 语音识别结果回调，识别结束或出错时清空 */
    private var voiceRecognitionCallback: ((Any?) -> Unit)? = null

    /** Kuikly → Native 方法分发入口 */
    override fun call(method: String, o: Any?, function: ((Any?) -> Unit)?): Any? {
        // getImagePicker is checked before the type switch because its parameters may arrive as an
        // array, list or JSONArray, which the String overload below cannot take.
        if (method == "getImagePicker") {
            return getImagePicker(o, function)
        }
        return when (o) {
            // The cast selects the String? overload, so a null parameter is handled like a missing
            // JSON string instead of recursing into this method.
            null -> call(method, null as String?, function)
            is String -> call(method, o, function)
            else -> {
                // Any other non-String parameter never reaches a handler. The callback gets an
                // INVALID_PARAMS failure, and the return value is whatever the callback returns.
                function?.invoke(actionFailed("不支持的参数类型", "INVALID_PARAMS"))
            }
        }
    }

    /**
     * Branches that use return give Kuikly a value synchronously: isLoggedIn,
     * getLocalUserInfoSync, getCachedFromNative, isEmulator, currentTimestamp and dateFormatter.
     * Every other known name falls through to return Unit and answers, if at all, through
     * function. Unknown names invoke function with METHOD_NOT_FOUND and return its result.
     */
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
        // Unit is also returned for methods that have already started background work. Kuikly must
        // therefore read their result from the callback, not from this return value.
        return Unit
    }

    // region 图片选择器

    /**
     * 打开图片选择器，通过 [KuiklyImagePickerActivity] 启动。
     */
    private fun getImagePicker(params: Any?, callback: ((Any?) -> Unit)?): Any? {
        // The picker runs as a separate activity, so a real Activity is required; a plain Context
        // is not enough here.
        val activity: Activity = this.activity ?: run {
            callback?.invoke(actionFailed("Activity 为空", "NO_ACTIVITY")); return null
        }
        // Only 1 and 2 are accepted. The 0 that parseImagePickerType returns for unreadable
        // parameters also ends here as INVALID_PARAMS.
        val sourceType = parseImagePickerType(params)
        if (sourceType !in listOf(1, 2)) {
            callback?.invoke(actionFailed("无效的图片来源类型", "INVALID_PARAMS")); return null
        }
        // A still-pending earlier request is completed with null before it is replaced, so its
        // caller is not left waiting forever.
        pendingImagePickerCallback?.invoke(null)
        pendingImagePickerCallback = callback
        return try {
            // The trailing null is the value of the try on success. The real result arrives later
            // through dispatchImagePickerResult.
            KuiklyImagePickerActivity.createIntent(activity, sourceType).let { activity.startActivity(it) }; null
        } catch (e: Exception) {
            // The pending slot is cleared when the launch fails, so a later
            // dispatchImagePickerResult cannot reach this callback after it has already received
            // the error.
            pendingImagePickerCallback = null; LogUtil.e("KuiklyBridge", "getImagePicker error: ${e.message}", e)
            callback?.invoke(actionFailed("打开图片选择器失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    // endregion

    // region HTTP 请求
    /** 执行 HTTP 请求：解析 [jsonParams] 中的 url/method/params/headers/token，走子线程网络请求 */
    private fun performHttpRequest(jsonParams: String?, callback: ((Any?) -> Unit)?) {
        // Empty input is rejected on the calling thread. statusCode 0 and method GET are passed so
        // the error map has the same keys as a network failure.
        if (jsonParams.isNullOrEmpty()) {
            dispatchCallback(callback, buildErrorResponse(0, "参数为空", "", "GET"))
            return
        }
        val threadAdapter = KuiklyRenderAdapterManager.krThreadAdapter
        // Parsing, the blocking execute() call and reading the response all happen on the
        // renderer's sub-thread. Results return through dispatchCallback, which moves them to the
        // main thread.
        threadAdapter?.executeOnSubThread {
            try {
                val jsonObj = JSONObject(jsonParams)
                val urlStr = jsonObj.optString("url")
                // The method is upper-cased so that "post" and "POST" match the same branch in
                // buildRequest; a missing field means GET.
                val method = jsonObj.optString("method", "GET").uppercase()
                val body = jsonObj.optJSONObject("params")
                val headers = jsonObj.optJSONObject("headers")
                val ignoreToast = jsonObj.optBoolean("ignoreToast", false)
                // requiresToken defaults to true. A caller must explicitly pass false to send a
                // request without the Authorization header that buildRequest adds.
                val requiresToken = jsonObj.optBoolean("requiresToken", true)

                LogUtil.d("KuiklyBridge", "performHttpRequest ignoreToast=$ignoreToast requiresToken=$requiresToken")

                // Relative paths are joined to NetUrl.BASE_URL by buildFullUrl; absolute http or
                // https URLs pass through unchanged.
                val fullUrl = buildFullUrl(urlStr)
                val httpClient = RxHttpInit.getOkHttpClient()
                val request = buildRequest(fullUrl, method, body, headers, requiresToken)

                val startTime = System.currentTimeMillis()

                // 打印请求日志
                LogUtil.logNetwork("<------ KuiklyBridge request start ------>\n$method $fullUrl\n" +
                    request.headers.joinToString("\n") { "${it.first}: ${it.second}" })

                // use closes the response and its body even when reading throws. body.string() can
                // be consumed only once, so rawBody is kept and reused for logging, parsing and
                // the callback.
                httpClient.newCall(request).execute().use { response ->
                    val durationMs = System.currentTimeMillis() - startTime
                    val statusCode = response.code
                    val statusText = response.message.ifBlank { if (response.isSuccessful) "OK" else "" }
                    // Repeated header names are folded into one comma-joined string; for example,
                    // two Set-Cookie lines "a=1" and "b=2" become "a=1,b=2".
                    val responseHeaders = response.headers.toMultimap().mapValues { it.value.joinToString(",") }
                    val rawBody = response.body?.string() ?: ""
                    val protocol = response.protocol.name.lowercase()

                    // 打印响应日志
                    val summary = "$protocol/$statusCode $statusText ${durationMs}ms"
                    val headerLines = response.headers.joinToString("\n") { "${it.first}: ${it.second}" }
                    // 登录接口的响应含 token，日志中不输出
                    val loggedBody = if (fullUrl.contains("/api/v1/auth/token")) "***" else rawBody
                    LogUtil.logNetwork("<------ KuiklyBridge request end ------>\n$method $fullUrl\n\n$summary\n$headerLines\n\n$loggedBody")

                    // Non-2xx answers are reported as failures that keep the server text as
                    // message. An empty body gives a message such as "HTTP 503".
                    if (!response.isSuccessful) {
                        val errorMsg = rawBody.ifEmpty { "HTTP $statusCode" }
                        dispatchCallback(callback, buildErrorResponse(statusCode, errorMsg, fullUrl, method, durationMs, responseHeaders, statusText, rawBody))
                    } else {
                        // body is a Map when the text is a JSON object, and the raw text when it
                        // is anything else non-blank; a top-level array such as "[1,2]" stays a
                        // string. An empty body gives null, while rawBody always carries the
                        // original text.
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
                // Transport errors such as timeouts, DNS failures or dropped connections report
                // statusCode 0. URL and method are left empty because buildErrorResponse is called
                // with its defaults here.
                LogUtil.e("KuiklyBridge", "httpRequest IO error: ${e.message}", e)
                dispatchCallback(callback, buildErrorResponse(0, e.message ?: "网络请求失败"))
            } catch (e: Exception) {
                // Other exceptions, such as a JSONException from malformed jsonParams or an
                // invalid URL rejected by Request.Builder, get the same zero-status error shape.
                LogUtil.e("KuiklyBridge", "httpRequest error: ${e.message}", e)
                dispatchCallback(callback, buildErrorResponse(0, e.message ?: "请求异常"))
            }
        }
    }

    /**
     * 确保回调在主线程执行。
     */
    private fun dispatchCallback(callback: ((Any?) -> Unit)?, data: Any?) {
        // Nothing is scheduled when there is no callback to run.
        if (callback == null) return
        val activity = this.activity
        if (activity != null) {
            // runOnUiThread runs the callback at once when already on the UI thread and posts it
            // otherwise. Without an activity, the main-looper handler always posts, so delivery
            // then follows the message queue order.
            activity.runOnUiThread { callback.invoke(data) }
        } else {
            Handler(Looper.getMainLooper()).post { callback.invoke(data) }
        }
    }

    // endregion

    /**
     * 将登录结果写入本地并拉取用户信息，然后回调 Kuikly。
     *
     * params 为 JSON 字符串，约定字段：
     * - accessToken: 必填
     * - refreshToken: 可选
     * - expiresIn: 可选（秒）
     *
     * 调用成功后会：
     * - 保存 accessToken / refreshToken / TokenResponse（包含 expires_in）
     * - 计算并保存过期时间戳
     * - 获取用户信息并写入缓存
     */
    private fun handleNotifyLoginSuccess(
        params: String?,
        callback: ((Any?) -> Unit)?
    ) {
        // Validation failures answer synchronously on the calling thread, before any token is
        // written to storage.
        if (params.isNullOrBlank()) {
            callback?.invoke(actionFailed("notifyLoginSuccess 参数为空", "INVALID_PARAMS"))
            return
        }
        val json = runCatching { JSONObject(params) }.getOrNull()
        if (json == null) {
            callback?.invoke(actionFailed("notifyLoginSuccess 参数解析失败", "INVALID_PARAMS"))
            return
        }
        val accessToken = json.optString("accessToken")
        val refreshToken = json.optString("refreshToken")
        // expiresIn is in seconds. A missing, zero or negative value leads to the two-hour default
        // used for the expiry timestamp below.
        val expiresIn = json.optInt("expiresIn", 0) // 秒，0 表示使用默认值
        if (accessToken.isEmpty()) {
            callback?.invoke(actionFailed("accessToken 为空", "INVALID_PARAMS"))
            return
        }
        // 存本地：登录 token + 过期时间
        LoginUtils.setAccessToken(accessToken)
        // An absent refreshToken is stored as an empty string and overwrites any earlier value.
        mmkv.encode("BASE_REFRESH_TOKEN", refreshToken)

        // 保存 TokenResponse（包含 expires_in）
        val tokenResp = TokenResponse(accessToken, expiresIn, refreshToken, "Bearer")
        // TokenResponse keeps expiresIn exactly as received, including 0, while the expiry
        // timestamp below uses the defaulted duration.
        mmkv.encode("BASE_TOKEN_RESPONSE", Gson().toJson(tokenResp))

        // 计算并保存过期时间戳
        val expireTime = System.currentTimeMillis() + (if (expiresIn > 0) expiresIn * 1000L else 2 * 60 * 60 * 1000L)
        // For example, expiresIn 3600 stores now + 3,600,000 ms, and expiresIn 0 stores now +
        // 7,200,000 ms (two hours).
        mmkv.encode("KEY_TOKEN_EXPIRE_TIME", expireTime)
        LogUtil.i(TAG, "notifyLoginSuccess: token 已保存, expiresIn=$expiresIn")

        // 拉取用户信息并写入本地
        // 在后台线程中执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            // The profile fetch never fails the login. Any non-success answer or exception yields
            // null, and the flow still completes with an empty id and nickname.
            val userInfo = try {
                val resp = UserRepository.getUserInfo().await()
                val data = resp.data
                if (resp.success() && data != null) {
                    persistUserInfoCache(data)
                    LogUtil.i(TAG, "notifyLoginSuccess: 获取用户信息成功, userId=${data.user_id}")
                    LoginUserInfo(
                        userId = data.user_id,
                        nickName = data.nick_name,
                        avatarUrl = data.avatar
                    )
                } else {
                    LogUtil.w(TAG, "notifyLoginSuccess: 获取用户信息接口返回失败: code=${resp.code}, message=${resp.message}")
                    null
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "notifyLoginSuccess: 获取用户信息异常: ${e.message}", e)
                null
            }
            // 回到主线程调用回调
            withContext(Dispatchers.Main) {
                // The switch to Main comes before completeLoginFlow because that flow shows a
                // toast and finishes activities.
                notifyLoginOnMain(
                    userId = userInfo?.userId ?: "",
                    nickname = userInfo?.nickName ?: "",
                    accessToken = accessToken,
                    avatar = userInfo?.avatarUrl,
                    callback = callback
                )
            }
        }
    }

    /**
     * Runs completeLoginFlow first and reports success to Kuikly only afterwards. By then
     * closePage has already asked the host activity to finish.
     */
    private fun notifyLoginOnMain(
        userId: String,
        nickname: String,
        accessToken: String,
        avatar: String?,
        callback: ((Any?) -> Unit)?
    ) {
        completeLoginFlow(
            userId,
            nickname,
            accessToken,
            avatar
        )
        callback?.invoke(actionSuccess("登录成功"))
    }

    /**
     * Carries only the three profile fields that the login flow passes on; the defaults let a
     * partly missing profile still be built.
     */
    private data class LoginUserInfo(
        val userId: String = "",
        val nickName: String = "",
        val avatarUrl: String? = null
    )

    /**
     * 完成 Kuikly 登录通知后的客户端收尾流程。
     */
    internal fun completeLoginFlow(
        userId: String,
        nickname: String,
        accessToken: String,
        avatar: String? = null
    ) {
        // 显示登录成功提示
        toastSuccess("登录成功")

        // 读取登录事件发送器（结果未使用）
        LoginEventSenderHolder.INSTANCE.sender
        LoginEventSenderHolder.INSTANCE.sender

        // 关闭登录相关页面
        finishActivityByPageName(value = "phone_code_login")
        /**
         * Both login entry pages are finished by their Kuikly page name, which covers whichever of
         * the two flows led to this point.
         */
        finishActivityByPageName(value = "phone_login")

        // 执行待跳转的页面
        LoginRequiredPages.INSTANCE.executePending()

        // 关闭 Kuikly 页面
        closePage()
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo(callback: ((Any?) -> Unit)?) {
        // 检查是否已登录
        if (!LoginUtils.isLoggedIn()) {
            // Logged-out users get need_login at once, without any network call.
            callback?.invoke(actionNeedLogin("当前未登录"))
            return
        }
        // 在后台线程中执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // 从远程获取用户信息
                val resp = UserRepository.getUserInfo().await()
                val data = resp.data
                // On success the fresh profile is written to the cache, so later getLocalUserInfo
                // calls see it. On failure, a non-401 code while still logged in tries the cache;
                // a 401, or a session that has meanwhile logged out, ends as need_login.
                val result = if (resp.success() && data != null) {
                    persistUserInfoCache(data)
                    actionSuccess(
                        resp.message ?: "获取用户信息成功",
                        userInfoPayload(data)
                    )
                } else {
                    // 接口返回失败：非 401 且仍处于登录状态时，优先回退到本地缓存的用户信息
                    if (resp.code != "401" && LoginUtils.isLoggedIn()) {
                        // The cache fallback needs usable cached fields. When there are none, the
                        // answer becomes a failure carrying the server's code, or REQUEST_FAILED
                        // when that code is null.
                        cachedUserInfoSuccessPayload("获取用户信息成功（缓存）")
                            ?: actionFailed(
                                resp.message ?: "获取用户信息失败",
                                resp.code ?: "REQUEST_FAILED"
                            )
                    } else {
                        // need_login uses the server message when there is one, otherwise a fixed
                        // text.
                        actionNeedLogin(resp.message ?: "当前未登录")
                    }
                }
                // 回到主线程调用回调
                withContext(Dispatchers.Main) {
                    callback?.invoke(result)
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "getUserInfo error: ${e.message}", e)
                // Exceptions follow the same order: logged out gives need_login; otherwise the
                // cache is tried before answering with a NATIVE_ERROR failure.
                val fail = when {
                    !LoginUtils.isLoggedIn() -> actionNeedLogin("当前未登录")
                    else -> cachedUserInfoSuccessPayload("获取用户信息成功（缓存）")
                        ?: actionFailed("获取用户信息失败: ${e.message}", "NATIVE_ERROR")
                }
                withContext(Dispatchers.Main) {
                    callback?.invoke(fail)
                }
            }
        }
    }

    /**
     * Builds the cache-only answer shared by getLocalUserInfo (callback) and getLocalUserInfoSync
     * (string). Any exception while reading the cache becomes a NATIVE_ERROR failure instead of
     * propagating to the bridge.
     */
    private fun buildLocalUserInfoPayload(): Map<String, Any?> {
        if (!LoginUtils.isLoggedIn()) {
            return actionNeedLogin("当前未登录")
        }
        return runCatching {
            val userInfo = LoginUtils.getUserInfoResponse()
            if (hasUsableUserInfo(userInfo)) {
                LogUtil.d(TAG, "getLocalUserInfo success from LoginUtils")
                actionSuccess("获取本地用户信息成功", userInfoPayload(userInfo))
            } else {
                actionFailed("获取用户信息失败", "EMPTY_USER_INFO")
            }
        }.getOrDefault(actionFailed("读取用户信息异常", "NATIVE_ERROR"))
    }

    /**
     * 获取本地存储的用户信息（不走网络）
     */
    private fun getLocalUserInfo(callback: ((Any?) -> Unit)?) {
        // Goes through dispatchCallback so the answer reaches Kuikly on the main thread, even
        // though no background work is done here.
        dispatchCallback(callback, buildLocalUserInfoPayload())
    }

    /**
     * Serialises the same payload with Gson so Kuikly can read it synchronously as a string. A
     * serialisation error yields "{}".
     */
    private fun getLocalUserInfoSync(): String {
        val result = buildLocalUserInfoPayload()
        return try {
            Gson().toJson(result)
        } catch (e: Exception) {
            "{}"
        }
    }

    /**
     * Stores the profile as JSON under BASE_USER_INFO, then passes its id to
     * LoginUtils.onUserIdChanged, or null when the id is empty. Errors are only logged, so a
     * failed cache write never fails the surrounding login or getUserInfo call.
     */
    private fun persistUserInfoCache(userInfo: UserInfoResponse) {
        try {
            mmkv.encode("BASE_USER_INFO", Gson().toJson(userInfo))
            LoginUtils.onUserIdChanged?.invoke(userInfo.user_id.takeIf { it.isNotEmpty() })
        } catch (t: Throwable) {
            LogUtil.e(TAG, "persistUserInfoCache error: ${t.message}", t)
        }
    }

    /**
     * Returns null rather than a failure map, so callers can chain their own failure after it with
     * ?:.
     */
    private fun cachedUserInfoSuccessPayload(msg: String): Map<String, Any?>? {
        if (!LoginUtils.isLoggedIn()) return null
        val info = LoginUtils.getUserInfoResponse()
        if (!hasUsableUserInfo(info)) return null
        LogUtil.d(TAG, "getUserInfo fallback to cache")
        return actionSuccess(msg, userInfoPayload(info))
    }

    /**
     * A profile counts as usable when at least one of the six fields is non-blank. When all six
     * are blank, callers treat the cache as empty.
     */
    private fun hasUsableUserInfo(userInfo: UserInfoResponse): Boolean {
        return listOf(
            userInfo.user_id,
            userInfo.nick_name,
            userInfo.avatar,
            userInfo.original_avatar,
            userInfo.background,
            userInfo.profile
        ).any { !it.isBlank() }
    }

    /**
     * The user id is repeated under four key spellings, so Kuikly code reading any one of them
     * gets the same value.
     */
    private fun userInfoPayload(info: UserInfoResponse): Map<String, Any?> = mapOf(
        "user_id" to info.user_id,
        "userId" to info.user_id,
        "account_id" to info.user_id,
        "accountId" to info.user_id,
        "nick_name" to info.nick_name,
        "avatar" to info.avatar,
        "original_avatar" to info.original_avatar,
        "background" to info.background,
        "profile" to info.profile,
        "user_type" to info.user_type
    )

    // ==================== 登录服务 ====================
    /**
     * 登录
     */
    private fun login(callback: ((Any?) -> Unit)?) {
        // An already logged-in user gets success, and no page is opened.
        if (LoginUtils.isLoggedIn()) {
            callback?.invoke(actionSuccess("用户已登录"))
            return
        }
        val context = this.context ?: run {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because context may not be an Activity, and Android
            // requires that flag when starting an activity from a non-activity context.
            context.startActivity(
                KuiklyPageContract.createRenderIntent(
                    context = context,
                    pageName = "phone_login"
                ).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            // need_login here only means the login page was opened. Login itself is finished later
            // through notifyLoginSuccess, not through this callback.
            callback?.invoke(actionNeedLogin("已打开登录页面"))
        } catch (e: Exception) {
            LogUtil.e(TAG, "login error: ${e.message}", e)
            callback?.invoke(actionFailed("打开登录页面失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    // ========== 分享相关方法 ==========

    /**
     * 分享到微信
     * @param param JSON格式的分享参数
     */
    private fun shareToWeChat(param: String?, callback: ((Any?) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("分享参数不能为空", "INVALID_PARAMS"))
            return
        }

        val shareData = runCatching { JSONObject(param) }.getOrNull()
        if (shareData == null) {
            callback?.invoke(actionFailed("分享参数解析失败", "INVALID_PARAMS"))
            return
        }

        val type = shareData.optString("type")
        if (type.isBlank()) {
            callback?.invoke(actionFailed("分享类型不能为空", "INVALID_PARAMS"))
            return
        }

        // parseShareScene maps scene names to integers: "session" or any unknown value gives 0,
        // "timeline" gives 1 and "favorite" gives 2.
        val scene = parseShareScene(shareData.optString("scene", "session"))

        // 根据type决定使用哪个原生API
        when (type) {
            "text" -> {
                // Text is shared synchronously. Image shares, and webpage or mini-program shares
                // with a thumbnail, first load a bitmap on IO inside a coroutine.
                shareText(shareData, scene, callback)
            }
            "image" -> {
                shareImage(shareData, scene, callback)
            }
            "webpage" -> {
                shareWebpage(shareData, scene, callback)
            }
            "miniprogram" -> {
                shareMiniProgram(shareData, scene, callback)
            }
            else -> {
                callback?.invoke(actionFailed("不支持的分享类型: $type", "INVALID_PARAMS"))
            }
        }
    }

    // ========== 导航相关方法 ==========

    /**
     * 跳转到应用首页（MainActivity）的指定 Tab
     * @param param JSON 格式，含 targetFragment（默认 asset），可选 topTab
     */
    private fun navigateToHome(param: String?, callback: ((Any?) -> Unit)?) {
        // Prefers the Activity and falls back to the plain Context; whichever is found is passed
        // to the navigation helpers.
        val ctx = getActivity() ?: getContext()
        if (ctx == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        // Missing or malformed params both become an empty object, which means the asset tab with
        // no topTab.
        val obj = runCatching { if (param.isNullOrBlank()) JSONObject() else JSONObject(param) }.getOrElse { JSONObject() }
        val targetFragment = obj.optString("targetFragment", "asset")
        try {
            // 资产 Tab 下选中某一顶层分组：直接跳原生资产
            val topTab = obj.optString("topTab")
            if (targetFragment == "asset" && topTab.isNotBlank()) {
                // The whole param object is forwarded as the notify payload, so fields beyond
                // targetFragment and topTab reach the asset screen unchanged.
                MainActivity.startAndSwitchToAssetWithNotify(ctx, "miravik_asset_home_navigate", obj.toString())
            } else {
                val nav = AppNavigatorHolder.INSTANCE.navigator
                nav?.openMainAndSwitchTo(ctx, targetFragment)
            }
            // 关闭来源的 Kuikly 页面；main_tab 页无需关闭
            val activity = getActivity()
            // The host activity's "pageName" extra decides whether it closes. A host opened as
            // main_tab stays open; any other host, including one with no pageName, is finished.
            val hostPageName = activity?.intent?.getStringExtra("pageName")
            if (hostPageName != "main_tab" && activity != null) {
                activity.finish()
            }
            callback?.invoke(actionSuccess("已跳转首页", mapOf("targetFragment" to targetFragment)))
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "navigateToHome error: ${e.message}", e)
            callback?.invoke(actionFailed("跳转首页失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    /**
     * 上报主页 Tab 的 Kuikly 子页面进入
     * @param param JSON 需含 pageName（kuikly 页面组名）
     */
    private fun reportMainTabPageEnter(param: String?) {
        // An absent or non-JSON param becomes a null object and an empty name here, so nothing is
        // reported.
        val obj = parseBodyOrNull(param ?: "")
        val pageName = obj?.optString("pageName").orEmpty()
        if (pageName.isBlank()) return
        // The reported name gets a prefix, e.g. pageName "feed" is reported as "kuikly_feed". The
        // call is moved to the main thread.
        runOnMainThread {
            (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageEnter("kuikly_$pageName")
        }
    }

    /** 上报主页 Tab 子页面离开 */
    private fun reportMainTabPageLeave() {
        // No page name is passed on leave; the pv plugin receives only the leave event, on the
        // main thread.
        runOnMainThread { (ZhiyanReporter.shared?.getPlugin("pv") as ZhiyanPVPlugin?)?.onPageLeave() }
    }

    /**
     * Same threading rule as dispatchCallback, applied to arbitrary work. The block runs at once
     * when already on the activity's UI thread, and is otherwise posted to the main looper.
     */
    private fun runOnMainThread(block: () -> Unit) {
        val activity = getActivity()
        if (activity != null) {
            activity.runOnUiThread(block)
        } else {
            Handler(Looper.getMainLooper()).post(block)
        }
    }

    // ========== 跳转相关方法 ==========

    /**
     * 跳转到WebView页面
     * @param param JSON格式的跳转参数
     */
    private fun jumpToWebView(param: String?, callback: ((Any?) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("跳转参数不能为空", "MISSING_PARAMS"))
            return
        }

        val jumpData = runCatching { JSONObject(param) }.getOrNull()
        if (jumpData == null) {
            callback?.invoke(actionFailed("跳转参数解析失败", "INVALID_PARAMS"))
            return
        }

        val url = jumpData.optString("url")
        if (url.isBlank()) {
            callback?.invoke(actionFailed("URL 不能为空", "MISSING_PARAMS"))
            return
        }

        // The default title is used only when "title" is absent.
        val title = jumpData.optString("title", "网页")

        val context = getActivity() ?: getContext()
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        // Starting the activity is moved onto the main dispatcher, and the callback fires from
        // there once start returns.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
            jumpToWebViewPage(context, url, title, callback, this@KRBridgeModule)
        }
    }

    private fun jumpToWebViewPage(
        context: Context,
        url: String,
        title: String,
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule
    ) {
        // Any exception thrown by WebViewActivity.start becomes a NATIVE_ERROR failure instead of
        // reaching the bridge.
        try {
            WebViewActivity.start(context, url, title)
            callback?.invoke(module.actionSuccess("跳转 WebView 成功"))
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "jumpToWebView error: ${e.message}", e)
            callback?.invoke(module.actionFailed("跳转 WebView 失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    // ========== 图片预览相关方法 ==========

    /**
     * 预览图片
     * @param param JSON格式的图片预览参数
     */
    private fun previewImage(param: String?, callback: ((Any?) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("预览参数不能为空", "MISSING_PARAMS"))
            return
        }

        val imageData = runCatching { JSONObject(param) }.getOrNull()
        if (imageData == null) {
            callback?.invoke(actionFailed("预览参数解析失败", "INVALID_PARAMS"))
            return
        }

        // "imageUrl" is read first; "url" is used when imageUrl is absent or blank.
        val imageUrl = imageData.optString("imageUrl").ifBlank { imageData.optString("url") }
        if (imageUrl.isBlank()) {
            callback?.invoke(actionFailed("图片地址不能为空", "MISSING_PARAMS"))
            return
        }

        val activity = getActivity()
        if (activity == null) {
            callback?.invoke(actionFailed("Activity 为空", "NO_ACTIVITY"))
            return
        }

        // The launch and the callback both run on the UI thread, and the preview is opened from
        // the module's activity.
        activity.runOnUiThread {
            try {
                PhotoViewActivity.start(activity, imageUrl)
                callback?.invoke(actionSuccess("打开图片预览成功", mapOf("imageUrl" to imageUrl)))
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "previewImage error: ${e.message}", e)
                callback?.invoke(actionFailed("打开图片预览失败: ${e.message}", "NATIVE_ERROR"))
            }
        }
    }

    /**
     * 获取图片信息（宽度 / 高度）
     * @param param JSON格式的图片信息参数：
     *   source: 必填，图片资源地址
     * 结果通过 callback 返回
     */
    private fun getImageInfo(param: String?, callback: ((Any?) -> Unit)?) {
        if (param.isNullOrBlank()) {
            callback?.invoke(actionFailed("图片信息参数不能为空", "INVALID_PARAMS"))
            return
        }

        val argData = runCatching { JSONObject(param) }.getOrNull()
        if (argData == null) {
            callback?.invoke(actionFailed("图片信息参数解析失败", "INVALID_PARAMS"))
            return
        }

        val screenshotSource = argData.optString("source")

        val context = getContext()
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        // The Context and source checks happen on the calling thread, before any thread switch.
        if (screenshotSource.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }

        // 在 IO 线程读取，避免阻塞主线程
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            var resolvedFile: ResolvedMediaFile? = null
            try {
                // Remote sources are downloaded here, on IO. Local paths are only wrapped, so a
                // missing local file shows up later as a null size and a DECODE_FAILED answer.
                val resolved = resolveImageSourceFile(context, screenshotSource)
                resolvedFile = resolved
                // Dimensions come from the file header alone and are swapped for quarter-turn EXIF
                // orientations, so they describe the image in upright form.
                val size = readImagePixelSize(resolved.file)
                if (size == null) {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                        callback?.invoke(actionFailed("无法读取图片尺寸", "DECODE_FAILED"))
                    }
                    return@launch
                }

                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    callback?.invoke(
                        actionSuccess(
                            "获取图片信息成功",
                            mapOf(
                                "width" to size.first,
                                "height" to size.second
                            )
                        )
                    )
                }
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "getImageInfo error: ${e.message}", e)
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    callback?.invoke(actionFailed("获取图片信息失败: ${e.message}", "NATIVE_ERROR"))
                }
            } finally {
                // The downloaded copy is deleted in every outcome, including the early return and
                // exceptions. Local files have no tempFile and are left alone.
                resolvedFile?.tempFile?.let { temp ->
                    if (temp.exists()) {
                        temp.delete()
                    }
                }
            }
        }
    }

    /** 头像单图裁切主流程。 */
    private fun cropAvatarImage(source: String?, callback: KuiklyRenderCallback?) {
        if (source.isNullOrBlank()) {
            callback?.invoke(actionFailed("裁切参数不能为空", "INVALID_PARAMS"))
            return
        }

        val params = runCatching { JSONObject(source) }.getOrNull()
        if (params == null) {
            callback?.invoke(actionFailed("裁切参数解析失败", "INVALID_PARAMS"))
            return
        }

        val imageSource = params.optString("source")
        // Viewport and crop sizes are in the same unit, and the crop sizes default to the viewport
        // sizes when absent. scale defaults to 1 and the translations to 0, which is the untouched
        // starting position.
        val viewportWidth = params.optDouble("viewportWidth", 0.0).toFloat()
        val viewportHeight = params.optDouble("viewportHeight", 0.0).toFloat()
        val cropWidth = params.optDouble("cropWidth", viewportWidth.toDouble()).toFloat()
        val cropHeight = params.optDouble("cropHeight", viewportHeight.toDouble()).toFloat()
        val scale = params.optDouble("scale", 1.0).toFloat()
        val translateX = params.optDouble("translateX", 0.0).toFloat()
        val translateY = params.optDouble("translateY", 0.0).toFloat()
        val context = this.context
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        if (imageSource.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }
        // A zero or negative size would divide by zero or give an empty rectangle in
        // computeAvatarCropRect, so it is rejected before any decoding.
        if (viewportWidth <= 0f || viewportHeight <= 0f || cropWidth <= 0f || cropHeight <= 0f) {
            callback?.invoke(actionFailed("裁切区域无效", "INVALID_PARAMS"))
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            var sourceBitmap: Bitmap? = null
            var resolvedSource: ResolvedMediaFile? = null
            try {
                // The !! cannot fail: optString never returns null, and a blank value has already
                // returned above.
                resolvedSource = resolveImageSourceFile(context, imageSource!!)
                // The bitmap is rotated or mirrored to match its EXIF orientation before cropping,
                // so the crop coordinates apply to the upright image.
                sourceBitmap = decodeNormalizedBitmap(resolvedSource.file)
                val bitmap = sourceBitmap
                if (bitmap == null) {
                    withContext(Dispatchers.Main) { notifyDecodeFailed(callback) }
                    return@launch
                }
                // The path is null when the geometry finds no overlap or saving fails;
                // notifyCropped turns that into CROP_FAILED.
                val croppedPath = cropAvatarBitmapToCache(
                    context,
                    bitmap,
                    viewportWidth,
                    viewportHeight,
                    cropWidth,
                    cropHeight,
                    scale,
                    translateX,
                    translateY
                )
                withContext(Dispatchers.Main) { notifyCropped(croppedPath, callback) }
            } catch (error: Exception) {
                LogUtil.e("KuiklyBridge", "cropAvatarImage error: ${error.message}", error)
                withContext(Dispatchers.Main) { notifyCropError(callback, error) }
            } finally {
                // The decoded source is recycled only after the crop has been saved, and only if
                // it is not already recycled.
                sourceBitmap?.takeIf { !it.isRecycled }?.recycle()
                // Only a downloaded copy has a tempFile, so local source images are never deleted
                // here.
                resolvedSource?.tempFile?.takeIf { it.exists() }?.delete()
            }
        }
    }

    private fun notifyDecodeFailed(callback: ((Any?) -> Unit)?) {
        callback?.invoke(actionFailed("图片读取失败", "IMAGE_DECODE_FAILED"))
    }

    /**
     * A null or blank path becomes CROP_FAILED; otherwise the saved cache path is returned under
     * data.path.
     */
    private fun notifyCropped(outputPath: String?, callback: ((Any?) -> Unit)?) {
        if (outputPath.isNullOrBlank()) {
            callback?.invoke(actionFailed("裁切失败，请稍后再试", "CROP_FAILED"))
            return
        }
        callback?.invoke(actionSuccess("裁切成功", mapOf("path" to outputPath)))
    }

    private fun notifyCropError(callback: ((Any?) -> Unit)?, e: Exception) {
        callback?.invoke(actionFailed("裁切失败: ${e.message}", "NATIVE_ERROR"))
    }

    /**
     * 桥接头像上传能力
     */
    private fun uploadProfileImage(params: String?, callback: KuiklyRenderCallback?) {
        if (params.isNullOrBlank()) {
            callback?.invoke(actionFailed("上传参数不能为空", "INVALID_PARAMS"))
            return
        }

        val jsonObject = runCatching { JSONObject(params) }.getOrNull()
        if (jsonObject == null) {
            callback?.invoke(actionFailed("上传参数解析失败", "INVALID_PARAMS"))
            return
        }

        val source = jsonObject.optString("source")
        // profileType is read first, previewMode second. normalizeProfileImageType reduces either
        // to "background" or "avatar", and the value is only echoed in the success payload.
        val previewMode = normalizeProfileImageType(
            jsonObject.optString("profileType").ifBlank { jsonObject.optString("previewMode") }
        )

        val currentContext = context
        if (currentContext == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        if (source.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            var resolvedMedia: ResolvedMediaFile? = null
            var preparedUploadFile: PreparedUploadFile? = null
            try {
                resolvedMedia = resolveImageSourceFile(currentContext, source)
                // resolveImageSourceFile does not check local paths, so existence is tested here.
                // A downloaded file always exists at this point.
                if (!resolvedMedia.file.exists()) {
                    withContext(Dispatchers.Main) {
                        reportProfileFileMissing(callback, this@KRBridgeModule)
                    }
                    return@launch
                }

                // A JPEG with no EXIF transform is uploaded as is. Anything else is decoded
                // upright and re-encoded to a cache JPEG, which then becomes cleanupFile.
                preparedUploadFile = prepareProfileUploadFile(currentContext, resolvedMedia.file)
                val uploadUri = Uri.fromFile(preparedUploadFile.file)
                // Hashes, size, name and type all come from the prepared file. The size limit
                // therefore applies to what is actually sent; for example, a PNG is measured after
                // its JPEG conversion.
                val uploadHashResult = UploadRepository.calculateFileHash(currentContext, uploadUri)
                // 上传大小上限 20MB
                if (uploadHashResult.fileSize > 20L * 1024 * 1024) {
                    // The limit is 20 × 1024 × 1024 = 20,971,520 bytes. A file of exactly that
                    // size still passes, because the check is strictly greater-than.
                    withContext(Dispatchers.Main) {
                        reportProfileFileTooLarge(callback, this@KRBridgeModule)
                    }
                    return@launch
                }

                // The upload has three ordered steps. initUpload registers the file and returns
                // uploadUrl and uploadId, uploadPart sends the whole file as one part, and
                // finishUpload commits that part by its SHA.
                val initResponse = UploadRepository.initUpload(
                    fileName = uploadHashResult.fileName,
                    fileSha1 = uploadHashResult.fileSha1,
                    fileType = uploadHashResult.fileType,
                    fileSize = uploadHashResult.fileSize,
                    fileMd5 = uploadHashResult.fileMd5,
                    assetParams = AssetParams(title = uploadHashResult.fileName)
                ).await()

                val initData = initResponse.data
                // Code 0 together with data means init succeeded; anything else stops before any
                // bytes are sent.
                if (initResponse.code != 0 || initData == null) {
                    withContext(Dispatchers.Main) {
                        reportProfileUploadInitFailure(callback, this@KRBridgeModule, initResponse)
                    }
                    return@launch
                }

                // The whole file is read into memory and sent as a single part, which is why only
                // part number 1 appears at finish.
                val partResponse = UploadRepository.uploadPart(
                    uploadUrl = initData.uploadUrl,
                    fileBytes = preparedUploadFile.file.readBytes()
                )

                // A blank partSha counts as failure even with code 0, because finishUpload needs
                // it.
                if (partResponse.code != 0 || partResponse.partSha.isNullOrBlank()) {
                    withContext(Dispatchers.Main) {
                        reportProfileUploadPartFailure(callback, this@KRBridgeModule, partResponse)
                    }
                    return@launch
                }

                val finishResponse = UploadRepository.finishUpload(
                    uploadId = initData.uploadId,
                    fileCrc64 = uploadHashResult.fileCrc64,
                    fileUploadParts = listOf(FileUploadPart(partNum = 1, partSha1 = partResponse.partSha ?: ""))
                ).await()

                val finishData = finishResponse.data
                // A blank cdnUrl also counts as failure, since the success payload is built around
                // it.
                if (finishResponse.code != 0 || finishData == null || finishData.cdnUrl.isBlank()) {
                    withContext(Dispatchers.Main) {
                        reportProfileUploadFinishFailure(callback, this@KRBridgeModule, finishResponse)
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    reportProfileUploadSuccess(callback, this@KRBridgeModule, previewMode, finishData)
                }
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "uploadProfileImage error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    reportProfileUploadNativeError(callback, this@KRBridgeModule, e)
                }
            } finally {
                // Cleanup runs on every path. The re-encoded upload copy is deleted when one was
                // made, then the downloaded source, which is skipped when it is the same File as
                // cleanupFile.
                preparedUploadFile?.let { prepared ->
                    val cleanupTarget = prepared.cleanupFile
                    if (cleanupTarget != null && cleanupTarget.exists()) {
                        cleanupTarget.delete()
                    }
                }

                resolvedMedia?.let { media ->
                    if (media.tempFile != null && media.tempFile.exists() && media.tempFile != preparedUploadFile?.cleanupFile) {
                        media.tempFile.delete()
                    }
                }
            }
        }
    }

    /**
     * 报告个人资料图片的源文件缺失。
     */
    private fun reportProfileFileMissing(callback: ((Any?) -> Unit)?, module: KRBridgeModule) {
        callback?.invoke(module.actionFailed("资源文件不存在", "FILE_NOT_FOUND"))
    }

    /**
     * 报告个人资料图片的文件大小超限。
     */
    private fun reportProfileFileTooLarge(callback: ((Any?) -> Unit)?, module: KRBridgeModule) {
        callback?.invoke(
            module.actionFailed("文件过大，请选择小于 20MB 的图片", "FILE_TOO_LARGE")
        )
    }

    /**
     * 报告个人资料图片上传初始化失败。
     */
    private fun reportProfileUploadInitFailure(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        initResponse: UploadInitResponse
    ) {
        // A non-blank server message is preferred, with a fixed text as fallback. The error code
        // names the step that failed.
        callback?.invoke(
            module.actionFailed(initResponse.message.ifBlank { "上传初始化失败" }, "UPLOAD_INIT_FAILED")
        )
    }

    /**
     * 报告个人资料图片分片上传失败。
     */
    private fun reportProfileUploadPartFailure(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        partResponse: UploadPartResponse
    ) {
        // UploadPartResponse carries its text in msg rather than message; a blank msg falls back
        // to a fixed text.
        callback?.invoke(
            module.actionFailed(partResponse.msg.ifBlank { "上传文件失败" }, "UPLOAD_PART_FAILED")
        )
    }

    /**
     * 报告个人资料图片上传完成失败。
     */
    private fun reportProfileUploadFinishFailure(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        finishResponse: UploadFinishResponse
    ) {
        callback?.invoke(
            module.actionFailed(finishResponse.message.ifBlank { "上传完成失败" }, "UPLOAD_FINISH_FAILED")
        )
    }

    /**
     * 报告个人资料图片上传成功，并携带上传结果。
     */
    private fun reportProfileUploadSuccess(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        profileType: String,
        finishData: UploadFinishData
    ) {
        // The CDN URL is returned under both cdnUrl and imageUrl, together with assetId and the
        // normalised profileType.
        callback?.invoke(
            module.actionSuccess(
                "上传成功",
                mapOf(
                    "profileType" to profileType,
                    "cdnUrl" to finishData.cdnUrl,
                    "imageUrl" to finishData.cdnUrl,
                    "assetId" to finishData.assetId
                )
            )
        )
    }

    /**
     * 报告个人资料图片上传发生原生异常。
     */
    private fun reportProfileUploadNativeError(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        error: Exception
    ) {
        callback?.invoke(
            module.actionFailed(
                "上传失败: ${error.message}",
                "NATIVE_ERROR"
            )
        )
    }

    // Validates the parameters, resolves the source file and runs the upload on a background
    // scope while reporting each outcome back on the main dispatcher.
    private fun uploadGenerationImage(params: String?, callback: ((Any?) -> Unit)?) {
        if (params.isNullOrBlank()) {
            callback?.invoke(actionFailed("上传参数不能为空", "INVALID_PARAMS"))
            return
        }
        // The return inside getOrElse leaves uploadGenerationImage itself, because runCatching and
        // getOrElse are inline functions.
        val json = runCatching { JSONObject(params) }.getOrElse {
            callback?.invoke(actionFailed("上传参数解析失败", "INVALID_PARAMS"))
            return
        }
        val source = json.optString("source")
        val context = this.context
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        if (source.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            var resolvedFile: ResolvedMediaFile? = null
            try {
                // Unlike uploadProfileImage, this path uploads the resolved file unchanged: no
                // EXIF normalisation, no JPEG re-encoding and no size limit.
                val file = resolveImageSourceFile(context, source)
                resolvedFile = file
                if (!file.file.exists()) {
                    withContext(Dispatchers.Main) {
                        notifyMissingFile(callback, this@KRBridgeModule)
                    }
                    return@launch
                }
                val uri = Uri.fromFile(file.file)

                val precheck = UploadRepository.calculateFileHash(context, uri)
                val initResult = UploadRepository.initUpload(
                    fileName = precheck.fileName,
                    fileSha1 = precheck.fileSha1,
                    fileType = precheck.fileType,
                    fileSize = precheck.fileSize,
                    fileMd5 = precheck.fileMd5,
                    assetParams = AssetParams(
                        title = precheck.fileName,
                    ),
                ).await()

                val initData = initResult.data
                // The same init, part and finish sequence is written as nested branches; each
                // failure branch reports the step that failed with its own error code.
                if (initResult.code == 0 && initData != null) {
                    val bytes = file.file.readBytes()
                    val partResult = UploadRepository.uploadPart(initData.uploadUrl, bytes)
                    val partSha1 = partResult.partSha
                    if (partResult.code == 0 && !partSha1.isNullOrBlank()) {
                        val fileParts = listOf(
                            FileUploadPart(
                                partNum = 1,
                                partSha1 = partSha1,
                            ),
                        )
                        val finishResult = UploadRepository.finishUpload(
                            uploadId = initData.uploadId,
                            fileCrc64 = precheck.fileCrc64,
                            fileUploadParts = fileParts,
                        ).await()
                        val finishData = finishResult.data
                        if (finishResult.code == 0 && finishData != null && finishData.cdnUrl.isNotBlank()) {
                            withContext(Dispatchers.Main) {
                                notifyUploaded(
                                    callback,
                                    this@KRBridgeModule,
                                    finishData,
                                )
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                notifyFinishFailed(
                                    callback,
                                    this@KRBridgeModule,
                                    finishResult,
                                )
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            notifyPartFailed(
                                callback,
                                this@KRBridgeModule,
                                partResult,
                            )
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        notifyInitFailed(callback, this@KRBridgeModule, initResult)
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("KuiklyBridge", "uploadGenerationImage error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    notifyError(callback, this@KRBridgeModule, e)
                }
            } finally {
                // Only a downloaded copy is deleted; local source files stay in place.
                resolvedFile?.tempFile?.takeIf { it.exists() }?.delete()
            }
        }
    }

    private fun notifyMissingFile(callback: ((Any?) -> Unit)?, module: KRBridgeModule) {
        callback?.invoke(module.actionFailed("文件不存在", "FILE_NOT_FOUND"))
    }

    private fun notifyUploaded(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        data: UploadFinishData
    ) {
        // Same keys as the profile upload success, except that there is no profileType.
        callback?.invoke(
            module.actionSuccess(
                "上传成功",
                mapOf("assetId" to data.assetId, "imageUrl" to data.cdnUrl, "cdnUrl" to data.cdnUrl)
            )
        )
    }

    private fun notifyFinishFailed(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        response: UploadFinishResponse
    ) {
        val message = response.message
        callback?.invoke(
            module.actionFailed(
                if (message.isBlank()) "上传完成失败" else message,
                "UPLOAD_FINISH_FAILED"
            )
        )
    }

    private fun notifyPartFailed(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        response: UploadPartResponse
    ) {
        val msg = response.msg
        callback?.invoke(
            module.actionFailed(
                if (msg.isBlank()) "上传文件失败" else msg,
                "UPLOAD_PART_FAILED"
            )
        )
    }

    private fun notifyInitFailed(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        response: UploadInitResponse
    ) {
        val message = response.message
        callback?.invoke(
            module.actionFailed(
                if (message.isBlank()) "上传初始化失败" else message,
                "UPLOAD_INIT_FAILED"
            )
        )
    }

    private fun notifyError(
        callback: ((Any?) -> Unit)?,
        module: KRBridgeModule,
        error: Exception
    ) {
        callback?.invoke(
            module.actionFailed(
                "上传失败: ${error.message}",
                "NATIVE_ERROR"
            )
        )
    }

    /**
     * 保存图片/视频到相册
     * 参数格式: JSON字符串 {
     *   "source": "file:///path/to/image.png",
     *   "mediaType": "image" 或 "video"
     * }
     */
    private fun saveMediaToAlbum(params: String?, callback: KuiklyRenderCallback?) {
        if (params.isNullOrBlank()) {
            callback?.invoke(actionFailed("保存参数不能为空", "INVALID_PARAMS"))
            return
        }
        val json = runCatching { JSONObject(params) }.getOrElse {
            callback?.invoke(actionFailed("保存参数解析失败", "INVALID_PARAMS"))
            return
        }
        val source = json.optString("source")
        val mediaType = json.optString("mediaType") // "image" or "video"
        val context = this.context ?: run {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        if (source.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }

        if (mediaType.isBlank()) {
            callback?.invoke(actionFailed("媒体类型不能为空", "INVALID_PARAMS"))
            return
        }

        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch {
            var resolved: ResolvedMediaFile? = null
            try {
                // mediaType is passed along, so a download without a usable extension is named
                // with mp4 for video and jpg for anything else.
                resolved = resolveMediaSourceFile(context, source, mediaType)
                val sourceFile = resolved.file

                if (!sourceFile.exists()) {
                    withContext(Dispatchers.Main) {
                        notifyAlbumSourceMissing(callback)
                    }
                    return@launch
                }

                // Any mediaType other than "image" (compared case-insensitively), e.g. "video" or
                // "gif", is saved as a video.
                val isImage = mediaType.equals("image", ignoreCase = true)

                // The save runs on IO. Its map, whether success or a failure such as
                // PERMISSION_DENIED, is forwarded unchanged, while thrown errors become
                // NATIVE_ERROR below.
                val result = saveMediaToGallery(context, sourceFile, isImage)
                withContext(Dispatchers.Main) {
                    callback?.invoke(result)
                }
            } catch (e: Exception) {
                LogUtil.e(TAG, "saveMediaToAlbum error: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    notifyAlbumSaveFailed(callback, e)
                }
            } finally {
                // The downloaded copy is deleted once the gallery holds its own copy, or once the
                // save has failed.
                resolved?.tempFile?.let { tempFile ->
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                }
            }
        }
    }

    private fun notifyAlbumSourceMissing(
        callback: KuiklyRenderCallback?
    ) {
        callback?.invoke(actionFailed("资源文件不存在", "FILE_NOT_FOUND"))
    }

    private fun notifyAlbumSaveFailed(
        callback: KuiklyRenderCallback?,
        e: Exception
    ) {
        callback?.invoke(actionFailed("保存失败: ${e.message}", "NATIVE_ERROR"))
    }

    /**
     * 通知原生层资产变更。
     */
    private fun sendAssetChanged(params: String?, callback: KuiklyRenderCallback?) {
        val json = kotlin.runCatching { if (params.isNullOrBlank()) JSONObject() else JSONObject(params) }.getOrElse { JSONObject() }
        // action defaults to "changed" and source to "kuikly". The other fields default to empty
        // strings and are then left out of the payload.
        val action = json.optString("action", "changed")
        val assetId = json.optString("assetId")
        val taskId = json.optString("taskId")
        val subTaskId = json.optString("subTaskId")
        val source = json.optString("source", "kuikly")
        val popupCoverImageUrl = json.optString("popupCoverImageUrl")
        val popupSubtitle = json.optString("popupSubtitle")
        val popupShareDescription = json.optString("popupShareDescription")

        LogUtil.i(
            TAG,
            "sendAssetChanged action=$action assetId=$assetId taskId=$taskId subTaskId=$subTaskId source=$source"
        )

        // 优先使用 Activity，缺失时退回 Context
        val context = activity ?: this.context
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

        // Navigation and finishing the page run on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            dispatchAssetChanged(
                context,
                this@KRBridgeModule,
                callback,
                action,
                assetId,
                taskId,
                subTaskId,
                source,
                popupCoverImageUrl,
                popupSubtitle,
                popupShareDescription,
            )
        }
    }

    private fun dispatchAssetChanged(
        ctx: Context,
        module: KRBridgeModule,
        callback: KuiklyRenderCallback?,
        action: String,
        assetId: String,
        taskId: String,
        subTaskId: String,
        source: String,
        popupCoverImageUrl: String,
        popupSubtitle: String,
        popupShareDescription: String
    ) {
        try {
            val payload = JSONObject().apply {
                // The target is fixed: the works top tab, all media and a forced refresh, whatever
                // action is sent.
                put("topTab", "works")
                put("mediaTab", "all")
                put("forceRefresh", true)
                put("action", action)
                // The publish-success popup is requested only when action is exactly "published".
                put("showPublishSuccessPopup", action == "published")
                // Blank values are left out of the payload.
                if (assetId.isNotBlank()) put("assetId", assetId)
                if (taskId.isNotBlank()) put("taskId", taskId)
                if (subTaskId.isNotBlank()) put("subTaskId", subTaskId)
                if (source.isNotBlank()) put("source", source)
                if (popupCoverImageUrl.isNotBlank()) put("popupCoverImageUrl", popupCoverImageUrl)
                if (popupSubtitle.isNotBlank()) put("popupSubtitle", popupSubtitle)
                if (popupShareDescription.isNotBlank()) put("popupShareDescription", popupShareDescription)
            }
            MainActivity.startAndSwitchToAssetWithNotify(ctx, "miravik_asset_home_navigate", payload.toString())
            // module.activity is finished even when ctx came from the Context fallback, so a
            // missing activity just skips this step.
            module.activity?.finish()
            callback?.invoke(module.actionSuccess("已跳转到资产页作品", mapOf("targetFragment" to "asset", "topTab" to "works", "action" to action)))
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "sendAssetChanged error: ${e.message}", e)
            callback?.invoke(module.actionFailed("跳转资产页失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    /**
     * 打开原生 Demo 页面（仅调试环境）。
     */
    private fun openDemoPage(callback: KuiklyRenderCallback?) {
        // Works only when debug is enabled. The callback is not invoked in either case.
        if (EnvironmentConfig.getDebugEnabled()) {
            val context = activity ?: this.context ?: return
            CoroutineScope(Dispatchers.Main).launch {
                showDemoPage(context)
            }
        }
    }

    /** 打开 Demo 列表页 */
    private fun showDemoPage(ctx: Context) {
        DemoListActivity.start(ctx)
    }

    /**
     * 申请麦克风权限。
     */
    private fun requestMicrophonePermission(callback: KuiklyRenderCallback?) {
        LogUtil.i(TAG, "[voiceRecognition] requestMicrophonePermission 开始")
        val activity = activity
        if (activity == null) {
            // Without an activity no permission dialog can be shown, so "denied" is reported at
            // once.
            callback?.invoke(mapOf("status" to "denied"))
            return
        }

        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            LogUtil.i(TAG, "[voiceRecognition] 麦克风权限已授予")
            callback?.invoke(mapOf("status" to "granted"))
            return
        }

        // A denial the user has fixed would not show the system dialog again, so it is reported as
        // denied_permanently without requesting.
        val userFixed = isMicrophonePermissionUserFixed(activity)
        if (userFixed) {
            LogUtil.w(TAG, "[voiceRecognition] 麦克风权限已被系统标记为 USER_FIXED")
            callback?.invoke(mapOf("status" to "denied_permanently"))
            return
        }

        LogUtil.i(TAG, "[voiceRecognition] 请求麦克风权限")
        // The callback waits in the companion. The request code equals the standalone constant, so
        // dispatchVoicePermissionResult answers with granted, denied or denied_permanently.
        pendingStandaloneMicrophonePermissionCallback = callback
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_CODE_RECORD_AUDIO
        )
    }

    /**
     * 启动语音识别：有临时票据时用票据初始化 AAIClient，否则复用已缓存的 AAIClient，都没有则回调错误。
     */
    private fun startVoiceRecognition(params: String?, callback: KuiklyRenderCallback?) {
        LogUtil.i(TAG, "[voiceRecognition] startVoiceRecognition 开始")
        val activity = activity
        // Startup errors use the same event/code/message map as stream errors, so Kuikly handles
        // them in one listener.
        if (activity == null) {
            callback?.invoke(
                mapOf(
                    "event" to "error",
                    "code" to "NO_ACTIVITY",
                    "message" to "语音识别不可用"
                )
            )
            return
        }

        val hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        
        if (!hasPermission) {
            // Without permission, the private overload either fails at once or requests permission
            // and later answers with a retry event. Recognition is not started in this call.
            requestMicrophonePermission(activity, params, callback)
            return
        }

        // 解析 Kuikly 传入的临时票据
        val json = runCatching { if (params.isNullOrBlank()) null else JSONObject(params) }.getOrNull()
        // Both appId and token must be non-blank for the credential path. Blank values or missing
        // params fall through to the cached client.
        val temporaryAppId = json?.optString("appId").orEmpty()
        val temporaryToken = json?.optString("token").orEmpty()

        // 若 Kuikly 传入了临时票据，就地即时初始化 AAIClient
        if (temporaryAppId.isNotBlank() && temporaryToken.isNotBlank()) {
            // appId is read again as an Int: a numeric string such as "1300" becomes 1300, and a
            // non-numeric one gives 0.
            val appId = json?.optInt("appId", 0) ?: 0
            val secretId = json?.optString("secretId").orEmpty()
            val secretKey = json?.optString("secretKey").orEmpty()
            LogUtil.i(TAG, "[voiceRecognition] 使用临时票据初始化 AAIClient, appId=$appId token=${if (temporaryToken.isNotBlank()) "已提供" else "缺失"}")
            // The token is passed as the appKey argument. startRecognitionWithCredentials creates
            // a new AAIClient that replaces any cached one.
            startRecognitionWithCredentials(appId, secretId, secretKey, temporaryToken, callback)
            return
        }

        // 兜底: 复用已缓存的 AAIClient
        if (voiceClient != null) {
            // The callback field is replaced before starting. Events from a recognition still
            // running therefore go to the new callback from now on.
            LogUtil.i(TAG, "[voiceRecognition] 复用已缓存的 AAIClient")
            voiceRecognitionCallback = callback
            // startAudioRecognize runs on a new plain thread, not on the caller's thread.
            Thread {
                voiceClient?.startAudioRecognize(
                    buildVoiceRequest(),
                    createVoiceResultListener(),
                    createVoiceStateListener(),
                    buildVoiceConfiguration()
                )
            }.start()
            return
        }

        LogUtil.w(TAG, "[voiceRecognition] 无凭证也无缓存 AAIClient")
        callback?.invoke(
            mapOf(
                "event" to "error",
                "code" to "NO_CREDENTIALS",
                "message" to "语音服务未初始化"
            )
        )
    }

    /**
     * With includeAuth, "Authorization: Bearer <token>" is built from the stored
     * BASE_ACCESS_TOKEN, with an empty token when none is stored. Extra headers are added
     * afterwards with addHeader, so a header with the same name is sent as a second value rather
     * than replacing the first.
     */
    private fun buildRequest(
        url: String, method: String, body: JSONObject?, extraHeaders: JSONObject?, includeAuth: Boolean
    ): Request {
        val builder = Request.Builder().url(url)
        if (includeAuth) {
            val accessToken = mmkv.decodeString("BASE_ACCESS_TOKEN")
            builder.addHeader("Authorization", "Bearer ${accessToken ?: ""}")
        }
        builder.addHeader("deviceType", "android")
        extraHeaders?.keys()?.forEach { key ->
            val value = extraHeaders.opt(key)
            if (value != null) {
                builder.addHeader(key, value.toString())
            }
        }

        // Only GET, DELETE, POST and PUT are mapped. Any other method, e.g. PATCH, is sent as GET
        // and its params are not sent.
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            "POST", "PUT" -> {
                // Missing params produce an empty JSON object "{}" as the body.
                val bodyString = body?.toString() ?: "{}"
                // The Content-Type from the extra headers picks the encoding. Text containing
                // "x-www-form-urlencoded" builds a form body; anything else sends JSON text with
                // that media type, or UTF-8 JSON when the header cannot be parsed.
                val contentType = extraHeaders?.optString("Content-Type", "application/json")
                    ?: "application/json"
                if (contentType.contains("x-www-form-urlencoded")) {
                    // urlencoded body
                    builder.method(method, buildUrlEncodedFormBody(body))
                } else {
                    // json body
                    val mediaType =
                        contentType.toMediaTypeOrNull() ?: "application/json; charset=utf-8".toMediaType()
                    builder.method(method, bodyString.toRequestBody(mediaType))
                }
            }

            else -> builder.get()
        }
        return builder.build()
    }

    /**
     * Each key becomes one form field holding value.toString(). Nested objects go as their JSON
     * text; for example, {"a":{"b":1}} sends a={"b":1} before URL encoding.
     */
    private fun buildUrlEncodedFormBody(body: JSONObject?): RequestBody {
        val formBodyBuilder = FormBody.Builder()
        body?.keys()?.forEach { key ->
            val value = body.opt(key)
            if (value != null) {
                formBodyBuilder.add(key, value.toString())
            }
        }

        return formBodyBuilder.build()
    }

    /**
     * Rebuilds a JSONObject as plain Kotlin maps and lists, recursing through nested objects and
     * arrays via jsonArrayToList and turning JSONObject.NULL into null. The callback payload
     * therefore holds no org.json types.
     */
    private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        for (key in jsonObject.keys()) {
            val value = jsonObject.opt(key)
            when {
                value == null || value == JSONObject.NULL -> map[key] = null
                value is JSONObject -> map[key] = jsonObjectToMap(value)
                value is JSONArray -> map[key] = jsonArrayToList(value)
                else -> map[key] = value
            }
        }
        return map
    }

    /**
     * 请求麦克风权限，并暂存 [params]/[callback] 供权限结果回调使用。
     */
    private fun requestMicrophonePermission(
        activity: Activity,
        params: String?,
        callback: ((Any?) -> Unit)?,
    ) {
        // The rationale flag is true after an earlier ordinary denial, and that case fails at once
        // with PERMISSION_DENIED. First-time requests and fixed denials go on to the system
        // request.
        val shouldShowRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)

        if (shouldShowRationale) {
            // 权限已被拒绝，提示用户到设置中开启
            LogUtil.w(TAG, "[voiceRecognition] 麦克风权限已被拒绝")
            callback?.invoke(
                mapOf(
                    "event" to "error",
                    "code" to "PERMISSION_DENIED",
                    "message" to "麦克风权限未开启，请在设置中开启",
                )
            )
            return
        }

        // 暂存参数和回调，等权限回调时继续执行
        LogUtil.i(TAG, "[voiceRecognition] 请求麦克风权限")
        // params and callback wait in the companion. dispatchVoicePermissionResult clears both
        // when the result for this request code arrives.
        pendingVoicePermissionParams = params
        pendingVoicePermissionCallback = callback
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQ_MICROPHONE_PERMISSION_FOR_VOICE_RECOGNITION,
        )
    }

    /**
     * 检查麦克风权限后启动语音识别
     */
    private fun startRecognitionWithCredentials(
        appId: Int,
        secretId: String,
        secretKey: String,
        appKey: String?,
        callback: ((Any?) -> Unit)?,
    ) {
        // Without an activity this returns silently, and no event reaches the callback.
        val activity = this.activity ?: return

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            LogUtil.w(TAG, "[voiceRecognition] 缺少麦克风权限，先请求权限")
            // Null params are stored here, so after a grant Kuikly has to send its credentials
            // again with the next startVoiceRecognition.
            requestMicrophonePermission(activity, null, callback)
            return
        }

        // 保存回调引用，用于识别结果回调
        voiceRecognitionCallback = callback

        // 初始化 AAIClient
        try {
            // Each credential call builds a new AAIClient and keeps it in voiceClient, where later
            // calls without credentials can reuse it.
            voiceClient = AAIClient(
                activity,
                appId,
                0,
                secretId,
                secretKey,
                appKey,
            )
            LogUtil.i(TAG, "[voiceRecognition] AAIClient 初始化完成")
        } catch (e: ClientException) {
            LogUtil.e(TAG, "[voiceRecognition] AAIClient 初始化失败: ${e.message}", e)
            // Only ClientException from the constructor is caught here. The error event goes out
            // directly, then the callback is cleared so no later event reaches it.
            voiceRecognitionCallback?.invoke(
                mapOf(
                    "event" to "error",
                    "code" to "INIT_FAILED",
                    "message" to "语音服务初始化失败: ${e.message}",
                )
            )
            // 出错后清空回调
            voiceRecognitionCallback = null
            return
        }

        // 在子线程启动录音识别
        Thread {
            // Recognition runs on a new thread. Listener events come back through dispatchCallback
            // on the main thread.
            voiceClient?.startAudioRecognize(
                buildVoiceRequest(),
                createVoiceResultListener(),
                createVoiceStateListener(),
                buildVoiceConfiguration(),
            )
        }.start()
    }

    /**
     * Records from the microphone through AudioRecordDataSource with the "16k_zh" engine model. A
     * fresh request is built for every session.
     */
    private fun buildVoiceRequest(): AudioRecognizeRequest {
        return AudioRecognizeRequest.Builder()
            .pcmAudioDataSource(AudioRecordDataSource(false))
            .setEngineModelType("16k_zh")
            .setFilterDirty(0)
            .setFilterModal(0)
            .setFilterPunc(0)
            .setConvert_num_mode(1)
            .setNeedvad(1)
            .build()
    }

    /**
     * Silence detection is turned on; the values 3000 and 80 are passed to the SDK builder as set
     * here.
     */
    private fun buildVoiceConfiguration(): AudioRecognizeConfiguration {
        return AudioRecognizeConfiguration.Builder()
            .setSilentDetectTimeOut(true)
            .audioFlowSilenceTimeOut(3000)
            .minVolumeCallbackTime(80)
            .build()
    }

    /**
     * Slice and segment events carry partial text and onSuccess carries the final text. Both
     * finish and error call cleanupVoiceRecognizer, so no later event reaches the callback.
     */
    private fun createVoiceResultListener(): AudioRecognizeResultListener {
        return object : AudioRecognizeResultListener {
            override fun onSliceSuccess(
                request: AudioRecognizeRequest?,
                result: AudioRecognizeResult?,
                seq: Int,
            ) {
                // A null result is sent as "", so Kuikly always receives a string.
                val text = result?.text ?: ""
                LogUtil.d(TAG, "[voiceRecognition] [slice] $text")
                dispatchVoiceEvent("slice", text)
            }

            override fun onSegmentSuccess(
                request: AudioRecognizeRequest?,
                result: AudioRecognizeResult?,
                seq: Int,
            ) {
                val text = result?.text ?: ""
                LogUtil.d(TAG, "[voiceRecognition] [segment] $text")
                dispatchVoiceEvent("segment", text)
            }

            override fun onSuccess(request: AudioRecognizeRequest?, result: String?) {
                val text = result ?: ""
                LogUtil.i(TAG, "[voiceRecognition] ===== 识别完成 =====\n$text")
                dispatchVoiceEvent("finish", text)
                cleanupVoiceRecognizer()
            }

            override fun onFailure(
                request: AudioRecognizeRequest?,
                clientException: ClientException?,
                serverException: ServerException?,
                message: String?,
            ) {
                LogUtil.e(TAG, "[voiceRecognition] 识别失败: client=${clientException?.message} server=${serverException?.message}")
                // The client message is preferred over the server message. This error map has no
                // code field, unlike the startup errors.
                val errorMessage = clientException?.message ?: serverException?.message ?: "识别失败"
                dispatchCallback(voiceRecognitionCallback, mapOf("event" to "error", "message" to errorMessage))
                cleanupVoiceRecognizer()
            }
        }
    }

    /**
     * Only onVoiceDb is forwarded, as a "volume" event; the other state callbacks only log or do
     * nothing.
     */
    private fun createVoiceStateListener(): AudioRecognizeStateListener {
        return object : AudioRecognizeStateListener {
            override fun onStartRecord(request: AudioRecognizeRequest?) {
                LogUtil.i(TAG, "[voiceRecognition] 录音已开始")
            }

            override fun onStopRecord(request: AudioRecognizeRequest?) {
                LogUtil.i(TAG, "[voiceRecognition] 录音已停止")
            }

            override fun onVoiceDb(db: Float) {
                // The Float overload of dispatchVoiceEvent sends the level as a Double under
                // "volume".
                dispatchVoiceEvent("volume", db)
            }

            override fun onSilentDetectTimeOut() {
                LogUtil.i(TAG, "[voiceRecognition] 静音检测超时")
            }

            override fun onVoiceVolume(request: AudioRecognizeRequest?, volume: Int) {}

            override fun onNextAudioData(audioDatas: ShortArray?, len: Int) {}
        }
    }

    /**
     * 停止语音识别（在子线程中执行）
     */
    private fun stopVoiceRecognition() {
        // The stop call is sent on a new thread. The final text still arrives through onSuccess,
        // which then clears the callback.
        LogUtil.i(TAG, "[voiceRecognition] stopVoiceRecognition")
        Thread { voiceClient?.stopAudioRecognize() }.start()
    }

    /**
     * 打开系统应用设置页，供用户手动开启权限
     */
    private fun openAppSettings() {
        // Opens this app's details page in system settings through a package: URI. NEW_TASK allows
        // the start from a non-activity context, and nothing happens when there is no context at
        // all.
        val ctx = activity ?: context ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", ctx.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    private fun vibrate(params: String?) {
        val json = try {
            JSONObject(params ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        // durationMs defaults to 200 and is clamped to 1..1000; amplitude defaults to -1 and is
        // clamped to -1..255. For example, {"durationMs":5000,"amplitude":300} vibrates for 1000
        // ms at amplitude 255.
        val durationMs = json.optInt("durationMs", 200).coerceIn(1, 1000)
        val amplitude = json.optInt("amplitude", -1).coerceIn(-1, 255)

        LogUtil.d(TAG, "[vibrate] 请求震动 durationMs=$durationMs amplitude=$amplitude")

        try {
            // API 31 and newer get the vibrator from VibratorManager; older versions use the
            // deprecated VIBRATOR_SERVICE.
            val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context?.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                LogUtil.d(TAG, "[vibrate] API≥31 VibratorManager=${vm != null}")
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                val v = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                LogUtil.d(TAG, "[vibrate] API<31 Vibrator=${v != null}")
                v
            }

            if (vibrator == null) {
                LogUtil.w(TAG, "[vibrate] 设备无振动器，跳过")
                return
            }
            if (!vibrator.hasVibrator()) {
                LogUtil.w(TAG, "[vibrate] hasVibrator()=false，设备不支持震动")
                return
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // -1 is mapped to DEFAULT_AMPLITUDE. Below API 26 no amplitude can be set, so only
                // the duration is used.
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs.toLong(), if (amplitude >= 0) amplitude else VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(durationMs.toLong())
            }

            LogUtil.d(TAG, "[vibrate] 震动已触发 durationMs=$durationMs amplitude=$amplitude")
        } catch (e: Exception) {
            LogUtil.w(TAG, "[vibrate] 震动失败: ${e.message}")
        }
    }

    /**
     * Reads a string from mmkv under the caller's key. Malformed JSON, a missing key or an absent
     * entry all return "", and only the first 50 characters are logged.
     */
    private fun getCachedFromNative(params: String?): String {
        val json = try { JSONObject(params ?: "{}") } catch (e: Exception) { JSONObject() }
        val key = json.optString("key", "")
        if (key.isEmpty()) return ""
        val cached = mmkv.decodeString(key, "")
        LogUtil.d(TAG, "[getCachedFromNative] key=$key cached=${cached?.take(50)}")
        return cached ?: ""
    }

    /**
     * Writes the value under the caller's key. A non-string value is stored in its text form via
     * optString (5 becomes "5"), and a missing value is stored as "".
     */
    private fun setCachedToNative(params: String?, callback: ((Any?) -> Unit)?) {
        val json = try { JSONObject(params ?: "{}") } catch (e: Exception) { JSONObject() }
        val key = json.optString("key", "")
        val value = json.optString("value", "")
        if (key.isEmpty()) {
            callback?.invoke(actionFailed("key 不能为空", "INVALID_PARAMS"))
            return
        }
        mmkv.encode(key, value)
        LogUtil.d(TAG, "[setCachedToNative] key=$key value=${value.take(50)}")
        callback?.invoke(actionSuccess("ok"))
    }

    /** 派发语音事件到 Kuikly 回调 */
    private fun dispatchVoiceEvent(event: String, text: String) {
        // Events go to whichever callback is current when the listener fires. After cleanup that
        // is null, and dispatchCallback drops the event.
        dispatchCallback(voiceRecognitionCallback, mapOf("event" to event, "text" to text))
    }

    private fun dispatchVoiceEvent(event: String, volume: Float) {
        dispatchCallback(voiceRecognitionCallback, mapOf("event" to event, "volume" to volume.toDouble()))
    }

    /**
     * 清空本次识别的回调，AAIClient 实例保留。
     */
    private fun cleanupVoiceRecognizer() {
        // The AAIClient is kept, so a later startVoiceRecognition call without credentials can
        // reuse it.
        voiceRecognitionCallback = null
        LogUtil.i(TAG, "[voiceRecognition] cleanup（保留 AAIClient 实例）")
    }

    /**
     * 上报实时事件
     *
     * 供 Kotlin 侧进行运行时打点上报。
     *
     * 约定参数（JSON 字符串）：
     * - eventCode: 事件代码
     * - data: 事件数据对象
     */
    private fun reportRealtime(
        data: String?
    ) {
        val json = runCatching {
            if (!data.isNullOrBlank()) JSONObject(data) else JSONObject()
        }.getOrDefault(JSONObject())

        val eventCode = json.optString("eventCode").trim()
        val dataObj = json.optJSONObject("data")

        // Events without an eventCode are dropped silently; a code made only of whitespace counts
        // as blank after trim.
        if (eventCode.isBlank()) {
            return
        }

        // 将 JSONObject 转换为 Map，其中嵌套的 JSONObject / JSONArray 统一转换为 JSON 字符串
        val dataMap = mutableMapOf<String, Any>()
        if (dataObj != null) {
            val keys = dataObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // get cannot throw here because each key comes from keys(). Nested objects and
                // arrays become JSON strings; other values, JSONObject.NULL included, pass through
                // unchanged.
                val value = dataObj.get(key)
                when (value) {
                    is JSONObject -> dataMap[key] = value.toString()
                    is JSONArray -> dataMap[key] = value.toString()
                    else -> dataMap[key] = value
                }
            }
        }

        val reporter = ZhiyanReporter.shared
        // The custom-track plugin is looked up on every call. If the reporter or the plugin is
        // absent, no event is sent, but the log line still runs.
        val customTrackPlugin = reporter?.getPlugin("custom-track") as ZhiyanCustomTrackPlugin?
        customTrackPlugin?.trackEvent(eventCode, dataMap)

        LogUtil.d("KRBridgeModule", "reportRealtime: eventCode=$eventCode data=$dataMap")
    }
    
    /**
     * 记录关注状态变更，并通知调用方
     *
     * Activity 存在时回传 RESULT_OK 及关注状态结果。
     */
    private fun reportFollowChanged(
        data: String?,
        callback: KuiklyRenderCallback?
    ) {
        val json = runCatching {
            if (!data.isNullOrBlank()) JSONObject(data) else JSONObject()
        }.getOrDefault(JSONObject())

        val accountId = json.optString("accountId").trim()
        // isFollowing defaults to false when the field is missing or not a boolean.
        val isFollowing = json.optBoolean("isFollowing")

        if (accountId.isBlank()) {
            callback?.invoke(actionFailed("accountId 不能为空", "MISSING_PARAMS"))
            return
        }

        val activity = activity ?: run {
            callback?.invoke(actionFailed("Activity 为空", "NO_ACTIVITY"))
            return
        }

        // setResult stores the change as this activity's result, which is delivered to whoever
        // started the page once it finishes. The callback only confirms that it was recorded.
        activity.setResult(
            Activity.RESULT_OK,
            KuiklyPageContract.createFollowChangedResultIntent(
                accountId = accountId,
                isFollowing = isFollowing
            )
        )
        callback?.invoke(
            actionSuccess(
                "已记录关注状态变更",
                mapOf("accountId" to accountId, "isFollowing" to isFollowing)
            )
        )
    }

    /**
     * 分享文本消息
     */
    private fun shareText(
        json: JSONObject,
        scene: Int,
        callback: KuiklyRenderCallback?
    ) {
        val text = json.optString("text")
        if (text.isBlank()) {
            callback?.invoke(actionFailed("文本内容不能为空", "MISSING_PARAMS"))
            return
        }

        // The boolean only says whether WeChatManager accepted the share request; what the user
        // then does in the other app is not reported back.
        val success = WeChatManager.shareText(text, scene)
        if (success) {
            callback?.invoke(actionSuccess("分享请求已发送到微信"))
        } else {
            callback?.invoke(actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED"))
        }
    }
    
    /**
     * 分享图片消息
     */
    private fun shareImage(
        json: JSONObject,
        scene: Int,
        callback: KuiklyRenderCallback?
    ) {
        // imageData is passed unchanged to ImageLoader.loadImage, which decides which forms it
        // accepts.
        val imageData = json.optString("imageData")
        if (imageData.isBlank()) {
            callback?.invoke(actionFailed("图片数据不能为空", "MISSING_PARAMS"))
            return
        }

        // sendShareImage runs on Main and suspends onto IO only while the bitmap loads.
        CoroutineScope(Dispatchers.Main).launch {
            sendShareImage(callback, this@KRBridgeModule, scene, imageData)
        }
    }
    
    /**
     * 微信分享（图片）
     */
    private suspend fun sendShareImage(callback: KuiklyRenderCallback?, module: KRBridgeModule, scene: Int, imageData: String) {
        try {
            val bitmap = withContext(Dispatchers.IO) {
                loadShareBitmap(imageData)
            }
            // A null bitmap fails with OPERATION_FAILED before WeChatManager is called.
            if (bitmap == null) {
                callback?.invoke(module.actionFailed("图片加载失败", "OPERATION_FAILED"))
                return
            }
            val success = WeChatManager.shareImage(bitmap, scene)
            callback?.invoke(
                if (success) module.actionSuccess("分享请求已发送到微信")
                else module.actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED")
            )
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "shareImage error: ${e.message}", e)
            callback?.invoke(module.actionFailed("分享图片失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    private suspend fun loadShareBitmap(imageData: String): Bitmap? = ImageLoader.loadImage(imageData)

    /**
     * 分享网页链接
     */
    private fun shareWebpage(
        json: JSONObject,
        scene: Int,
        callback: KuiklyRenderCallback?
    ) {
        val url = json.optString("url")
        val title = json.optString("title")
        val description = json.optString("description")
        val thumbImage = json.optString("thumbImage")

        // url, title and description are all required; thumbImage is optional.
        if (url.isBlank() || title.isBlank() || description.isBlank()) {
            callback?.invoke(actionFailed("网页分享参数不完整", "MISSING_PARAMS"))
            return
        }

        // Without a thumbnail the share is sent at once with a null bitmap; with one, it goes
        // through the coroutine below.
        if (thumbImage.isBlank()) {
            val success = WeChatManager.shareWebpage(url, title, description, bitmap = null, scene)
            if (success) {
                callback?.invoke(actionSuccess("分享请求已发送到微信"))
            } else {
                callback?.invoke(actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED"))
            }
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            sendShareWebpage(url, title, description, scene, callback, this@KRBridgeModule, thumbImage)
        }
    }

    private suspend fun sendShareWebpage(
        url: String,
        title: String,
        description: String,
        scene: Int,
        callback: KuiklyRenderCallback?,
        module: KRBridgeModule,
        thumbImage: String
    ) {
        try {
            // A thumbnail that fails to load gives a null bitmap, and the share still goes ahead
            // without an image.
            val bitmap = withContext(Dispatchers.IO) {
                loadThumbBitmap(thumbImage)
            }
            val success = WeChatManager.shareWebpage(
                url,
                title,
                description,
                bitmap,
                scene
            )
            if (success) {
                callback?.invoke(module.actionSuccess("分享请求已发送到微信"))
            } else {
                callback?.invoke(module.actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED"))
            }
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "shareWebpage error: ${e.message}", e)
            callback?.invoke(module.actionFailed("分享网页失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    private suspend fun loadThumbBitmap(thumbImage: String): Bitmap? = ImageLoader.loadImage(thumbImage)

    /**
     * 分享小程序卡片
     */
    private fun shareMiniProgram(
        json: JSONObject,
        scene: Int,
        callback: KuiklyRenderCallback?
    ) {
        val userName = json.optString("userName")
        val path = json.optString("path")
        val title = json.optString("title")
        val description = json.optString("description")
        val thumbImage = json.optString("thumbImage")
        // miniProgramType defaults to 0 and is passed through without checks.
        val miniProgramType = json.optInt("miniProgramType", 0)

        // userName, path, title and description are all required; the thumbnail follows the same
        // optional rule as for webpages.
        if (userName.isBlank() || path.isBlank() || title.isBlank() || description.isBlank()) {
            callback?.invoke(actionFailed("小程序分享参数不完整", "MISSING_PARAMS"))
            return
        }

        if (thumbImage.isBlank()) {
            val success = WeChatManager.shareMiniProgram(
                userName = userName,
                path = path,
                title = title,
                description = description,
                bitmap = null,
                miniprogramType = miniProgramType,
                scene = scene
            )
            if (success) {
                callback?.invoke(actionSuccess("分享请求已发送到微信"))
            } else {
                callback?.invoke(actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED"))
            }
            return
        }

        CoroutineScope(Dispatchers.Main).launch {
            sendShareMiniProgram(
                userName = userName,
                path = path,
                title = title,
                description = description,
                miniProgramType = miniProgramType,
                scene = scene,
                callback = callback,
                module = this@KRBridgeModule,
                thumbImage = thumbImage
            )
        }
    }

    private suspend fun sendShareMiniProgram(
        userName: String,
        path: String,
        title: String,
        description: String,
        miniProgramType: Int,
        scene: Int,
        callback: KuiklyRenderCallback?,
        module: KRBridgeModule,
        thumbImage: String
    ) {
        try {
            // As with webpages, a thumbnail that fails to load is sent as null rather than failing
            // the share.
            val bitmap = withContext(Dispatchers.IO) {
                loadThumbBitmap(thumbImage)
            }
            val success = WeChatManager.shareMiniProgram(
                userName,
                path,
                title,
                description,
                bitmap,
                miniProgramType,
                scene
            )
            if (success) {
                callback?.invoke(module.actionSuccess("分享请求已发送到微信"))
            } else {
                callback?.invoke(module.actionFailed("分享请求发送失败，请检查微信是否已安装", "OPERATION_FAILED"))
            }
        } catch (e: Exception) {
            LogUtil.e("KuiklyBridge", "shareMiniProgram error: ${e.message}", e)
            callback?.invoke(module.actionFailed("分享小程序失败: ${e.message}", "NATIVE_ERROR"))
        }
    }

    /**
     * Only http and https prefixes, case-insensitive, count as remote; any other string is treated
     * as a local path.
     */
    private fun isRemoteMediaSource(source: String): Boolean {
        return source.startsWith("http://", ignoreCase = true) || source.startsWith("https://", ignoreCase = true)
    }

    private fun resolveMediaSource(context: Context, source: String, mediaType: String?): File {
        if (isRemoteMediaSource(source)) {
            return downloadRemoteMedia(context, source, mediaType)
        }

        val normalizedPath = if (source.startsWith("file://")) source.removePrefix("file://") else source
        return File(normalizedPath)
    }

    /**
     * tempFile is set only for downloads, which marks the file as the caller's to delete. Local
     * files are never deleted by the callers' finally blocks.
     */
    private fun resolveMediaSourceFile(context: Context, source: String, mediaType: String?): ResolvedMediaFile {
        return if (isRemoteMediaSource(source)) {
            val cachedFile = resolveMediaSource(context, source, mediaType)
            ResolvedMediaFile(file = cachedFile, tempFile = cachedFile)
        } else {
            ResolvedMediaFile(file = resolveMediaSource(context, source, mediaType))
        }

    }

    /**
     * Fixes mediaType to "image", so a download without an extension gets jpg.
     */
    private fun resolveImageSourceFile(context: Context, source: String): ResolvedMediaFile {
        return resolveMediaSourceFile(context, source, "image")
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. A 4000×3000 JPEG
     * tagged ROTATE_90 returns 3000 to 4000; an unreadable file leaves outWidth non-positive, and
     * null is returned.
     */
    private fun readImagePixelSize(file: File): Pair<Int, Int>? {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth > 0 && options.outHeight > 0) {
            val orientation = readExifOrientation(file)
            return if (shouldSwapExifDimensions(orientation)) {
                options.outHeight to options.outWidth
            } else {
                options.outWidth to options.outHeight
            }
        }
        return null
    }

    /**
     * Decodes at full resolution and then applies the EXIF orientation; null means the file could
     * not be decoded at all.
     */
    private fun decodeNormalizedBitmap(file: File): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null

        return normalizeBitmapOrientationIfNeeded(bitmap, file)
    }

    /**
     * When no transform is needed, the input comes back unchanged. Otherwise a transformed copy is
     * made and the original recycled. If the copy fails, the original is returned, and the !==
     * check keeps a bitmap that createBitmap returned as itself from being recycled.
     */
    private fun normalizeBitmapOrientationIfNeeded(bitmap: Bitmap, file: File): Bitmap {
        val exif = readExifOrientation(file)
        val matrix = buildExifTransformMatrix(exif) ?: return bitmap
        val normalized = runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.getOrElse { bitmap }
        if (normalized !== bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return normalized
    }

    /**
     * Missing or unreadable EXIF data returns ORIENTATION_UNDEFINED, which
     * buildExifTransformMatrix treats as needing no transform.
     */
    private fun readExifOrientation(file: File): Int {
        return runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
        }.getOrDefault(ExifInterface.ORIENTATION_UNDEFINED)
    }

    /**
     * Returns null for normal, undefined or unknown orientations, so callers can skip the copy.
     * Every other case gets the rotation and/or mirror listed, applied in order because each call
     * is a post-transform.
     */
    private fun buildExifTransformMatrix(orientation: Int): Matrix? {
        return when (orientation) {
            ExifInterface.ORIENTATION_NORMAL,
            ExifInterface.ORIENTATION_UNDEFINED -> null
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL ->
                Matrix().apply { postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_180 ->
                Matrix().apply { postRotate(180f) }
            ExifInterface.ORIENTATION_FLIP_VERTICAL ->
                Matrix().apply { postScale(1f, -1f) }
            ExifInterface.ORIENTATION_TRANSPOSE ->
                Matrix().apply {
                    postRotate(90f)
                    postScale(-1f, 1f)
                }
            ExifInterface.ORIENTATION_ROTATE_90 ->
                Matrix().apply { postRotate(90f) }
            ExifInterface.ORIENTATION_TRANSVERSE ->
                Matrix().apply {
                    postRotate(-90f)
                    postScale(-1f, 1f)
                }
            ExifInterface.ORIENTATION_ROTATE_270 ->
                Matrix().apply { postRotate(-90f) }
            else -> null
        }
    }

    private fun prepareProfileUploadFile(context: Context, file: File): PreparedUploadFile {
        val exif = readExifOrientation(file)
        val normalizedExt = file.extension.lowercase(Locale.ROOT)
        val needsTransform = buildExifTransformMatrix(exif) != null

        // Fast path: an upright .jpg or .jpeg file (extension compared in lower case) is uploaded
        // untouched, with no cleanup file.
        if (!needsTransform && normalizedExt in setOf("jpg", "jpeg")) {
            return PreparedUploadFile(file = file)
        }

        // A file that cannot be decoded falls back to uploading the original.
        val bitmap = decodeNormalizedBitmap(file) ?: return PreparedUploadFile(file = file)
        try {
            // Re-encoding uses saveBitmapToCache, so the output is a quality-75 JPEG. A failed
            // save also falls back to the original file.
            val cachedPath = saveBitmapToCache(context, bitmap)
            if (!cachedPath.isNullOrBlank()) {
                val cachedFile = File(cachedPath)
                return PreparedUploadFile(
                    file = cachedFile,
                    cleanupFile = cachedFile
                )
            }
        } finally {
            // The decoded bitmap is recycled whether or not the save worked; only the file on disk
            // is used after this.
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

        return PreparedUploadFile(file = file)
    }

    /**
     * Downloads with the shared OkHttp client as a blocking call, so it must run off the main
     * thread; every caller here runs it inside an IO coroutine. A non-2xx answer or a missing body
     * throws IOException, which the callers report as NATIVE_ERROR.
     */
    private fun downloadRemoteMedia(context: Context, source: String, mediaType: String?): File {
        val request = Request.Builder().url(source).get().build()
        RxHttpInit.getOkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("下载资源失败: HTTP ${response.code}")
            }

            val body = response.body ?: throw IOException("下载资源失败: 响应体为空")
            val extension = guessExtension(source, response.header("Content-Type"), mediaType)
            // The file name uses the current millisecond, e.g. asset_1234.jpg. Callers delete it
            // afterwards through ResolvedMediaFile.tempFile.
            val file = File(context.cacheDir, "asset_${System.currentTimeMillis()}.$extension")
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            return file
        }
    }

    /**
     * centerX and centerY carry viewportWidth and viewportHeight from cropAvatarImage and reach
     * computeAvatarCropRect as theW and theH. Any Throwable, OutOfMemoryError included, becomes
     * null.
     */
    private fun cropAvatarBitmapToCache(
        context: Context,
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        frameWidth: Float,
        frameHeight: Float,
        scale: Float,
        offsetX: Float,
        offsetY: Float
    ): String? {
        return try {
            val cropArea = computeAvatarCropRect(
                imageW = bitmap.width.toFloat(),
                imageH = bitmap.height.toFloat(),
                theW = centerX,
                theH = centerY,
                cropW = frameWidth,
                cropH = frameHeight,
                offsetX = offsetX,
                offsetY = offsetY,
                zoom = scale
            ) ?: return null

            // Squareness is judged from the frame size. A square frame therefore always gives a
            // square output, even when the visible area was clipped at an image edge.
            val isSquareCrop = isSquareCrop(frameWidth, frameHeight)
            val cropRect = resolveBitmapCropRect(cropArea, bitmap.width, bitmap.height, isSquareCrop) ?: return null
            // The crop copies a sub-rectangle without scaling, so the output keeps the source's
            // pixel resolution.
            val croppedBitmap = Bitmap.createBitmap(
                bitmap,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height()
            )

            try {
                // The cropped bitmap is recycled once saved; the source is recycled by
                // cropAvatarImage.
                saveBitmapToCache(context, croppedBitmap)
            } finally {
                croppedBitmap.recycle()
            }
        } catch (e: Throwable) {
            null
        }
    }

    // ── 头像裁剪辅助函数 ──────────────────────────────────────────────────────────

    /**
     * 根据图片尺寸、视图尺寸和裁剪区域信息，计算原始 Bitmap 中的裁剪矩形（Android 左上角坐标系）。
     *
     * @param imageW/H  原始 Bitmap 像素尺寸
     * @param theW/H    视图尺寸（px）
     * @param cropW/H   裁剪框尺寸（px）
     * @param zoom      用户手势缩放倍率
     * @param offsetX   用户手势水平偏移
     * @param offsetY   用户手势垂直偏移
     *
     * 坐标系：视图坐标系为 Android 左上角（y 向下）。
     *
     * imgLeft  = (theW - displayW) / 2 + offsetX
     * scaleX   = imageW / displayW  → 每显示 pixel 对应多少原图 pixel
     * left     = (cropLeft  - imgLeft) * scaleX   （其中 cropLeft  = (theW - cropW) / 2）
     */
    private fun computeAvatarCropRect(
        imageW: Float, imageH: Float,
        theW: Float, theH: Float,
        cropW: Float, cropH: Float,
        zoom: Float,
        offsetX: Float, offsetY: Float,
    ): RectF? {
        // Any non-positive size returns null, which cropAvatarBitmapToCache passes on as a failed
        // crop.
        if (imageW <= 0f || imageH <= 0f || theW <= 0f || theH <= 0f || cropW <= 0f || cropH <= 0f) return null

        // 图片铺满裁剪框时的显示尺寸
        val baseScale = if (imageW / imageH >= cropW / cropH) cropH / imageH else cropW / imageW
        // Worked example: a 2000×1000 image in a 300×300 view and frame has an aspect of 2 ≥ 1, so
        // baseScale = 300/1000 = 0.3 and the base display size is 600×300, just covering the
        // frame.
        val baseW = imageW * baseScale
        val baseH = imageH * baseScale
        // A zoom below 1 is raised to 1, so the image is never shown smaller than the
        // frame-filling size.
        val totalScale = zoom.coerceAtLeast(1f)
        val displayW = baseW * totalScale
        val displayH = baseH * totalScale

        // 视图坐标系中图片左上角位置
        val imgLeft = (theW - displayW) / 2f + offsetX
        // Continuing the example with no offsets: imgLeft = (300 − 600)/2 = −150 and imgTop = 0.
        // An offsetX of 30 moves imgLeft to −120.
        val imgTop  = (theH - displayH) / 2f + offsetY

        // 裁剪框左上角（视图坐标）
        val cropLeft = (theW - cropW) / 2f
        val cropTop  = (theH - cropH) / 2f

        // 转换为原始 Bitmap 像素坐标
        val scaleX = imageW / displayW
        // Both ratios are original pixels per displayed pixel; in the example, 2000/600 = 1000/300
        // ≈ 3.33.
        val scaleY = imageH / displayH

        // Example result: left = (0 + 150) × 3.33 = 500, right = (300 + 150) × 3.33 = 1500, top 0
        // and bottom 1000, a centred 1000×1000 square. With offsetX 30 it shifts to 400..1400.
        val rawLeft   = (cropLeft         - imgLeft) * scaleX
        val rawTop    = (cropTop          - imgTop)  * scaleY
        val rawRight  = (cropLeft + cropW - imgLeft) * scaleX
        val rawBottom = (cropTop  + cropH - imgTop)  * scaleY

        // 与原图边界求交集，防越界
        val bitmapRect = RectF(0f, 0f, imageW, imageH)
        val intersect = RectF(rawLeft, rawTop, rawRight, rawBottom)
        // intersect clips the rectangle to the bitmap in place. No overlap at all, as when the
        // image is dragged completely out of the frame, returns null.
        if (!intersect.intersect(bitmapRect)) return null

        // Square frames are re-squared after clipping. With offsetX 200 in the example, the raw
        // left is about −167, so the rectangle clips to 0..833 by 0..1000 and becomes an 833
        // square with top ≈ 83.
        return if (isSquareCrop(cropW, cropH)) {
            normalizeSquareCropRect(intersect, imageW, imageH)
        } else {
            intersect
        }
    }

    /**
     * Sizes within 0.01 of each other count as square, which absorbs float rounding in the sizes
     * sent from the layout.
     */
    private fun isSquareCrop(width: Float, height: Float): Boolean {
        return kotlin.math.abs(width - height) <= 0.01f
    }

    /**
     * The side is the shorter edge, capped at the bitmap's shorter edge and at least 1. The square
     * keeps the input's centre but slides back inside the bitmap when it would cross an edge.
     */
    private fun normalizeSquareCropRect(rect: RectF, bitmapW: Float, bitmapH: Float): RectF {
        val side = min(rect.width(), rect.height())
            .coerceAtMost(min(bitmapW, bitmapH))
            .coerceAtLeast(1f)
        val maxLeft = (bitmapW - side).coerceAtLeast(0f)
        val maxTop  = (bitmapH - side).coerceAtLeast(0f)
        val left = (rect.centerX() - side / 2f).coerceIn(0f, maxLeft)
        val top  = (rect.centerY() - side / 2f).coerceIn(0f, maxTop)
        return RectF(left, top, left + side, top + side)
    }

    /**
     * 将 RectF（原始 Bitmap Android 坐标系）转换为整数 Rect，做边界钳位。
     *
     * 正方形配置保存完整正方形；非正方形保留原始可见矩形，不做居中。
     */
    private fun resolveBitmapCropRect(
        rect: RectF,
        bitmapW: Int,
        bitmapH: Int,
        preserveAspectRatio: Boolean,
    ): Rect? {
        if (bitmapW <= 0 || bitmapH <= 0 || rect.width() <= 0f || rect.height() <= 0f) return null
        if (preserveAspectRatio) {
            // The square path repeats the centring in whole pixels: a side of 833.3 rounds to 833,
            // and left and top are rounded and clamped to 0..bitmap − side, so the Rect always
            // fits inside the bitmap.
            val side = min(rect.width(), rect.height()).roundToInt()
                .coerceAtLeast(1)
                .coerceAtMost(min(bitmapW, bitmapH))
            val left = (rect.centerX() - side / 2f).roundToInt().coerceIn(0, bitmapW - side)
            val top  = (rect.centerY() - side / 2f).roundToInt().coerceIn(0, bitmapH - side)
            return Rect(left, top, left + side, top + side)
        }
        // The free-aspect path rounds outward, flooring left and top and ceiling right and bottom,
        // so every partly covered pixel is kept; 10.4..20.2 becomes 10..21. The clamps keep the
        // Rect inside the bitmap and at least 1 pixel wide and high.
        val left   = floor(rect.left).toInt().coerceIn(0, bitmapW - 1)
        val top    = floor(rect.top).toInt().coerceIn(0, bitmapH - 1)
        val right  = ceil(rect.right).toInt().coerceIn(left + 1, bitmapW)
        val bottom = ceil(rect.bottom).toInt().coerceIn(top + 1, bitmapH)
        return Rect(left, top, right, bottom)
    }

    /**
     * Writes a quality-75 JPEG under cacheDir/avatar_editor and returns its absolute path, or null
     * if any step throws. Files are not removed here: uploadProfileImage deletes its copy via
     * cleanupFile, and crop output paths are handed to Kuikly.
     */
    private fun saveBitmapToCache(context: Context, bitmap: Bitmap): String? {
        return runCatching {
            val dir = File(context.cacheDir, "avatar_editor")
            if (!dir.exists()) dir.mkdirs()
            // A new file per save, so the crop and the original that the avatar editor saves at once
            // never overwrite each other.
            val file = File.createTempFile("avatar_${System.currentTimeMillis()}_", ".jpg", dir)
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)
            }
            file.absolutePath
        }.getOrNull()
    }

    // ── 保存到相册 ────────────────────────────────────────────────────────────
    private fun guessExtension(url: String, contentType: String?, mediaType: String?): String {
        // 1. 从 URL 路径取扩展名
        val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('.', "")
        // The URL step ignores query and fragment, so ".../photo.PNG?x=1" yields "png". Text after
        // the last dot that is longer than five characters is rejected, as when the only dot is in
        // the host name and a long path follows.
        if (ext.isNotBlank() && ext.length <= 5) return ext.lowercase()
        // 2. 从 Content-Type 猜
        val ct = contentType?.substringBefore(';') ?: ""
        // The Content-Type step drops parameters: "image/webp; q=1" yields "webp" and "video/mp4"
        // yields "mp4". Other types fall through to the mediaType default.
        if (ct.startsWith("image/")) return ct.removePrefix("image/")
        if (ct.startsWith("video/"))  return ct.removePrefix("video/")
        // 3. 兜底
        return if (mediaType == "video") "mp4" else "jpg"
    }

    /**
     * Android 10 (API 29) and newer insert through MediaStore. Older versions copy into the public
     * folder, which needs WRITE_EXTERNAL_STORAGE.
     */
    private fun saveMediaToGallery(
        context: Context,
        file: File,
        isImage: Boolean,
    ): Map<String, Any?> {
        val resolver = context.contentResolver
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveMediaUsingMediaStore(file, isImage, resolver)
        } else {
            saveMediaLegacy(file, isImage, context)
        }
    }

    private fun saveMediaUsingMediaStore(
        file: File,
        isImage: Boolean,
        resolver: ContentResolver,
    ): Map<String, Any?> {
        // The MIME type is chosen from the file extension alone; the file contents are not
        // inspected.
        val mimeType = if (isImage) imageMimeType(file) else videoMimeType(file)
        val collection = if (isImage) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // IS_PENDING 1 keeps the new entry hidden from other apps while the bytes are copied,
            // and it is reset to 0 once the copy is done.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            // Images go under Pictures and videos under Movies, each in the same app-named
            // subfolder.
            if (isImage) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/Miravik"
                )
            } else {
                put(
                    MediaStore.Video.Media.RELATIVE_PATH,
                    "${Environment.DIRECTORY_MOVIES}/Miravik"
                )
            }
        }
        // A null from insert is reported as a failure map, not thrown.
        val itemUri = resolver.insert(collection, values)
            ?: return actionFailed("无法创建媒体文件", "NATIVE_ERROR")
        try {
            resolver.openOutputStream(itemUri)?.use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
            }
        } catch (e: Exception) {
            // A failed copy deletes the half-written entry before rethrowing, so no pending entry
            // is left behind; saveMediaToAlbum then reports the exception.
            resolver.delete(itemUri, null, null)
            throw e
        }
        try {
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(itemUri, values, null, null)
            return actionSuccess("保存成功", mapOf("assetUri" to itemUri.toString()))
        } catch (e: Exception) {
            resolver.delete(itemUri, null, null)
            throw e
        }
    }

    private fun saveMediaLegacy(
        file: File,
        isImage: Boolean,
        context: Context,
    ): Map<String, Any?> {
        val permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        val granted = ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
        // Permission is only checked, never requested; a missing grant returns PERMISSION_DENIED
        // to Kuikly.
        if (!granted) {
            return actionFailed("需要存储权限才能保存媒体文件", "PERMISSION_DENIED")
        }
        // Android 10 以下：使用传统存储路径
        val publicDir = if (isImage) {
            @Suppress("DEPRECATION")
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        } else {
            @Suppress("DEPRECATION")
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        }
        val albumDir = File(publicDir, "Miravik")
        if (!albumDir.exists()) albumDir.mkdirs()
        val target = File(albumDir, file.name)
        // overwrite = true replaces a same-named file already in the album folder. Downloads have
        // millisecond names, while local files keep their own names.
        file.copyTo(target, overwrite = true)
        // 通知媒体库更新
        MediaScannerConnection.scanFile(
            context, arrayOf(target.absolutePath), null, null,
        )
        // On this path assetUri is a filesystem path, not a content URI as on newer versions.
        return actionSuccess("保存成功", mapOf("assetUri" to target.absolutePath))
    }

    /**
     * Unknown extensions, including jpg, jpeg and none at all, map to image/jpeg.
     */
    private fun imageMimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "png"  -> "image/png"
            "gif"  -> "image/gif"
            "webp" -> "image/webp"
            else   -> "image/jpeg"
        }
    }

    /**
     * Unknown extensions, including mp4 and none at all, map to video/mp4.
     */
    private fun videoMimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "mov"  -> "video/quicktime"
            "mkv"  -> "video/x-matroska"
            else   -> "video/mp4"
        }
    }

    // ── 工具方法 ──────────────────────────────────────────────────────────────


    private fun parseShareScene(value: String?): Int {
        // The integers are passed unchanged to WeChatManager as the share scene.
        return when (value) {
            "timeline" -> 1
            "favorite" -> 2
            else       -> 0
        }
    }

    /**
     * "/user/info" and "user/info" both become BASE_URL without its trailing slash plus
     * "/user/info", so exactly one slash joins them. Only lower-case scheme prefixes count as
     * absolute here.
     */
    private fun buildFullUrl(url: String): String {
        return if (url.startsWith("http://") || url.startsWith("https://")) url
        else NetUrl.BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
    }

    /**
     * Returns null for blank text or for anything that is not a JSON object, so the caller can
     * fall back to the raw string.
     */
    private fun parseBodyOrNull(bodyJson: String): JSONObject? {
        if (bodyJson.isBlank()) return null
        return try {
            JSONObject(bodyJson)
        } catch (e: Exception) {
            null
        }
    }

    /** 将 JSONArray 递归转为 List，嵌套的 JSONObject 转为 Map，JSONObject.NULL 转为 null */
    private fun jsonArrayToList(arr: JSONArray): List<Any?> {
        return (0 until arr.length()).map { i ->
            when (val v = arr.opt(i)) {
                is JSONObject -> jsonObjectToMap(v)
                is JSONArray  -> jsonArrayToList(v)
                JSONObject.NULL -> null
                else          -> v
            }
        }
    }

    /** 统一的失败响应构建，携带错误信息 */
    private fun buildErrorResponse(
        statusCode: Int,
        message: String,
        requestUrl: String = "",
        requestMethod: String = "",
        durationMs: Long = -1L,
        responseHeaders: Map<String, Any?> = emptyMap(),
        statusText: String = "",
        rawBody: String = "",
    ): Map<String, Any?> {
        // Uses the same keys as the success map in performHttpRequest, plus message and error, so
        // Kuikly can read both shapes alike. durationMs is −1 when no request completed, and
        // error.code is always null.
        return mapOf(
            "success" to false,
            "statusCode" to statusCode,
            "body" to null,
            "message" to message,
            "requestUrl" to requestUrl,
            "requestMethod" to requestMethod,
            "durationMs" to durationMs,
            "responseHeaders" to responseHeaders,
            "statusText" to statusText,
            "rawBody" to rawBody,
            "error" to mapOf("code" to null, "message" to message),
        )
    }

    /**
     * A JSON string is logged by its "content" field, so {"content":"hi"} logs hi. Plain text, or
     * JSON without content, logs the whole input.
     */
    private fun log(message: String?) {
        if (message.isNullOrEmpty()) return
        val content = runCatching { JSONObject(message).optString("content", message) }.getOrDefault(message)
        LogUtil.i("KuiklyBridge", content)
    }

    private fun toast(message: String?) {
        if (message.isNullOrEmpty()) return
        // 解析 JSON 格式 { "type": "success|info|warn|error|default", "content": "..." }
        // type 缺省时默认为 info；若不是 JSON 则直接将原始字符串作为文案展示
        val parsed = runCatching { JSONObject(message) }.getOrNull()
        // JSON without a non-blank content shows the whole raw message, JSON text included,
        // because the fallback is the original string.
        val content = parsed?.optString("content").takeUnless { it.isNullOrBlank() } ?: message
        // The type is compared in lower case, so "WARNING" reaches toastWarn; a missing or unknown
        // type, and all non-JSON input, ends in toastInfo.
        val type = (parsed?.optString("type") ?: "").lowercase()
        fun show() {
            when (type) {
                "success" -> toastSuccess(content)
                "error", "failed", "failure" -> toastError(content)
                "warn", "warning" -> toastWarn(content)
                "default" -> Toaster.show(content)
                else -> toastInfo(content)  // info 或缺省
            }
        }
        val activity = this.activity
        // show() always runs on the main thread: at once through runOnUiThread when already there,
        // otherwise posted.
        if (activity != null) activity.runOnUiThread { show() }
        else Handler(Looper.getMainLooper()).post { show() }
    }

    /**
     * Without an activity, showLoading and hideLoading both do nothing, because LoadingHelper
     * works on an activity. A missing or malformed message gives an empty text.
     */
    private fun showLoading(params: String?) {
        val activity = this.activity ?: return
        // 解析 JSON 格式 { "message": "加载中..." }，message 缺省为空
        val text = runCatching { JSONObject(params ?: "{}").optString("message", "") }.getOrDefault("")
        activity.runOnUiThread { LoadingHelper.showLoading(activity, text) }
    }

    private fun hideLoading() {
        val activity = this.activity ?: return
        activity.runOnUiThread { LoadingHelper.hideLoading(activity) }
    }

    /**
     * Uses the same content rule as log: the JSON "content" field when present, otherwise the raw
     * text.
     */
    private fun copyToPasteboard(message: String?) {
        if (message.isNullOrEmpty()) return
        val context = this.context ?: return
        val content = runCatching { JSONObject(message).optString("content", message) }.getOrDefault(message)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("HRBridgeModule", content))
    }

    /**
     * Finishes the host activity. Used by the closePage bridge method and at the end of
     * completeLoginFlow.
     */
    private fun closePage() {
        activity?.finish()
    }

    private fun setStatusBarStyle(param: String?) {
        val activity = getActivity() ?: return
        val json = try { JSONObject(param ?: "{}") } catch (e: Exception) { JSONObject() }
        // darkFont true, or missing, sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark
        // status-bar icons. false clears only that bit and keeps the other visibility flags.
        val lightContent = json.optBoolean("darkFont", true)
        activity.runOnUiThread {
            val window = activity.window ?: return@runOnUiThread
            val decorView = window.decorView
            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = if (lightContent) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    private fun showAlert(param: String?, callback: ((Any?) -> Unit)?) {
        val activity = getActivity()
        // A missing, finishing or destroyed activity answers index −1, so the caller does not wait
        // for a dialog that cannot be shown.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            LogUtil.w("KuiklyBridge", "showAlert skipped: hostActivity unavailable")
            callback?.invoke(mapOf("index" to -1))
            return
        }
        val parseResult = runCatching {
            if (param.isNullOrBlank()) JSONObject() else JSONObject(param)
        }
        // Malformed JSON also answers −1; the return inside onFailure leaves showAlert itself,
        // because onFailure is inline.
        parseResult.onFailure { throwable ->
            LogUtil.e("KuiklyBridge", "showAlert params parse failed: ${throwable.message}", throwable)
            callback?.invoke(mapOf("index" to -1))
            return
        }
        val json = parseResult.getOrThrow()
        val title = json.optString("title").takeIf { it.isNotBlank() }
        val message = json.optString("message").takeIf { it.isNotBlank() }
        val buttons = json.optJSONArray("buttons")
        // buttons[0] is the negative button, reporting index 0, and buttons[1] the positive one,
        // reporting index 1. A missing or blank entry leaves that button out.
        val negativeText = buttons?.optString(0)?.takeIf { it.isNotBlank() }
        val positiveText = buttons?.optString(1)?.takeIf { it.isNotBlank() }
        activity.runOnUiThread {
            val dialog = CommonDialog.build(activity) {
                if (title != null) {
                    title(title)
                }
                if (message != null) {
                    message(message)
                }
                // Back and outside taps do not dismiss the dialog, so the answer comes only from a
                // button press, through dispatchCallback.
                cancelable(false)
                cancelOnTouchOutside(false)
                if (negativeText != null) {
                    negativeButton(negativeText) {
                        dispatchCallback(callback, mapOf("index" to 0))
                    }
                }
                if (positiveText != null) {
                    positiveButton(positiveText) { dispatchCallback(callback, mapOf("index" to 1)) }
                }
            }
            dialog.show()
        }
    }

    private fun showCaptcha(callback: ((Any?) -> Unit)?) {
        // 模拟器跳过
        if (isEmulator()) {
            // Emulators get ret 0 with "skip" as both ticket and randstr; real devices get null.
            callback?.invoke(
                mapOf("ret" to 0, "ticket" to "skip", "randstr" to "skip")
            )
        } else {
            LogUtil.w("KuiklyBridge", "showCaptcha bridge is deprecated; use Kuikly CaptchaDialogOverlay")
            callback?.invoke(null)
        }
    }

    /**
     * Heuristic on Build fields: the ranchu and goldfish hardware names, fingerprints starting
     * with "generic", and the model names of SDK emulator images.
     */
    private fun isEmulator(): Boolean {
        return Build.HARDWARE.contains("ranchu") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.FINGERPRINT.startsWith("generic") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for")
    }

    private fun isLoggedIn(): Boolean {
        return LoginUtils.isLoggedIn()
    }

    /**
     * Seconds from the device clock as a Double with a millisecond fraction, e.g. 12,345 ms gives
     * 12.345.
     */
    private fun localServeTime(callback: ((Any?) -> Unit)?) {
        callback?.invoke(mapOf("time" to System.currentTimeMillis() / 1000.0))
    }

    /**
     * Milliseconds since the epoch as a decimal string, read from the device clock.
     */
    private fun currentTimestamp(): String {
        return System.currentTimeMillis().toString()
    }

    /**
     * timeStamp is in milliseconds and defaults to now; the pattern uses the device locale and
     * time zone. Empty params, bad JSON or an invalid pattern give "".
     */
    private fun dateFormatter(params: String?): String {
        if (params.isNullOrEmpty()) return ""
        return try {
            val json = JSONObject(params)
            val timeStamp = json.optLong("timeStamp", System.currentTimeMillis()).toLong()
            val format = json.optString("format", "yyyy-MM-dd HH:mm:ss")
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            sdf.format(Date(timeStamp))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Anything other than the exact string "background", including null and "", becomes "avatar".
     */
    private fun normalizeProfileImageType(value: String?): String {
        return if (value == "background") "background" else "avatar"
    }

    private fun actionSuccess(
        message: String?,
        data: Map<String, Any?>? = null
    ): Map<String, Any?> {
        return actionResponse(
            status = "success",
            success = true,
            message = message,
            data = data,
            errorCode = null
        )
    }

    /**
     * Always carries errorCode NEED_LOGIN and no data.
     */
    private fun actionNeedLogin(message: String?): Map<String, Any?> {
        return actionResponse(
            status = "need_login",
            success = false,
            message = message,
            data = null,
            errorCode = "NEED_LOGIN"
        )
    }

    private fun actionFailed(message: String?, errorCode: String?): Map<String, Any?> {
        return actionResponse(
            status = "failed",
            success = false,
            message = message,
            data = null,
            errorCode = errorCode
        )
    }

    /**
     * Every callback map shares this layout: status ("success", "need_login" or "failed"), the
     * success flag, message, a millisecond timestamp as a Double, and data. errorCode is added
     * only when non-null, so success maps have no errorCode key, and linkedMapOf keeps this key
     * order.
     */
    private fun actionResponse(
        status: String,
        success: Boolean,
        message: String?,
        data: Map<String, Any?>?,
        errorCode: String?
    ): Map<String, Any?> {
        return linkedMapOf<String, Any?>(
            "status" to status,
            "success" to success,
            "message" to message,
            "timestamp" to System.currentTimeMillis().toDouble(),
            "data" to data
        ).apply {
            if (errorCode != null) {
                put("errorCode", errorCode)
            }
        }
    }

    /**
     * The four orientations that include a quarter turn swap width and height. readImagePixelSize
     * uses this so that its size matches what decodeNormalizedBitmap produces.
     */
    private fun shouldSwapExifDimensions(orientation: Int): Boolean {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            orientation == ExifInterface.ORIENTATION_TRANSVERSE
    }

    /**
     * cleanupFile is non-null only when prepareProfileUploadFile wrote a new cache JPEG;
     * uploadProfileImage deletes it afterwards.
     */
    private data class PreparedUploadFile(
        val file: File,
        val cleanupFile: File? = null
    )

    /**
     * tempFile is non-null only for downloaded sources, and then it is the same File as file.
     */
    private data class ResolvedMediaFile(
        val file: File,
        val tempFile: File? = null
    )

}
