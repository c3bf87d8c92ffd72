package com.miravik.wechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.obvodor.util.LogUtil
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片加载工具类
 */
object ImageLoader {

    /**
     * 加载图片
     * @param imageData 图片数据，可以是 URL 或 base64 字符串
     * @return Bitmap
     */
    suspend fun loadImage(imageData: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            when {
                imageData.startsWith("http://", ignoreCase = true) || 
                imageData.startsWith("https://", ignoreCase = true) -> {
                    // URL 图片
                    loadImageFromUrl(imageData)
                }
                else -> {
                    // base64 图片
                    loadImageFromBase64(imageData)
                }
            }
        } catch (e: Exception) {
            LogUtil.e("ImageLoader", "加载图片失败: ${e.message}", e)
            null
        }
    }

    /**
     * 从 URL 加载图片
     */
    private fun loadImageFromUrl(url: String): Bitmap? {
        return try {
            LogUtil.d("ImageLoader", "从 URL 加载图片: $url")
            // The cast holds because only http and https strings reach this method.
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            // Connect and read each time out after 10 seconds, and the resulting exception becomes
            // null in the catch below.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            try {
                connection.connect()
                
                val inputStream = connection.inputStream
                // use closes the stream even if decoding throws.
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                
                LogUtil.d("ImageLoader", "URL 图片加载成功: ${bitmap.width}x${bitmap.height}")
                bitmap
            } finally {
                // In finally, so the connection is released whether decoding succeeds or throws.
                connection.disconnect()
            }
        } catch (e: Exception) {
            LogUtil.e("ImageLoader", "从 URL 加载图片失败: ${e.message}", e)
            null
        }
    }

    /**
     * 从 base64 加载图片
     */
    private fun loadImageFromBase64(base64: String): Bitmap? {
        return try {
            // 移除可能的 data:image 前缀
            val cleanBase64 = if (base64.startsWith("data:image")) {
                base64.substringAfter("base64,")
            } else {
                base64
            }
            
            LogUtil.d("ImageLoader", "从 base64 加载图片（长度: ${cleanBase64.length}）")
            // Invalid base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            val decodedBytes = Base64.decode(cleanBase64, Base64.DEFAULT)
            // Returns null rather than throwing when the bytes are not a decodable image, which
            // the check below logs.
            val bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
            
            if (bitmap != null) {
                LogUtil.d("ImageLoader", "base64 图片加载成功: ${bitmap.width}x${bitmap.height}")
            } else {
                LogUtil.e("ImageLoader", "base64 图片解码失败")
            }
            bitmap
        } catch (e: Exception) {
            LogUtil.e("ImageLoader", "从 base64 加载图片失败: ${e.message}", e)
            null
        }
    }
}
