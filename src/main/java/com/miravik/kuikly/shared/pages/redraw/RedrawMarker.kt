/*
 * A numbered text marker whose position is held as x and y ratios.
 */
package com.miravik.kuikly.shared.pages.redraw

data class RedrawMarker(
    val id: Int,
    val xRatio: Float,
    val yRatio: Float,
    val text: String,
)
