/*
 * Shows one image filling its bounds with center-crop as a Kuikly native view and, on tap, opens
 * the full-screen photo viewer for the same URL. The "src" prop stores the URL and immediately
 * loads it through Glide, and a blank value clears the image. The tap handler and onDestroy both
 * read that stored URL and the application context captured at construction.
 */
package com.miravik.kuikly.view

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.miravik.photoview.PhotoViewActivity
import com.bumptech.glide.Glide
import com.tencent.kuikly.core.render.android.expand.component.KRView

/**
 * 参考图预览 ImageView（带容器），点击后跳转大图浏览。
 */
class HRReferencePreviewImageView(context: Context) : KRView(context) {

    // 使用 Application Context，确保 Glide 生命周期更长，跟随 App 进程
    private val appContext: Context = context.applicationContext
    /**
     * Fills the whole container; the click listener sits on this child rather than on the
     * container.
     */
    private val imageView = AppCompatImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Empty until the "src" prop arrives; while blank, the image is cleared and taps are ignored.
     */
    private var src: String = ""

    init {
        addView(imageView)
        // 确保 ImageView 可以接收触摸事件
        imageView.isClickable = true
        imageView.isFocusable = true
        // 设置点击监听器，点击时跳转到 PhotoViewActivity
        imageView.setOnClickListener {
            onImageClick()
        }
    }

    /**
     * Only "src" is handled here; every other key is passed on to KRView.
     */
    override fun setProp(propKey: String, propValue: Any): Boolean {
        return when (propKey) {
            "src" -> {
                src = propValue.toString()
                loadImage()
                true
            }
            else -> super.setProp(propKey, propValue)
        }
    }

    override fun onDestroy() {
        // Cancels any pending Glide load and releases its resources before the base view tears
        // down.
        Glide.with(appContext).clear(imageView)
        super.onDestroy()
    }

    private fun loadImage() {
        // Clearing the drawable keeps a previous image from staying visible after src is set to
        // blank.
        if (src.isBlank()) {
            imageView.setImageDrawable(null)
            return
        }
        Glide.with(appContext)
            .load(src)
            .into(imageView)
    }

    /**
     * 点击图片时，跳转到 PhotoViewActivity 进行大图浏览
     */
    private fun onImageClick() {
        if (src.isBlank()) {
            Log.w("HRRefPreviewImageView", "点击预览时 src 为空，忽略")
            return
        }
        
        try {
            // The viewer receives the URL under the "extra_image_url" extra.
            val intent = Intent(appContext, PhotoViewActivity::class.java).apply {
                putExtra("extra_image_url", src)
                // 使用 Application Context 启动，需要添加 FLAG_ACTIVITY_NEW_TASK
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Any failure to start the activity is caught and logged, so a tap never propagates an
            // exception.
            appContext.startActivity(intent)
        } catch (e: Exception) {
            Log.e("HRRefPreviewImageView", "打开 PhotoViewActivity 失败: ${e.message}", e)
        }
    }

    companion object
}
