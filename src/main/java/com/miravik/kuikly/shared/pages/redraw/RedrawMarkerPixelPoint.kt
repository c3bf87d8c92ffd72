/*
 * An integer x, y point for a marker id, paired with an action string.
 */
package com.miravik.kuikly.shared.pages.redraw

data class RedrawMarkerPixelPoint(
    val id: Int,
    val x: Int,
    val y: Int,
    val action: String,
)
