/*
 * Shows a page-by-page feed of artworks in a PageList and tells the host which artwork is current.
 * Data enters through loadFeedBatch, which takes one of three paths: it reuses a local first
 * screen decoded from JSON, loads one artwork by share key, or chains requests of 20-item pages up
 * to the page that holds the initial index. loadNextPage then appends later pages. Host changes to
 * likes, collects, forward counts, extra data and follow or ownership state go into per-asset
 * override maps and snapshots, not into the list items. They are pushed to mounted item views
 * through itemViewRefs and merged back by resolveArtwork whenever the current artwork is reported.
 */
package com.miravik.kuikly.shared.components.artwork

import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.ArtworkSourceExtra
import com.miravik.kuikly.shared.model.normalizeArtworkFollowType
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vfor
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 作品流式视图（分页加载、局部状态更新、事件回调）。
 */
class ArtworkFeedView : ComposeView<ArtworkFeedViewAttr, ArtworkFeedViewEvent>() {

    /**
     * Pages shown by the PageList, in server order; vfor renders one cell per element, so adding
     * or removing here adds or removes pages.
     */
    internal val feedItems by observableList<ArtworkInfoData>()
    /**
     * True while a batch chain, a share-key request or a next-page request is in flight;
     * loadFeedBatch, loadNextPage and retrySingleShareLoad all return early while it is set.
     */
    internal var loading by observable(false)
    /**
     * Set when the server reports no next page, or when there is no account to page through;
     * loadNextPage stops at it.
     */
    internal var isEnd by observable(false)
    /**
     * Highest page number already appended; loadNextPage requests the one after it.
     */
    private var loadedMaxPage by observable(0)
    /**
     * Message of the last failed load, shown in the empty-state text and cleared when a new batch
     * starts.
     */
    private var loadError by observable<String?>(null)
    /**
     * Not observable on purpose of its role as a one-shot guard: body() starts the first load only
     * once, on the first build that has a repository.
     */
    private var loadStarted = false
    /**
     * Set from the PageList ref callback and used to scroll programmatically after the current
     * index is clamped or an item is removed.
     */
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    /**
     * Index of the visible page in feedItems; during a batch chain it may point past the end until
     * the chain finishes and clamps it.
     */
    internal var currentPageIndex by observable(0)
    /**
     * Page whose drawer is open, or null; only one page is recorded as open at a time.
     */
    internal var drawerExpandedPageIndex by observable<Int?>(null)
    /**
     * Feed-wide follow type and ownership flags, used for any asset that has no snapshot of its
     * own in interactionSnapshotByAsset.
     */
    internal var followTypeInternal by observable("FOLLOW_TYPE_UNKNOWN")
    internal var isOwnArtworkInternal by observable(false)
    internal var isOwnArtworkResolvedInternal by observable(false)

    /** 跟踪 item View 引用，用于局部刷新 */
    internal val itemViewRefs = mutableMapOf<String, ViewRef<ArtworkItemView>>()

    /** 点赞/点赞数/收藏/转发数的状态覆盖 */
    private val likeStateOverrides = mutableMapOf<String, Boolean>()
    private val likeCountOverrides = mutableMapOf<String, String>()
    private val collectStateOverrides = mutableMapOf<String, Boolean>()
    private val forwardCountOverrides = mutableMapOf<String, String>()
    /** 作品 extra 数据的覆盖 */
    internal val extraOverrides = mutableMapOf<String, ArtworkSourceExtra>()
    /**
     * Per-asset follow and ownership state, read before the feed-wide fields so that each asset
     * keeps what was cached for it.
     */
    internal val interactionSnapshotByAsset = mutableMapOf<String, ArtworkInteractionSnapshot>()

    /**
     * Data-class equality is what lets cachePrefetchedInteraction skip a snapshot identical to the
     * stored one.
     */
    internal data class ArtworkInteractionSnapshot(
        val followType: String,
        val isOwnArtwork: Boolean,
        val isOwnArtworkResolved: Boolean,
    )

    /**
     * Yields an empty string when the list is empty or the index is out of range, which callers
     * treat as no current asset.
     */
    internal fun currentPageAssetId(): String = feedItems.getOrNull(currentPageIndex)?.assetId.orEmpty()

    /**
     * Pushes ownership, then follow type, to the mounted view of the current asset. Each value
     * comes from that asset's snapshot and falls back field by field to the feed-wide value. Does
     * nothing when there is no current asset or its view is not mounted.
     */
    internal fun syncCurrentItemInteractionState(reason: String) {
        val assetId = currentPageAssetId().trim()
        if (assetId.isBlank()) {
            return
        }

        val snapshot = interactionSnapshotByAsset[assetId]
        val followType = snapshot?.followType ?: followTypeInternal
        val isOwnArtwork = snapshot?.isOwnArtwork ?: isOwnArtworkInternal
        val isOwnArtworkResolved = snapshot?.isOwnArtworkResolved ?: isOwnArtworkResolvedInternal

        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.updateViewerOwnership(isOwnArtwork, isOwnArtworkResolved)
        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.updateFollowType(followType)
        println(
            "[ArtworkFeedView] syncCurrentItemInteractionState " +
                "reason=$reason assetId=$assetId followType=$followTypeInternal " +
                "isOwnArtwork=$isOwnArtworkInternal isOwnArtworkResolved=$isOwnArtworkResolvedInternal"
        )
    }

