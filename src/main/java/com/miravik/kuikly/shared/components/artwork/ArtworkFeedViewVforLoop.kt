/*
 * Renders one feed page for each item a loop directive passes in. The callable reads shared state
 * from the owning ArtworkFeedView and derives per-item detail values. It then builds a full-page
 * container holding an ArtworkItem and registers that item's ref under its artId. Item events go
 * to the bridge as model-state-change events, to the feed's share sheet, or to the feed's
 * single-open drawer tracking.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.LoopDirectivesView
import com.tencent.kuikly.core.views.View

/**
 * One instance carries the feed context and the fixed page size to every page it builds.
 */
class ArtworkFeedViewVforLoop(
    private val ctx: ArtworkFeedView,
    private val pageW: Float,
    private val pageH: Float
) : (LoopDirectivesView, Any?, Int, Int) -> Unit {
    override fun invoke(loopView: LoopDirectivesView, item: Any?, itemIndex: Int, listSize: Int) {
        val data = item as ArtworkInfoData
        // The position comes from feedItems, not itemIndex, so it is -1 when data is missing from
        // the list; indexOf uses equality, so duplicate equal items all get the first match.
        val globalIndex = ctx.feedItems.indexOf(data)
        val shouldPreloadVideo = ctx.shouldPreloadVideoPage(globalIndex)
        val resolvedArtworkDetail = ctx.resolveExtra(data)
        val referDims = resolvedArtworkDetail?.parseReferImageDimensions()
        val payloadPrompt = resolvedArtworkDetail?.parsePayloadPrompt().orEmpty()
        // 九宫格源图：优先 cdnUrl，为空时回退 url，并过滤空地址
        val gridUrls = resolvedArtworkDetail?.nineGridRelation
            ?.sourceAssets
            ?.map { it.cdnUrl.ifBlank { it.url } }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        loopView.View {
            attr {
                width(pageW)
                height(pageH)
                backgroundColor(StyleConst.Color.PAGE_BG)
            }
            ArtworkItem {
                // The ref for each artId is overwritten each time its page is built, and items
                // sharing an artId share one map entry.
                ref {
                    @Suppress("UNCHECKED_CAST")
                    (ctx.itemRefs as MutableMap<String, ViewRef<ArtworkItemView>>)[data.artId] = it
                }
                attr {
                    size(pageW, pageH)
                    isSingleShareMode = ctx.isSingleShareMode
                    // The back button is both present and shown when either the collect entry or
                    // single-share mode is on.
                    hasBackButton = ctx.showCollectButton || ctx.isSingleShareMode
                    showBackButton = ctx.showCollectButton || ctx.isSingleShareMode
                    hasBottomTabBar = ctx.isSingleShareMode
                    collectEntry = ctx.showCollectButton
                    // Before ownership is resolved, every page reports not owned, even if its id
                    // is in ownArtworkIds.
                    ownArtwork = ctx.isOwnArtworkResolved && data.artId in ctx.ownArtworkIds
                    enterSource = ctx.enterSource
                    pageSource = ctx.pageSource
                    bridgeModule = ctx.bridgeModule
                    shareKey = ctx.shareKey
                    artwork = data
                    // Visibility follows the preload decision for this page's global index.
                    isVisible = shouldPreloadVideo
                    index = globalIndex
                    total = ctx.feedItems.size
                    artworkDetail = resolvedArtworkDetail
                    refImageWidth = referDims?.first ?: 0
                    refImageHeight = referDims?.second ?: 0
                    promptText = payloadPrompt
                    gridImageUrls = gridUrls
                }
                event {
                    onAvatarClick {
                        ctx.bridgeModule?.openUrl(
                            ModuleRoute.publisherPage(
                                data.authorId,
                                AppConst.TabBar.FIRST_PAGE
                            ),
                            true, null
                        )
                    }
                    onAvatarAddClick {
                    }
                    // Like and collect both send a MODEL_STATE_CHANGE bridge event with its type,
                    // art id, mode and flag; an empty enterSource is sent as the artwork-list
                    // source, and nothing is sent without a bridgeModule.
                    onLikeClick { artId, liked ->
                        ctx.bridgeModule?.event(BridgeConst.Event.MODEL_STATE_CHANGE) {
                            set(AppConst.EventKey.TYPE, FeedModelStateType.LIKE_CHANGE.name)
                            set(AppConst.EventKey.ART_ID, artId)
                            set(AppConst.EventKey.IS_SINGLE_SHARE_MODE, ctx.isSingleShareMode)
                            set(AppConst.EventKey.LIKED, liked)
                            set(AppConst.EventKey.ENTER_SOURCE, ctx.enterSource.ifEmpty { ArtworkDetailEnterSource.ARTWORK_LIST.value })
                        }
                    }
                    onCollectClick { artId, collected ->
                        ctx.bridgeModule?.event(BridgeConst.Event.MODEL_STATE_CHANGE) {
                            set(AppConst.EventKey.TYPE, FeedModelStateType.COLLECT_CLICK.name)
                            set(AppConst.EventKey.ART_ID, artId)
                            set(AppConst.EventKey.IS_SINGLE_SHARE_MODE, ctx.isSingleShareMode)
                            set(AppConst.EventKey.COLLECTED, collected)
                            set(AppConst.EventKey.ENTER_SOURCE, ctx.enterSource.ifEmpty { ArtworkDetailEnterSource.ARTWORK_LIST.value })
                        }
                    }
                    onShareClick { artId ->
                        ctx.openShareBottomSheet(artId)
                    }
                    // Keeps at most one drawer recorded as open. Expanding stores this page's
                    // index, or null if the item is no longer in feedItems. Collapsing clears the
                    // record only when this page is the one stored, so a collapse from another
                    // page leaves it alone.
                    onExpandToggle { willExpand ->
                        val idx = ctx.feedItems.indexOf(data)
                        if (willExpand) {
                            // 面板单开：记录当前展开的 vfor index
                            ctx.drawerExpandedPageIndex = if (idx >= 0) idx else null
                        } else if (ctx.drawerExpandedPageIndex == idx) {
                            ctx.drawerExpandedPageIndex = null
                        }
                    }
                }
                // This second attr block pins the item absolutely over the whole page at the
                // lowest layer.
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    zIndex(0)
                }
            }
        }
    }
}
