/*
 * Decodes one image entry from JSON; missing url or element_name keys become empty strings.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RankingMultiImage(
    val url: String = "",
    @SerialName("element_name") val elementName: String = ""
)
