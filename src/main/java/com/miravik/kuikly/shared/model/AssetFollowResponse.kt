/*
 * Decoded follow reply whose defaults let missing JSON keys still decode; traceId reads the
 * trace_id key.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetFollowResponse(
    val code: Int = -1,
    val message: String = "",
    val data: AssetFollowData? = null,
    @SerialName("trace_id") val traceId: String = ""
)
