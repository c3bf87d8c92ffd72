/*
 * Outcome of measuring an image's pixel size; zero means unknown.
 */
package com.miravik.kuikly.shared.pages.my

internal data class AvatarImageInfoResult(
    val success: Boolean,
    val width: Float = 0f,
    val height: Float = 0f,
    val message: String = "图片加载失败，请稍后再试",
)