    override fun createEvent(): ArtworkFeedViewEvent = ArtworkFeedViewEvent()
    override fun createAttr(): ArtworkFeedViewAttr = ArtworkFeedViewAttr()

    // ── 分页计算 ──

    private fun calcPageRange(index: Int): Pair<Int, Int> {
        // A negative index means no position was given, so only the first page is fetched.
        if (index < 0) return 1 to 1
        // Covers the page holding the index plus one page ahead, at 20 items per page. Example:
        // index 45 gives 45 / 20 + 2 = 4, so pages 1 to 4 (80 items); index 0 gives pages 1 to 2.
        return 1 to index / 20 + 2
    }

    /**
     * Reports only in single-share mode, so callers can call it without checking the mode.
     */
    private fun notifySingleShareLoadState(
        stage: ArtworkSingleShareLoadStage,
        message: String = "",
    ) {
        if (!attr.isSingleShareMode) return
        event.onSingleShareLoadStateChange?.invoke(stage, message)
    }

    // ── 数据加载 ──

    private fun loadFeedBatch() {
        // Rebuilds the feed from scratch. It clears the list, then picks share-key mode, the local
        // first screen or a chained server load, in that order.
        val repo = attr.repository ?: return
        if (loading) return
        loading = true
        loadError = null
        // Clearing first makes a retry start from an empty list instead of appending the same
        // items again.
        feedItems.clear()

        if (attr.isSingleShareMode) {
            notifySingleShareLoadState(ArtworkSingleShareLoadStage.LOADING)
            loadSingleShareArtwork(repo)
            return
        }

        // 尝试使用本地首屏数据
        val localItems = repo.decodeArtworks(attr.initialItemsJson)
        // Local items skip the network entirely, and loading is released at once.
        if (localItems.isNotEmpty()) {
            feedItems.addAll(localItems)
            // When no page count is given, it is derived by rounding up: 45 items give (45 + 19) /
            // 20 = 3 pages.
            loadedMaxPage = if (attr.initialLoadedPage > 0) {
                attr.initialLoadedPage
            } else {
                (localItems.size + 19) / 20
            }
            // Without an account there is nothing to page through, so the feed is marked finished
            // even if more pages were advertised.
            isEnd = !attr.initialHasNext || attr.accountId.isBlank()
            // Clamps into the list: initial index 50 with 45 items gives 44, and -3 gives 0. The
            // list is non-empty here, so the upper bound is at least 0.
            currentPageIndex = attr.initialIndex.coerceAtLeast(0).coerceAtMost(feedItems.size - 1)
            loading = false
            println("[ArtworkFeedView] 使用本地首屏缓存: feedItems.size=${feedItems.size}, loadedMaxPage=$loadedMaxPage, isEnd=$isEnd, currentPageIndex=$currentPageIndex")
            notifyCurrentArtworkChanged()
            return
        }

        // With no account and no local items, the empty state shows without an error.
        if (attr.accountId.isBlank()) {
            isEnd = true
            loading = false
            return
        }

        val index = attr.initialIndex
        val (startPage, endPage) = calcPageRange(index)
        // May exceed what the pages return; loadPageRecursive clamps it at the end of the chain.
        currentPageIndex = index.coerceAtLeast(0)

        println("[ArtworkFeedView] 批量加载 feed: startPage=$startPage, endPage=$endPage")
        loadPageRecursive(repo, startPage, endPage)
    }

