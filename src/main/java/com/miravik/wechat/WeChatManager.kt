/*
 * Builds and sends WeChat SDK share requests through an IWXAPI set by init, which must be called
 * before any share. Each share method returns false with a warning if init has not run. Otherwise
 * it wraps a media object in a WXMediaMessage, puts that in a SendMessageToWX.Req with a tagged
 * transaction id and the caller's scene, and returns the result of sendReq. Private helpers crop
 * and scale thumbnails, encode them as PNG bytes, and shorten text by its UTF-8 byte length.
 */
package com.miravik.wechat

import android.graphics.Bitmap
import com.obvodor.util.LogUtil
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import java.io.ByteArrayOutputStream

object WeChatManager {

    @Volatile
    private var wxApi: IWXAPI? = null

    fun init(api: IWXAPI) {
        wxApi = api
    }

    /**
     * Returns false before init.
     */
    fun isSupportTimeline(): Boolean {
        val api = wxApi ?: return false
        // 分享到朋友圈所需的最低微信 SDK 版本
        return api.wxAppSupportAPI >= 553779201
    }

    // Share text
    fun shareText(text: String, scene: Int): Boolean {
        val api = wxApi ?: run {
            LogUtil.w("WeChatManager", "shareText ignored: wxApi not initialized.")
            return false
        }

        val textObj = WXTextObject().apply {
            this.text = text
        }

        val msg = WXMediaMessage().apply {
            this.mediaObject = textObj
            // The description is set to the same text as the text object.
            this.description = text
        }

        val req = SendMessageToWX.Req().apply {
            this.transaction = buildTransaction("text")
            this.message = msg
            this.scene = scene
        }

        return api.sendReq(req)
    }

    // Share image
    fun shareImage(bitmap: Bitmap, scene: Int): Boolean {
        val api = wxApi ?: run {
            LogUtil.w("WeChatManager", "shareImage ignored: wxApi not initialized.")
            return false
        }

        val imgObj = WXImageObject(bitmap)

        val msg = WXMediaMessage().apply {
            mediaObject = imgObj
            // Scaled straight to 150x150 without cropping, so a non-square image is stretched in
            // the thumbnail, unlike shareWebpage.
            val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
            thumbData = bitmapToByteArray(thumbBmp)
        }

        val req = SendMessageToWX.Req().apply {
            this.transaction = buildTransaction("image")
            this.message = msg
            this.scene = scene
        }

        return api.sendReq(req)
    }

    // Share webpage
    // 描述按 1024 字节截断，缩略图先裁成正方形再缩放到 150x150
    fun shareWebpage(webpageUrl: String, title: String, description: String, bitmap: Bitmap? = null, scene: Int = SendMessageToWX.Req.WXSceneSession): Boolean {
        val api = wxApi ?: run {
            LogUtil.w("WeChatManager", "shareWebpage ignored: wxApi not initialized.")
            return false
        }

        val webpageObj = WXWebpageObject().apply {
            this.webpageUrl = webpageUrl
        }

        val msg = WXMediaMessage(webpageObj).apply {
            this.title = title
            // Limited by UTF-8 bytes, not characters: 1024 bytes holds about 341 three-byte CJK
            // characters.
            this.description = truncateToByteLength(description, 1024)
            bitmap?.let { bmp ->
                val cropped = cropToSquare(bmp)
                thumbData = bitmapToByteArray(Bitmap.createScaledBitmap(cropped, 150, 150, true))
            }
        }

        val req = SendMessageToWX.Req().apply {
            this.transaction = buildTransaction("webpage")
            this.message = msg
            this.scene = scene
        }

        return api.sendReq(req)
    }

    // Share mini program
    // description 按 1024 字节、title 按 512 字节截断
    fun shareMiniProgram(
        userName: String,
        path: String,
        title: String,
        description: String,
        bitmap: Bitmap?,
        miniprogramType: Int,
        scene: Int
        ): Boolean {
        val api = wxApi ?: run {
            LogUtil.w("WeChatManager", "shareMiniProgram ignored: wxApi not initialized.")
            return false
        }

        val miniProgramObj = WXMiniProgramObject().apply {
            this.webpageUrl = "https://www.qq.com"
            this.userName = userName
            this.path = path
            this.miniprogramType = miniprogramType
        }

        val msg = WXMediaMessage(miniProgramObj).apply {
            this.title = truncateToByteLength(title, 512)
            this.description = truncateToByteLength(description, 1024)
            bitmap?.let { bmp ->
                val scaledBitmap = Bitmap.createScaledBitmap(bmp, 500, 400, true)
                thumbData = bitmapToByteArray(scaledBitmap)
            }
        }

        val req = SendMessageToWX.Req().apply {
            this.transaction = buildTransaction("miniprogram")
            this.message = msg
            this.scene = scene
        }

        return api.sendReq(req)
    }

    private fun buildTransaction(tag: String): String {
        // The id is the tag, an underscore and the current epoch milliseconds, for example
        // "image_" followed by the time.
        return "${tag}_${System.currentTimeMillis()}"
    }

    // 非正方形图片从中间裁成正方形
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        // A square input is returned unchanged, with no new bitmap.
        if (w == h) return bitmap
        val size = minOf(w, h)
        // Centers the crop: for 400x300, size is 300, x=50 and y=0.
        val x = (w - size) / 2
        val y = (h - size) / 2
        return Bitmap.createBitmap(bitmap, x, y, size, size)
    }

    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so Android ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        return output.toByteArray()
    }

    // 如果超过指定字节数，则从末尾截断，并退格到码点边界，避免撕裂多字节字符
    private fun truncateToByteLength(str: String, maxBytes: Int): String {
        val bytes = str.toByteArray(Charsets.UTF_8)
        // A string that already fits is returned unchanged.
        if (bytes.size <= maxBytes) return str
        // Index maxBytes is valid because the array is longer. For "ab中" with limit 4 (5 bytes),
        // index 4 and then 3 are continuation bytes of "中", so end stops at 2 and the result is
        // "ab".
        var end = maxBytes
        // 尾部若是多字节 continuation 字节(10xxxxxx)，向前退到码点起始，防止撕裂
        while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end--
        return String(bytes.copyOf(end), Charsets.UTF_8)
    }
}
