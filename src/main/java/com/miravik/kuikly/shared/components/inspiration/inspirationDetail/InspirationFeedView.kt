/*
 * Shows a vertical, page-by-page feed of inspiration assets and loads them from one of three
 * sources: cached first-screen JSON, a fixed list of asset IDs, or paged repository requests.
 * Loading starts the first time body runs with a repository set, and it fills the observable
 * feedItems list that the PageList renders one page per item. Page changes update
 * currentPageIndex. That index decides which pages receive a video URL, which page autoplays and
 * when the next API page is requested. Drawer expand and collapse events from each item set
 * drawerExpandedPageIndex, which turns PageList scrolling off or on.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.model.InspirationTab
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 灵感 Feed 分页视图
 *
 * 纯竖直分页列表。
 * 支持 assetIds 精确加载（活动结果页），也支持 API 分页加载（灵感 Tab）。
 *
 * 视频预加载：当前页 + 相邻 1 页传递 videoUrl（预加载），仅当前页 videoAutoPlay=true。
 *
 * 抽屉联动：
 * - 抽屉在当前页展开时禁止 PageList 滚动
 * - 收起后恢复滚动
 */
class InspirationFeedView : ComposeView<InspirationFeedViewAttr, InspirationFeedViewEvent>() {

    // ---- 状态 ----

    private var loadStarted = false
    /**
     * Position in this list is the page index: page i of the PageList renders feedItems[i], and
     * all index checks below are bounds against its size.
     */
    val feedItems by observableList<InspirationAsset>()
    var loading by observable(false)
        private set
    var isEnd by observable(false)
        private set
    /**
     * Highest API page (20 items each) already appended to feedItems; loadNextPage requests the
     * page after it.
     */
    private var loadedMaxPage by observable(0)
    /**
     * Non-null only after a failed request; the error screen appears only if feedItems is also
     * empty.
     */
    private var loadError: String? by observable(null)

    /**
     * 当前页索引
     */
    var currentPageIndex by observable(0)

    /**
     * 抽屉展开的目标页索引（null=未展开），由 InspirationItem 的 onExpandToggle 事件驱动
     *
     * body 依据此值决定 PageList 是否可滚动。
     */
    var drawerExpandedPageIndex: Int?
        by observable(null)

    // ---- attr / event ----

    override fun createAttr() = InspirationFeedViewAttr()

    override fun createEvent() = InspirationFeedViewEvent()

    // ---- 工具方法 ----

    /** 按 attr.tabType 匹配的 InspirationTab 资源类型，未匹配时默认 2、3 */
    private val assetTypes: List<Int> get() =
        InspirationTab.entries.firstOrNull { it.key == attr.tabType }?.assetTypes ?: listOf(2, 3)

    /**
     * 根据 initialIndex 计算首批加载的页码范围
     * - initialIndex < 0: 仅加载第 1 页
     * - initialIndex >= 0: 从第 1 页加载到 initialIndex 所在页的下一页（每页 20 条）
     * @return Pair(startPage, endPage)
     */
    private fun calcPageRange(initialIndex: Int): Pair<Int, Int> {
        // A negative index means no target position, so only the first page is fetched.
        if (initialIndex < 0) {
            return Pair(1, 1)
        }
        // Fetches through the page after the one holding the index, so the user can keep swiping.
        // Example: initialIndex 45 gives 45/20+2 = 4, pages 1 to 4, covering items 0 to 79.
        return Pair(1, initialIndex / 20 + 2)
    }

