package com.miravik.kuikly.module

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.os.Build
import android.os.Process
import android.os.UserHandle
import android.view.View
import com.miravik.dialog.CommonDialog
import com.miravik.utils.LoginUtils
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    private fun setStatusBarStyle(param: String?) {
        val activity = getActivity() ?: return
        // Missing or malformed params fall back to an empty object, so the flag defaults to true.
        val json = try { JSONObject(param ?: "{}") } catch (e: Exception) { JSONObject() }
        val lightContent = json.optBoolean("darkFont", true)
        // Window flags are changed on the UI thread.
        activity.runOnUiThread {
            val window = activity.window ?: return@runOnUiThread
            val decorView = window.decorView
            val flags = decorView.systemUiVisibility
            decorView.systemUiVisibility = if (lightContent) {
                flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // Clears only the light-status-bar bit and keeps every other visibility flag.
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }
    }

    /**
     * Reports index -1 when there is no live activity or the params do not parse, 0 for the first
     * button and 1 for the second.
     */
    private fun showAlert(param: String?, callback: ((Any?) -> Unit)?) {
        val activity = getActivity()
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            LogUtil.w("KuiklyBridge", "showAlert skipped: hostActivity unavailable")
            callback?.invoke(mapOf("index" to -1))
            return
        }
        val parseResult = runCatching {
            if (param.isNullOrBlank()) JSONObject() else JSONObject(param)
        }
        parseResult.onFailure { throwable ->
            LogUtil.e("KuiklyBridge", "showAlert params parse failed: ${throwable.message}", throwable)
            callback?.invoke(mapOf("index" to -1))
            return
        }
        val json = parseResult.getOrThrow()
        val title = json.optString("title").takeIf { it.isNotBlank() }
        val message = json.optString("message").takeIf { it.isNotBlank() }
        val buttons = json.optJSONArray("buttons")
        // A blank or absent entry omits that button.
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
                // Back and outside taps are disabled, so the dialog closes only through a button.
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
            callback?.invoke(
                mapOf("ret" to 0, "ticket" to "skip", "randstr" to "skip")
            )
        } else {
            LogUtil.w("KuiklyBridge", "showCaptcha bridge is deprecated; use Kuikly CaptchaDialogOverlay")
            callback?.invoke(null)
        }
    }

    /**
     * Any single match of hardware, fingerprint or model marks the device as an emulator.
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
     * Seconds as a fraction: 1500 ms gives 1.5.
     */
    private fun localServeTime(callback: ((Any?) -> Unit)?) {
        callback?.invoke(mapOf("time" to System.currentTimeMillis() / 1000.0))
    }

    private fun currentTimestamp(): String {
        return System.currentTimeMillis().toString()
    }

    /**
     * Null or empty params, bad JSON and an invalid pattern all return "". timeStamp is read as
     * milliseconds and defaults to now; output uses the device locale and time zone.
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
     * Any value other than exactly "background", null included, maps to "avatar".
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
     * The linked map keeps keys in insertion order. errorCode is added only when non-null, so
     * success replies never carry it.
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
     * These four orientations turn the image a quarter turn, so stored width and height trade
     * places: a 4000x3000 file displays as 3000x4000.
     */
    private fun shouldSwapExifDimensions(orientation: Int): Boolean {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            orientation == ExifInterface.ORIENTATION_TRANSVERSE
    }

    private data class PreparedUploadFile(
        val file: File,
        val cleanupFile: File? = null
    )

    private data class ResolvedMediaFile(
        val file: File,
        val tempFile: File? = null
    )

    companion object {
        private const val REQ_MICROPHONE_PERMISSION_FOR_VOICE_RECOGNITION = 1001
        private const val REQ_MICROPHONE_PERMISSION_STANDALONE = 1002

        /** 权限申请前暂存的识别参数，onRequestPermissionsResult 回调时待用 */
        private var pendingVoicePermissionParams: String? = null

        /** 语音识别麦克风权限申请回调 */
        private var pendingVoicePermissionCallback: ((Any?) -> Unit)? = null

        /** 独立麦克风权限申请回调 */
        private var pendingStandaloneMicrophonePermissionCallback: ((Any?) -> Unit)? = null

        private var pendingImagePickerCallback: ((Any?) -> Unit)? = null

        /**
         * The flag getter is reached by reflection, so a missing method or any invoke failure
         * returns false instead of throwing.
         */
        private fun isMicrophonePermissionUserFixed(context: Context): Boolean {
            return runCatching {
                val getPermissionFlags = PackageManager::class.java.getMethod(
                    "getPermissionFlags",
                    String::class.java,
                    String::class.java,
                    UserHandle::class.java
                )
                // A non-Int result counts as no flags set.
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
         * Each pending slot is cleared before its callback runs, so a repeated result for the same
         * code is a no-op and a callback that starts a new request keeps its fresh state. Unknown
         * request codes are ignored.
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
                    // Granting does not start recognition; the stored params are dropped and the
                    // caller gets "retry" to start again.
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
                REQ_MICROPHONE_PERMISSION_STANDALONE -> {
                    val callback = pendingStandaloneMicrophonePermissionCallback
                    pendingStandaloneMicrophonePermissionCallback = null
                    if (granted) {
                        LogUtil.i("KuiklyBridge", "[voiceRecognition] 独立权限申请已授予")
                        callback?.invoke(mapOf("status" to "granted"))
                    } else {
                        // A failed flag lookup yields "denied", never "denied_permanently".
                        val status = if (isMicrophonePermissionUserFixed(activity)) "denied_permanently" else "denied"
                        LogUtil.w("KuiklyBridge", "[voiceRecognition] 独立权限申请被拒绝, status=$status")
                        callback?.invoke(mapOf("status" to status))
                    }
                }
            }
        }

        /**
         * The callback fires at most once per stored request; a later result finds the slot empty.
         */
        internal fun dispatchImagePickerResult(result: String?) {
            val callback = pendingImagePickerCallback
            pendingImagePickerCallback = null
            callback?.invoke(result)
        }

        /**
         * Reads the first numeric element of an array, list or JSONArray, or the "type" key of a
         * JSON object string. Anything else, including unparsable text, gives 0.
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
}
