/*
 * Envelope for a user-statistics response: a status code, a message, an optional payload and a
 * trace id, each with a default.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to these defaults, so a body without data decodes with data left null.
 */
@Serializable
data class AssetUserStatisticBody(
    val code: Int = -1,
    val message: String = "",
    val data: AssetUserStatisticData? = null,
    @SerialName("trace_id") val traceId: String = ""
)
