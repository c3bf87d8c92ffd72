/*
 * Serializable reply whose absent fields take their defaults; the JSON key trace_id fills the
 * private traceId.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ArtworkLikeResponse(
    val code: Int = -1,
    val message: String = "",
    val data: ArtworkLikeData? = null,
    @SerialName("trace_id") private val traceId: String = ""
)
