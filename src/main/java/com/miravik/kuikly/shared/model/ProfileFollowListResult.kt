/*
 * Holds one page of follow-list users with paging info, a success flag and a message.
 */
package com.miravik.kuikly.shared.model

data class ProfileFollowListResult(
    val items: List<ProfileFollowUserUiModel>,
    val pageInfo: PageInfo,
    val message: String,
    val success: Boolean,
)
