/*
 * Serializable like state for one asset, keyed by asset_id.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * assetId is decoded through ArtworkFlexibleStringSerializer. liked stays null when its key is
 * absent, which keeps a missing value apart from false.
 */
@Serializable
data class ArtworkLikeData(
    @SerialName("asset_id")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val assetId: String = "",
    val liked: Boolean? = null,
)
