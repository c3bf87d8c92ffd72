/*
 * Serializable asset payload mapping snake_case JSON keys to properties; missing keys default to
 * empty strings.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetGetData(
    @SerialName("asset_id")
    val assetId: String = "",
    @SerialName("cdn_url")
    val cdnUrl: String = "",
)
