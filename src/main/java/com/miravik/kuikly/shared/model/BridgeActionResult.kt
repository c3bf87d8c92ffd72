/*
 * Serializable result of a bridge action; every field defaults to a failed, empty outcome.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class BridgeActionResult(
    val status: String = "failed",
    val success: Boolean = false,
    val message: String = "",
    val errorCode: String? = null,
)
