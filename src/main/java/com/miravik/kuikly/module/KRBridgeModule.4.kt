package com.miravik.kuikly.module

import android.content.Context
import android.graphics.Bitmap
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KRBridgeModule : KuiklyRenderBaseModule() {

    /** 头像单图裁切主流程。 */
    private fun cropAvatarImage(source: String?, callback: KuiklyRenderCallback?) {
        if (source.isNullOrBlank()) {
            callback?.invoke(actionFailed("裁切参数不能为空", "INVALID_PARAMS"))
            return
        }

        // Malformed JSON becomes null here instead of throwing, so it is reported as
        // INVALID_PARAMS.
        val params = runCatching { JSONObject(source) }.getOrNull()
        if (params == null) {
            callback?.invoke(actionFailed("裁切参数解析失败", "INVALID_PARAMS"))
            return
        }

        val imageSource = params.optString("source")
        val viewportWidth = params.optDouble("viewportWidth", 0.0).toFloat()
        val viewportHeight = params.optDouble("viewportHeight", 0.0).toFloat()
        // The crop size falls back to the viewport size when it is absent.
        val cropWidth = params.optDouble("cropWidth", viewportWidth.toDouble()).toFloat()
        val cropHeight = params.optDouble("cropHeight", viewportHeight.toDouble()).toFloat()
        val scale = params.optDouble("scale", 1.0).toFloat()
        val translateX = params.optDouble("translateX", 0.0).toFloat()
        val translateY = params.optDouble("translateY", 0.0).toFloat()
        // The context is read and checked on the calling thread, before the coroutine captures it.
        val context = this.context
        if (context == null) {
            callback?.invoke(actionFailed("Context 为空", "NO_CONTEXT"))
            return
        }
        if (imageSource.isBlank()) {
            callback?.invoke(actionFailed("资源地址不能为空", "INVALID_PARAMS"))
            return
        }
        // All four sizes must be positive before any work starts.
        if (viewportWidth <= 0f || viewportHeight <= 0f || cropWidth <= 0f || cropHeight <= 0f) {
            callback?.invoke(actionFailed("裁切区域无效", "INVALID_PARAMS"))
            return
        }

        // Decoding and cropping run on the IO dispatcher. Every callback is switched back to Main
        // before it is invoked.
        CoroutineScope(Dispatchers.IO).launch {
            var sourceBitmap: Bitmap? = null
            var resolvedSource: ResolvedMediaFile? = null
            try {
                resolvedSource = resolveImageSourceFile(context, imageSource!!)
                sourceBitmap = decodeNormalizedBitmap(resolvedSource.file)
                val bitmap = sourceBitmap
                if (bitmap == null) {
                    withContext(Dispatchers.Main) { notifyDecodeFailed(callback) }
                    return@launch
                }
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
                // Runs on every exit path, including the early return after a failed decode. The
                // isRecycled check keeps a bitmap from being recycled twice, and any temp file
                // made while resolving the source is removed.
                sourceBitmap?.takeIf { !it.isRecycled }?.recycle()
                resolvedSource?.tempFile?.takeIf { it.exists() }?.delete()
            }
        }
    }
}
