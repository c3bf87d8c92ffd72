/*
 * Carries one decoded artwork reply.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode: code -1, empty strings, null data.
 */
@Serializable
data class ArtworkSingleBody(
    val code: Int = -1,
    val message: String = "",
    val data: ArtworkInfoData? = null,
    @SerialName("trace_id")
    val traceId: String = ""
)