    /** 加载 Feed 数据 */
    private fun loadFeedBatch() {
        // With no repository nothing loads, and loadStarted in body stays false until one is
        // supplied.
        val repo = attr.repository ?: return
        // Stops a second batch from starting while a request chain is still running.
        if (loading) return
        loading = true
        loadError = null
        // The list is emptied before the new batch, so each source below fills it from index 0.
        feedItems.clear()

        // 优先使用桥接层缓存的首屏数据
        val preloadedItems = repo.decodeInspirations(attr.initialItemsJson)
        if (preloadedItems.isNotEmpty()) {
            feedItems.addAll(preloadedItems)
            // If the bridge gave no page count, it is derived from the item count. Example: 45
            // items gives 44/20+1 = 3.
            loadedMaxPage = if (attr.initialLoadedPage > 0) attr.initialLoadedPage else (preloadedItems.size - 1) / 20 + 1
            isEnd = !attr.initialHasNext
            // initialIndex 限定在有效范围内
            currentPageIndex = attr.initialIndex.coerceIn(0, (feedItems.size - 1).coerceAtLeast(0))
            loading = false
            println("[InspirationFeedView] 使用本地首屏缓存: feedItems.size=${feedItems.size}, loadedMaxPage=$loadedMaxPage, isEnd=$isEnd, currentPageIndex=$currentPageIndex")
            return
        }

        val ids = attr.assetIds
        if (ids != null && ids.isNotEmpty()) {
            // 活动结果页模式：按 assetIds 精确加载
            println("[InspirationFeedView] 活动 feed 模式: assetIds.size=${ids.size}")
            repo.getInspirationsByIds(ids) { items ->
                feedItems.addAll(items)
                // An ID list is complete in one response, so isEnd blocks loadNextPage from ever
                // running in this mode.
                isEnd = true
                currentPageIndex = attr.initialIndex.coerceIn(0, (feedItems.size - 1).coerceAtLeast(0))
                loading = false
                println("[InspirationFeedView] 活动 feed 加载完成: feedItems.size=${feedItems.size}")
            }
        } else {
            // 灵感 Tab 模式：分批加载到 initialIndex 所在页的下一页
            val (startPage, endPage) = calcPageRange(attr.initialIndex)
            // Set before the data arrives and trimmed to the real item count when
            // loadPageRecursive finishes.
            currentPageIndex = attr.initialIndex.coerceAtLeast(0)
            println("[InspirationFeedView] 批量加载 feed: startPage=$startPage, endPage=$endPage")
            // Requests run one after another: the next page is requested only inside the previous
            // page's callback.
            loadPageRecursive(repo, startPage, endPage)
        }
    }

    /** 递归加载多页数据，全部完成后一次性更新 UI */
    private fun loadPageRecursive(repo: InspirationRepository, page: Int, endPage: Int) {
        // Past the last page, the chain finishes: loading clears and loadedMaxPage records the
        // full range. isEnd is left unchanged here.
        if (page > endPage) {
            loading = false
            loadedMaxPage = endPage
            // 返回条数不足 initialIndex 时，当前页收敛到最后一条（与 PageList 的默认页一致）
            if (feedItems.isNotEmpty()) currentPageIndex = currentPageIndex.coerceAtMost(feedItems.size - 1)
            println("[InspirationFeedView] 批量加载完成, feedItems.size=${feedItems.size}")
            return
        }
        // Each request asks for 20 items of the asset types mapped from attr.tabType, matching the
        // 20-per-page arithmetic used for page ranges.
        repo.getInspirations(page, 20, assetTypes, 3) { response ->
            if (response.code != 0) {
                loading = false
                // A failure stops the chain. Items from earlier pages stay, and loadedMaxPage
                // points at the last successful page so loadNextPage retries the failed one.
                loadedMaxPage = page - 1
                loadError = response.message
                println("[InspirationFeedView] ❌ 加载失败: ${response.message}")
                return@getInspirations
            }
            // page=1 返回 data 为空时上报
            if (page == 1 && response.data.isEmpty()) {
                // An empty first page is reported through the bridge module, and only when one is
                // set.
                attr.bridgeModule?.let { bm ->
                    val uid = UserInfoHelper.getLocalUserId(bm)
                    InspirationTracker.reportEmptyData(
                        bridgeModule = bm,
                        apiPath = "/api/v1/assets/recommend/list",
                        page = 1,
                        traceId = response.traceId,
                        userId = uid,
                    )
                }
            }
            // Appending in request order keeps list position equal to the item's global index
            // across pages.
            feedItems.addAll(response.data)
            // 继续加载下一页
            loadPageRecursive(repo, page + 1, endPage)
        }
    }

    /** 加载下一页（滑动到倒数第 3 页时触发） */
    fun loadNextPage() {
        // Runs only in API mode in practice: cache mode with no next page and ID mode both set
        // isEnd.
        val repo = attr.repository ?: return
        if (loading || isEnd) return
        val nextPage = loadedMaxPage + 1
        loading = true
        println("[InspirationFeedView] 加载下一页: page=$nextPage")
        repo.getInspirations(nextPage, 20, assetTypes, 3) { response ->
            loading = false
            if (response.code != 0) {
                loadError = response.message
                return@getInspirations
            }
            feedItems.addAll(response.data)
            loadedMaxPage = nextPage
            // The server's hasNext flag decides whether later scroll events may request more
            // pages.
            isEnd = !response.pageInfo.hasNext
            println("[InspirationFeedView] 加载更多完成: +${response.data.size}, hasNext=${response.pageInfo.hasNext}")
        }
    }