    /**
     * Loads exactly one artwork. Paging state is fixed up front (one page, finished), so
     * loadNextPage never runs in this mode.
     */
    private fun loadSingleShareArtwork(repo: ArtworkRepository) {
        val shareKey = attr.shareKey.trim()
        currentPageIndex = 0
        loadedMaxPage = 1
        isEnd = true
        // A blank key fails without a request and reports ERROR to the host.
        if (shareKey.isBlank()) {
            loading = false
            loadError = "分享参数无效"
            notifySingleShareLoadState(ArtworkSingleShareLoadStage.ERROR, loadError.orEmpty())
            println("[ArtworkFeedView] 分享模式缺少 shareKey")
            return
        }

        println("[ArtworkFeedView] 分享模式加载单条作品 shareKey=$shareKey")
        repo.getByShareKey(shareKey) { response ->
            loading = false
            // A non-zero code is reported as ERROR, while a zero code with null data is reported
            // as EMPTY, a separate stage.
            if (response.code != 0) {
                loadError = response.message.ifBlank { "加载失败" }
                notifySingleShareLoadState(ArtworkSingleShareLoadStage.ERROR, loadError.orEmpty())
                println("[ArtworkFeedView] 分享作品加载失败: ${response.message}")
                return@getByShareKey
            }

            val artwork = response.data
            if (artwork == null) {
                loadError = response.message.ifBlank { "暂无内容" }
                notifySingleShareLoadState(ArtworkSingleShareLoadStage.EMPTY, loadError.orEmpty())
                println("[ArtworkFeedView] 分享作品为空")
                return@getByShareKey
            }

            feedItems.add(artwork)
            loadError = null
            notifySingleShareLoadState(ArtworkSingleShareLoadStage.SUCCESS)
            println("[ArtworkFeedView] 分享模式加载成功 assetId=${artwork.assetId}")
            notifyCurrentArtworkChanged()
        }
    }

    /**
     * Runs only in share mode and only when idle; loadFeedBatch then clears the list and repeats
     * the whole share-key load.
     */
    internal fun retrySingleShareLoad() {
        if (!attr.isSingleShareMode || loading) {
            return
        }
        loadFeedBatch()
    }

    /**
     * Fetches pages one after another from page to endPage, each request started from the previous
     * callback. Items therefore arrive in page order, and loading stays true for the whole chain.
     */
    private fun loadPageRecursive(
        repo: ArtworkRepository,
        page: Int,
        endPage: Int,
    ) {
        // Past the last page: releases loading, records the range, and clamps the index if the
        // server returned fewer items than the initial index needed.
        if (page > endPage) {
            loading = false
            loadedMaxPage = endPage
            if (feedItems.isNotEmpty() && currentPageIndex > feedItems.size - 1) {
                currentPageIndex = feedItems.size - 1
                // The scroll is posted to a zero-delay timer instead of run inline, and jumps to
                // the clamped page without animation.
                setTimeout(pagerId, 0) {
                    (pageListRef?.view as? PageListView<*, *>)?.scrollToPageIndex(currentPageIndex, false)
                }
            }
            println("[ArtworkFeedView] 批量加载完成, feedItems.size=${feedItems.size}")
            notifyCurrentArtworkChanged()
            return
        }

        repo.getArtworks(
            accountId = attr.accountId,
            enterSource = attr.enterSource,
            mediaTab = attr.mediaTab,
            page = page,
            pageSize = 20,
        ) { response ->
            if (response.code != 0) {
                // On failure the chain stops. Items from earlier pages stay in the list, and
                // loadedMaxPage records the last page that loaded.
                loading = false
                loadedMaxPage = page - 1
                loadError = response.message
                println("[ArtworkFeedView] 加载失败: ${response.message}")
                return@getArtworks
            }

            // An empty first page is reported to the tracker, with the list API chosen by enter
            // source; without a bridge module the report is skipped.
            if (page == 1 && response.data.isEmpty()) {
                val module = attr.bridgeModule
                if (module != null) {
                    val localUserId = UserInfoHelper.getLocalUserId(module)
                    val listApi = if (attr.enterSource == ArtworkDetailEnterSource.LIKE_LIST.value) {
                        "/api/v1/assets/like/list"
                    } else {
                        "/api/v1/assets/share/list"
                    }
                    InspirationTracker.reportEmptyData(
                        bridgeModule = module,
                        apiPath = listApi,
                        page = 1,
                        traceId = response.traceId,
                        extra = mapOf("account_id" to attr.accountId, "media_tab" to attr.mediaTab),
                        userId = localUserId,
                    )
                }
            }

            // isEnd reflects the latest page received.
            feedItems.addAll(response.data)
            isEnd = !response.pageInfo.hasNext
            loadPageRecursive(repo, page + 1, endPage)
        }
    }

    /**
     * Appends the page after loadedMaxPage. It is skipped while loading, after the end or without
     * an account, so repeated calls send one request at a time.
     */
    internal fun loadNextPage() {
        val repo = attr.repository ?: return
        if (loading || isEnd) return
        if (attr.accountId.isBlank()) return

        val nextPage = loadedMaxPage + 1
        loading = true

        println("[ArtworkFeedView] 加载下一页: page=$nextPage")
        repo.getArtworks(
            accountId = attr.accountId,
            enterSource = attr.enterSource,
            mediaTab = attr.mediaTab,
            page = nextPage,
            pageSize = 20,
        ) { response ->
            loading = false
            // On failure loadedMaxPage is left unchanged, so the next call asks for the same page
            // again.
            if (response.code != 0) {
                loadError = response.message
                return@getArtworks
            }
            feedItems.addAll(response.data)
            loadedMaxPage = nextPage
            isEnd = !response.pageInfo.hasNext
            println("[ArtworkFeedView] 加载更多完成: +${response.data.size}, hasNext=${response.pageInfo.hasNext}")
        }
    }

