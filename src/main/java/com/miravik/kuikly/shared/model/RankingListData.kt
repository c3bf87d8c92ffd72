package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 榜单列表数据
 */
@Serializable
data class RankingListData(
    @SerialName("page_info")
    val pageInfo: RankingPageInfo = RankingPageInfo(),
    val list: List<RankingItem> = emptyList()
)
