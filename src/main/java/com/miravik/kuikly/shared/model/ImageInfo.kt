/*
 * Describes a decoded image by its URL, width, height and MultiImageItem list; every field has a
 * default, so JSON that omits any key still decodes.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ImageInfo(
    @SerialName("image_url") val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("multi_image") private val multiImage: List<MultiImageItem> = emptyList()
)
