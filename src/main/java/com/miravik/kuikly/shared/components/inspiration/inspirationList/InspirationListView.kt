/*
 * Shows one tab's inspiration assets as a two-column waterfall list, or a skeleton grid while the
 * tab is not loaded, or an empty-state image and text once it is loaded with no items. On each
 * build the data host is taken from attr.dataProvider, falling back to the pager cast to
 * InspirationListHost, and private helpers query that host by attr.tabIndex, with a negative
 * tabIndex handled without the host where a helper allows it. Scroll events drive paging: the host
 * judges whether the visible bottom is close enough to the end, and lastReachBottomContentHeight
 * limits onReachBottomHandler to one call per content height until the user scrolls back up. Each
 * asset becomes a brand card or an InspirationCard, and a footer below the items shows loading, a
 * login prompt or an end message.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.common.SkeletonGrid
import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationCard
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.model.formatRankingScore
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.WaterfallLayoutUtils
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.WaterfallList

/**
 * 通用灵感/作品列表：使用 WaterfallList，高度取 listHeight（未设置时为页面高度），
 * 数据来自 dataProvider 或 pager 实现的 InspirationListHost。
 */
class InspirationListView : ComposeView<InspirationListViewAttr, InspirationListViewEvent>() {

    override fun createEvent(): InspirationListViewEvent {
        return InspirationListViewEvent()
    }

