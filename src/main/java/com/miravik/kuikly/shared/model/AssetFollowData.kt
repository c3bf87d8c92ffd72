/*
 * Follow status and follower count decoded from snake_case JSON keys.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
data class AssetFollowData(
    @SerialName("is_following") val isFollowing: Boolean,
    @SerialName("follower_count") val followerCount: Int,
)
