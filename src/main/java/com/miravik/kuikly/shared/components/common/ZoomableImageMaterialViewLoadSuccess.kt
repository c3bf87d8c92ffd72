package com.miravik.kuikly.shared.components.common

/**
 * Private fields are still compared in equals and shown in toString.
 */
data class ZoomableImageMaterialViewLoadSuccess(
    private val src: String,
    private val elapsedMs: Long,
    private val width: Int,
    private val height: Int
)
