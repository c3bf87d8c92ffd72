/*
 * Holds one asset resource as decoded from serialized data, mapping snake_case keys to camelCase
 * properties; every property has a default, so a missing key decodes to an empty string, zero,
 * false or null.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id and isShare values are read through their own custom serializers rather than the default
 * ones for String and Int.
 */
@Serializable
data class AssetTaskResource(
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val id: String = "",
    val url: String = "",
    @SerialName("cdn_url")
    val cdnUrl: String = "",
    @SerialName("preview_cdn_url")
    val previewCdnUrl: String = "",
    @SerialName("watermarked_cdn_url")
    val watermarkedCdnUrl: String = "",
    @SerialName("has_watermark")
    val hasWatermark: Boolean = false,
    @SerialName("in_material_lib")
    val inMaterialLib: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("cover_url")
    val coverUrl: String = "",
    val duration: Double = 0.0,
    @SerialName("is_share")
    @Serializable(with = FlexibleFlagIntSerializer::class)
    val isShare: Int = 0,
    val extra: AssetSourceExtra? = null
)
