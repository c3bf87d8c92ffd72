package com.miravik.kuikly.module

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import com.miravik.utils.LoadingHelper
import com.obvodor.core.net.NetUrl
import com.obvodor.ext.util.toastError
import com.obvodor.ext.util.toastInfo
import com.obvodor.ext.util.toastSuccess
import com.obvodor.ext.util.toastWarn
import com.obvodor.util.LogUtil
import com.hjq.toast.Toaster
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import java.io.File
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

// Bridge module offering native helpers such as avatar crop geometry, saving images and videos
// to the gallery, toasts, loading overlays and clipboard access.
class KRBridgeModule : KuiklyRenderBaseModule() {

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
        // Any non-positive size returns null before the divisions below, so zero never reaches a
        // scale or aspect-ratio computation.
        if (imageW <= 0f || imageH <= 0f || theW <= 0f || theH <= 0f || cropW <= 0f || cropH <= 0f) return null

        // 图片铺满裁剪框时的显示尺寸
        val baseScale = if (imageW / imageH >= cropW / cropH) cropH / imageH else cropW / imageW
        // Cover fit: the larger of the two scales is chosen so the image fills the crop box on
        // both axes. Example: a 2000x1000 image with a 500x500 crop gives 2 >= 1, so scale =
        // 500/1000 = 0.5 and the base size is 1000x500.
        val baseW = imageW * baseScale
        val baseH = imageH * baseScale
        // Zoom below 1 is clamped so the image never shrinks below covering the crop box.
        val totalScale = zoom.coerceAtLeast(1f)
        val displayW = baseW * totalScale
        val displayH = baseH * totalScale

        // 视图坐标系中图片左上角位置
        val imgLeft = (theW - displayW) / 2f + offsetX
        val imgTop  = (theH - displayH) / 2f + offsetY

        // 裁剪框左上角（视图坐标）
        val cropLeft = (theW - cropW) / 2f
        val cropTop  = (theH - cropH) / 2f

        // 转换为原始 Bitmap 像素坐标
        val scaleX = imageW / displayW
        val scaleY = imageH / displayH

        // Example: theW=800, cropW=500, displayW=1000, imageW=2000, offsetX=0 gives imgLeft=-100,
        // cropLeft=150, scaleX=2, so rawLeft=(150+100)*2=500 and rawRight=(650+100)*2=1500.
        val rawLeft   = (cropLeft         - imgLeft) * scaleX
        val rawTop    = (cropTop          - imgTop)  * scaleY
        val rawRight  = (cropLeft + cropW - imgLeft) * scaleX
        val rawBottom = (cropTop  + cropH - imgTop)  * scaleY

        // 与原图边界求交集，防越界
        val bitmapRect = RectF(0f, 0f, imageW, imageH)
        val intersect = RectF(rawLeft, rawTop, rawRight, rawBottom)
        // RectF.intersect clips in place and returns false when there is no overlap, so a crop box
        // dragged fully off the image yields null.
        if (!intersect.intersect(bitmapRect)) return null