    override fun createAttr(): InspirationListViewAttr {
        return InspirationListViewAttr()
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            // dataProvider wins over the pager; when neither supplies a host, host is null and
            // currentItems throws, as does isCurrentTabLoaded for a tabIndex of zero or more.
            val host = ctx.attr.dataProvider ?: (pager as? InspirationListHost)
            val pageViewWidth = ctx.pagerData.pageViewWidth
            // Without a host the column width falls back to 100, and both skeleton tiles and card
            // heights derive from this value.
            val cardWidth = host?.waterfallColumnWidth ?: 100f

            // The vif/velseif/velse conditions are lambdas re-evaluated reactively, so the view
            // switches between skeleton, empty state and list as the host's loaded flag and list
            // change.
            vif({ !isCurrentTabLoaded(ctx, host) }) {
                // 骨架屏视图
                SkeletonGrid {
                    attr {
                        containerWidth = pageViewWidth
                        containerHeight = currentListHeight(ctx)
                        columnCount = 2
                        itemWidth = cardWidth
                        // Skeleton tiles use a fixed 1.33 aspect ratio, e.g. a 100 wide column
                        // gives 133 high tiles, independent of real asset sizes.
                        itemHeight = cardWidth * 1.33f
                        columnGap = 8f
                        rowGap = 8f
                        paddingLeft = 16f
                        paddingRight = 16f
                        paddingTop = 0f
                        paddingBottom = 0f
                        cornerRadius = 8f
                    }
                }
            }
            // The empty state needs the tab to be loaded, so an empty list that is still loading
            // keeps the skeleton.
            velseif({ isCurrentTabLoaded(ctx, host) && currentItems(host, ctx).isEmpty() }) {
                View {
                    attr {
                        height(270f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    Image {
                        attr {
                            width(80f)
                            height(80f)
                            src(ImageUri.commonAssets("asset_home_empty.png"))
                        }
                    }
                    Text {
                        attr {
                            marginTop(12f)
                            text("暂无内容")
                            fontSize(14f)
                            color(Color(0x99FFFFFF))
                        }
                    }
                }
            }
            velse {
                WaterfallList {
                    ref {
                        // The created list reference is passed out through onListRefHandler;
                        // nothing is done if no handler is set.
                        ctx.event.onListRefHandler?.invoke(it)
                    }
                    attr {
                        flex(1f)
                        listWidth(pageViewWidth)
                        columnCount(2)
                        lineSpacing(8f)
                        itemSpacing(8f)
                        // Bottom padding comes from bottomSafeAreaPadding while the other sides
                        // use 0 and 16, matching the 16 side padding of the skeleton and the 32
                        // subtracted from the footer width.
                        contentPadding(0f, 16f, ctx.attr.bottomSafeAreaPadding + 0f, 16f)
                        bouncesEnable(false)
                        showScrollerIndicator(false)
                        // Preload distance is half the list height, e.g. a list height of 800
                        // preloads 400 beyond the viewport.
                        preloadViewDistance(currentListHeight(ctx) * 0.5f)
                        nestedScroll(KRNestedScrollMode.PARENT_FIRST, KRNestedScrollMode.SELF_FIRST)
                    }
                    event {
                        // The offset goes to onScrollHandler before the loading check, so scroll
                        // tracking continues even while a page is loading.
                        scroll { params ->
                            ctx.event.onScrollHandler?.invoke(params.offsetY)
                            val offsetY = params.offsetY
                            val contentHeight = params.contentHeight
                            val viewHeight = params.viewHeight
                            // While the host is loading this tab, both the reach-bottom trigger
                            // and the reset below are skipped.
                            if (isLoadingForCurrentTab(ctx, host)) {
                                return@scroll
                            }
                            // Worked example: offsetY 1200 with viewHeight 700 gives a visible
                            // bottom of 1900 in content coordinates.
                            val visibleBottom = offsetY + viewHeight
                            // Zero heights mean the list is not measured yet, so no load is
                            // requested; otherwise the host decides using the visible bottom and
                            // loadMoreRemainingItemCount, and a null host counts as no.
                            val shouldLoadMore =
                                contentHeight > 0f &&
                                    viewHeight > 0f &&
                                    host?.shouldLoadMoreForVisibleBottom(
                                        ctx.attr.tabIndex,
                                        visibleBottom,
                                        ctx.attr.loadMoreRemainingItemCount,
                                    ) == true
                            if (shouldLoadMore) {
                                // Repeated scroll events at the same content height fire only
                                // once, e.g. content 2000 fires once, and only after new items
                                // grow it to 3400 can it fire again.
                                if (ctx.lastReachBottomContentHeight != contentHeight) {
                                    ctx.lastReachBottomContentHeight = contentHeight
                                    ctx.event.onReachBottomHandler?.invoke()
                                }
                            } else if (
                                contentHeight > 0f &&
                                viewHeight > 0f &&
                                visibleBottom < contentHeight - 120f
                            ) {
                                ctx.lastReachBottomContentHeight = -1f
                            }
                        }
                    }
                    // The list is read through currentItems, so the items re-render when the
                    // host's ObservableList for this tab changes.
                    vforIndex({ currentItems(host, ctx) }) { asset, _, _ ->
                        val multiImageUrls =
                            if (asset.assetType == "ASSET_TYPE_IMAGE") asset.multiImageUrls else emptyList()
                        // Multi-image assets get an empty single imageUrl tagged "multi_image";
                        // the rest resolve one URL through resolveImageSourceAndUrl.
                        val (imageSource, imageUrl) = if (multiImageUrls.isNotEmpty()) {
                            "multi_image" to ""
                        } else {
                            resolveImageSourceAndUrl(asset)
                        }
                        // The same computed height is used as cardHeight for InspirationCard and
                        // as mediaHeight for the brand card.
                        val cardHeight = WaterfallLayoutUtils.calculateCardHeight(asset, cardWidth)
                        val scoreText = formatRankingScore(ctx.attr.rankSortType, asset.rankingItem?.metrics)
                        // The make-same button appears only on tabs 0 and 1, so negative tab
                        // indexes never show it, and the asset's task type must also be allowed.
                        val canMakeSame = ctx.attr.tabIndex >= 0 && ctx.attr.tabIndex < 2
                        val showMakeSameButton = canMakeSame && TaskTypeMapping.isMakeSameAllowedTaskType(asset.taskType)
                        // The brand card receives no score text or make-same button; missing brand
                        // image or name become empty strings.
                        if (ctx.attr.useBrandFooterCard) {
                            CreativeRankingBrandCard {
                                attr {
                                    bridgeModule = ctx.attr.bridgeModule
                                    this.imageUrl = imageUrl
                                    this.multiImageUrls = multiImageUrls
                                    showPlayIcon = asset.assetType == "ASSET_TYPE_VIDEO"
                                    this.cardWidth = cardWidth
                                    this.mediaHeight = cardHeight
                                    marginBottom = 0f
                                    brandImageUrl = asset.rankingItem?.brandImgUrl ?: ""
                                    brandName = asset.rankingItem?.brandName ?: ""
                                    debugAssetId = asset.assetId
                                    debugTabIndex = ctx.attr.tabIndex
                                    debugImageSource = imageSource
                                }
                                event {
                                    onCardClick {
                                        ctx.event.onCardClickHandler?.invoke(asset)
                                    }
                                }
                            }
                        } else {
                            InspirationCard {
                                attr {
                                    bridgeModule = ctx.attr.bridgeModule
                                    this.imageUrl = imageUrl
                                    this.multiImageUrls = multiImageUrls
                                    showPlayIcon = asset.assetType == "ASSET_TYPE_VIDEO"
                                    this.showMakeSameButton = showMakeSameButton
                                    this.cardWidth = cardWidth
                                    this.cardHeight = cardHeight
                                    marginBottom = 0f
                                    this.scoreText = scoreText
                                    debugAssetId = asset.assetId
                                    debugTabIndex = ctx.attr.tabIndex
                                    debugImageSource = imageSource
                                }
                                event {
                                    onCardClick {
                                        ctx.event.onCardClickHandler?.invoke(asset)
                                    }
                                    // The click's own parameter is ignored and the item's asset is
                                    // reported instead.
                                    onMakeSameClick { _ ->
                                        ctx.event.onCardMakeSameClickHandler?.invoke(asset)
                                    }
                                }
                            }
                        }
                    }
                    // 列表末尾：加载中 / 已到底
                    vif({ isCurrentTabLoaded(ctx, host) && currentItems(host, ctx).isNotEmpty() }) {
                        View {
                            attr {
                                width(pageViewWidth - 32f)
                                height(104f)
                                paddingTop(32f)
                                alignItemsCenter()
                            }
                            // Loading text takes priority; when not loading and the host reports
                            // more pages, neither branch matches and the footer is only a blank
                            // 104 high spacer.
                            vif({ isLoadingForCurrentTab(ctx, host) }) {
                                Text {
                                    attr {
                                        text("加载中...")
                                        fontSize(13f)
                                        color(Color(0x4DFFFFFF))
                                        textAlignCenter()
                                    }
                                }
                            }
                            velseif({ !hasNextForCurrentTab(ctx, host) }) {
                                // With no next page, a logged-out user sees a tappable login
                                // prompt and a logged-in user sees the end message.
                                vif({ !isLoggedInForCurrentTab(host) }) {
                                    View {
                                        attr {
                                            borderRadius(6f)
                                            backgroundColor(Color(0xFFFFFFFF))
                                            height(32f)
                                            marginTop(0f)
                                            paddingTop(7f)
                                            paddingBottom(7f)
                                            paddingLeft(10f)
                                            paddingRight(10f)
                                        }
                                        event {
                                            click {
                                                // If bridgeModule is null the tap does nothing.
                                                ctx.attr.bridgeModule?.login(null)
                                            }
                                        }
                                        Text {
                                            attr {
                                                text("登录后查看更多")
                                                fontSize(13f)
                                                fontWeightMedium()
                                                color(Color(0xFF111111))
                                                textAlignCenter()
                                            }
                                        }
                                    }
                                }
                                velse { // 已登录但无更多数据
                                    Text {
                                        attr {
                                            text("已到底啦，等你来创作哦～")
                                            fontSize(13f)
                                            color(Color(0x4DFFFFFF))
                                            textAlignCenter()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fails with IllegalStateException whenever host is null, whatever the tabIndex; otherwise
     * returns the host's observable list for the current tab.
     */
    private fun currentItems(
        host: InspirationListHost?,
        ctx: InspirationListView,
    ): ObservableList<InspirationAsset> {
        val h = host ?: throw IllegalStateException(
            "InspirationListView 只能挂载在支持 InspirationListHost 的页面中",
        )
        return h.getListForTab(ctx.attr.tabIndex)
    }

    /**
     * A negative tabIndex counts as loaded once attr.items is non-null and needs no host;
     * otherwise the host's loaded flag decides and a null host throws.
     */
    private fun isCurrentTabLoaded(ctx: InspirationListView, host: InspirationListHost?): Boolean {
        if (ctx.attr.tabIndex < 0) {
            return ctx.attr.items != null
        }
        val h = host ?: throw IllegalStateException(
            "InspirationListView 只能挂载在支持 InspirationListHost 的页面中",
        )
        return h.isTabLoaded(ctx.attr.tabIndex)
    }

    /**
     * A negative tabIndex or a null host reports more pages, so the footer then never shows the
     * login prompt or end message.
     */
    private fun hasNextForCurrentTab(ctx: InspirationListView, host: InspirationListHost?): Boolean {
        if (ctx.attr.tabIndex < 0) {
            return true
        }
        return host?.getHasNextForTab(ctx.attr.tabIndex) ?: true
    }

    /**
     * A negative tabIndex or a null host reports not loading, so the scroll handler always runs
     * its load-more checks for them.
     */
    private fun isLoadingForCurrentTab(ctx: InspirationListView, host: InspirationListHost?): Boolean {
        if (ctx.attr.tabIndex < 0) {
            return false
        }
        return host?.isTabLoading(ctx.attr.tabIndex) ?: false
    }

    /**
     * A missing host is treated as logged out, which shows the login prompt at the end of the
     * list.
     */
    private fun isLoggedInForCurrentTab(host: InspirationListHost?): Boolean {
        return host?.isLoggedIn ?: false
    }

    /**
     * A listHeight of zero or less falls back to the page height; the result sizes the skeleton
     * and the preload distance.
     */
    private fun currentListHeight(ctx: InspirationListView): Float {
        return if (ctx.attr.listHeight > 0f) {
            ctx.attr.listHeight
        } else {
            ctx.pagerData.pageViewHeight
        }
    }

    /**
     * The first non-empty URL wins in the order cover, preview, cdn, returned with a tag for
     * debugging; cdnUrl is returned even when it is empty.
     */
    private fun resolveImageSourceAndUrl(asset: InspirationAsset): Pair<String, String> {
        return if (asset.coverImageUrl.isNotEmpty()) {
            "cover" to asset.coverImageUrl
        } else if (asset.previewCdnUrl.isNotEmpty()) {
            "preview" to asset.previewCdnUrl
        } else {
            "cdn" to asset.cdnUrl
        }
    }

    /**
     * -1 means no reach-bottom is recorded; it holds the content height at the last
     * onReachBottomHandler call and returns to -1 when the user scrolls 120 above the end.
     */
    private var lastReachBottomContentHeight: Float = -1f
}
