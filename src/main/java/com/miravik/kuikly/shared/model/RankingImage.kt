/*
 * Decodes one ranking image, mapping the JSON keys image_url and multi_image onto camelCase
 * properties.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as zero sizes, an empty URL or an empty
 * list.
 */
@Serializable
data class RankingImage(
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("image_url")
    val imageUrl: String = "",
    @SerialName("multi_image")
    val multiImage: List<RankingMultiImage> = emptyList(),
)
