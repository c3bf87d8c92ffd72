package com.miravik.kuikly.shared.components.common

/**
 * Mirrors ZoomableImageMaterialViewState's fields, but equals never matches across the two types.
 */
data class ZoomableImageState(
    val scale: Float = 1f,
    val isInteracting: Boolean = false,
    val pointerCount: Int = 0
)