        // Clipping against the bitmap can leave a square crop non-square, so it is rebuilt as a
        // square here.
        return if (isSquareCrop(cropW, cropH)) {
            normalizeSquareCropRect(intersect, imageW, imageH)
        } else {
            intersect
        }
    }

    private fun isSquareCrop(width: Float, height: Float): Boolean {
        // A tolerance absorbs float rounding in view sizes that are meant to be equal.
        return kotlin.math.abs(width - height) <= 0.01f
    }

    private fun normalizeSquareCropRect(rect: RectF, bitmapW: Float, bitmapH: Float): RectF {
        // The side is at least 1 and at most the bitmap's shorter edge, so the coerceIn ranges
        // below never become inverted.
        val side = min(rect.width(), rect.height())
            .coerceAtMost(min(bitmapW, bitmapH))
            .coerceAtLeast(1f)
        val maxLeft = (bitmapW - side).coerceAtLeast(0f)
        val maxTop  = (bitmapH - side).coerceAtLeast(0f)
        // Keeps the original centre where possible and slides the square back inside the bitmap
        // otherwise.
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
            val side = min(rect.width(), rect.height()).roundToInt()
                .coerceAtLeast(1)
                .coerceAtMost(min(bitmapW, bitmapH))
            // side <= min(bitmapW, bitmapH), so bitmapW - side >= 0 and the range is valid.
            val left = (rect.centerX() - side / 2f).roundToInt().coerceIn(0, bitmapW - side)
            val top  = (rect.centerY() - side / 2f).roundToInt().coerceIn(0, bitmapH - side)
            return Rect(left, top, left + side, top + side)
        }
        // floor on the start and ceil on the end widen outward so partially covered pixels are
        // kept.
        val left   = floor(rect.left).toInt().coerceIn(0, bitmapW - 1)
        val top    = floor(rect.top).toInt().coerceIn(0, bitmapH - 1)
        // A lower bound of left + 1 guarantees a width of at least one pixel. left <= bitmapW - 1
        // keeps this range valid.
        val right  = ceil(rect.right).toInt().coerceIn(left + 1, bitmapW)
        val bottom = ceil(rect.bottom).toInt().coerceIn(top + 1, bitmapH)
        return Rect(left, top, right, bottom)
    }

    private fun saveBitmapToCache(context: Context, bitmap: Bitmap): String? {
        // Any I/O failure yields null instead of throwing.
        return runCatching {
            val dir = File(context.cacheDir, "avatar_editor")
            if (!dir.exists()) dir.mkdirs()
            // The name is unique per millisecond. Two saves in the same millisecond write the same
            // file.
            val file = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out)
            }
            file.absolutePath
        }.getOrNull()
    }

    // ── 保存到相册 ────────────────────────────────────────────────────────────
    private fun guessExtension(url: String, contentType: String?, mediaType: String): String {
        // 1. 从 URL 路径取扩展名
        val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('.', "")
        // The length limit rejects text after a dot that is not a short extension. The result is
        // lowercased.
        if (ext.isNotBlank() && ext.length <= 5) return ext.lowercase()
        // 2. 从 Content-Type 猜
        val ct = contentType?.substringBefore(';') ?: ""
        // Parameters are stripped first, so "image/png; q=1" gives "png".
        if (ct.startsWith("image/")) return ct.removePrefix("image/")
        if (ct.startsWith("video/"))  return ct.removePrefix("video/")
        // 3. 兜底
        return if (mediaType == "video") "mp4" else "jpg"
    }

    private fun saveMediaToGallery(
        context: Context,
        file: File,
        isImage: Boolean,
    ): Map<String, Any?> {
        val resolver = context.contentResolver
        // On Q and later MediaStore needs no storage permission. Earlier versions write to public
        // directories and need WRITE_EXTERNAL_STORAGE.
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
        val mimeType = if (isImage) imageMimeType(file) else videoMimeType(file)
        val collection = if (isImage) {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            // IS_PENDING=1 hides the entry from other apps until the copy finishes. It is cleared
            // below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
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
        // A failed insert becomes a failure map, not an exception.
        val itemUri = resolver.insert(collection, values)
            ?: return actionFailed("无法创建媒体文件", "NATIVE_ERROR")
        try {
            resolver.openOutputStream(itemUri)?.use { out ->
                file.inputStream().use { input -> input.copyTo(out) }
            }
        } catch (e: Exception) {
            // The pending row is removed so no empty gallery entry remains, then the error
            // propagates to the caller.
            resolver.delete(itemUri, null, null)
            throw e
        }
        try {
            values.clear()
            // Publishing only after a full copy means readers never see a partial file.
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
        val admfDir = File(publicDir, "Miravik")
        if (!admfDir.exists()) admfDir.mkdirs()
        val target = File(admfDir, file.name)
        // A file with the same name in the album is replaced.
        file.copyTo(target, overwrite = true)
        // 通知媒体库更新
        MediaScannerConnection.scanFile(
            context, arrayOf(target.absolutePath), null, null,
        )
        // On this path assetUri is a filesystem path. On Q and later it is a content URI.
        return actionSuccess("保存成功", mapOf("assetUri" to target.absolutePath))
    }

    private fun imageMimeType(file: File): String {
        // Unknown extensions fall back to JPEG. The video variant falls back to MP4.
        return when (file.extension.lowercase()) {
            "png"  -> "image/png"
            "gif"  -> "image/gif"
            "webp" -> "image/webp"
            else   -> "image/jpeg"
        }
    }

    private fun videoMimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "mov"  -> "video/quicktime"
            "mkv"  -> "video/x-matroska"
            else   -> "video/mp4"
        }
    }

    // ── 工具方法 ──────────────────────────────────────────────────────────────


    private fun parseShareScene(value: String?): Int {
        // Null or unrecognised values map to 0.
        return when (value) {
            "timeline" -> 1
            "favorite" -> 2
            else       -> 0
        }
    }

    private fun buildFullUrl(url: String): String {
        // Absolute http(s) URLs pass through. Relative ones are joined with exactly one slash, so
        // "/a" and "a" both become BASE_URL + "/a".
        return if (url.startsWith("http://") || url.startsWith("https://")) url
        else NetUrl.BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
    }

    private fun parseBodyOrNull(bodyJson: String): JSONObject? {
        // Blank or malformed JSON both give null.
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
                // JSONObject.NULL is a sentinel object, so it is mapped to Kotlin null explicitly.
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
        // body and error.code are always null on this path.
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

    private fun log(message: String?) {
        if (message.isNullOrEmpty()) return
        // Accepts either plain text or JSON with a "content" field. Unparseable input is logged as
        // is.
        val content = runCatching { JSONObject(message).optString("content", message) }.getOrDefault(message)
        LogUtil.i("KuiklyBridge", content)
    }

    private fun toast(message: String?) {
        if (message.isNullOrEmpty()) return
        // 解析 JSON 格式 { "type": "success|info|warn|error|default", "content": "..." }
        // type 缺省时默认为 info；若不是 JSON 则直接将原始字符串作为文案展示
        val parsed = runCatching { JSONObject(message) }.getOrNull()
        // A missing or blank "content" falls back to the raw message.
        val content = parsed?.optString("content").takeUnless { it.isNullOrBlank() } ?: message
        // A missing type gives "", which lands in the info branch.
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
        // Without an activity the toast is posted to the main looper, so calls from background
        // threads still display.
        if (activity != null) activity.runOnUiThread { show() }
        else Handler(Looper.getMainLooper()).post { show() }
    }

    private fun showLoading(params: String?) {
        // Without an activity nothing is shown. hideLoading behaves the same way.
        val activity = this.activity ?: return
        // 解析 JSON 格式 { "message": "加载中..." }，message 缺省为空
        val text = runCatching { JSONObject(params ?: "{}").optString("message", "") }.getOrDefault("")
        activity.runOnUiThread { LoadingHelper.showLoading(activity, text) }
    }

    private fun hideLoading() {
        val activity = this.activity ?: return
        activity.runOnUiThread { LoadingHelper.hideLoading(activity) }
    }

    private fun copyToPasteboard(message: String?) {
        if (message.isNullOrEmpty()) return
        val context = this.context ?: return
        val content = runCatching { JSONObject(message).optString("content", message) }.getOrDefault(message)
        // A missing clipboard service silently skips the copy.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("HRBridgeModule", content))
    }

    private fun closePage() {
        activity?.finish()
    }
}
