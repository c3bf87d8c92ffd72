package com.miravik.kuikly.shared.utils

/**
 * 灵感详情喜欢态变更事件 JSON。
 */
data class InspirationDetailLikeChangedPayload(
    val assetId: String,
    val isLiked: Boolean,
    val likeCount: String,
)
