package com.miravik.kuikly.module

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obvodor.core.net.EnvironmentConfig
import com.obvodor.util.LogUtil
import com.tencent.aai.AAIClient
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    companion object {
        internal const val TAG = "KuiklyBridge"
        internal const val REQUEST_CODE_RECORD_AUDIO = 1002

        // 独立申请麦克风权限时等待系统回调的 callback
        private var pendingStandaloneMicrophonePermissionCallback: KuiklyRenderCallback? = null
    }

    private var voiceClient: AAIClient? = null
    private var voiceRecognitionCallback: ((Map<String, String>) -> Unit)? = null
    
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
        // The return inside getOrElse exits saveMediaToAlbum, so malformed JSON is reported as
        // INVALID_PARAMS instead of throwing.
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

        // File resolution and copying run on IO, and every callback is switched back to Main
        // before it is invoked.
        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch {
            // Declared outside the try so that the finally block can reach the temp file even when
            // saving throws.
            var resolved: ResolvedMediaFile? = null
            try {
                resolved = resolveMediaSourceFile(context, source, mediaType)
                val sourceFile = resolved.file

                if (!sourceFile.exists()) {
                    withContext(Dispatchers.Main) {
                        notifyAlbumSourceMissing(callback)
                    }
                    return@launch
                }

                // Any mediaType other than "image" (in any case) passes isImage = false, so "gif"
                // or "video" take the same branch.
                val isImage = mediaType.equals("image", ignoreCase = true)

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
                // Runs on every exit path, including a missing source and exceptions. Only the
                // temp copy made while resolving is deleted, never the caller's original file.
                resolved?.tempFile?.let { tempFile ->
                    if (tempFile.exists()) {
                        tempFile.delete()
                    }
                }
            }
        }
    }

    /**
     * 通知原生层资产变更。
     */
    private fun sendAssetChanged(params: String?, callback: KuiklyRenderCallback?) {
        // Blank or malformed params never fail. They become an empty object, so action defaults to
        // "changed" and source to "kuikly".
        val json = kotlin.runCatching { if (params.isNullOrBlank()) JSONObject() else JSONObject(params) }.getOrElse { JSONObject() }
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
        // Fails only when there is neither an activity nor a context.
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }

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

    /**
     * 打开原生 Demo 页面（仅调试环境）。
     */
    private fun openDemoPage(callback: KuiklyRenderCallback?) {
        // No path in this method invokes callback. Outside debug builds, nothing happens at all.
        if (EnvironmentConfig.getDebugEnabled()) {
            val context = activity ?: this.context ?: return
            CoroutineScope(Dispatchers.Main).launch {
                showDemoPage(context)
            }
        }
    }

    /**
     * 申请麦克风权限。
     */
    private fun requestMicrophonePermission(callback: KuiklyRenderCallback?) {
        LogUtil.i(TAG, "[voiceRecognition] requestMicrophonePermission 开始")
        val activity = activity
        if (activity == null) {
            // Without an activity no dialog can be shown, so this reports "denied" rather than an
            // error event.
            callback?.invoke(mapOf("status" to "denied"))
            return
        }

        val granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            LogUtil.i(TAG, "[voiceRecognition] 麦克风权限已授予")
            callback?.invoke(mapOf("status" to "granted"))
            return
        }

        // A USER_FIXED permission is not prompted again by the system, so requesting it would only
        // return an immediate denial.
        val userFixed = isMicrophonePermissionUserFixed(activity)
        if (userFixed) {
            LogUtil.w(TAG, "[voiceRecognition] 麦克风权限已被系统标记为 USER_FIXED")
            callback?.invoke(mapOf("status" to "denied_permanently"))
            return
        }

        LogUtil.i(TAG, "[voiceRecognition] 请求麦克风权限")
        // Held in the companion, so it is shared across instances. A second request before the
        // result arrives replaces the earlier callback.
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
            // This calls the three-argument overload, not the single-callback method above.
            requestMicrophonePermission(activity, params, callback)
            return
        }

        // 解析 Kuikly 传入的临时票据
        val json = runCatching { if (params.isNullOrBlank()) null else JSONObject(params) }.getOrNull()
        // Presence is checked on the string form, but the value passed on is read back with
        // optInt. For example, "appId":"1300000000" gives 1300000000, while a non-numeric value
        // gives 0.
        val temporaryAppId = json?.optString("appId").orEmpty()
        val temporaryToken = json?.optString("token").orEmpty()

        // 若 Kuikly 传入了临时票据，就地即时初始化 AAIClient
        if (temporaryAppId.isNotBlank() && temporaryToken.isNotBlank()) {
            val appId = json?.optInt("appId", 0) ?: 0
            val secretId = json?.optString("secretId").orEmpty()
            val secretKey = json?.optString("secretKey").orEmpty()
            // The token itself is never logged, only whether it was supplied.
            LogUtil.i(TAG, "[voiceRecognition] 使用临时票据初始化 AAIClient, appId=$appId token=${if (temporaryToken.isNotBlank()) "已提供" else "缺失"}")
            startRecognitionWithCredentials(appId, secretId, secretKey, temporaryToken, callback)
            return
        }

        // 兜底: 复用已缓存的 AAIClient
        if (voiceClient != null) {
            LogUtil.i(TAG, "[voiceRecognition] 复用已缓存的 AAIClient")
            // Set before the thread starts so the listeners created below report to this request.
            // It replaces any earlier callback.
            voiceRecognitionCallback = callback
            // startAudioRecognize runs on a new thread, keeping it off the caller's thread.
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

}
