package com.miravik.kuikly.shared.repository

import com.miravik.kuikly.shared.model.ArtworkSourceExtra

/**
 * 作品详情数据。
 */
data class ArtworkAssetDetail(
    val extra: ArtworkSourceExtra? = null,
    val accountId: String = "",
    val likeCount: String = "0",
    val forwardCount: String = "0",
    private val favoriteCount: String = "0",
    val collect: Boolean? = null,
    val isLiked: Boolean = false,
)
