/*
 * Holds one resource record for kotlinx.serialization, mapping snake_case wire keys onto Kotlin
 * properties through SerialName while the other properties use their own names as keys.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes, but an absent field
 * then looks the same as one sent as zero, false or empty.
 */
@Serializable
data class CreationResultResourceInfo(
    val id: String = "",
    val url: String = "",
    @SerialName("review_status")
    val reviewStatus: Int = 0,
    @SerialName("has_watermark")
    val hasWatermark: Boolean = false,
    @SerialName("in_material_lib")
    val inMaterialLib: Boolean = false,
    val width: Int = 0,
    val height: Int = 0,
    val ratio: Int = 0,
    @SerialName("cover_url")
    val coverUrl: String = "",
    @SerialName("preview_cdn_url")
    val previewCdnUrl: String = "",
    @SerialName("watermarked_cdn_url")
    val watermarkedCdnUrl: String = "",
    val duration: Int = 0,
    @SerialName("resource_type")
    val resourceType: Int = 0,
)
