/*
 * Decodes a user statistics reply.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take defaults; the private traceId still decodes from trace_id.
 */
@Serializable
data class ArtworkUserStatisticBody(
    val code: Int = -1,
    val message: String = "",
    val data: ArtworkUserStatisticData? = null,
    @SerialName("trace_id")
    private val traceId: String = ""
)
