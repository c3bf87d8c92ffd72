/*
 * Same four statistic strings and defaults as ArtworkUserStatisticData, but without serialization
 * annotations.
 */
package com.miravik.kuikly.shared.model

data class ArtworkUserStatisticUiModel(
    val followingCount: String = "0",
    val fansCount: String = "0",
    val likedCount: String = "0",
    val followType: String = "FOLLOW_TYPE_UNKNOWN"
)
