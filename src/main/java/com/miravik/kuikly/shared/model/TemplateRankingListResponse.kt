/*
 * Non-serializable result bundling a status code and message with ranking items and page info.
 */
package com.miravik.kuikly.shared.model

data class TemplateRankingListResponse(
    val code: Int,
    val message: String,
    val items: List<TemplateRankingItem>,
    val pageInfo: RankingPageInfo,
)