    /** 通知当前作品及相邻作品发生变化 */
    internal fun notifyCurrentArtworkChanged() {
        // Reports the current artwork with overrides merged in, or null when the index is out of
        // range. The context event also gets up to two neighbours, previous first, skipping
        // indexes outside the list.
        val rawCurrentArtwork = feedItems.getOrNull(currentPageIndex)
        val currentArtwork = rawCurrentArtwork?.let { resolveArtwork(it) }
        event.onCurrentArtworkChange?.invoke(currentArtwork)

        val adjacentIndexes = listOf(currentPageIndex - 1, currentPageIndex + 1)
        val adjacentArtworks = adjacentIndexes.mapNotNull { index ->
            feedItems.getOrNull(index)?.let { resolveArtwork(it) }
        }
        event.onCurrentArtworkContextChange?.invoke(currentArtwork, adjacentArtworks)
    }

    /** 合并点赞/收藏/转发/Extra 状态覆盖 */
    internal fun resolveArtwork(data: ArtworkInfoData): ArtworkInfoData {
        // Starts from the stored item and applies each override only when it differs, so an asset
        // with no effective override comes back as the same object.
        var merged = data
        // 应用点赞状态覆盖
        likeStateOverrides[data.assetId]?.let { override ->
            if (override != data.isLiked || (data.extra?.isLike ?: override) != override) {
                // The like override is applied if it differs from isLiked or from extra.isLike,
                // and it is written to both. Example: isLiked true, extra.isLike false, override
                // true gives a copy with extra.isLike true. With no extra, only isLiked is
                // compared.
                val newExtra = data.extra?.copy(isLike = override)
                merged = merged.copy(isLiked = override, extra = newExtra)
            }
        }
        likeCountOverrides[data.assetId]?.let { override ->
            if (override != merged.likeCount) {
                merged = merged.copy(likeCount = override)
            }
        }
        // 应用收藏状态覆盖
        collectStateOverrides[data.assetId]?.let { override ->
            if (override != merged.collect) {
                merged = merged.copy(collect = override)
            }
        }
        forwardCountOverrides[data.assetId]?.let { override ->
            if (override != merged.forwardCount) {
                merged = merged.copy(forwardCount = override)
            }
        }
        // 应用 extra 覆盖（任务相关字段优先取覆盖中的非空值，其余字段保留原始 extra）
        extraOverrides[data.assetId]?.let { override ->
            val baseExtra = merged.extra
            // Task fields take the override's value unless it is blank, and payloadInfo unless it
            // is null; every other extra field stays from the base. With no base extra, the
            // override is used whole.
            val safeExtra = if (baseExtra != null) {
                baseExtra.copy(
                    taskId = override.taskId.ifBlank { baseExtra.taskId },
                    subTaskId = override.subTaskId.ifBlank { baseExtra.subTaskId },
                    taskType = override.taskType.ifBlank { baseExtra.taskType },
                    taskSubType = override.taskSubType.ifBlank { baseExtra.taskSubType },
                    payloadInfo = override.payloadInfo ?: baseExtra.payloadInfo,
                )
            } else {
                override
            }
            merged = merged.copy(extra = safeExtra)
        }
        return merged
    }

    /**
     * Unlike resolveArtwork, returns the override object as a whole, with no field-by-field merge
     * with data.extra.
     */
    internal fun resolveExtra(data: ArtworkInfoData): ArtworkSourceExtra? {
        return extraOverrides[data.assetId] ?: data.extra
    }

    internal fun resolveLikeState(data: ArtworkInfoData): Boolean {
        // Precedence: override first, then extra.isLike, then isLiked.
        return likeStateOverrides[data.assetId] ?: data.extra?.isLike ?: data.isLiked
    }

    internal fun resolveLikeCount(data: ArtworkInfoData): String {
        return likeCountOverrides[data.assetId] ?: data.likeCount
    }

    internal fun resolveForwardCount(data: ArtworkInfoData): String {
        return forwardCountOverrides[data.assetId] ?: data.forwardCount
    }

    internal fun resolveCollectState(data: ArtworkInfoData): Boolean {
        return collectStateOverrides[data.assetId] ?: data.collect
    }

