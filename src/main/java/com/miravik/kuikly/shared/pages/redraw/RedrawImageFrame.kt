package com.miravik.kuikly.shared.pages.redraw

/**
 * Frame of the source image on the page, in page coordinates.
 */
data class RedrawImageFrame(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
