/*
 * Runs when a page's item view attaches: it registers the ref under the asset id and pushes the
 * current like, collect, share and extra state into the view. Ownership and follow type are pushed
 * only when the item is the current page.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ViewRef

/**
 * ArtworkItemView attach 完成后回调用，把 Model 层的状态（点赞数、收藏、扩展信息等）
 * 同步进 ItemView 渲染层，并注册到 itemViewRefs 以便后续状态更新直达。
 */
internal class ViewRefAttachHandler(
    private val item: ArtworkInfoData,
    private val feedView: ArtworkFeedView
) : ((ViewRef<ArtworkItemView>) -> Unit) {
    override fun invoke(it: ViewRef<ArtworkItemView>) {
        // Items with a blank asset id are neither registered nor updated, so later autoplay
        // toggles and state updates looked up through itemViewRefs cannot reach them.
        if (item.assetId.isNotBlank()) {
            feedView.itemViewRefs[item.assetId] = it
            it.view?.updateLikeState(
                feedView.resolveLikeState(item),
                feedView.resolveLikeCount(item).ifEmpty { "0" }
            )
            it.view?.updateCollectState(feedView.resolveCollectState(item))
            it.view?.updateShareCount(feedView.resolveForwardCount(item).ifEmpty { "0" })
            // Extra info is applied only when an override exists for this asset.
            feedView.extraOverrides[item.assetId]?.let { extra ->
                it.view?.updateExtra(extra)
            }
            if (item.assetId == feedView.currentPageAssetId()) {
                it.view?.updateViewerOwnership(
                    feedView.isOwnArtworkInternal,
                    feedView.isOwnArtworkResolvedInternal
                )
                it.view?.updateFollowType(feedView.followTypeInternal)
            }
        }
    }
}
