package com.miravik.kuikly.module

import android.graphics.Bitmap
import com.miravik.wechat.ImageLoader

/**
 * imageData must be non-null; null throws NullPointerException before any loading.
 */
private suspend fun loadShareBitmap(imageData: String?): Bitmap? = ImageLoader.loadImage(imageData!!)
