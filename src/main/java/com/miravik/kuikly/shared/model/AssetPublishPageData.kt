/*
 * Serializable page arguments; every field has a default, so absent keys still decode.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetPublishPageData(
    val source: String = "asset_preview",
    val itemJson: String = "",
    val initialBrief: String = "",
    val referImageUrl: String = "",
)
