/*
 * Carries the short_link JSON value, left empty when that key is missing.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetForwardData(
    @SerialName("short_link") val shortLink: String = ""
)
