/*
 * Reacts to pager page changes in this order: it records the new current index, moves video
 * autoplay from the old page's registered item view to the new one, refreshes the current-artwork
 * notification and interaction state, and loads the next page near the end of the feed. The
 * previous index must be read before currentPageIndex is overwritten, because both artwork lookups
 * depend on it.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

/**
 * PagerView pageIndexDidChanged 回调。
 *
 * 分支逻辑：
 * - 视频自动播放切换：前一页关闭、当前页打开
 * - 同账号跳转：notify 后同步当前页交互状态
 * - 跨账号跳转：notify 后仅在当前页已有交互快照时同步
 * - 触底预加载：非单条分享模式下距末尾≤3 且未加载、未结束则拉下一页
 */
internal class PageIndexChangeHandler(
    private val feedView: ArtworkFeedView
) : ((PageListEvent) -> Unit) {
    override fun invoke(pageListEvent: PageListEvent) {
        feedView.apply {
            pageListEvent.pageIndexDidChanged { pageViewEvent ->
                val previousIndex = currentPageIndex
                val previousArtwork = feedItems.getOrNull(previousIndex)
                val previousAccountId = previousArtwork?.accountId.orEmpty().trim()
                // A payload that is missing or is not a JSON object gives index 0.
                val index = (pageViewEvent as? JSONObject)?.optInt("index", 0) ?: 0
                currentPageIndex = index
                val currentArtwork = feedItems.getOrNull(currentPageIndex)
                val currentAccountId = currentArtwork?.accountId.orEmpty().trim()
                val previousAssetId = feedItems.getOrNull(previousIndex)?.assetId.orEmpty()
                val currentAssetId = feedItems.getOrNull(index)?.assetId.orEmpty()
                // Autoplay is toggled only on a real index change; pages with no item view
                // registered in itemViewRefs are skipped without error.
                if (previousIndex != index) {
                    if (previousAssetId.isNotBlank()) {
                        itemViewRefs[previousAssetId]?.view?.updateVideoAutoPlay(false)
                    }
                    if (currentAssetId.isNotBlank()) {
                        itemViewRefs[currentAssetId]?.view?.updateVideoAutoPlay(true)
                    }
                }
                // Blank account ids never count as the same account, so such moves take the
                // cross-account branch, where state is synced only if a snapshot exists.
                if (previousAccountId.isNotBlank() && previousAccountId == currentAccountId) {
                    notifyCurrentArtworkChanged()
                    syncCurrentItemInteractionState("pageIndexDidChanged-sameAccount")
                } else {
                    notifyCurrentArtworkChanged()
                    val nextAssetId = currentPageAssetId().trim()
                    if (nextAssetId.isNotBlank() && interactionSnapshotByAsset.containsKey(nextAssetId)) {
                        syncCurrentItemInteractionState("pageIndexDidChanged-crossAccountSnapshot")
                    }
                }
                if (!feedView.getViewAttr().isSingleShareMode) {
                    // For example, with 20 items, index 17 or higher triggers a load, unless a
                    // load is already running or the end has been reached.
                    if (index >= feedItems.size - 3 && !loading && !isEnd) {
                        loadNextPage()
                    }
                }
            }
        }
    }
}
