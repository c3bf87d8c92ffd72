/*
 * Decodable floating-zone entry; each field defaults to empty, so absent JSON keys still decode,
 * and three fields map snake_case keys.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FloatingZoneItem(
    val name: String = "",
    @SerialName("image_url")
    val imageUrl: String = "",
    @SerialName("button_base_text")
    val buttonBaseText: String = "",
    @SerialName("button_text")
    val buttonText: String = "",
    val desc: String = "",
)
