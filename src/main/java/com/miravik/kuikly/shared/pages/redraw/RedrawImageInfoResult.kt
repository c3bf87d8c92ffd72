/*
 * Outcome of an image info lookup, where width and height default to 0.
 */
package com.miravik.kuikly.shared.pages.redraw

data class RedrawImageInfoResult(
    val success: Boolean,
    val width: Int = 0,
    val height: Int = 0,
    val message: String = "",
)
