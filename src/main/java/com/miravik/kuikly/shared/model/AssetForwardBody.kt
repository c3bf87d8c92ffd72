/*
 * Decoded forward reply; code falls back to -1 and data to null when absent.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetForwardBody(
    val code: Int = -1,
    val message: String = "",
    val data: AssetForwardData? = null
)
