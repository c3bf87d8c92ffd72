/*
 * Ties source assets to the asset composed from them; absent keys decode as an empty list and
 * null.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AssetNineGridRelation(
    @SerialName("source_assets")
    val sourceAssets: List<AssetNineGridAsset> = emptyList(),
    @SerialName("composed_asset")
    val composedAsset: AssetNineGridAsset? = null,
)
