/*
 * Holds a single-artwork result with no defaults; traceId stays private to the class.
 */
package com.miravik.kuikly.shared.model

data class ArtworkSingleResponse(
    val code: Int,
    val message: String,
    val data: ArtworkInfoData?,
    private val traceId: String
)
