/*
 * Holds an image load failure's source, elapsed milliseconds and error code.
 */
package com.miravik.kuikly.shared.components.common

data class ZoomableImageLoadFailure(
    val src: String = "",
    val elapsedMs: Long = 0,
    val errorCode: Int = 0
)
