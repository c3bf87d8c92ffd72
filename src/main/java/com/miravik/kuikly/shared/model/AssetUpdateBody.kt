/*
 * Serializable response envelope that keeps data as raw JsonElement for later decoding; missing
 * fields fall back to defaults, with code falling back to -1.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AssetUpdateBody(
    val code: Int = -1,
    val message: String = "",
    val data: JsonElement? = null,
    @SerialName("trace_id")
    val traceId: String = ""
)
