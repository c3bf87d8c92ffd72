/*
 * Holds a user's following, fan and like counts plus a follow type, mapped from snake_case JSON
 * keys; each field is read and written through ArtworkFlexibleStringSerializer and kept as a
 * String.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent from the input, that field keeps its default: "0" for the counts,
 * FOLLOW_TYPE_UNKNOWN for the follow type.
 */
@Serializable
data class ArtworkUserStatisticData(
    @SerialName("following_count")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val followingCount: String = "0",
    @SerialName("fans_count")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val fansCount: String = "0",
    @SerialName("liked_count")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val likedCount: String = "0",
    @SerialName("follow_type")
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    val followType: String = "FOLLOW_TYPE_UNKNOWN"
)
