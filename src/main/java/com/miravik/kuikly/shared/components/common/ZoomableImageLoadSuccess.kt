/*
 * Holds a loaded image's source, elapsed milliseconds, width and height.
 */
package com.miravik.kuikly.shared.components.common

data class ZoomableImageLoadSuccess(
    val src: String = "",
    val elapsedMs: Long = 0,
    val width: Int = 0,
    val height: Int = 0
)