    /** 局部更新作品转发数 */
    internal fun updateArtworkForwardCount(assetId: String, forwardCount: String) {
        // Blank ids are ignored. Like the like and collect updates, it compares with the value in
        // effect (override first, then the item) and returns when nothing changed, so neither the
        // view nor the host is touched.
        if (assetId.isBlank()) return

        // An asset that is not in the list is compared against an empty string, and its override
        // is still stored.
        val currentForwardCount = feedItems.firstOrNull { it.assetId == assetId }?.forwardCount.orEmpty()
        val previousForwardCount = forwardCountOverrides[assetId] ?: currentForwardCount
        if (previousForwardCount == forwardCount) return

        // Kept as an override and feedItems stays untouched; the mounted view, if any, is updated
        // directly.
        forwardCountOverrides[assetId] = forwardCount
        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.updateShareCount(forwardCount)

        // The host hears of the change only when the asset is on the current page.
        val currentArtwork = feedItems.getOrNull(currentPageIndex)
        if (currentArtwork?.assetId == assetId) {
            notifyCurrentArtworkChanged()
        }

        println(
            "[ArtworkFeedView] updateArtworkForwardCount " +
                "assetId=$assetId from=$previousForwardCount to=$forwardCount"
        )
    }

    /** 局部更新点赞状态 */
    internal fun updateArtworkLikeState(assetId: String, liked: Boolean, likeCount: String) {
        if (assetId.isBlank()) return

        val currentItem = feedItems.firstOrNull { it.assetId == assetId }
        // The previous state takes the override first, then extra.isLike, then isLiked, then false
        // when the asset is absent, which is the same order as resolveLikeState.
        val previousLiked = likeStateOverrides[assetId] ?: (currentItem?.extra?.isLike ?: currentItem?.isLiked ?: false)
        val previousLikeCount = likeCountOverrides[assetId] ?: currentItem?.likeCount.orEmpty()
        // Skips only when both state and count are unchanged; otherwise both overrides are written
        // together.
        if (previousLiked == liked && previousLikeCount == likeCount) return

        likeStateOverrides[assetId] = liked
        likeCountOverrides[assetId] = likeCount
        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.updateLikeState(liked, likeCount)

        val currentArtwork = feedItems.getOrNull(currentPageIndex)
        if (currentArtwork?.assetId == assetId) {
            notifyCurrentArtworkChanged()
        }

        println(
            "[ArtworkFeedView] updateArtworkLikeState " +
                "assetId=$assetId fromLiked=$previousLiked toLiked=$liked " +
                "fromLikeCount=$previousLikeCount toLikeCount=$likeCount"
        )
    }

    /** 局部更新收藏状态 */
    internal fun updateArtworkCollectState(assetId: String, collected: Boolean) {
        if (assetId.isBlank()) return

        val currentCollected = feedItems.firstOrNull { it.assetId == assetId }?.collect ?: false
        val previousCollected = collectStateOverrides[assetId] ?: currentCollected
        if (previousCollected == collected) return

        collectStateOverrides[assetId] = collected
        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.updateCollectState(collected)

        val currentArtwork = feedItems.getOrNull(currentPageIndex)
        if (currentArtwork?.assetId == assetId) {
            notifyCurrentArtworkChanged()
        }

        println(
            "[ArtworkFeedView] updateArtworkCollectState " +
                "assetId=$assetId fromCollected=$previousCollected toCollected=$collected"
        )
    }

    /**
     * Normalizes before comparing, so equivalent inputs count as unchanged. The new value becomes
     * both the feed-wide default and the current asset's snapshot, and that snapshot keeps its
     * ownership fields.
     */
    internal fun updateFollowType(followType: String) {
        val previous = followTypeInternal
        val normalized = normalizeArtworkFollowType(followType)
        if (followTypeInternal == normalized) return
        followTypeInternal = normalized
        // Only the current asset's snapshot is written; other cached snapshots keep their own
        // follow type.
        currentPageAssetId().trim().takeIf { it.isNotBlank() }?.let { assetId ->
            val existing = interactionSnapshotByAsset[assetId]
            interactionSnapshotByAsset[assetId] = ArtworkInteractionSnapshot(
                followType = normalized,
                isOwnArtwork = existing?.isOwnArtwork ?: isOwnArtworkInternal,
                isOwnArtworkResolved = existing?.isOwnArtworkResolved ?: isOwnArtworkResolvedInternal,
            )
        }
        syncCurrentItemInteractionState("updateFollowType")
        println(
            "[ArtworkFeedView] updateFollowType from=$previous to=$normalized " +
                "currentAssetId=${currentPageAssetId()}"
        )
    }

    /**
     * Does the same snapshot write as updateFollowType, but leaves the feed-wide follow type alone
     * and runs even when the value is unchanged.
     */
    internal fun syncCurrentItemFollowType(followType: String) {
        val normalized = normalizeArtworkFollowType(followType)
        val assetId = currentPageAssetId().trim()
        if (assetId.isBlank()) return

        val existing = interactionSnapshotByAsset[assetId]
        interactionSnapshotByAsset[assetId] = ArtworkInteractionSnapshot(
            followType = normalized,
            isOwnArtwork = existing?.isOwnArtwork ?: isOwnArtworkInternal,
            isOwnArtworkResolved = existing?.isOwnArtworkResolved ?: isOwnArtworkResolvedInternal,
        )
        syncCurrentItemInteractionState("syncCurrentItemFollowType")
        println("[ArtworkFeedView] syncCurrentItemFollowType followType=$normalized currentAssetId=$assetId")
    }

