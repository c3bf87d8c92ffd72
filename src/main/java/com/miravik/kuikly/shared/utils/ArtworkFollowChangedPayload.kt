package com.miravik.kuikly.shared.utils

/**
 * 关注状态变化通知载荷。
 */
data class ArtworkFollowChangedPayload(
  val accountId: String,
  val isFollowing: Boolean,
)
