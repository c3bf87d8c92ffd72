package com.miravik.kuikly.shared.utils

/**
 * 资产页跳转协议。
 */
data class AssetHomeNavigatePayload(
    val action: String,
    val assetId: String,
    val topTab: String,
    val mediaTab: String,
    val forceRefresh: Boolean,
    val removeFromCurrentTab: Boolean,
    val showPublishSuccessPopup: Boolean,
    val popupCoverImageUrl: String,
    val popupSubtitle: String,
    val popupShareDescription: String,
)
