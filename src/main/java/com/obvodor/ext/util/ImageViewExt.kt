/*
 * Glide extension that loads any model into an ImageView and reports the outcome through plain
 * callbacks.
 */
package com.obvodor.ext.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Glide 加载图片；给出 width 和 height 时按该尺寸解码，结果通过 onSuccess / onError 回调
 */
fun ImageView.loadWithListener(
    url: Any?,
    width: Int? = null,
    height: Int? = null,
    onSuccess: () -> Unit = {},
    onError: () -> Unit = {}
) {
    var request = Glide.with(this).load(url)
    // The override applies only when both sizes are given; with one of them missing, Glide sizes
    // the image from the view as usual.
    if (width != null && height != null) request = request.override(width, height)
    request.listener(object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            onError()
            // Returning false lets Glide go on with its normal failure handling after the callback
            // has run.
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            onSuccess()
            // Returning false lets Glide still place the drawable into the view after onSuccess
            // runs.
            return false
        }
    }).into(this)
}
