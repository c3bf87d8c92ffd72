/*
 * Display-side copy of AssetUserStatisticData with the same fields and defaults, but with no
 * serialization annotations.
 */
package com.miravik.kuikly.shared.model

data class AssetUserStatisticUiModel(
    val followingCount: String = "0",
    val fansCount: String = "0",
    val likedCount: String = "0",
    val followType: String = "FOLLOW_TYPE_NONE"
)
