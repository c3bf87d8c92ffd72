package com.miravik.kuikly.shared.utils

/** 灵感详情收藏态变更事件 JSON。 */
data class InspirationDetailCollectChangedPayload(
    val assetId: String,
    val isCollected: Boolean,
)