    /**
     * Changes the feed-wide ownership and the current asset's snapshot, which keeps its follow
     * type. Returns early when both flags already match the feed-wide values.
     */
    internal fun updateViewerOwnership(isOwnArtwork: Boolean, isOwnArtworkResolved: Boolean) {
        if (isOwnArtworkInternal == isOwnArtwork && isOwnArtworkResolvedInternal == isOwnArtworkResolved) return
        isOwnArtworkInternal = isOwnArtwork
        isOwnArtworkResolvedInternal = isOwnArtworkResolved
        currentPageAssetId().trim().takeIf { it.isNotBlank() }?.let { assetId ->
            val existing = interactionSnapshotByAsset[assetId]
            interactionSnapshotByAsset[assetId] = ArtworkInteractionSnapshot(
                followType = existing?.followType ?: followTypeInternal,
                isOwnArtwork = isOwnArtwork,
                isOwnArtworkResolved = isOwnArtworkResolved,
            )
        }
        syncCurrentItemInteractionState("updateViewerOwnership")
        println(
            "[ArtworkFeedView] updateViewerOwnership isOwnArtwork=$isOwnArtwork " +
                "isOwnArtworkResolved=$isOwnArtworkResolved " +
                "currentAssetId=${currentPageAssetId()}"
        )
    }

    /**
     * Stores state fetched ahead for any asset, not only the current one. isLoginUser is stored as
     * isOwnArtworkResolved, and a snapshot equal to the stored one is skipped.
     */
    internal fun cachePrefetchedInteraction(
        assetId: String,
        followType: String,
        isOwnArtwork: Boolean,
        isLoginUser: Boolean,
    ) {
        val safeAssetId = assetId.trim()
        if (safeAssetId.isBlank()) return
        val snapshot = ArtworkInteractionSnapshot(
            followType = normalizeArtworkFollowType(followType),
            isOwnArtwork = isOwnArtwork,
            isOwnArtworkResolved = isLoginUser,
        )
        val previous = interactionSnapshotByAsset[safeAssetId]
        if (previous == snapshot) return
        interactionSnapshotByAsset[safeAssetId] = snapshot
        // 快照变化后同步已挂载的 item
        itemViewRefs[safeAssetId]?.view?.updateViewerOwnership(
            snapshot.isOwnArtwork,
            snapshot.isOwnArtworkResolved,
        )
        itemViewRefs[safeAssetId]?.view?.updateFollowType(snapshot.followType)
    }

    internal fun resetAvatarAddLoading(assetId: String) {
        if (assetId.isBlank()) return
        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.resetAvatarAddLoading()
    }

    /** 删除作品并修正当前页，返回删除后 feed 是否为空 */
    internal fun removeArtwork(assetId: String): Boolean {
        // Returns whether the feed is empty, also for a blank or unknown id; in those cases
        // nothing changes.
        if (assetId.isBlank()) {
            return feedItems.isEmpty()
        }

        val removeIndex = feedItems.indexOfFirst { it.assetId == assetId }
        if (removeIndex < 0) {
            println("[ArtworkFeedView] 删除作品失败，未找到 assetId=$assetId")
            return feedItems.isEmpty()
        }

        feedItems.removeAt(removeIndex)
        // Any open drawer is forgotten, since page indexes shift after a removal.
        drawerExpandedPageIndex = null
        if (feedItems.isEmpty()) {
            // The host then receives a null current artwork.
            currentPageIndex = 0
            notifyCurrentArtworkChanged()
            println("[ArtworkFeedView] 删除作品后 feed 为空")
            return true
        }

        // Keeps the same artwork in view where it can. Example with 5 items and current 3:
        // removing index 1 moves current to 2; removing index 3 keeps 3, now the next artwork;
        // removing index 4 when current is 4 clamps to 3.
        currentPageIndex = if (removeIndex < currentPageIndex) {
            currentPageIndex - 1
        } else {
            currentPageIndex.coerceAtMost(feedItems.size - 1)
        }
        // The artwork at the current index may now be a different one, so its view gets that
        // asset's cached follow and ownership state.
        syncCurrentItemInteractionState("removeArtwork")
        notifyCurrentArtworkChanged()

        // 同步 PageList 滚动位置
        setTimeout(pagerId, 0) {
            (pageListRef?.view as? PageListView<*, *>)?.scrollToPageIndex(currentPageIndex, false)
        }
        println("[ArtworkFeedView] 删除作品成功: deletedIndex=$removeIndex, currentPageIndex=$currentPageIndex, feedItems.size=${feedItems.size}")
        return false
    }

