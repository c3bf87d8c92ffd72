package com.miravik.kuikly.shared.components.common

/**
 * The default instance is what zoom handlers get when the payload isn't typed.
 */
data class ZoomableImageMaterialViewState(
    val scale: Float = 1f,
    val isInteracting: Boolean = false,
    val pointerCount: Int = 0
)
