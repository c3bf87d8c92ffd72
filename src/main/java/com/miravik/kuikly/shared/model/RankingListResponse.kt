package com.miravik.kuikly.shared.model

/**
 * 榜单列表响应（包含分页信息）
 */
data class RankingListResponse(
    val code: Int,
    private val message: String,
    val items: List<RankingItem>,
    val pageInfo: RankingPageInfo
)
