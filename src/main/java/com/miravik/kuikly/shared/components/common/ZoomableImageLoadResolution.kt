/*
 * Holds an image source with its width and height, defaulting to zero.
 */
package com.miravik.kuikly.shared.components.common

data class ZoomableImageLoadResolution(
    val src: String = "",
    val width: Int = 0,
    val height: Int = 0
)
