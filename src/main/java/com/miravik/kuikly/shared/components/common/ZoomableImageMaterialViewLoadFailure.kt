package com.miravik.kuikly.shared.components.common

/**
 * Private fields still take part in equals, hashCode and toString.
 */
data class ZoomableImageMaterialViewLoadFailure(
    private val src: String,
    private val elapsedMs: Long,
    private val errorCode: Int
)
