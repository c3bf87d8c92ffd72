/*
 * Creates an empty JPEG target file under the app cache and exposes it through FileProvider,
 * returning both as a CameraImage so the Uri can be handed out for writing while the caller keeps
 * the File.
 */
package com.miravik.utils

import android.content.Context
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CameraCaptureUtil {

    /**
     * para：
     * context
     *
     * return：
     * CameraImage contains Uri and File
     */
    fun createCameraImage(context: Context): CameraImage {
        val imageFile = createImageFile(context)
        // getUriForFile throws IllegalArgumentException unless a provider is declared with the
        // authority "<package>.fileprovider" and its paths cover cache/camera.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imageFile
        )
        return CameraImage(uri, imageFile)
    }

    // 在缓存目录 camera 下生成带时间戳的图片文件
    private fun createImageFile(context: Context): File {
        // Names have one-second resolution, so two calls within the same second return the same
        // file; Locale.US keeps the digits ASCII whatever the device locale.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "IMG_$timeStamp.jpg"
        val directory = File(context.cacheDir, "camera")
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return File(directory, fileName)
    }
}