    /** 为缺少 accountId 的作品补全 accountId */
    internal fun updateArtworkAccountId(assetId: String, accountId: String) {
        // Only fills a missing accountId; an item that already has one is left as is.
        if (assetId.isBlank() || accountId.isBlank()) return
        val idx = feedItems.indexOfFirst { it.assetId == assetId }
        if (idx < 0) {
            println("[ArtworkFeedView] updateArtworkAccountId item not found: assetId=$assetId")
            return
        }
        val old = feedItems[idx]
        if (old.accountId.isNotBlank()) return
        // The item is swapped out by remove and insert at the same index, so it keeps its position
        // in the feed.
        feedItems.removeAt(idx)
        feedItems.add(idx, old.copy(accountId = accountId))
        val currentArtwork = feedItems.getOrNull(currentPageIndex)
        if (currentArtwork?.assetId == assetId) {
            notifyCurrentArtworkChanged()
        }
        println("[ArtworkFeedView] updateArtworkAccountId assetId=$assetId accountId=$accountId")
    }

    /** 更新作品 extra 数据 */
    internal fun updateArtworkExtra(assetId: String, extra: ArtworkSourceExtra) {
        // Unlike the counter updates, this stores the override even when it is equal, and only for
        // assets present in the list.
        if (assetId.isBlank()) return

        val idx = feedItems.indexOfFirst { it.assetId == assetId }
        if (idx < 0) {
            println("[ArtworkFeedView] updateArtworkExtra item not found: assetId=$assetId")
            return
        }

        // 记录 extra 覆盖并同步到已挂载的 item
        extraOverrides[assetId] = extra
        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.updateExtra(extra)

        val currentArtwork = feedItems.getOrNull(currentPageIndex)
        if (currentArtwork?.assetId == assetId) {
            notifyCurrentArtworkChanged()
        }
        println(
            "[ArtworkFeedView] updateArtworkExtra " +
                "assetId=$assetId prompt=${extra.payloadData()?.prompt?.take(80)} " +
                "refImage=${extra.parseReferImageUrl().take(80)} " +
                "i2vRefImage=${extra.parseI2VReferImageUrl().take(80)}"
        )
    }

    /** 触发头像加入成功动画 */
    internal fun playAvatarAddSuccess(assetId: String) {
        if (assetId.isBlank()) return
        (itemViewRefs[assetId]?.view as? ArtworkItemView)?.playAvatarAddSuccess()
    }

    // ── 媒体 URL 工具 ──

    internal fun artworkImageUrl(data: ArtworkInfoData): String {
        // Image priority: watermarked, then cover, then preview, then the original cdnUrl, each
        // taken when non-empty.
        return when {
            data.watermarkedCdnUrl.isNotEmpty() -> data.watermarkedCdnUrl
            data.coverImageUrl.isNotEmpty() -> data.coverImageUrl
            data.previewCdnUrl.isNotEmpty() -> data.previewCdnUrl
            else -> data.cdnUrl
        }
    }

    /** 视频封面图：封面 > 预览 > 原图 */
    internal fun artworkVideoCoverUrl(data: ArtworkInfoData): String {
        return when {
            data.coverImageUrl.isNotEmpty() -> data.coverImageUrl
            data.previewCdnUrl.isNotEmpty() -> data.previewCdnUrl
            else -> data.cdnUrl
        }
    }

    /** 缩略图：封面 > 预览 > 原图 */
    internal fun artworkThumbUrl(data: ArtworkInfoData): String {
        return when {
            data.coverImageUrl.isNotEmpty() -> data.coverImageUrl
            data.previewCdnUrl.isNotEmpty() -> data.previewCdnUrl
            else -> data.cdnUrl
        }
    }

    /** 视频地址：水印版 > 原始地址 > 预览地址 */
    internal fun artworkVideoUrl(data: ArtworkInfoData): String {
        // Uses blank checks, so whitespace-only URLs are passed over; the preview URL is returned
        // even when it is empty.
        return data.watermarkedCdnUrl.takeIf { it.isNotBlank() }
            ?: data.cdnUrl.takeIf { it.isNotBlank() }
            ?: data.previewCdnUrl
    }

    internal fun isActivePage(index: Int): Boolean {
        // Negative indexes, such as -1 from an item not found, are never active.
        return index >= 0 && currentPageIndex == index
    }

    /**
     * True for the current page and its direct neighbours, so current 5 preloads 4, 5 and 6. The
     * upper bound is kept at least 0 so coerceIn gets a valid range on an empty list, where it
     * would otherwise throw.
     */
    internal fun shouldPreloadVideoPage(index: Int): Boolean {
        if (index < 0) return false
        val safeCurrentIndex = currentPageIndex.coerceIn(0, (feedItems.size - 1).coerceAtLeast(0))
        return kotlin.math.abs(index - safeCurrentIndex) <= 1
    }

