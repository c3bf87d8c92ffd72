/*
 * Holds the display fields, all plain strings, for one user in a follow list.
 */
package com.miravik.kuikly.shared.model

data class ProfileFollowUserUiModel(
    val accountId: String,
    val nickName: String,
    val avatar: String,
    val followType: String,
    val description: String,
)
