package com.miravik.kuikly.module

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obvodor.ext.util.mmkv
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
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    companion object {
        private const val TAG = "KuiklyBridge"

        /** 等待麦克风权限请求结果时暂存的参数和回调 */
        private var pendingVoicePermissionParams: String? = null
        private var pendingVoicePermissionCallback: ((Any?) -> Unit)? = null

    }

    private fun buildRequest(
        url: String, method: String, body: JSONObject?, extraHeaders: JSONObject?, includeAuth: Boolean
    ): Request {
        val builder = Request.Builder().url(url)
        if (includeAuth) {
            val accessToken = mmkv.decodeString("BASE_ACCESS_TOKEN")
            // A missing token still sends the header, as "Bearer " with nothing after it.
            builder.addHeader("Authorization", "Bearer ${accessToken ?: ""}")
        }
        builder.addHeader("deviceType", "android")
        extraHeaders?.keys()?.forEach { key ->
            val value = extraHeaders.opt(key)
            if (value != null) {
                // addHeader appends, so repeated names are all sent. A JSON null arrives here as
                // JSONObject.NULL and goes out as the text "null".
                builder.addHeader(key, value.toString())
            }
        }

        // Matching is case-sensitive. "post" or an unknown method falls to GET, and the body is
        // dropped.
        when (method) {
            "GET" -> builder.get()
            "DELETE" -> builder.delete()
            "POST", "PUT" -> {
                // A null body is sent as "{}" on the JSON path. The form path sends an empty form
                // instead.
                val bodyString = body?.toString() ?: "{}"
                // Content-Type in extraHeaders picks the body encoding here. The loop above has
                // already added it as a header too.
                val contentType = extraHeaders?.optString("Content-Type", "application/json")
                    ?: "application/json"
                if (contentType.contains("x-www-form-urlencoded")) {
                    // urlencoded body
                    builder.method(method, buildUrlEncodedFormBody(body))
                } else {
                    // json body
                    val mediaType =
                        contentType.toMediaTypeOrNull() ?: "application/json; charset=utf-8".toMediaType()
                    // An unparseable Content-Type falls back to JSON in UTF-8.
                    builder.method(method, bodyString.toRequestBody(mediaType))
                }
            }

            else -> builder.get()
        }
        return builder.build()
    }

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

    private fun jsonObjectToMap(jsonObject: JSONObject): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>()
        for (key in jsonObject.keys()) {
            val value = jsonObject.opt(key)
            when {
                // JSONObject.NULL becomes a Kotlin null, so the map holds no org.json sentinels.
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
        val shouldShowRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)

        // This is true once the user has denied the request before. In that case the denial is
        // reported and the system dialog is not shown again. On a first request, or after the user
        // chose not to be asked again, it is false and the request goes ahead.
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
        // These live in the companion object, so they are shared by every module instance. A
        // second request before the result arrives replaces the first callback.
        pendingVoicePermissionParams = params
        pendingVoicePermissionCallback = callback
        // The grant or denial comes back through the activity under request code 1001.
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.RECORD_AUDIO),
            1001,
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
        // Without an activity this returns without calling the callback.
        val activity = this.activity ?: return

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            LogUtil.w(TAG, "[voiceRecognition] 缺少麦克风权限，先请求权限")
            // Passing null params means only the callback is stored for the permission result. The
            // credentials are not kept with it.
            requestMicrophonePermission(activity, null, callback)
            return
        }

        // 保存回调引用，用于识别结果回调
        voiceRecognitionCallback = callback

        // 初始化 AAIClient
        try {
            // Each start builds a new client and replaces whatever voiceClient held before.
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
            // Listener methods dispatch through voiceRecognitionCallback. After a finish or error
            // clears it, later events go to a null callback.
            voiceClient?.startAudioRecognize(
                buildVoiceRequest(),
                createVoiceResultListener(),
                createVoiceStateListener(),
                buildVoiceConfiguration(),
            )
        }.start()
    }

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

    private fun buildVoiceConfiguration(): AudioRecognizeConfiguration {
        return AudioRecognizeConfiguration.Builder()
            .setSilentDetectTimeOut(true)
            .audioFlowSilenceTimeOut(3000)
            .minVolumeCallbackTime(80)
            .build()
    }

    private fun createVoiceResultListener(): AudioRecognizeResultListener {
        return object : AudioRecognizeResultListener {
            override fun onSliceSuccess(
                request: AudioRecognizeRequest?,
                result: AudioRecognizeResult?,
                seq: Int,
            ) {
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
                // The event is dispatched before cleanup, because cleanup clears the callback that
                // delivers it.
                cleanupVoiceRecognizer()
            }

            override fun onFailure(
                request: AudioRecognizeRequest?,
                clientException: ClientException?,
                serverException: ServerException?,
                message: String?,
            ) {
                LogUtil.e(TAG, "[voiceRecognition] 识别失败: client=${clientException?.message} server=${serverException?.message}")
                // The client exception message wins over the server one. If neither has a message,
                // a fixed text is used.
                val errorMessage = clientException?.message ?: serverException?.message ?: "识别失败"
                dispatchVoiceEvent("error", errorMessage)
                cleanupVoiceRecognizer()
            }
        }
    }

    private fun createVoiceStateListener(): AudioRecognizeStateListener {
        return object : AudioRecognizeStateListener {
            override fun onStartRecord(request: AudioRecognizeRequest?) {
                LogUtil.i(TAG, "[voiceRecognition] 录音已开始")
            }

            override fun onStopRecord(request: AudioRecognizeRequest?) {
                LogUtil.i(TAG, "[voiceRecognition] 录音已停止")
            }

            override fun onVoiceDb(db: Float) {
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
        LogUtil.i(TAG, "[voiceRecognition] stopVoiceRecognition")
        Thread { voiceClient?.stopAudioRecognize() }.start()
    }

    /**
     * 打开系统应用设置页，供用户手动开启权限
     */
    private fun openAppSettings() {
        val ctx = activity ?: context ?: return
        // NEW_TASK is needed when ctx is a plain context rather than an activity.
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
        // Out-of-range values are clamped. For example, 5000 becomes 1000 and 0 becomes 1.
        val durationMs = json.optInt("durationMs", 200).coerceIn(1, 1000)
        // -1 means the platform default amplitude. 300 is clamped to 255.
        val amplitude = json.optInt("amplitude", -1).coerceIn(-1, 255)

        LogUtil.d(TAG, "[vibrate] 请求震动 durationMs=$durationMs amplitude=$amplitude")

        try {
            // From API 31 the vibrator comes from VibratorManager. Older releases use the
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

            // Amplitude only takes effect on API 26 and up. Older devices vibrate for the duration
            // alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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

    private fun getCachedFromNative(params: String?): String {
        val json = try { JSONObject(params ?: "{}") } catch (e: Exception) { JSONObject() }
        val key = json.optString("key", "")
        if (key.isEmpty()) return ""
        // A missing key and a stored empty string both return "", so callers cannot tell them
        // apart.
        val cached = mmkv.decodeString(key, "")
        LogUtil.d(TAG, "[getCachedFromNative] key=$key cached=${cached?.take(50)}")
        return cached ?: ""
    }

    private fun setCachedToNative(params: String?, callback: ((Any?) -> Unit)?) {
        val json = try { JSONObject(params ?: "{}") } catch (e: Exception) { JSONObject() }
        val key = json.optString("key", "")
        // A missing value stores "". Non-string values are stored as their text form.
        val value = json.optString("value", "")
        if (key.isEmpty()) {
            callback?.invoke(actionFailed("key 不能为空", "INVALID_PARAMS"))
            return
        }
        mmkv.encode(key, value)
        LogUtil.d(TAG, "[setCachedToNative] key=$key value=${value.take(50)}")
        callback?.invoke(actionSuccess("ok"))
    }

    private var voiceClient: AAIClient? = null

    /** 语音识别结果回调，识别结束或出错时清空 */
    private var voiceRecognitionCallback: ((Any?) -> Unit)? = null

    /** 派发语音事件到 Kuikly 回调 */
    private fun dispatchVoiceEvent(event: String, text: String) {
        dispatchCallback(voiceRecognitionCallback, mapOf("event" to event, "text" to text))
    }

    private fun dispatchVoiceEvent(event: String, volume: Float) {
        // The float is widened to Double for the bridge map.
        dispatchCallback(voiceRecognitionCallback, mapOf("event" to event, "volume" to volume.toDouble()))
    }

    /**
     * 清空本次识别的回调，AAIClient 实例保留。
     */
    private fun cleanupVoiceRecognizer() {
        // Only the callback is cleared here. voiceClient keeps its instance until the next start
        // replaces it.
        voiceRecognitionCallback = null
        LogUtil.i(TAG, "[voiceRecognition] cleanup（保留 AAIClient 实例）")
    }

}
