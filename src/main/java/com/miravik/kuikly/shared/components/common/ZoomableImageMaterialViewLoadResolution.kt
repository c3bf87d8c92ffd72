package com.miravik.kuikly.shared.components.common

/**
 * No defaults, so src, width and height must all be given.
 */
data class ZoomableImageMaterialViewLoadResolution(
    private val src: String,
    private val width: Int,
    private val height: Int
)
