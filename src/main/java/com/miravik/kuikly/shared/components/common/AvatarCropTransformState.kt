/*
 * Holds one immutable snapshot of an avatar crop: zoom, offset, viewport, crop and image sizes,
 * and touch gesture state.
 */
package com.miravik.kuikly.shared.components.common

/**
 * Defaults mean no zoom or offset and all sizes zero; change fields through the generated copy().
 */
data class AvatarCropTransformState(
    val scale: Float = 1f,
    val translateX: Float = 0f,
    val translateY: Float = 0f,
    val viewportWidth: Float = 0f,
    val viewportHeight: Float = 0f,
    val cropWidth: Float = 0f,
    val cropHeight: Float = 0f,
    val imageWidth: Float = 0f,
    val imageHeight: Float = 0f,
    val isInteracting: Boolean = false,
    val pointerCount: Int = 0
)
