/*
 * Serializable follow-list page arguments; defaults open the following tab with preset counts
 * stored as strings.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileFollowListPageData(
    val userId: String = "",
    val nickName: String = "",
    val initialTab: String = "following",
    val followingCount: String = "88",
    val fansCount: String = "188",
)
