/*
 * Serializable detail response; missing fields default to code -1, an empty message and null data.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class MaterialDetailResponse(
    val code: Int = -1,
    val message: String = "",
    val data: MaterialDetailData? = null,
)
