package com.miravik.kuikly.module

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.miravik.kuikly.result.KuiklyPageContract
import com.miravik.wechat.WeChatManager
import com.miravik.zhiyan.ZhiyanCustomTrackPlugin
import com.miravik.zhiyan.ZhiyanReporter
import com.obvodor.core.net.RxHttpInit
import com.obvodor.util.LogUtil
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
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
 */
class KRBridgeModule : KuiklyRenderBaseModule() {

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
        // Malformed or blank input becomes an empty object, so it falls through to the blank
        // eventCode check instead of throwing.
        val json = runCatching {
            if (!data.isNullOrBlank()) JSONObject(data) else JSONObject()
        }.getOrDefault(JSONObject())

        val eventCode = json.optString("eventCode").trim()
        val dataObj = json.optJSONObject("data")

        // Events without a code are dropped silently, and no callback exists here.
        if (eventCode.isBlank()) {
            return
        }

        // 将 JSONObject 转换为 Map，其中嵌套的 JSONObject / JSONArray 统一转换为 JSON 字符串
        val dataMap = mutableMapOf<String, Any>()
        if (dataObj != null) {
            val keys = dataObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = dataObj.get(key)
                // Nested objects and arrays are stored as JSON strings, while primitives are kept
                // as they are. For example, {"a":{"b":1},"n":2} becomes a = "{\"b\":1}" and n = 2.
                when (value) {
                    is JSONObject -> dataMap[key] = value.toString()
                    is JSONArray -> dataMap[key] = value.toString()
                    else -> dataMap[key] = value
                }
            }
        }

        val reporter = ZhiyanReporter.getShared()
        // With no reporter or no custom-track plugin, nothing is tracked, but the event is still
        // logged.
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
        // A missing or non-boolean isFollowing reads as false.
        val isFollowing = json.optBoolean("isFollowing")

        if (accountId.isBlank()) {
            callback?.invoke(actionFailed("accountId 不能为空", "MISSING_PARAMS"))
            return
        }

        // accountId is validated before the Activity is checked, so missing params are reported
        // first.
        val activity = activity ?: run {
            callback?.invoke(actionFailed("Activity 为空", "NO_ACTIVITY"))
            return
        }

        // The result reaches the page that started this Activity only once the Activity finishes.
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
        val imageData = json.optString("imageData")
        if (imageData.isBlank()) {
            callback?.invoke(actionFailed("图片数据不能为空", "MISSING_PARAMS"))
            return
        }

        // The call returns immediately. The callback is invoked later from sendShareImage.
        CoroutineScope(Dispatchers.Main).launch {
            sendShareImage(callback, this@KRBridgeModule, scene, imageData)
        }
    }
    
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

        if (url.isBlank() || title.isBlank() || description.isBlank()) {
            callback?.invoke(actionFailed("网页分享参数不完整", "MISSING_PARAMS"))
            return
        }

        // The thumbnail is optional. Without it, the share is sent synchronously with no image
        // loading.
        if (thumbImage.isBlank()) {
            val success = WeChatManager.shareWebpage(url, title, description, thumbImageData = null, scene)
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
        // miniProgramType falls back to 0 when it is absent or not numeric.
        val miniProgramType = json.optInt("miniProgramType", 0)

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
                thumbImageData = null,
                miniProgramType = miniProgramType,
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

    private fun resolveMediaSourceFile(context: Context, source: String, mediaType: String?): ResolvedMediaFile {
        return if (isRemoteMediaSource(source)) {
            val cachedFile = resolveMediaSource(context, source, mediaType)
            // Only downloaded copies get a cleanupTarget, so callers delete files this module
            // created and never a caller's local file.
            ResolvedMediaFile(file = cachedFile, cleanupTarget = cachedFile)
        } else {
            ResolvedMediaFile(file = resolveMediaSource(context, source, mediaType))
        }

    }

    private fun resolveImageSourceFile(context: Context, source: String): ResolvedMediaFile {
        return resolveMediaSourceFile(context, source, "image")
    }

    private fun readImagePixelSize(file: File): Pair<Int, Int>? {
        val options = BitmapFactory.Options().apply {
            // With inJustDecodeBounds, decodeFile only reads the header and returns null. It just
            // fills outWidth and outHeight, which stay non-positive when the file cannot be
            // decoded.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth > 0 && options.outHeight > 0) {
            val orientation = readExifOrientation(file)
            // Width and height are swapped when shouldSwapExifDimensions says the EXIF orientation
            // requires it, so the returned pair describes the image as it should be displayed.
            return if (shouldSwapExifDimensions(orientation)) {
                options.outHeight to options.outWidth
            } else {
                options.outWidth to options.outHeight
            }
        }
        return null
    }

    private fun decodeNormalizedBitmap(file: File): Bitmap? {
        // decodeFile returns null for unreadable or unsupported files.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return null

        return normalizeBitmapOrientationIfNeeded(bitmap, file)
    }

    private fun normalizeBitmapOrientationIfNeeded(bitmap: Bitmap, file: File): Bitmap {
        val exif = readExifOrientation(file)
        val matrix = buildExifTransformMatrix(exif) ?: return bitmap
        val normalized = runCatching {
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }.getOrElse { bitmap }
        // Recycle the source only when a new bitmap was produced. If createBitmap failed, the
        // fallback is the source itself and must stay usable.
        if (normalized !== bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
        }
        return normalized
    }

    private fun readExifOrientation(file: File): Int {
        // ExifInterface throws on unreadable files. Falling back to UNDEFINED makes such files
        // count as upright.
        return runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED
            )
        }.getOrDefault(ExifInterface.ORIENTATION_UNDEFINED)
    }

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
                    // postRotate and postScale apply in call order, so this rotates 90 degrees
                    // first and then mirrors horizontally. Swapping the two calls gives a
                    // different image.
                    postRotate(90f)
                    postScale(-1f, 1f)
                }
            ExifInterface.ORIENTATION_ROTATE_90 ->
                Matrix().apply { postRotate(90f) }
            ExifInterface.ORIENTATION_TRANSVERSE ->
                Matrix().apply {
                    // Transverse is a -90 degree rotation followed by a horizontal mirror. The
                    // order matters here as well.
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

        // An upright JPEG is uploaded untouched. Anything rotated or in another format is decoded,
        // turned upright and written to a cache file.
        if (!needsTransform && normalizedExt in setOf("jpg", "jpeg")) {
            return PreparedUploadFile(file = file)
        }

        // If the file cannot be decoded, or saving yields no path, the original file is uploaded
        // as it is.
        val bitmap = decodeNormalizedBitmap(file) ?: return PreparedUploadFile(file = file)
        // The finally block frees the decoded bitmap whether saveBitmapToCache returns or throws.
        try {
            val cachedPath = saveBitmapToCache(context, bitmap)
            if (!cachedPath.isNullOrBlank()) {
                val cachedFile = File(cachedPath)
                return PreparedUploadFile(
                    file = cachedFile,
                    cleanupTarget = cachedFile
                )
            }
        } finally {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }

        return PreparedUploadFile(file = file)
    }

    private fun downloadRemoteMedia(context: Context, source: String, mediaType: String?): File {
        val request = Request.Builder().url(source).get().build()
        // execute() blocks the calling thread until the response arrives. use closes the response
        // on every path, including the IOExceptions thrown below.
        RxHttpInit.getOkHttpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("下载资源失败: HTTP ${response.code}")
            }

            val body = response.body ?: throw IOException("下载资源失败: 响应体为空")
            val extension = guessExtension(source, response.header("Content-Type"), mediaType)
            // Downloads are written to cacheDir under a timestamp-based name.
            val file = File(context.cacheDir, "asset_${System.currentTimeMillis()}.$extension")
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            return file
        }
    }

    private fun cropAvatarBitmapToCache(
        context: Context,
        bitmap: Bitmap,
        centerX: Float,
        centerY: Float,
        frameWidth: Float,
        frameHeight: Float,
        offsetX: Float,
        offsetY: Float,
        scale: Float
    ): String? {
        // Any Throwable, including out-of-memory errors during createBitmap, results in null.
        return try {
            val cropArea = computeAvatarCropRect(
                width = bitmap.width.toFloat(),
                height = bitmap.height.toFloat(),
                centerX = centerX,
                centerY = centerY,
                frameWidth = frameWidth,
                frameHeight = frameHeight,
                offsetX = offsetX,
                offsetY = offsetY,
                scale = scale
            ) ?: return null

            val isSquareCrop = isSquareCrop(frameWidth, frameHeight)
            val cropRect = resolveBitmapCropRect(cropArea, bitmap.width, bitmap.height, isSquareCrop) ?: return null
            val croppedBitmap = Bitmap.createBitmap(
                bitmap,
                cropRect.left,
                cropRect.top,
                cropRect.width(),
                cropRect.height()
            )

            try {
                saveBitmapToCache(context, croppedBitmap)
            } finally {
                // Only the cropped copy is recycled, even if saving throws. The source bitmap
                // remains the caller's to free.
                croppedBitmap.recycle()
            }
        } catch (e: Throwable) {
            null
        }
    }
}