    // ── PageList 绑定 ──

    private fun pageListAttr(pageW: Float, pageH: Float, initialIndex: Int, feedView: ArtworkFeedView) =
        PageListAttrInitializer(pageW, pageH, initialIndex, feedView)

    private fun pageListEvent(feedView: ArtworkFeedView) = PageIndexChangeHandler(feedView)

    /** One full-page cell (pageW x pageH) for each feed item. */
    private fun ViewContainer<*, *>.itemBuilder(feedView: ArtworkFeedView, item: ArtworkInfoData, pageW: Float, pageH: Float) {
        // Found by equality at build time, or -1 if absent; it drives preloading and is passed to
        // the item.
        val itemIndex = feedView.feedItems.indexOf(item)
        val resolvedExtra = feedView.resolveExtra(item)
        // 九宫格源图：优先 cdnUrl，为空时回退 url，并过滤空地址
        val nineUrls = resolvedExtra?.nineGridRelation?.sourceAssets
            ?.map { it.cdnUrl.ifBlank { it.url } }
            ?.filter { it.isNotBlank() }
        View {
            attr(DivAttrSizer(pageW, pageH))
            ArtworkItem {
                ref(ViewRefAttachHandler(item, feedView))
                attr(
                    ArtworkItemAttrInitializer(
                        item, feedView, pageW, pageH, feedView.shouldPreloadVideoPage(itemIndex), itemIndex,
                        resolvedExtra, resolvedExtra?.parsePayloadPrompt(), resolvedExtra?.parseReferImageDimensions(), nineUrls,
                    )
                )
                event {
                    onAvatarClick(AvatarClickAction(feedView, item))
                    onAvatarAddClick(AvatarAddClickAction(feedView))
                    onLikeClick(LikeClickAction(feedView))
                    onCollectClick(CollectClickAction(feedView))
                    onShareClick(ShareClickAction(feedView))
                    onExpandToggle { willExpand ->
                        val idx = feedView.feedItems.indexOf(item)
                        // 面板单开：记录当前展开的页；收起时只清除指向本页的记录
                        if (willExpand) {
                            // A page that can no longer be found records null instead of -1.
                            feedView.drawerExpandedPageIndex = if (idx >= 0) idx else null
                        } else if (feedView.drawerExpandedPageIndex == idx) {
                            feedView.drawerExpandedPageIndex = null
                        }
                    }
                }
            }
        }
    }

    // ── 视图渲染 ──

    override fun body(): ViewBuilder {
        // Captured so the builder lambda refers to this view explicitly.
        val ctx = this
        return {
            // Runs on every build of the body; with unchanged attributes both calls return early
            // and change nothing.
            ctx.updateFollowType(ctx.attr.followType)
            ctx.updateViewerOwnership(ctx.attr.isOwnArtwork, ctx.attr.isOwnArtworkResolved)
            // loadStarted limits this to the first build that has a repository; later loads go
            // through loadNextPage or retrySingleShareLoad.
            if (!ctx.loadStarted && ctx.attr.repository != null) {
                ctx.loadStarted = true
                ctx.loadFeedBatch()
            }

            // The placeholder shows while the list is empty and either loading or in normal mode.
            // In single-share mode, an empty or failed load falls to the PageList branch, and the
            // host learns the stage through onSingleShareLoadStateChange.
            vif({
                ctx.feedItems.isEmpty() &&
                    (ctx.loading || !ctx.attr.isSingleShareMode)
            }) {
                View {
                    attr {
                        flex(1f)
                        allCenter()
                    }
                    Text {
                        attr {
                            text(
                                when {
                                    // Loading takes precedence, then the error text, then the
                                    // empty text.
                                    ctx.loading -> "加载中..."
                                    ctx.loadError != null -> ctx.loadError ?: "加载失败"
                                    else -> "暂无内容"
                                }
                            )
                            fontSize(if (ctx.loading) 16f else 14f)
                            color(Color.WHITE)
                        }
                    }
                }
            }
            velse {
                val pageViewWidth = ctx.attr.pageViewWidth
                val pageViewHeight = ctx.attr.pageViewHeight
                // Read on each build of this branch and handed both to the PageList attributes and
                // to each cell.
                val initialIndex = ctx.attr.initialIndex
                View {
                    attr {
                        width(pageViewWidth)
                        height(pageViewHeight)
                    }
                    PageList {
                        ref { ctx.pageListRef = it }
                        attr(ctx.pageListAttr(pageViewWidth, pageViewHeight, initialIndex, ctx))
                        event(ctx.pageListEvent(ctx))
                        vfor({ ctx.feedItems }) { item -> itemBuilder(ctx, item, pageViewWidth, pageViewHeight) }
                    }
                }
            }

        }
    }

}
