/*
 * Holds optional extras for a ranking entry: two payload fields kept as raw JSON trees and a
 * nine-grid relation, each null when its key is absent.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TemplateRankingExtra(
    @SerialName("payload_info") val payloadInfo: JsonElement? = null,
    val payload: JsonElement? = null,
    @SerialName("nine_grid_relation") val nineGridRelation: AssetNineGridRelation? = null,
)
