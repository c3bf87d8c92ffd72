/*
 * Response envelope whose defaults, code -1 and null data, apply when fields are absent.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetGetResponse(
    val code: Int = -1,
    val message: String = "",
    val data: AssetGetData? = null,
)
