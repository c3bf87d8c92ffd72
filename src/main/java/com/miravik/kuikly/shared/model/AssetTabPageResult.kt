/*
 * Bundles a tab page's source tasks, UI items, paging and ranking data; success defaults to true
 * with an empty message.
 */
package com.miravik.kuikly.shared.model

data class AssetTabPageResult(
    val tasks: List<AssetSourceItem>,
    val items: List<AssetItemUiModel>,
    val pageInfo: PageInfo,
    val message: String = "",
    val success: Boolean = true,
    val rankingItems: List<RankingItem> = emptyList(),
)
