package com.miravik.kuikly.module

import android.graphics.Bitmap
import com.miravik.wechat.ImageLoader

/**
 * thumbImage must be non-null; null throws NullPointerException before any loading.
 */
private suspend fun loadThumbBitmap(thumbImage: String?): Bitmap? = ImageLoader.loadImage(thumbImage!!)
