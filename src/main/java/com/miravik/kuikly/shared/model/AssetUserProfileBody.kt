package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Response envelope carrying the asset user profile. */
@Serializable
data class AssetUserProfileBody(
    val code: Int = -1,
    val message: String = "",
    val data: AssetUserProfileData? = null,
    @SerialName("trace_id")
    val traceId: String = "",
)
