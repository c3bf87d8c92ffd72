/*
 * Serializable element name (JSON key element_name) and url pair, both defaulting to empty
 * strings.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MultiImageItem(
    @SerialName("element_name") val elementName: String = "",
    val url: String = "",
)
