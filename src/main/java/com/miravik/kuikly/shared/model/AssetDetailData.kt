/*
 * Asset payload mapping snake_case JSON keys to an ID and several URL strings, each empty when
 * missing.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class AssetDetailData(
    @SerialName("asset_id")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetId: String = "",
    @SerialName("watermarked_cdn_url")
    val watermarkedCdnUrl: String = "",
    @SerialName("preview_cdn_url")
    val previewCdnUrl: String = "",
    @SerialName("cover_image_url")
    val coverImageUrl: String = "",
    @SerialName("cdn_url")
    val cdnUrl: String = "",
)