    /** 背景图 URL：优先 coverImageUrl，其次 previewCdnUrl，最后 cdnUrl */
    fun assetToItemBgImageUrl(asset: InspirationAsset): String {
        // An empty string counts as missing, so the next URL in the chain is used.
        if (asset.coverImageUrl.isNotEmpty()) return asset.coverImageUrl
        if (asset.previewCdnUrl.isNotEmpty()) return asset.previewCdnUrl
        return asset.cdnUrl
    }

    /** 判断该页是否为当前页 */
    fun isActivePage(pageIndex: Int): Boolean {
        // A negative index comes from indexOf not finding the item and never counts as active.
        return pageIndex >= 0 && currentPageIndex == pageIndex
    }

    /**
     * 判断某页是否在当前页 ±1 范围内（传递 videoUrl 预加载）
     */
    fun shouldPreloadVideoPage(pageIndex: Int): Boolean {
        if (pageIndex < 0) return false
        // The center is clamped to the list, so an index past the end still preloads the last
        // pages. Example: currentPageIndex 5 makes pages 4, 5 and 6 preload.
        val center = currentPageIndex.coerceIn(0, (feedItems.size - 1).coerceAtLeast(0))
        return kotlin.math.abs(pageIndex - center) <= 1
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            // 首次进入 page 时启动加载
            if (!ctx.loadStarted && ctx.attr.repository != null) {
                ctx.loadStarted = true
                ctx.loadFeedBatch()
            }

            // Branch order matters. The spinner shows only while loading with nothing to display,
            // then the error, then the empty message. Once any item exists, the list shows even
            // during loading or after an error.
            vif({ ctx.loading && ctx.feedItems.isEmpty() }) {
                View {
                    attr {
                        flex(1f)
                        allCenter()
                    }
                    Text {
                        attr {
                            text("加载中...")
                            fontSize(16f)
                            color(Color.WHITE)
                        }
                    }
                }
            }
            velseif({ ctx.loadError != null && ctx.feedItems.isEmpty() }) {
                View {
                    attr {
                        flex(1f)
                        allCenter()
                    }
                    Text {
                        attr {
                            text(ctx.loadError ?: "加载失败")
                            fontSize(14f)
                            color(Color.WHITE)
                        }
                    }
                }
            }
            velseif({ ctx.feedItems.isEmpty() }) {
                View {
                    attr {
                        flex(1f)
                        allCenter()
                    }
                    Text {
                        attr {
                            text("暂无内容")
                            fontSize(14f)
                            color(Color.WHITE)
                        }
                    }
                }
            }
            velse {
                // 纯竖直分页列表
                val pageW = ctx.attr.pageViewWidth
                val pageH = ctx.attr.pageViewHeight
                // The starting page comes from attr.initialIndex, not currentPageIndex, and is
                // clamped to the item count below.
                val currentInitialIndex = ctx.attr.initialIndex

                View {
                    attr {
                        width(pageW)
                        height(pageH)
                    }

                    // Scrolling is off only when the drawer is open on the page being viewed. An
                    // open index left on another page does not lock the list.
                    PageList {
                        attr {
                            width(pageW)
                            height(pageH)
                            // 竖直方向
                            pageDirection(false)
                            pageItemWidth(pageW)
                            pageItemHeight(pageH)
                            // 初始页索引（限定在有效范围内）
                            defaultPageIndex(currentInitialIndex.coerceIn(0, (ctx.feedItems.size - 1).coerceAtLeast(0)))
                            keepItemAlive(true)
                            showScrollerIndicator(false)
                            // 预创建相邻 1 页
                            offscreenPageLimit(1)
                            // 抽屉在当前页展开时禁止 PageList 滚动，收起时恢复
                            scrollEnable(ctx.drawerExpandedPageIndex == null ||
                                ctx.drawerExpandedPageIndex != ctx.currentPageIndex)
                        }

                        event {
                            pageIndexDidChanged { ev ->
                                val idx = (ev as? JSONObject)?.optInt("index", 0) ?: 0
                                // An event payload that is not a JSONObject falls back to page 0.
                                ctx.currentPageIndex = idx

                                // 加载更多：滑动到后 3 页时触发
                                if (idx >= ctx.feedItems.size - 3 && !ctx.loading && !ctx.isEnd) {
                                    // Triggers within the last three pages. Example: with 40
                                    // items, reaching index 37 or later requests the next page,
                                    // unless a load is running or the end was reached.
                                    ctx.loadNextPage()
                                }
                            }
                        }

                        // feedItems 数据驱动的页列表
                        vforIndex({ ctx.feedItems }) { item, _, _ ->
                            val pageIndex = ctx.feedItems.indexOf(item)
                            // 相邻页也传递 videoUrl，触发预加载（当前页播放，相邻页预加载）
                            val preloadNeighbor = ctx.shouldPreloadVideoPage(pageIndex)

                            // pageIndex comes from indexOf, the first position of an equal item;
                            // -1 turns off preload and autoplay for that page.
                            View {
                                attr {
                                    width(pageW)
                                    height(pageH)
                                }

                                InspirationItem {
                                    attr {
                                        asset = item
                                        bridgeModule = ctx.attr.bridgeModule
                                        screenWidth = pageW
                                        screenHeight = pageH
                                        // Only the "ASSET_TYPE_VIDEO" type maps to "video"; every
                                        // other value, including empty, is treated as an image.
                                        assetType = if (item.assetType == "ASSET_TYPE_VIDEO") "video" else "image"
                                        bgImageUrl = ctx.assetToItemBgImageUrl(item)
                                        // 视频 URL：当前页 + 相邻页传递（真实播放 / 预加载）
                                        videoUrl = if (item.assetType == "ASSET_TYPE_VIDEO" && preloadNeighbor) item.cdnUrl else ""
                                        // preload：当前页及相邻视频页启用预加载标记
                                        videoPreload = item.assetType == "ASSET_TYPE_VIDEO" && preloadNeighbor
                                        // Of the up to three pages given a video URL, only the
                                        // current page autoplays; its neighbours only preload.
                                        videoAutoPlay = item.assetType == "ASSET_TYPE_VIDEO" && ctx.isActivePage(pageIndex)
                                        mediaWidth = item.meta.width
                                        mediaHeight = item.meta.height
                                        // ---- 动态字段：从 asset 数据提取 ----
                                        avatarUrl = ""
                                        // An empty count string is shown as "0".
                                        likeCountText = item.likeCount.ifEmpty { "0" }
                                        shareCountText = item.forwardCount.ifEmpty { "0" }
                                        isLiked = item.extra?.isLike ?: false
                                        userName = ""
                                        promptText = item.extra?.parsePayloadPrompt() ?: ""
                                        isPromptExpanded = false
                                        taskSubType = item.extra?.taskSubType ?: ""
                                        // 参考图 URL 与尺寸
                                        referImageUrl = item.extra?.parseReferImageUrl() ?: ""
                                        // If there is no extra data or the dimensions fail to
                                        // parse, width and height become 0.
                                        val dims = item.extra?.parseReferImageDimensions()
                                        referImageWidth = dims?.first ?: 0
                                        referImageHeight = dims?.second ?: 0
                                    }

                                    event {
                                        onAvatarClick {
                                            println("[InspirationFeedView] 点击头像")
                                        }
                                        onLikeClick {
                                            println("[InspirationFeedView] 点击点赞")
                                        }
                                        onShareClick {
                                            // Share is passed on to this view's own event; avatar
                                            // and like clicks only print a log line.
                                            ctx.event.onShareClick?.invoke()
                                        }
                                        onExpandToggle { expanded ->
                                            // 当前页展开/收起抽屉时，更新 drawerExpandedPageIndex
                                            val idx = ctx.feedItems.indexOf(item)
                                            // Expanding records this page; an item not found in
                                            // the list clears the lock instead. Collapsing clears
                                            // the lock only if it belongs to this page. Example:
                                            // the drawer is open on page 3 and page 5 reports a
                                            // collapse, so page 3 stays locked.
                                            if (expanded) {
                                                ctx.drawerExpandedPageIndex = if (idx >= 0) idx else null
                                            } else if (ctx.drawerExpandedPageIndex != null && ctx.drawerExpandedPageIndex == idx) {
                                                ctx.drawerExpandedPageIndex = null
                                            }
                                        }
                                    }

                                    // The item fills its page-sized wrapper at z-index 0.
                                    attr {
                                        positionAbsolute()
                                        top(0f).left(0f).right(0f).bottom(0f)
                                        zIndex(0)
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
