/*
 * Works out how large a media item is shown within the screen, and adds an InspirationItemView to
 * a container through a DSL builder.
 */
@file:JvmName("InspirationItemViewKt")

package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

// 按媒体宽高比计算展示宽、高；第三项表示是否有有效的媒体尺寸
internal fun computeMediaLayout(
    screenWidth: Float,
    screenHeight: Float,
    mediaWidth: Int,
    mediaHeight: Int,
): Triple<Float, Float, Boolean> {
    return if (mediaWidth > 0 && mediaHeight > 0) {
        val ratio = mediaWidth.toFloat() / mediaHeight.toFloat()
        // With a 400x800 screen and 1000x1000 media, the ratio is 1 and the height cap is 560;
        // 400/1 = 400 is within the cap, so the result is (400, 400, true).
        if (ratio >= 1f) {
            val maxHeight = screenHeight * 0.7f
            val heightByWidth = screenWidth / ratio
            if (heightByWidth > maxHeight) {
                Triple(maxHeight * ratio, maxHeight, true)
            } else {
                Triple(screenWidth, heightByWidth, true)
            }
        } else {
            Triple(screenHeight * ratio, screenHeight, true)
        }
    } else {
        // Unknown or non-positive dimensions fall back to the full width and 70% of the height,
        // flagged false.
        Triple(screenWidth, screenHeight * 0.7f, false)
    }
}

fun ViewContainer<*, *>.InspirationItem(init: InspirationItemView.() -> Unit) {
    addChild(InspirationItemView(), init)
}
