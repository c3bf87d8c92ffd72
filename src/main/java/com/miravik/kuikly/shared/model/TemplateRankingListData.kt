/*
 * Serializable page of ranking items; page info is read from the "page_info" key, and absent
 * fields take empty defaults.
 */
package com.miravik.kuikly.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TemplateRankingListData(
    @SerialName("page_info")
    val pageInfo: RankingPageInfo = RankingPageInfo(),
    val list: List<TemplateRankingItem> = emptyList(),
)
