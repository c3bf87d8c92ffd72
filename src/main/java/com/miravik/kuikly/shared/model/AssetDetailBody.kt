/*
 * Response envelope holding a status code, a message and optional asset details, with defaults for
 * missing keys.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetDetailBody(
    val code: Int = -1,
    val message: String = "",
    val data: AssetDetailData? = null,
)
