/*
 * Serializable holder for an optional AssetTaskResource, which stays null when the payload omits
 * it.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetTaskResultInfo(
    val resource: AssetTaskResource? = null
)
