/*
 * Payload of user statistics: three counts and a follow type, each kept as a String and decoded
 * through ArtworkFlexibleStringSerializer instead of the plain String serializer.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because the counts stay strings, callers that read them as numbers must handle text that does
 * not parse; a missing key yields "0", or FOLLOW_TYPE_NONE for the follow type.
 */
@Serializable
data class AssetUserStatisticData(
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("following_count") val followingCount: String = "0",
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("fans_count") val fansCount: String = "0",
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("liked_count") val likedCount: String = "0",
    @Serializable(with = ArtworkFlexibleStringSerializer::class)
    @SerialName("follow_type") val followType: String = "FOLLOW_TYPE_NONE"
)
