/*
 * Describes a referenced image resource decoded with snake_case keys, holding its ids, type and
 * two URLs.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings.
 */
@Serializable
data class ReferImage(
    @SerialName("resource_id") val resourceId: String = "",
    @SerialName("resource_type") val resourceType: String = "",
    val url: String = "",
    @SerialName("asset_id") val assetId: String = "",
    @SerialName("cdn_url") val cdnUrl: String = "",
)
