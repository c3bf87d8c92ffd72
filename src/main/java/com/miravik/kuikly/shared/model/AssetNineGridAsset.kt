/*
 * Serializable record of one asset with an id and two URLs; any field whose JSON key is absent
 * decodes as an empty string.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetNineGridAsset(
    @SerialName("asset_id")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetId: String = "",
    @SerialName("cdn_url")
    val cdnUrl: String = "",
    @SerialName("url")
    val url: String = "",
)
