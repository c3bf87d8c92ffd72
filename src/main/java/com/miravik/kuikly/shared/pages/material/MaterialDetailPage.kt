/*
 * Shows one or more ranked creative materials full screen, either as a single item or as a paged
 * list, with share, collect, a "more" card sheet and a custom video progress bar. created()
 * decodes route parameters into pageItems, and fetchRankingDetail then merges server detail into
 * that list and into per-rankingId maps for cards, collect state, floating zone and brand intro,
 * which the render closures read reactively. Page changes, lifecycle callbacks and player events
 * drive one shared video state. Autoplay is switched through view refs keyed by rankingId, and a
 * 50 ms timer chain advances currentVideoTime, which scrubbing freezes and then commits. Zoom
 * reports from the visible image feed the zoom-state fields that the pager's scroll setting reads.
 */
package com.miravik.kuikly.shared.pages.material

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.artwork.ArtworkSharePanel
import com.miravik.kuikly.shared.components.artwork.ArtworkSharePanelViewEvent
import com.miravik.kuikly.shared.components.common.NineGridPreviewPanel
import com.miravik.kuikly.shared.components.common.ZoomableImageMaterialView
import com.miravik.kuikly.shared.components.common.ZoomableImageMaterialViewState
import com.miravik.kuikly.shared.components.common.ZoomableVideoView
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.components.material.MaterialCardSheet
import com.miravik.kuikly.shared.components.material.MaterialCardSheetView
import com.miravik.kuikly.shared.components.material.MaterialCardSheetViewAttr
import com.miravik.kuikly.shared.components.material.MaterialCardSheetViewEvent
import com.miravik.kuikly.shared.components.material.MaterialResourceView
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.featureflag.currentTimeMillis
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.FloatingZone
import com.miravik.kuikly.shared.model.FloatingZoneItem
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.StatCard
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.miravik.kuikly.shared.repository.RankingCollectRequest
import com.miravik.kuikly.shared.utils.RankingCollectActionStateHelper
import com.miravik.kuikly.shared.utils.RankingCollectRequestState
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.buildAssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.buildInspirationDetailCollectChangedPayload
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.layout.FlexAlign
import com.tencent.kuikly.core.layout.FlexJustifyContent
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Blur
import com.tencent.kuikly.core.views.BlurAttr
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageAttr
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListAttr
import com.tencent.kuikly.core.views.PageListEvent
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.VideoView
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlinx.serialization.json.Json

/**
 * 素材详情页（Page）
 */
class MaterialDetailPage : BasePager() {
    companion object {
        /**
         * ignoreUnknownKeys lets RankingItem JSON that carries extra fields still decode. Each
         * caller catches decode failures itself and then skips that entry or moves on to the next
         * route source.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        /**
         * Only renderMediaArea compares assetType with this constant; everywhere else the class
         * compares with the literal "video", so the two must stay equal.
         */
        private const val PLAYABLE_ASSET_TYPE_VIDEO = "video"
    }

    /**
     * The items shown, in route order, where index i is the item of page i. created() replaces the
     * whole list and fetchRankingDetail patches single entries in place. While the list is empty,
     * body() draws the loading view.
     */
    private var pageItems by observableList<MaterialPageItemData>()
    /**
     * Index into pageItems of the visible page. It is set by the pager's index event or by
     * onPageChanged, and render closures read it to decide which video may autoplay.
     */
    internal var currentPageIndex by observable(0)
    /**
     * Read through the share panel's showActionSheet lambda, so setting it shows or hides the
     * panel; it is cleared first by every share action and by the panel's close event.
     */
    internal var isSharePanelVisible by observable(false)
    /**
     * Bound to the "more" card sheet; set by the expand link and the more cell, cleared by the
     * sheet's close event.
     */
    internal var isMorePanelVisible by observable(false)

    /**
     * Detail card rows keyed by rankingId. A key being present, even with an empty list, means
     * detail has loaded: onPageChanged then skips the refetch, and renderBottomArea prefers these
     * rows over the item's own.
     */
    private var cardDataMap by observable<Map<String, List<List<StatCard>>>>(emptyMap())
    /**
     * Collect state confirmed by the server or by a successful toggle, keyed by rankingId.
     * resolveMaterialCollectState falls back to the item's own flag when there is no entry here.
     */
    private var collectStateMap by observable<Map<String, Boolean>>(emptyMap())
    /**
     * Floating zones that came from detail, stored only for items that had none of their own;
     * isFinderVideoMode checks this map and the item field.
     */
    private var floatingZoneMap by observable<Map<String, FloatingZone>>(emptyMap())
    /**
     * Brand name and image from detail, stored only when at least one of the two is non-blank.
     */
    private var brandIntroMap by observable<Map<String, BrandIntro>>(emptyMap())

    /**
     * True between pageDidAppear and pageDidDisappear. It starts as true so that the first render
     * can autoplay before any appear callback. It gates autoplay, and poll ticks that see it false
     * do not advance the time.
     */
    private var isPageActive by observable(true)

    /**
     * Set by the player's onPaused events (except while scrubbing) and cleared by onVideoPlaying.
     * While it is true the poll does not advance, and videoSeekStart reads it to decide whether to
     * resume after the drag.
     */
    private var isVideoPaused by observable(false)
    /**
     * True from a touchDown on the progress bar, which needs a known duration, until touchUp.
     * While true, the title, cards, banner and brand row are hidden, the drag time overlay is
     * shown and onPaused reports are ignored.
     */
    private var isProgressDragging by observable(false)
    private var wasPlayingBeforeScrub by observable(false)
    // Set when a scrub release resumes playback, so its onPlaying reports (the resume call and the
    // player's own) are not taken as a replay; cleared by the next progress reset.
    private var resumingAfterScrub = false
    /**
     * Playback position in seconds as estimated by the poll loop from wall-clock time, not read
     * back from the player. Seeking overwrites it and resetVideoProgress sets it back to zero.
     */
    private var currentVideoTime by observable(0f)
    /**
     * Duration in seconds taken from the item's durationSec. Zero means unknown, which disables
     * seeking, polling and the paused tip.
     */
    private var totalVideoTime by observable(0f)
    /**
     * Measured width of the progress bar container, updated by its layout callback; every
     * x-to-time conversion uses it.
     */
    private var progressTrackWidth by observable(0f)
    /**
     * Touch x and video position at drag start; videoSeekMove adds the finger's delta to this
     * anchor rather than mapping the absolute x.
     */
    private var progressDragStartX by observable(0f)
    private var progressDragStartPos by observable(0f)
    /**
     * Position shown while dragging; videoSeekEnd commits it to currentVideoTime and to the
     * player.
     */
    private var seekVideoPosition by observable(0f)
    /**
     * Wall-clock time of the last poll tick. It is refreshed when polling starts and when a seek
     * ends, so time spent paused or dragging is not counted.
     */
    private var progressLastTickMs = 0L
    /**
     * The timer chain checks this flag on every tick; clearing it ends the chain at its next tick.
     */
    private var progressPollRunning = false
    // -1 until a second has been logged
    private var progressLastLogSec = -1

    /**
     * Last scale reported by the visible zoomable view. It is reset to 1 on each page change.
     */
    private var activeImageScale by observable(1f)
    /**
     * True while the visible image is being touched; pageListBody turns page scrolling off while
     * it is set.
     */
    private var activeImageInteracting by observable(false)
    private var activeImagePointerCount by observable(0)
    /**
     * Scale the visible view started at, captured once per page by updateActiveImageZoomState so
     * that this starting zoom does not count as a user zoom.
     */
    private var activeImageInitialScale by observable(1f)

    /**
     * Native view ids of each item's media view, keyed by rankingId. renderCardGrid passes them to
     * Blur views as blur targets.
     */
    private var mediaNativeRefMap by observable<Map<String, Int>>(emptyMap())

    /**
     * Assigned from the PageList ref callback in body() and in pageListBody.
     */
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    /**
     * RankingItem of the visible page. Share links and the collect flag are built from it;
     * onPageChanged rebuilds it from page data, and collect updates copy it.
     */
    private var rankingItem: RankingItem? = null
    /**
     * Route flag passed through unchanged to every detail request.
     */
    private var fromAssetCollection = false
    /**
     * Tracks in-flight collect requests per rankingId; onMaterialCollectClick calls begin before a
     * request and finish in a finally block.
     */
    private val collectRequestState = RankingCollectRequestState()

    /**
     * Whether the collect button is shown and whether its click does anything;
     * refreshCollectionEligibility sets it.
     */
    private var isNormalUser by observable(false)

    /**
     * Lazy, so the API client and the modules are created on first use. created() touches bridge
     * first, through refreshCollectionEligibility.
     */
    private val repository by lazy { InspirationRepository(createApiClient()) }
    private val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify by lazy { acquireModule<NotifyModule>("KRNotifyModule") }

    /**
     * Configures a PageList: it records the ref, sizes the list to the page, turns scrolling off
     * while the visible image is being touched, and mirrors the pager's index event into
     * currentPageIndex. Each item is a page-sized box around an item-sized empty box.
     */
    private fun pageListBody(
        page: MaterialDetailPage,
        pageWidth: Float,
        pageHeight: Float,
        itemWidth: Float,
        itemHeight: Float,
        pageList: PageListView<*, *>,
    ) {
        with(pageList) {
            ref { page.pageListRef = it }
            attr {
                size(pageWidth, pageHeight)
                scrollEnable(!page.activeImageInteracting)
            }
            event {
                pageIndexDidChanged {
                    // The event payload is read as a JSONObject with an "index" key; a missing key
                    // gives optInt's default.
                    page.currentPageIndex = (it as JSONObject).optInt("index")
                }
            }
            vforIndex({ page.pageItems }) { _, _, _ ->
                View {
                    attr {
                        size(pageWidth, pageHeight)
                    }
                    View {
                        attr {
                            size(itemWidth, itemHeight)
                        }
                    }
                }
            }
        }
    }

    /**
     * Null when pageItems is empty or currentPageIndex is past its end, so share actions return
     * early instead of indexing.
     */
    private val currentPageItem: MaterialPageItemData?
        get() = pageItems.getOrNull(currentPageIndex)

    /**
     * Tries route sources in a fixed order and stops at the first that yields items: the
     * "|||"-joined rankingItemListStr, then the rankingItemList array, then a single rankingData
     * object, and finally an async lookup by shareKey. Only the page shown first gets its detail
     * fetched here.
     */
    override fun created() {
        super.created()
        // Runs before the route parameters are read, so the collect button's visibility starts
        // from the local user info without waiting for the network.
        refreshCollectionEligibility()
        val params = pager.pageData.params
        fromAssetCollection = params?.optBoolean("fromAssetCollection", false) ?: false
        // hasRankingData is used only by the log line below; the single-page branch reads
        // rankingData again on its own.
        val hasRankingData = !params?.optString("rankingData", "").isNullOrBlank()
        val rankingListStr = params?.optString("rankingItemListStr", "") ?: ""
        println("[MaterialDetailPage][created] hasRankingData=$hasRankingData, rankingListStr.length=${rankingListStr.length}, initialIndex=${params?.optInt("initialIndex", -1) ?: -1}, fromAssetCollection=$fromAssetCollection")

        // ==================== 多页模式（||| 分隔）====================
        val multiPageItems = ArrayList<RankingItem>()
        if (rankingListStr.isNotBlank()) {
            // For "A|||B|||C", each of the three parts is decoded separately; a part that fails is
            // logged and skipped, so the page count is the number of parts that decoded.
            rankingListStr.split("|||").forEach { entryStr ->
                try {
                    multiPageItems.add(json.decodeFromString(RankingItem.serializer(), entryStr))
                } catch (e: Exception) {
                    println("[MaterialDetailPage] |||解析失败: ...${entryStr.takeLast(40)}")
                }
            }
        }

        // Fallback: 读取 rankingItemList 数组
        if (multiPageItems.isEmpty()) {
            // Used only when the string form gave no items. Each array element is read as a JSON
            // string, and elements that fail to decode are dropped silently.
            val rankingListArray = params?.optJSONArray("rankingItemList")
            if (rankingListArray != null && rankingListArray.length() > 0) {
                for (i in 0 until rankingListArray.length()) {
                    try {
                        multiPageItems.add(
                            json.decodeFromString(
                                RankingItem.serializer(),
                                rankingListArray.optString(i, "") ?: "",
                            )
                        )
                    } catch (e: Exception) {
                        // 忽略无法解析的项
                    }
                }
            }
        }

        if (multiPageItems.isNotEmpty()) {
            // The requested start index is clamped to the decoded list, e.g. three items with
            // initialIndex 7 start at 2, and -1 starts at 0. multiPageItems is non-empty here, so
            // lastIndex is at least 0.
            val startIndex = (params?.optInt("initialIndex", 0) ?: 0).coerceIn(0, multiPageItems.lastIndex)
            currentPageIndex = startIndex
            rankingItem = multiPageItems[startIndex]
            pageItems.clear()
            pageItems.addAll(multiPageItems.map { MaterialPageItemData.fromRankingItem(it) })
            println("[MaterialDetailPage] ✅ 多页模式：共${multiPageItems.size}项，初始索引=$startIndex")
            // Only the start page is fetched now; other pages are fetched by onPageChanged when
            // first shown.
            fetchRankingDetail(multiPageItems[startIndex])
            return
        }

        // ==================== 单页模式 ====================
        var rankingJsonString = params?.optString("rankingData", "") ?: ""
        println("[MaterialDetailPage]  rankingJsonString :$rankingJsonString")
        if (rankingJsonString.isNotEmpty()) {
            try {
                // A decode failure leaves pageItems empty and moves on to the shareKey lookup, not
                // to the loading view alone.
                val rankingData = json.decodeFromString(RankingItem.serializer(), rankingJsonString)
                rankingItem = rankingData
                pageItems.clear()
                pageItems.add(MaterialPageItemData.fromRankingItem(rankingData))
                fetchRankingDetail(rankingData)
                return
            } catch (e: Exception) {
                println("[MaterialDetailPage] 路由参数解析失败")
                rankingItem = null
            }
        }
        // ==================== 降级读取 shareKey → 反查排行榜数据 ====================
        val shareKey = params?.optString("shareKey", "") ?: ""
        println("[MaterialDetailPage] Deep Link 场景: shareKey=$shareKey")

        // A blank shareKey, or a lookup that returns null, leaves pageItems empty, so the loading
        // view stays up.
        if (shareKey.isNotBlank()) {
            lifecycleScope.launch {
                // Suspends inside lifecycleScope; the result is applied only after that, so the
                // page can render its loading state first.
                val resolved = repository.getForwardRankingData(shareKey)
                if (resolved != null) {
                    rankingItem = resolved
                    pageItems.clear()
                    pageItems.add(MaterialPageItemData.fromRankingItem(resolved))
                    fetchRankingDetail(resolved)
                } else {
                    println("[MaterialDetailPage] ❌ shareKey 反查排行榜数据失败，显示空态")
                    rankingItem = null
                }
            }
        }
    }

    /**
     * Records a new collect state for rankingId and, if it is the visible page, copies it into
     * rankingItem. A blank id, or a value equal to the current state (map entry, else the item's
     * flag, else false), returns without changes, so repeated calls with the same value do not
     * rewrite the reactive map.
     */
    private fun updateMaterialCollectState(rankingId: String, liked: Boolean) {
        if (rankingId.isBlank()) return
        val old = collectStateMap[rankingId] ?: pageItems.firstOrNull { it.rankingId == rankingId }?.collect ?: false
        if (old == liked) return
        collectStateMap = collectStateMap + (rankingId to liked)
        if (currentPageItem?.rankingId == rankingId) {
            rankingItem = rankingItem?.copy(collect = liked)
        }
        println("[MaterialDetailPage] updateMaterialCollectState rankingId=$rankingId fromCollected=$old toCollected=$liked")
    }

    private fun refreshCollectionEligibility() {
        // Reads the cached user info synchronously so isNormalUser is right on first render. The
        // coroutine below then replaces it with the resolved value, which may flip the collect
        // button.
        val local = UserInfoHelper.getLocalUserInfoSync(bridge)
        isNormalUser = local.isNormalUser
        lifecycleScope.launch {
            val resolved = UserInfoHelper.getUserInfo(bridge, local)
            isNormalUser = resolved.isNormalUser
        }
    }

    /**
     * Resumes the visible video and its progress. If the duration is already known, the poll
     * restarts from the kept currentVideoTime; otherwise resetVideoProgress starts from zero with
     * the item's duration.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        isPageActive = true

        // Resume video autoplay for current page item
        val item = pageItems.getOrNull(currentPageIndex)
        if (item != null && item.assetType == "video") {
            videoUpdateAutoPlay(item.rankingId, true)
            // Resume polling if the duration is known, otherwise reset progress
            val isResume = totalVideoTime > 0f
            if (isResume) {
                startVideoPoll()
            } else {
                resetVideoProgress(item.durationSec)
            }
        }
        println("[MaterialDetailPage] pageDidAppear → isPageActive=true")
    }

    /** BasePager 生命周期：页面不可见 */
    override fun pageDidDisappear() {
        // Stops the poll chain before pausing, so no tick advances the time while the page is
        // hidden.
        super.pageDidDisappear()
        isPageActive = false

        // Pause video autoplay & stop polling for current page item
        stopVideoPoll()
        val item = pageItems.getOrNull(currentPageIndex)
        if (item != null && item.assetType == "video") {
            videoUpdateAutoPlay(item.rankingId, false)
        }
        println("[MaterialDetailPage] pageDidDisappear → isPageActive=false")
    }

    /**
     * Loads server detail for one item and merges it into pageItems and the per-rankingId maps. On
     * a null result, the page keeps its route data and cardDataMap gets no entry, so onPageChanged
     * will try again the next time this page is shown.
     */
    private fun fetchRankingDetail(item: RankingItem) {
        val isLoggedIn = bridge.isLoggedIn()
        val rankingId = item.rankingId
        println("[MaterialDetailPage] 开始请求排行榜详情: isLoggedIn=$isLoggedIn, rankingId=$rankingId")

        lifecycleScope.launch {
            val detailData = repository.getRankingDetailSuspend(
                isLoggedIn,
                item,
                fromAssetCollection,
            )
            if (detailData == null) {
                println("[MaterialDetailPage] 排行榜详情接口失败，使用基础数据")
                return@launch
            }

            // The item is looked up again by rankingId after the suspension, because the list may
            // have been replaced meanwhile; if the id is gone, the result is dropped.
            val index = pageItems.indexOfFirst { it.rankingId == rankingId }
            if (index < 0) return@launch

            val current = pageItems[index]
            val resolved = MaterialPageItemData.applyDetailData(current, detailData)
            pageItems[index] = resolved

            cardDataMap = cardDataMap + (rankingId to resolved.cardRows)
            collectStateMap = collectStateMap + (rankingId to detailData.collect)
            // Only items without a floating zone of their own take the one from detail, so a zone
            // passed in with the route always wins.
            if (current.floatingZone == null) {
                val apiFloatingZone = detailData.floatingZone
                if (apiFloatingZone != null) {
                    floatingZoneMap = floatingZoneMap + (rankingId to apiFloatingZone)
                }
            }
            if (detailData.brandName.isNotBlank() || detailData.brandImgUrl.isNotBlank()) {
                brandIntroMap = brandIntroMap + (rankingId to BrandIntro(detailData.brandName, detailData.brandImgUrl))
            }
            // rankingItem belongs to the visible page only, so detail for an off-screen page
            // updates only the maps.
            if (currentPageItem?.rankingId == rankingId) {
                rankingItem = rankingItem?.copy(collect = detailData.collect)
            }
            // Broadcasts the server's collect state to other pages on each successful detail load,
            // not only when the state changes.
            notify.postNotify(
                "miravik_inspiration_detail_collect_changed",
                buildInspirationDetailCollectChangedPayload(rankingId, detailData.collect),
            )

            println("[MaterialDetailPage] ✅ 排行榜详情加载完成: rankingId=$rankingId, idx=$index, cardRows=${resolved.cardRows.size}, apiDuration=${detailData.video?.duration}, externalFloatingZone=${current.floatingZone != null}, apiFloatingZone=${detailData.floatingZone != null}, brandName=${detailData.brandName}, brandImgUrl=${detailData.brandImgUrl.take(20)}, brandIntroMap.size=${brandIntroMap.size}")
        }
    }

    /** 当前激活图片的初始缩放是否已记录 */
    private var activeImageInitialScaleCaptured: Boolean = false

    /** 当前激活页面是否处于放大锁定态 */
    internal val isActiveImageZoomLocked: Boolean
        get() {
            // Locked means zoomed past the starting scale or pinching with two or more fingers.
            // For example, with a captured start scale of 1.6, a scale of 1.6 is not locked but
            // 2.0 is; a scale of 1.0 is unlocked unless two pointers are down.
            val dynamicZoom = activeImageScale > 1.01f
            val isInitialZoom = abs(activeImageScale - activeImageInitialScale) <= 0.01f
            val multiTouchEditing = activeImageInteracting && activeImagePointerCount >= 2
            return (dynamicZoom && !isInitialZoom) || multiTouchEditing
        }

    // ─── 翻页逻辑 ────────────────────────────────────────────────────────────

    /**
     * 翻页回调。
     * @param index 滑动落点的 item 下标
     */
    internal fun onPageChanged(index: Int) {
        // Switches the video, zoom and progress state over to the page at index, then rebuilds
        // rankingItem from that page's data. Reporting the same index again does nothing.
        println("[MaterialDetailPage] onPageChanged: oldIndex=$currentPageIndex, newIndex=$index, total=${pageItems.size}")
        if (index == currentPageIndex) return

        // 停止离开的旧视频
        val oldData = pageItems.getOrNull(currentPageIndex)
        if (oldData?.assetType == "video") {
            videoUpdateAutoPlay(oldData.rankingId, false)
            println("[MaterialDetailPage][video] 停止播放 rankingId=${oldData.rankingId}")
        }

        currentPageIndex = index
        // Each page starts unzoomed, so a zoom left on the previous page cannot keep the new
        // page's scroll lock.
        resetActiveImageZoomState()

        val newData = pageItems.getOrNull(index) ?: return
        // Progress is reset to the new item's duration before autoplay, so the bar starts at zero;
        // an index past the end returns before this, with the old video already stopped.
        resetVideoProgress(newData.durationSec)

        if (newData.assetType == "video" && isPageActive) {
            videoUpdateAutoPlay(newData.rankingId, true)
            println("[MaterialDetailPage][video] 开始播放 rankingId=${newData.rankingId}")
        }
        println("[MaterialDetailPage] onPageChanged: rankingId=${newData.rankingId}, isDetailLoaded=${newData.isDetailLoaded}")
        // Built from page data instead of reusing the route RankingItem, and carrying the merged
        // collect state, so share and collect work on whatever page is visible.
        rankingItem = RankingItem(
            title = newData.title,
            rankingId = newData.rankingId,
            creativeId = newData.creativeId,
            creativeType = newData.creativeType,
            creativeTemplateId = newData.creativeTemplateId,
            rankingDate = newData.rankingDate,
            collect = resolveMaterialCollectState(newData),
            forwardCount = newData.forwardCount,
        )
        // 缓存中没有该页的 CreativeCardData 时才加载详情
        if (cardDataMap[newData.rankingId] == null) {
            println("[MaterialDetailPage] 翻页加载详情: rankingId=${rankingItem!!.rankingId}")
            // rankingItem was assigned just above from newData, so the !! refers to that fresh
            // value.
            fetchRankingDetail(rankingItem!!)
        }
    }

    /**
     * The confirmed map entry wins over the item's flag, e.g. an item with collect=false toggled
     * on here reads true until the map changes again.
     */
    private fun resolveMaterialCollectState(data: MaterialPageItemData): Boolean {
        return collectStateMap[data.rankingId] ?: data.collect
    }

    private fun materialCollectIconName(data: MaterialPageItemData): String {
        val isCollected = resolveMaterialCollectState(data)
        return if (isCollected) "collect-active.png" else "collect.png"
    }

    /**
     * Toggles collect for one item in order: user check, id and date check, in-flight guard,
     * login, identity, request, then state update and two notifications. Each failed check shows a
     * toast or just returns, and finish always runs once begin has succeeded.
     */
    private fun onMaterialCollectClick(data: MaterialPageItemData, isCollected: Boolean) {
        if (!isNormalUser) return
        val rankingId = data.rankingId.trim()
        if (rankingId.isBlank()) {
            bridge.toast("操作失败，请稍后重试")
            return
        }
        val rankingDate = data.rankingDate.trim()
        // Returns before the in-flight guard, so a missing date never leaves a request marked as
        // running.
        if (!RankingCollectActionStateHelper.hasRequiredDate(rankingDate, requireReceiveDate = true)) {
            println("[MaterialDetailPage] 收藏失败: rankingDate 为空 rankingId=$rankingId")
            bridge.toast("信息加载中，请稍后重试")
            return
        }
        // A second tap while a request for the same rankingId is running is ignored rather than
        // queued.
        if (!collectRequestState.begin(rankingId)) {
            println("[MaterialDetailPage] 收藏请求进行中，忽略重复点击 rankingId=$rankingId")
            return
        }
        lifecycleScope.launch {
            try {
                // If the user declines to log in, the coroutine ends here and the finally block
                // still releases the guard.
                val authenticated = UserInfoHelper.ensureLoggedIn(bridge, "")
                if (!authenticated) return@launch
                val identity = UserInfoHelper.getLocalCollectIdentity(bridge)
                if (!RankingCollectActionStateHelper.hasValidIdentity(identity)) {
                    println("[MaterialDetailPage] 收藏失败: 缺少用户身份 rankingId=$rankingId")
                    bridge.toast("登录信息获取失败，请稍后重试")
                    return@launch
                }
                // The target state is the opposite of the state shown when the user tapped, which
                // the caller passes in as isCollected.
                val nextCollect = !isCollected
                val result = repository.setRankingCollect(
                    RankingCollectRequest(
                        rankingId = rankingId,
                        creativeType = materialCollectCreativeType(data),
                        collect = nextCollect,
                        dayAggregation = 7,
                        date = rankingDate,
                        userId = identity.userId,
                    ),
                )
                // On failure, the server message is shown if it is non-blank, otherwise a generic
                // text chosen by the direction of the toggle; no local state changes.
                if (!result.success) {
                    bridge.toast(result.message.ifBlank { if (nextCollect) "收藏失败" else "取消收藏失败" })
                    return@launch
                }
                val resolvedCollect = RankingCollectActionStateHelper.stateAfterResult(
                    current = isCollected,
                    updated = nextCollect,
                    applyUpdate = result.success,
                )
                // Updated locally, then broadcast on the detail channel, then on the asset-home
                // channel, so listeners see the same resolved value.
                updateMaterialCollectState(rankingId, resolvedCollect)
                notify.postNotify(
                    "miravik_inspiration_detail_collect_changed",
                    buildInspirationDetailCollectChangedPayload(rankingId, resolvedCollect),
                )
                notifyAssetHomeCollectionChanged(data, resolvedCollect)
            } finally {
                collectRequestState.finish(rankingId)
            }
        }
    }

    /**
     * Tells the asset home page to refresh its collection tab for this item's media kind; an
     * uncollect also asks for the item to be removed from the current tab.
     */
    private fun notifyAssetHomeCollectionChanged(data: MaterialPageItemData, collected: Boolean) {
        notify.postNotify(
            "miravik_asset_home_navigate",
            buildAssetHomeNavigatePayload(
                action = if (collected) "collection_collected" else "collection_uncollected",
                assetId = data.rankingId,
                topTab = AssetHomeTopTab.COLLECTION.key,
                mediaTab = assetHomeCollectionMediaTabFor(data).key,
                forceRefresh = true,
                removeFromCurrentTab = !collected,
            ),
        )
    }

    /**
     * Video items whose template id is in WX_CHANNELS_FEED_TEMPLATE_IDS go to the WX_CHANNELS_FEED
     * tab, other videos to VIDEO, and everything else to IMAGE.
     */
    private fun assetHomeCollectionMediaTabFor(data: MaterialPageItemData): AssetHomeMediaTab {
        return when {
            data.assetType == "video" && data.creativeTemplateId in WX_CHANNELS_FEED_TEMPLATE_IDS ->
                AssetHomeMediaTab.WX_CHANNELS_FEED
            data.assetType == "video" -> AssetHomeMediaTab.VIDEO
            else -> AssetHomeMediaTab.IMAGE
        }
    }

    /**
     * Uses the item's creativeType when it is non-blank, otherwise derives a type from assetType.
     */
    private fun materialCollectCreativeType(data: MaterialPageItemData): String {
        return data.creativeType.ifBlank {
            if (data.assetType == "video") "CREATIVE_TYPE_VIDEO" else "CREATIVE_TYPE_IMAGE"
        }
    }

    /**
     * Applies a zoom report only when it comes from the visible page, so off-screen views cannot
     * change the lock. The first report whose scale differs from 1 by more than 0.01 is kept as
     * the start scale; a 9:16 view starting at 1.61 makes 1.61 the unlocked scale.
     */
    private fun updateActiveImageZoomState(rankingId: String, state: ZoomableImageMaterialViewState) {
        val activeData = pageItems.getOrNull(currentPageIndex)
        if (activeData?.rankingId != rankingId) return
        if (!activeImageInitialScaleCaptured && abs(state.scale - 1f) > 0.01f) {
            activeImageInitialScale = state.scale
            activeImageInitialScaleCaptured = true
            println("[MaterialDetailPage][zoomLock] capture initialScale=$activeImageInitialScale for rankingId=${activeData.rankingId}")
        }
        activeImageScale = state.scale
        activeImageInteracting = state.isInteracting
        activeImagePointerCount = state.pointerCount
        println(
            "[MaterialDetailPage][zoomLock] scale=$activeImageScale initial=$activeImageInitialScale " +
                "interacting=$activeImageInteracting ptr=$activeImagePointerCount locked=$isActiveImageZoomLocked",
        )
    }

    /**
     * Clears the captured flag as well, so the next page's first non-1 scale is captured afresh.
     */
    private fun resetActiveImageZoomState() {
        activeImageScale = 1f
        activeImageInitialScale = 1f
        activeImageInitialScaleCaptured = false
        activeImageInteracting = false
        activeImagePointerCount = 0
        println("[MaterialDetailPage][zoomLock] reset state")
    }

    /**
     * The panel opens only after ensureLoggedIn succeeds; a declined login leaves it closed.
     */
    private fun openSharePanel() {
        lifecycleScope.launch {
            val authenticated = UserInfoHelper.ensureLoggedIn(bridge, "")
            if (!authenticated) return@launch
            isSharePanelVisible = true
        }
    }

    // ====== 分享操作 ======

    private fun onShareWechat() {
        // Closes the panel, then builds a share link for the visible ranking and hands a webpage
        // share to the bridge. Both the current item and rankingItem must be present, otherwise it
        // returns after hiding the panel.
        println("[MaterialDetailPage] 分享到微信")
        isSharePanelVisible = false

        val item = currentPageItem ?: return
        val ranking = rankingItem ?: return

        // 主图：多图取主图(index=4)，其他为 mediaUrl
        val shareImageUrl = if (item.isNineGrid && item.nineGridImageUrls.size >= 5) {
            // Needs at least five grid URLs; a blank fifth URL falls back to mediaUrl, as do all
            // non-grid items.
            item.nineGridImageUrls[4].ifBlank { null } ?: item.mediaUrl
        } else {
            item.mediaUrl
        }

        lifecycleScope.launch {
            // 1. 获取转发链接
            val forwardUrl = repository.createForwardLink(
                forwardMethod = "wechat", rankingId = ranking.rankingId,
                creativeId = ranking.creativeId, creativeType = ranking.creativeType,
                rankingDate = ranking.rankingDate
            )

            // 2. 调用微信分享
            if (forwardUrl.isNullOrBlank()) {
                bridge.toast("分享链接生成失败")
                return@launch
            }
            // A blank item title falls back to the fixed title text for the description; scene
            // selects the share target.
            val shareParams = JSONObject().apply {
                put("type", "webpage")
                put("url", forwardUrl)
                put("title", "我在灵感工坊给你分享了一个创意素材，快来看看")
                put("description", item.title.ifBlank { "我在灵感工坊给你分享了一个创意素材，快来看看" })
                put("thumbImage", shareImageUrl)
                put("scene", "session")
            }
            val shareResult = bridge.shareToWeChat(shareParams)

            println("onShareWechat: $shareResult")
            // The bridge result goes through handleActionFailure, and its boolean is reported as
            // the share outcome whether the share succeeded, failed or was cancelled.
            val shared = UserInfoHelper.handleActionFailure(bridge, shareResult,
                "服务器连接失败，请稍后重试", "已取消分享")
            InspirationTracker.reportShare(bridge, assetId = ranking.creativeId,
                scene = "session", success = shared, source = "ranking")
        }
    }

    /**
     * Same flow as onShareWechat, with the "moments" forward method and the "timeline" scene.
     */
    private fun onShareMoment() {
        println("[MaterialDetailPage] 分享到朋友圈")
        isSharePanelVisible = false

        val item = currentPageItem ?: return
        val ranking = rankingItem ?: return

        val shareImageUrl = if (item.isNineGrid && item.nineGridImageUrls.size >= 5) {
            item.nineGridImageUrls[4].ifBlank { null } ?: item.mediaUrl
        } else {
            item.mediaUrl
        }

        lifecycleScope.launch {
            val forwardUrl = repository.createForwardLink(
                forwardMethod = "moments", rankingId = ranking.rankingId,
                creativeId = ranking.creativeId, creativeType = ranking.creativeType,
                rankingDate = ranking.rankingDate
            )

            if (forwardUrl.isNullOrBlank()) {
                bridge.toast("分享链接生成失败")
                return@launch
            }
            val shareParams = JSONObject().apply {
                put("type", "webpage")
                put("url", forwardUrl)
                put("title", "我在灵感工坊给你分享了一个创意素材，快来看看")
                put("description", item.title.ifBlank { "我在灵感工坊给你分享了一个创意素材，快来看看" })
                put("thumbImage", shareImageUrl)
                put("scene", "timeline")
            }
            val shareResult = bridge.shareToWeChat(shareParams)

            println("onShareMoment: $shareResult")
            val shared = UserInfoHelper.handleActionFailure(bridge, shareResult,
                "服务器连接失败，请稍后重试", "已取消分享")
            InspirationTracker.reportShare(bridge, assetId = ranking.creativeId,
                scene = "timeline", success = shared, source = "ranking")
        }
    }

    /**
     * Needs only rankingItem. It copies a fixed sentence followed by the forward URL, and shows a
     * toast on both success and failure.
     */
    private fun onCopyLink() {
        println("[MaterialDetailPage] 复制链接")
        isSharePanelVisible = false
        val ranking = rankingItem ?: return

        lifecycleScope.launch {
            val forwardUrl = repository.createForwardLink(
                forwardMethod = "share_link", rankingId = ranking.rankingId,
                creativeId = ranking.creativeId, creativeType = ranking.creativeType,
                rankingDate = ranking.rankingDate
            )

            if (forwardUrl.isNullOrBlank()) {
                bridge.toast("复制链接失败")
            } else {
                bridge.copyToPasteboard("我在灵感工坊给你分享了一个创意素材，快来看看：${forwardUrl}")
                bridge.toast("已复制分享内容")
            }
        }
    }

    // ====== 页面构建 ======

    private fun buildPageList(
        pageWidth: Float,
        pageHeight: Float,
        sideWidth: Float,
        statusBarHeight: Float,
        pageList: PageListView<PageListAttr, PageListEvent>,
    ) {
        // The attr, event and item renderer classes receive this page, so they can read its
        // reactive fields.
        pageList.attr(MaterialDetailPagePageListAttr(pageWidth, pageHeight, this))
        pageList.event(MaterialDetailPagePageListEvent(this))
        pageList.vforIndex({ pageItems }, MaterialDetailPageItemRenderer(this, pageWidth, sideWidth, pageHeight, statusBarHeight))
    }

    /**
     * Lays out the black root: a loading view or the content, then the share panel, the card sheet
     * and the top overlay. Share and sheet use zIndex 150, above the overlay's 100.
     */
    override fun body(): ViewBuilder {
        return {
            attr { backgroundColor(Color.BLACK) }

            val statusBarHeight = pager.pageData.statusBarHeight
            val pageWidth = pager.pageData.pageViewWidth
            // Card width for three cards with 16 pt margins and 8 pt gaps, e.g. a 375 pt page
            // gives (375 - 48) / 3 = 109 pt. The value travels as renderPageItem's mediaHeight and
            // ends up as renderCardGrid's gridWidthParam.
            val sideWidth = (pageWidth - 32 - 16) / 3f
            val pageHeight = pager.pageData.pageViewHeight

            // Stays on screen until created() or a later callback adds an item; a failed route
            // parse keeps it there.
            vif({ pageItems.isEmpty() }) {
                View {
                    attr {
                        flex(1f)
                        allCenter()
                        backgroundColor(Color(0xFF111111))
                    }
                    Text { attr { text("加载中..."); fontSize(15f); color(Color(255, 255, 255, 0.5f)) } }
                }
            }
            velse {
                println("[MaterialDetailPage][body] 渲染模式=${if (pageItems.size <= 1) "单页" else "多页 PageList"}, pageItems.size=${pageItems.size}, pageHeight=$pageHeight, contentHeight=${pageHeight}")
                // 单页或多页
                vif({ pageItems.size <= 1 }) {
                    // pageItems is non-empty here because the empty case shows the loading view,
                    // so size <= 1 means exactly one item; it is drawn again once its detail replaces it.
                    vbind({ pageItems.first() }) {
                        renderPageItem(pageItems.first(), pageWidth, sideWidth, pageHeight, statusBarHeight)()
                    }
                }
                velse {
                    PageList {
                        ref { pageListRef = it }
                        buildPageList(pageWidth, pageHeight, sideWidth, statusBarHeight, this)
                    }
                }
            }

            // 分享面板（复用统一组件 ArtworkSharePanel，通过 visible 绑定控制显隐）
            ArtworkSharePanel {
                attr {
                    title = "分享"
                    zIndex = 150
                    showActionSheet = { isSharePanelVisible }
                }
                event { handleSharePanelEvent(this) }
            }

            // 卡片选择面板
            MaterialCardSheet {
                // The sheet's attributes are rebuilt from the visible page, so its rows follow
                // page changes.
                buildCardSheet(pageWidth, sideWidth, this)
            }

            // 顶部状态栏
            View { buildStatusBar(statusBarHeight, this) }
        }
    }

    // ================================================================
    // 分享面板绑定
    // ================================================================

    private fun handleSharePanelEvent(panel: ArtworkSharePanelViewEvent) {
        // Each action hides the panel itself, so only close needs to clear the flag here.
        panel.onClose { isSharePanelVisible = false }
        panel.onShareWechat { onShareWechat() }
        panel.onShareMoment { onShareMoment() }
        panel.onCopyLink { onCopyLink() }
    }

    // ================================================================
    // 更多面板绑定
    // ================================================================

    private fun buildCardSheet(
        pageWidth: Float,
        cardW: Float,
        sheet: MaterialCardSheetView,
    ) {
        sheet.attr { sheet.bindMoreSheetAttr(this@MaterialDetailPage, pageWidth, cardW, this) }
        sheet.event { sheet.bindMoreSheetEvent(this@MaterialDetailPage, this) }
    }

    /**
     * Fills the more sheet from the visible page: the title as prompt text, and card rows taken
     * from cardDataMap first, then the item's own rows, else an empty list; with no item, both are
     * empty.
     */
    private fun MaterialCardSheetView.bindMoreSheetAttr(
        pg: MaterialDetailPage,
        pageWidth: Float,
        cardW: Float,
        a: MaterialCardSheetViewAttr,
    ) {
        a.title = "更多"
        a.zIndex = 150
        a.showActionSheet = { pg.isMorePanelVisible }
        val item = pg.pageItems.getOrNull(pg.currentPageIndex)
        a.promptText = item?.title ?: ""
        a.cardRows = if (item != null) pg.cardDataMap[item.rankingId] ?: item.cardRows ?: emptyList() else emptyList()
        a.pageVWidth = pageWidth
        a.cardWidth = cardW
    }

    /**
     * Only closing is handled; the sheet raises no other event that this page uses.
     */
    private fun MaterialCardSheetView.bindMoreSheetEvent(pg: MaterialDetailPage, event: MaterialCardSheetViewEvent) {
        event.onClose { pg.isMorePanelVisible = false }
    }

    // ================================================================
    // 顶部覆盖层绑定
    // ================================================================

    private fun DivView.buildStatusBar(topInset: Float, overlay: DivView) {
        // The overlay spans the status bar plus a 48 pt bar and fades from 40% dark at the top to
        // transparent at the bottom, so icons stay readable over any media.
        overlay.attr { bindOverlayAttr(topInset, a = this) }
        overlay.View { bindBackdropView(topInset, this) }
        overlay.View { bindTopBarView(this) }
    }

    private fun DivAttr.bindOverlayAttr(topInset: Float, a: DivAttr) {
        a.positionAbsolute()
        a.top(0f)
        a.left(0f)
        a.right(0f)
        // For example, a 44 pt status bar gives a 92 pt overlay.
        a.height(topInset + 48f)
        a.zIndex(100)
        a.backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(Color(17, 17, 17, 0.4f), 0f),
            ColorStop(Color(17, 17, 17, 0f), 1f),
        )
    }

    private fun DivView.bindBackdropView(topInset: Float, backdrop: DivView) {
        backdrop.attr { bindBackdropAttr(topInset, this) }
    }

    private fun DivAttr.bindBackdropAttr(topInset: Float, attr: DivAttr) {
        // A transparent spacer of status bar height that pushes the 48 pt top bar below the system
        // status bar.
        attr.height(topInset)
        attr.backgroundColor(Color.TRANSPARENT)
    }

    private fun DivView.bindTopBarView(topBar: DivView) {
        topBar.attr { bindTopBarAttr(this) }
        topBar.View { bindBackButtonView(this) }
        topBar.Text { bindTitleTextView(this) }
        topBar.View { bindSpacerView(this) }
    }

    /**
     * The top bar holds back button, title and spacer in that order; equal 24 pt ends keep the
     * title centred.
     */
    private fun DivAttr.bindTopBarAttr(attr: DivAttr) {
        attr.height(48f)
        attr.flexDirectionRow()
        attr.alignItemsCenter()
        attr.paddingLeft(16f)
        attr.paddingRight(16f)
        attr.backgroundColor(Color.TRANSPARENT)
    }

    private fun DivView.bindBackButtonView(backBtn: DivView) {
        backBtn.attr { bindBackButtonAttr(this) }
        backBtn.event { bindBackButtonEvent(this) }
        backBtn.Image { bindBackImageView(this) }
    }

    private fun DivAttr.bindBackButtonAttr(attr: DivAttr) {
        attr.width(24f)
        attr.height(24f)
        attr.justifyContentCenter()
        attr.alignItemsCenter()
    }

    private fun DivEvent.bindBackButtonEvent(event: DivEvent) {
        event.click { bindBackButtonClick(event, it) }
    }

    private fun bindBackButtonClick(event: DivEvent, it: ClickParams) {
        // Uses the pager of the click event to find the router module and closes the whole page.
        val router = event.pager.acquireModule<RouterModule>("KRRouterModule")
        router.closePage()
    }

    private fun ImageView.bindBackImageView(backIcon: ImageView) {
        backIcon.attr { bindBackImageAttr(this) }
    }

    private fun ImageAttr.bindBackImageAttr(attr: ImageAttr) {
        attr.width(10f)
        attr.height(16f)
        attr.src(ImageUri.commonAssets("artwork_detail_back.png"))
        attr.resizeContain()
    }

    private fun TextView.bindTitleTextView(titleText: TextView) {
        titleText.attr { bindTitleTextAttr(this) }
    }

    private fun TextAttr.bindTitleTextAttr(titleText: TextAttr) {
        titleText.flex(1f)
        // The title is always an empty string; the text view only takes up the centre slot.
        titleText.text("")
        titleText.fontSize(17f)
        titleText.fontWeightMedium()
        titleText.color(Color(255, 255, 255, 0.8f))
        titleText.textAlignCenter()
    }

    private fun DivView.bindSpacerView(backBtnSpacer: DivView) {
        backBtnSpacer.attr { bindSpacerAttr(this) }
    }

    private fun DivAttr.bindSpacerAttr(attr: DivAttr) {
        // Same 24 x 24 size as the back button, which keeps the flex-1 title centred.
        attr.width(24f)
        attr.height(24f)
    }

    // ================================================================
    // 页面条目渲染
    // ================================================================

    internal fun renderPageItem(
        data: MaterialPageItemData,
        screenWidth: Float,
        mediaHeight: Float,
        screenHeight: Float,
        bottomPadding: Float,
    ): (ViewContainer<*, *>.() -> Unit) = {
        val is9x16 = data.ratioType == "9:16"
        println("[MaterialDetailPage][renderPageItem] rankingId=${data.rankingId} ratioType=${data.ratioType} is9x16=$is9x16 screenH=$screenHeight")
        View {
            // Builds one full-page item: media, right-hand actions, bottom area, plus a progress
            // bar for videos and a brand row for finder items. ratioType "9:16" selects the
            // zoomable 303 x 504 layouts in renderMediaArea; every other ratio gets the full-width
            // media view.
            attr {
                width(screenWidth)
                height(screenHeight)
                backgroundColor(Color(0xFF111111))
            }
            // Only one of these two conditions can hold, so media is drawn at most once; a grid
            // without URLs, or a non-grid item without mediaUrl, draws no media.
            vif({ data.isNineGrid && data.nineGridImageUrls.isNotEmpty() }) {
                renderMediaArea(data, screenWidth, screenHeight, !is9x16).invoke(this)
            }
            vif({ !data.isNineGrid && data.mediaUrl.isNotBlank() }) {
                renderMediaArea(data, screenWidth, screenHeight, !is9x16).invoke(this)
            }
            renderRightActionArea(data).invoke(this)
            // The values passed on here are the card width from body() as pageHeight and the 9:16
            // flag as isActive.
            renderBottomArea(data, screenWidth, mediaHeight, is9x16).invoke(this)
            vif({ data.assetType == "video" }) {
                renderVideoProgressBar(data, screenWidth).invoke(this)
            }
            vif({ isFinderVideoMode(data) }) {
                renderFinderChannelIntro(data).invoke(this)
            }
        }
    }

    /**
     * Sets the action column's bottom from the fixed heights of the blocks below it. A video gives
     * 56 + 12 + 84 = 152, then + 80 = 232 pt; an image gives 42 + 12 + 84 + 80 = 218 pt.
     */
    private fun renderRightActionArea(
        item: MaterialPageItemData,
    ): (ViewContainer<*, *>.() -> Unit) = {
        val videoProgressHeight = if (item.assetType == "video") 56f else 42f
        val videoProgressBottomOffset = 12f
        val authorBlockHeight = 84f
        val actionTailHeight = videoProgressHeight + videoProgressBottomOffset + authorBlockHeight
        val rightActionBottom = actionTailHeight + 32f + 48f
        View {
            attr {
                positionAbsolute()
                right(16f)
                bottom(rightActionBottom)
                width(44f)
                height(156f)
                zIndex(3)
                alignItemsCenter()
            }
            // Hidden for users who are not normal users, which leaves only the forward button in
            // the column.
            vif({ isNormalUser }) {
                View {
                    attr {
                        width(44f)
                        height(70f)
                        alignItemsCenter()
                        marginBottom(16f)
                    }
                    event {
                        click {
                            // The state is read at tap time, so the toggle starts from the latest
                            // confirmed value, not the one at render.
                            val currentCollected = resolveMaterialCollectState(item)
                            onMaterialCollectClick(item, currentCollected)
                        }
                    }
                    View {
                        attr { buildCollectContainerAttr(this) }
                        buildCollectIcon(item)
                    }
                    buildCollectLabel()
                }
            }
            buildForwardButton(item)
        }
    }

    private fun renderMediaArea(
        data: MaterialPageItemData,
        pageWidth: Float,
        screenHeight: Float,
        showMediaArea: Boolean,
    ): ViewBuilder {
        return {
            // showMediaArea is false only for 9:16 items. Those go to the zoomable video or the
            // contained image branch, each sized to the 303 x 504 box.
            if (showMediaArea) {
                View {
                    attr {
                        width(pageWidth)
                        flex(1f)
                        alignItemsCenter()
                        justifyContentCenter()
                        paddingBottom(100f)
                    }
                    if (data.isNineGrid && data.nineGridImageUrls.isNotEmpty()) {
                        NineGridPreviewPanel {
                            attr {
                                imageUrls = data.nineGridImageUrls
                                this.pageWidth = pageWidth
                                showComposedThumbnail = true
                            }
                        }
                    } else if (data.mediaUrl.isNotBlank()) {
                        if (data.assetType == PLAYABLE_ASSET_TYPE_VIDEO) {
                            val activeRankingId = pageItems.getOrNull(currentPageIndex)?.rankingId
                            // Captured when the item is built; later changes arrive through
                            // videoUpdateAutoPlay on the stored ref, not through this attribute.
                            val videoAutoPlay = data.rankingId == activeRankingId && isPageActive
                            MaterialResourceView {
                                ref {
                                    // Registers the view under its rankingId, so the video helpers
                                    // and blur targets can reach it after page changes.
                                    mediaViewRefs[data.rankingId] = it
                                    rememberMediaNativeRef(data.rankingId, it.nativeRef)
                                }
                                attr {
                                    assetType = data.assetType
                                    mediaUrl = data.mediaUrl
                                    thumbUrl = data.thumbUrl
                                    videoUrl = data.videoUrl
                                    this.videoAutoPlay = videoAutoPlay
                                    videoPreload = false
                                    mediaWidth = data.mediaWidth
                                    mediaHeight = data.mediaHeight
                                    ratioType = data.ratioType
                                    this.pageWidth = pageWidth
                                    this.screenHeight = screenHeight
                                    durationSec = data.durationSec
                                    isFullScreen = false
                                }
                                event {
                                    onPlaying {
                                        println("[MaterialDetailPage] ▶️ onPlaying（非全屏）→ onVideoPlaying")
                                        onVideoPlaying()
                                    }
                                    onPaused {
                                        println("[MaterialDetailPage] ⏸️ onPaused（非全屏）→ isVideoPaused = true")
                                        // Scrubbing pauses the player on purpose, so that pause
                                        // must not mark the video as user-paused.
                                        if (isProgressDragging) return@onPaused
                                        isVideoPaused = true
                                    }
                                }
                            }
                        } else {
                            ZoomableImageMaterialView {
                                attr {
                                    positionAbsolute()
                                    top(0f)
                                    left(0f)
                                    right(0f)
                                    bottom(0f)
                                    this.imageUrl = data.mediaUrl
                                    this.placeholderSrc = data.thumbUrl
                                    resizeContain = true
                                    // Scale is limited to 1-4x, so the zoom lock can only start
                                    // above 1.01.
                                    minScale = 1f
                                    maxScale = 4f
                                }
                                event {
                                    onZoomStateChanged { state ->
                                        updateActiveImageZoomState(data.rankingId, state)
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (data.assetType == PLAYABLE_ASSET_TYPE_VIDEO) {
                // Builds the box-sized zoomable video with its computed start scale; whether it
                // autoplays is decided here in the same way as in the full-width branch.
                val zoomConfig = computeNineSixteenImageZoomConfig(data, pageWidth, screenHeight)
                val activeRankingId = pageItems.getOrNull(currentPageIndex)?.rankingId
                val videoAutoPlay = data.rankingId == activeRankingId && isPageActive
                View {
                    attr {
                        width(pageWidth)
                        flex(1f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    View {
                        attr { applyZoomableVideoAttr(this) }
                        ZoomableVideoView {
                            renderZoomableVideo(data, videoAutoPlay, zoomConfig, this)
                        }
                    }
                }
            } else {
                // Non-video 9:16 items: grid preview or a zoomable image inside the 303 x 504 box.
                val zoomConfig = computeNineSixteenImageZoomConfig(data, pageWidth, screenHeight)
                View {
                    renderNineSixteenImage(pageWidth, data, zoomConfig, this)
                }
            }
        }
    }

    /**
     * Share entry: a tap opens the share panel after the login check, and the count shows
     * forwardCount, or "0" when that is blank.
     */
    private fun ViewContainer<*, *>.buildForwardButton(data: MaterialPageItemData) {
        View {
            attr {
                width(44f)
                height(70f)
                alignItemsCenter()
            }
            event {
                click {
                    openSharePanel()
                }
            }
            View {
                attr {
                    width(44f)
                    height(44f)
                    marginBottom(4f)
                    allCenter()
                }
                Image {
                    attr {
                        src(ImageUri.commonAssets("artwork_detail_share.png"))
                        width(30f)
                        height(27f)
                        resizeContain()
                    }
                }
            }
            Text {
                attr {
                    text(data.forwardCount.ifBlank { "0" })
                    fontSize(15f)
                    lineHeight(22f)
                    fontFamily("OD-number")
                    color(Color.WHITE)
                    textAlignCenter()
                }
            }
        }
    }

    private fun buildCollectContainerAttr(attr: DivAttr) {
        attr.width(44f)
        attr.height(44f)
        attr.marginBottom(4f)
        attr.allCenter()
    }

    private fun ViewContainer<*, *>.buildCollectIcon(item: MaterialPageItemData) {
        Image {
            attr {
                src(ImageUri.commonAssets(materialCollectIconName(item)))
                width(36f)
                height(36f)
                resizeContain()
            }
        }
    }

    private fun ViewContainer<*, *>.buildCollectLabel() {
        Text {
            attr {
                text("收藏")
                fontSize(15f)
                lineHeight(22f)
                fontFamily("OD-number")
                color(Color.WHITE)
                textAlignCenter()
            }
        }
    }

    private fun applyZoomableVideoAttr(attr: com.tencent.kuikly.core.views.DivAttr) {
        // Fixed 303 x 504 box that computeNineSixteenImageZoomConfig fits the media into.
        attr.width(303f)
        attr.height(504f)
    }

    private fun renderZoomableVideo(
        data: MaterialPageItemData,
        autoPlay: Boolean,
        config: NineSixteenImageZoomConfig,
        view: ZoomableVideoView,
    ) {
        // Registers the zoomable video ref. videoUpdateAutoPlay, videoSeekTo and
        // videoTogglePlayPause try these refs before mediaViewRefs.
        view.ref(view) { viewRef ->
            videoZoomRefs[data.rankingId] = viewRef
            rememberMediaNativeRef(data.rankingId, viewRef.nativeRef)
        }
        view.attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            videoUrl = data.videoUrl
            thumbUrl = data.thumbUrl
            mediaUrl = data.mediaUrl
            assetType = "video"
            videoAutoPlay = autoPlay
            videoPreload = false
            mediaWidth = data.mediaWidth
            mediaHeight = data.mediaHeight
            ratioType = data.ratioType
            durationSec = data.durationSec
            minScale = 1f
            maxScale = 4f
            displayWidth = config.displayWidth
            displayHeight = config.displayHeight
            initialScale = config.initialScale
        }
        view.event {
            // Zoom reports take the same path as images, so a zoomed video also locks paging.
            onZoomStateChanged { state -> updateActiveImageZoomState(data.rankingId, state) }
            onPlaying {
                println("[MaterialDetailPage] ▶️ onPlaying（9:16缩放视频）→ onVideoPlaying")
                onVideoPlaying()
            }
            onPaused {
                println("[MaterialDetailPage] ⏸️ onPaused（9:16缩放视频）→ isVideoPaused = true")
                // Same drag guard as the full-width video: pauses caused by scrubbing are not
                // recorded.
                if (isProgressDragging) {
                    return@onPaused
                }
                isVideoPaused = true
            }
        }
    }

    private fun renderNineSixteenImage(containerWidth: Float, data: MaterialPageItemData, config: NineSixteenImageZoomConfig, view: DivView) {
        view.attr {
            width(containerWidth)
            flex(1f)
            alignItemsCenter()
            justifyContentCenter()
        }
        view.View {
            attr {
                // Matches the 303 x 504 box in applyZoomableVideoAttr and the max size used by
                // computeNineSixteenImageZoomConfig.
                width(303f)
                height(504f)
            }
            when {
                // A grid item with URLs wins over mediaUrl; an item with neither leaves the box
                // empty.
                data.isNineGrid && data.nineGridImageUrls.isNotEmpty() -> {
                    NineGridPreviewPanel {
                        attr {
                            imageUrls = data.nineGridImageUrls
                            pageWidth = 303f
                            showComposedThumbnail = true
                        }
                    }
                }

                data.mediaUrl.isNotBlank() -> {
                    ZoomableImageMaterialView {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            imageUrl = data.mediaUrl
                            placeholderSrc = data.thumbUrl
                            resizeContain = true
                            minScale = 1f
                            maxScale = 4f
                            displayWidth = config.displayWidth
                            displayHeight = config.displayHeight
                            initialScale = config.initialScale
                        }
                        event {
                            onZoomStateChanged { state -> updateActiveImageZoomState(data.rankingId, state) }
                        }
                    }
                }

            }
        }
    }

    /**
     * Fits the media into 303 x 504, then computes the scale that lets this box cover the
     * available area, clamped to 1-4. For a 1080 x 1920 media on a 375 x 812 page, the box is
     * 283.5 x 504 and the scale is max(1.32, 1.61) = 1.61.
     */
    private fun computeNineSixteenImageZoomConfig(
        data: MaterialPageItemData,
        availableWidth: Float,
        availableHeight: Float,
    ): NineSixteenImageZoomConfig {
        val (displayW, displayH) = computeContainedImageSize(
            maxWidth = 303f,
            maxHeight = 504f,
            mediaWidth = data.mediaWidth,
            mediaHeight = data.mediaHeight,
            fallbackRatio = 9f / 16f,
        )
        // The displayed size is floored at 1 so that a degenerate size cannot divide by zero; the
        // larger ratio is chosen so the box fills both directions.
        val baseInitialScale = maxOf(
            availableWidth / displayW.coerceAtLeast(1f),
            availableHeight / displayH.coerceAtLeast(1f),
        ).coerceIn(1f, 4f)
        return NineSixteenImageZoomConfig(
            displayWidth = displayW,
            displayHeight = displayH,
            initialScale = baseInitialScale,
        )
    }

    // Fits the media's aspect ratio inside the max box, falling back to the given ratio for unknown sizes.
    private fun computeContainedImageSize(
        maxWidth: Float,
        maxHeight: Float,
        mediaWidth: Int,
        mediaHeight: Int,
        fallbackRatio: Float,
    ): Pair<Float, Float> {
        // Unknown sizes use the fallback ratio, and every ratio is floored at 0.01. A 1920 x 1080
        // media has ratio 1.78, and 303 / 1.78 = 170.4 ≤ 504 gives 303 x 170.4.
        val ratio = if (mediaWidth > 0 && mediaHeight > 0) {
            mediaWidth.toFloat() / mediaHeight.toFloat()
        } else {
            fallbackRatio
        }.coerceAtLeast(0.01f)
        // Width-bound when the full width fits in height; otherwise height-bound, e.g. ratio
        // 0.5625 needs 538.7 > 504, giving 283.5 x 504.
        if (maxWidth / ratio <= maxHeight) {
            return maxWidth to maxWidth / ratio
        }
        return (maxHeight * ratio) to maxHeight
    }

    /**
     * Finder mode means a floating zone from either detail or the route data.
     */
    private fun isFinderVideoMode(data: MaterialPageItemData): Boolean =
        floatingZoneMap[data.rankingId] != null || data.floatingZone != null

    /**
     * Switches the banner to its large layout once the estimated playback time reaches 5 seconds;
     * a progress reset switches it back.
     */
    private fun isFinderLabelLarge(): Boolean = currentVideoTime >= 5f

    /**
     * Draws the first item of the floating zone, preferring the detail zone over the item's own;
     * no zone or an empty item list draws nothing. Small mode is a 48 pt row with text and button
     * side by side; large mode is 96 pt with an 80 pt image and stacked text.
     */
    private fun renderFinderFloatingBanner(data: MaterialPageItemData, containerWidth: Float): ViewContainer<*, *>.() -> Unit = {
        val finderZone = floatingZoneMap[data.rankingId] ?: data.floatingZone
        val finderItem = finderZone?.floatingZoneItemList?.firstOrNull()
        if (finderItem != null) {
            View {
                attr {
                    height(if (isFinderLabelLarge()) 96f else 48f)
                    alignSelf(FlexAlign.FLEX_START)
                    // For example, a 375 pt container caps the banner at 375 × 0.6 + 52 = 277 pt.
                    maxWidth(containerWidth * 0.6f + 52f)
                    flexDirectionRow()
                    alignItemsStretch()
                    paddingLeft(8f)
                    paddingRight(8f)
                    borderRadius(8f)
                    backgroundColor(Color(0xE5616161))
                    positionRelative()
                    // Hidden but still laid out while scrubbing, so the bottom area does not jump.
                    visibility(!isProgressDragging)
                }
                event {
                    click { println("[MaterialDetailPage] 点击渲染视频号横幅") }
                }
                Image {
                    attr {
                        alignSelfCenter()
                        src(finderItem.imageUrl)
                        width(if (isFinderLabelLarge()) 80f else 32f)
                        height(if (isFinderLabelLarge()) 80f else 32f)
                        borderRadius(4f)
                        resizeCover()
                    }
                }
                vif({ isFinderLabelLarge() }) {
                    View {
                        attr {
                            flex(1f)
                            minWidth(0f)
                            flexDirectionColumn()
                            justifyContent(com.tencent.kuikly.core.layout.FlexJustifyContent.SPACE_BETWEEN)
                            marginLeft(8f)
                        }
                        finderFloatingBannerOverlayInfo(finderItem)
                        finderFloatingBannerOverlayButton(finderItem)
                    }
                }
                velse {
                    finderFloatingBannerPlainContent(finderItem)
                }
            }
        }
    }


    // 浮层横幅：标题与描述
    private fun ViewContainer<*, *>.finderFloatingBannerOverlayInfo(item: FloatingZoneItem) {
        // Name and optional description, each cut to one line with a tail ellipsis; minWidth 0
        // lets the flex row shrink them.
        View {
            attr {
                minWidth(0f)
                paddingTop(8f)
            }
            Text {
                attr {
                    text(item.name)
                    fontSize(14f)
                    fontWeight600()
                    color(Color(0xCCFFFFFF))
                    lines(1)
                    textOverFlowTail()
                }
            }
            vif({ item.desc.isNotBlank() }) {
                Text {
                    attr {
                        text(item.desc)
                        fontSize(12f)
                        color(Color(0x80FFFFFF))
                        marginTop(4f)
                        lines(1)
                        textOverFlowTail()
                    }
                }
            }
        }
    }

    // 浮层横幅：按钮
    private fun ViewContainer<*, *>.finderFloatingBannerOverlayButton(item: FloatingZoneItem) {
        // Button aligned to the bottom-right of the large banner, showing buttonText.
        View {
            attr {
                alignSelf(FlexAlign.FLEX_END)
                marginBottom(8f)
                height(32f)
                paddingLeft(10f)
                paddingRight(10f)
                alignItemsCenter()
                justifyContentCenter()
                borderRadius(4f)
                backgroundColor(Color(0xFF07C160))
            }
            Text {
                attr {
                    text(item.buttonText)
                    fontSize(14f)
                    fontWeight500()
                    color(Color.WHITE)
                }
            }
        }
    }

    // 浮层横幅：标题、描述与按钮并排
    private fun ViewContainer<*, *>.finderFloatingBannerPlainContent(item: FloatingZoneItem) {
        // Text column plus a button labelled buttonBaseText, which differs from the large layout's
        // buttonText.
        View {
            attr {
                flex(1f)
                minWidth(0f)
                flexDirectionColumn()
                justifyContent(FlexJustifyContent.CENTER)
                marginLeft(8f)
                marginRight(16f)
            }
            Text {
                attr {
                    text(item.name)
                    fontSize(14f)
                    fontWeight600()
                    color(Color(0xCCFFFFFF))
                    lines(1)
                    textOverFlowTail()
                }
            }
            vif({ item.desc.isNotBlank() }) {
                Text {
                    attr {
                        text(item.desc)
                        fontSize(12f)
                        color(Color(0x80FFFFFF))
                        marginTop(4f)
                        lines(1)
                        textOverFlowTail()
                    }
                }
            }
        }
        View {
            attr {
                alignSelf(FlexAlign.CENTER)
                height(28f)
                minWidth(44f)
                alignItemsCenter()
                justifyContentCenter()
                borderRadius(4f)
                backgroundColor(Color(0xFF07C160))
            }
            Text {
                attr {
                    text(item.buttonBaseText)
                    fontSize(13f)
                    fontWeight500()
                    color(Color.WHITE)
                }
            }
        }
    }

    /**
     * Bottom brand row, 90 pt high, for finder items. Its height matches the 90 pt offset that
     * renderBottomArea uses when a floating zone or brand is present. The avatar and name hide
     * while scrubbing.
     */
    private fun renderFinderChannelIntro(data: MaterialPageItemData): ViewBuilder {
        return {
            val finderVideoMode = isFinderVideoMode(data)
            val detailIntro = brandIntroMap[data.rankingId]
            println("[MaterialDetailPage][intro] renderFinderChannelIntro: rankingId=${data.rankingId}, isFinderVideoMode=$finderVideoMode, detailIntro=$detailIntro, pageItemBrand=(${data.brandName},${data.brandImgUrl.take(40)}), height=90f, zIndex=5")
            View {
                attr {
                    backgroundColor(Color(0xFF111111))
                    positionAbsolute()
                    bottom(0f)
                    left(0f)
                    right(0f)
                    height(90f)
                    zIndex(5)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingTop(8f)
                    paddingBottom(38f)
                }
                /** 拖动进度条时隐藏品牌信息 */
                vif({ !isProgressDragging }) {
                    // 品牌头像：优先使用 intro 的图片，否则使用列表 data 的图片
                    vif({
                        // The detail intro's image is used only when it is non-blank; otherwise
                        // the item's own image is used, and if both are blank a translucent
                        // placeholder circle is drawn.
                        val intro = brandIntroMap[data.rankingId]
                        val hasIntroUrl = intro?.brandImgUrl?.takeIf { it.isNotBlank() } != null
                        val hasDataUrl = data.brandImgUrl.isNotBlank()
                        hasIntroUrl || hasDataUrl
                    }) {
                        Image {
                            attr {
                                val intro = brandIntroMap[data.rankingId]
                                val brandImgUrl = intro?.brandImgUrl?.takeIf { it.isNotBlank() } ?: data.brandImgUrl
                                src(brandImgUrl)
                                width(44f)
                                height(44f)
                                borderRadius(22f)
                                resizeCover()
                                marginRight(10f)
                            }
                        }
                    }
                    velse {
                        /** 没有品牌图时显示半透明圆形占位 */
                        View {
                            attr {
                                width(44f)
                                height(44f)
                                borderRadius(22f)
                                backgroundColor(Color(0x26FFFFFF))
                                marginRight(10f)
                            }
                        }
                    }
                    /** 品牌名文案 */
                    Text {
                        attr {
                            val intro = brandIntroMap[data.rankingId]
                            // When an intro entry exists, its name is taken as it is; the item's
                            // name is used only when there is no entry.
                            val brandName = intro?.brandName ?: data.brandName
                            text(brandName)
                            fontSize(12f)
                            lineHeight(20f)
                            color(Color.WHITE)
                            lines(1)
                            textOverFlowTail()
                        }
                    }
                }
            }
        }
    }

    // The brand intro's name wins unless it is missing or blank; then the item's own brand name is shown.
    private fun renderFinderChannelIntroText(page: MaterialDetailPage, data: MaterialPageItemData, view: TextView) {
        // Text view for the brand name in 14 pt medium white, filling the remaining row width.
        view.attr {
            val brandIntro = page.brandIntroMap[data.rankingId]
            text(brandIntro?.brandName?.ifBlank { null } ?: data.brandName)
            fontSize(14f)
            fontWeight500()
            color(Color(0xCCFFFFFF))
            lines(1)
            textOverFlowTail()
            flex(1f)
        }
    }

    /**
     * Bottom overlay with the banner, title row and card grid. Its bottom offset is 90 pt with a
     * floating zone or brand, else 56 pt for video and 42 pt for image, which clears the progress
     * bar or brand row below it.
     */
    private fun renderBottomArea(
        data: MaterialPageItemData,
        pageWidth: Float,
        pageHeight: Float,
        isActive: Boolean
    ): (ViewContainer<*, *>) -> Unit {
        return { container ->
            container.View {
                attr {
                    positionAbsolute()
                    zIndex(1)
                    val hasFloatingZone = floatingZoneMap[data.rankingId] != null
                        || data.floatingZone != null
                        || data.brandName.isNotBlank()
                        || data.brandImgUrl.isNotBlank()
                    bottom(if (hasFloatingZone) 90f else if (data.assetType == "video") 56f else 42f)
                    left(0f)
                    right(0f)
                    flexDirectionColumn()
                    paddingLeft(16f)
                    paddingRight(16f)
                    paddingBottom(12f)
                }

                // The banner stays in the tree during a drag and hides itself through visibility.
                vif({ isFinderVideoMode(data) }) {
                    renderFinderFloatingBanner(data, pageWidth).invoke(this)
                }

                vif({ !isProgressDragging }) {
                    vif({ data.title.isNotBlank() }) {
                        View {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                paddingTop(16f)
                                paddingBottom(8f)
                            }
                            Text {
                                attr {
                                    text(data.title)
                                    fontSize(15f)
                                    color(Color.WHITE)
                                    lineHeight(24f)
                                    maxWidth(pageWidth - 32f - 56f)
                                    lines(1)
                                    textOverFlowTail()
                                }
                            }
                            View {
                                attr {
                                    paddingLeft(8f)
                                    height(24f)
                                    justifyContentCenter()
                                }
                                event {
                                    click {
                                        isMorePanelVisible = true
                                        AppEventTracker.reportMoreClick(bridge, "material", "material_detail")
                                    }
                                }
                                Text {
                                    attr {
                                        text("展开")
                                        fontSize(15f)
                                        color(Color(255, 255, 255, 0.6f))
                                        lineHeight(24f)
                                    }
                                }
                            }
                        }
                    }

                    // Before detail arrives, the item's route rows are shown. Once cardDataMap has
                    // an entry, this branch switches off.
                    vif({ cardDataMap[data.rankingId] == null && data.cardRows.isNotEmpty() }) {
                        renderCardGrid(data.cardRows, data, pageWidth, pageHeight).invoke(this)
                    }

                    // Detail rows replace the route rows. An empty detail list hides the grid,
                    // because neither condition then holds.
                    vif({ !cardDataMap[data.rankingId].isNullOrEmpty() }) {
                        renderCardGrid(cardDataMap[data.rankingId]!!, data, pageWidth, pageHeight).invoke(this)
                    }
                }
            }
        }
    }

    /**
     * Progress area for a video item. Touches inside its full height scrub, the thin track and
     * fill sit 12 pt above its bottom, and a time overlay appears while dragging.
     */
    private fun renderVideoProgressBar(data: MaterialPageItemData, pageWidth: Float): (ViewContainer<*, *>) -> Unit {
        return { container ->
            val trackWidth = pageWidth - 16f - 16f
            System.out.println("[MaterialDetailPage][progress] renderVideoProgressBar: floatingZone=${floatingZoneMap[data.rankingId] != null}, rankingId=${data.rankingId}")
            container.View {
                attr {
                    positionAbsolute()
                    bottom(0f)
                    left(16f)
                    right(16f)
                    // 171 pt when a floating zone or brand row is present, otherwise 122 pt, so
                    // the touch area reaches up past the brand row.
                    height(let {
                        if (floatingZoneMap[data.rankingId] == null && data.floatingZone == null && data.brandName.isBlank() && data.brandImgUrl.isBlank()) {
                            122f
                        } else {
                            171f
                        }
                    })
                }
                event {
                    layoutFrameDidChange { params ->
                        progressTrackWidth = params.width
                        System.out.println("[MaterialDetailPage][progress] layoutFrame: rankingId=${data.rankingId}, height=${params.height}, width=${params.width}, floatingZone=${floatingZoneMap[data.rankingId] != null}")
                    }
                    touchDown { params ->
                        if (totalVideoTime > 0f) {
                            videoSeekStart(params.x)
                        }
                    }
                    touchMove { params ->
                        if (isProgressDragging) {
                            videoSeekMove(params.x)
                        }
                    }
                    touchUp {
                        // touchUp always calls end; videoSeekEnd returns at once when no drag
                        // started.
                        videoSeekEnd()
                    }
                }
                vif({ isProgressDragging }) {
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            height(24f)
                            flexDirectionRow()
                            justifyContentCenter()
                            alignItemsCenter()
                        }

                        Text {
                            attr {
                                renderVideoProgressBarTitleAttr(this@MaterialDetailPage, this)
                            }
                        }
                        Text {
                            renderVideoProgressBarLabel(this)
                        }

                        Text {
                            renderVideoProgressBarHint(this@MaterialDetailPage, this)
                        }
                    }
                }

                View {
                    renderVideoProgressBarTrack(this@MaterialDetailPage, this)
                }

                View {
                    renderVideoProgressBarFill(this@MaterialDetailPage, trackWidth, this)
                }

                // Shows the play icon and times while paused or dragging, and only when the
                // duration is known.
                vif({ (isVideoPaused || isProgressDragging) && totalVideoTime > 0f }) {
                    renderVideoProgressBarPausedTip(this@MaterialDetailPage, 12f, this)
                }
            }
        }
    }

    // Drag overlay: the time under the finger, then the total.
    private fun renderVideoProgressBarTitleAttr(page: MaterialDetailPage, attr: TextAttr) {
        attr.text(page.formatVideoTime(page.displayedVideoTime()))
        attr.fontSize(14f)
        attr.fontWeightMedium()
        attr.color(Color.WHITE)
    }

    private fun renderVideoProgressBarLabel(view: TextView) {
        view.attr {
            text(" / ")
            fontSize(14f)
            color(Color(255, 255, 255, 0.6f))
        }
    }

    private fun renderVideoProgressBarHint(page: MaterialDetailPage, view: TextView) {
        view.attr {
            text(page.formatVideoTime(page.totalVideoTime))
            fontSize(14f)
            color(Color(255, 255, 255, 0.6f))
        }
    }

    private fun renderVideoProgressBarTrack(page: MaterialDetailPage, view: DivView) {
        view.attr {
            positionAbsolute()
            left(0f)
            right(0f)
            bottom(12f)
            height(2f)
            borderRadius(1f)
            // The track brightens from 20% to 40% white while dragging.
            backgroundColor(Color(255, 255, 255, if (page.isProgressDragging) 0.4f else 0.2f))
        }
    }

    // The played part of the track, with the thumb shown while dragging.
    private fun renderVideoProgressBarFill(page: MaterialDetailPage, trackWidth: Float, view: DivView) {
        // An 8 pt band centred on the 2 pt track. The fill is the played width, capped at
        // trackWidth, and an 8 pt thumb appears only while dragging.
        view.attr {
            positionAbsolute()
            left(0f)
            bottom(9f)
            width(trackWidth)
            height(8f)
        }
        view.View {
            attr {
                positionAbsolute()
                left(0f)
                top(3f)
                // Uses the measured width, and caps it by the computed width in case the two
                // differ.
                width(page.videoProgressBarWidth().coerceAtMost(trackWidth))
                height(2f)
                borderRadius(1f)
                backgroundColor(Color.WHITE)
            }
        }
        view.vif({ page.isProgressDragging }) {
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    // The thumb is centred on the fill end and clamped inside the track.
                    left(page.videoThumbLeft(8f))
                    size(8f, 8f)
                    borderRadius(4f)
                    backgroundColor(Color.WHITE)
                }
            }
        }
    }

    // Shown while paused or dragging: the play icon with the current and total time.
    private fun renderVideoProgressBarPausedTip(page: MaterialDetailPage, bottomOffset: Float, container: ViewContainer<*, *>) {
        // Left-aligned row placed 8 pt above the offset given by the caller: play icon, then
        // "current / total".
        container.View {
            attr {
                positionAbsolute()
                left(0f)
                bottom(bottomOffset + 8f)
                flexDirectionRow()
                alignItemsCenter()
            }
            Image {
                attr {
                    size(16f, 16f)
                    src(ImageUri.commonAssets("artwork_detail_play.png"))
                    resizeContain()
                }
            }
            Text {
                attr {
                    marginLeft(4f)
                    text("${page.formatVideoTime(page.displayedVideoTime())} / ${page.formatVideoTime(page.totalVideoTime)}")
                    fontSize(12f)
                    color(Color(255, 255, 255, 0.6f))
                }
            }
        }
    }

    /**
     * Each map holds the latest ref per rankingId, replaced whenever the item is built again; an
     * item registers in one map or the other, depending on which branch drew it.
     */
    private val mediaViewRefs = mutableMapOf<String, ViewRef<MaterialResourceView>>()
    private val videoZoomRefs = mutableMapOf<String, ViewRef<ZoomableVideoView>>()

    /**
     * Shows the drag position while scrubbing and the polled time otherwise, so the labels follow
     * the finger.
     */
    private fun displayedVideoTime(): Float =
        if (isProgressDragging) seekVideoPosition else currentVideoTime

    /**
     * Whole seconds as mm:ss, with the fraction truncated and negatives shown as 00:00; e.g. 125.7
     * gives "02:05". Minutes are not capped, so 6000 s gives "100:00".
     */
    private fun formatVideoTime(seconds: Float): String {
        val total = seconds.toInt().coerceAtLeast(0)
        val m = total / 60
        val s = total % 60
        return "${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    }

    /**
     * Zero when the duration is unknown; otherwise clamped to 0-1, e.g. 15 of 30 seconds gives
     * 0.5.
     */
    private fun videoProgressFraction(): Float =
        if (totalVideoTime <= 0f) 0f
        else (displayedVideoTime() / totalVideoTime).coerceIn(0f, 1f)

    /**
     * For example, a 343 pt track at 0.5 gives a 171.5 pt fill.
     */
    private fun videoProgressBarWidth(): Float =
        progressTrackWidth.coerceAtLeast(0f) * videoProgressFraction()

    /**
     * Centres the thumb on the fill end, clamped to [0, width - thumb]: a 343 pt track with a
     * 171.5 pt fill and an 8 pt thumb gives 167.5.
     */
    private fun videoThumbLeft(thumbSize: Float): Float {
        val maxLeft = (progressTrackWidth.coerceAtLeast(0f) - thumbSize).coerceAtLeast(0f)
        return (videoProgressBarWidth() - thumbSize / 2f).coerceIn(0f, maxLeft)
    }

    /**
     * Called for every onPlaying report from either player view. It always clears the paused flag,
     * and then either restarts progress (a replay) or makes sure the poll is running.
     */
    private fun onVideoPlaying() {
        val total = totalVideoTime
        val current = currentVideoTime
        // Treats playback within 1.5 s of the end, or at 95% or more, as a replay; after a scrub
        // resume only the end itself counts. E.g. total 20 s and current 19 s gives 0.95, so
        // progress restarts from zero.
        val reachedEnd = total > 0f && (
            current >= total ||
                !resumingAfterScrub && (
                    current >= total - 1.5f ||
                        (current / total) >= 0.95f
                    )
            )
        // Cleared before the replay check, so both paths leave the video marked as playing.
        isVideoPaused = false
        if (reachedEnd) {
            println(
                "[MaterialDetailPage] 🔄 检测到视频重播，重置进度条 currentTime=$current totalTime=$total",
            )
            resetVideoProgress(total)
            return
        }
        // No poll is started while scrubbing or without a duration; the guard on the running flag
        // keeps duplicate onPlaying reports from starting a second chain.
        if (!progressPollRunning && !isProgressDragging && total > 0f) {
            startVideoPoll()
        }
    }

    /**
     * Maps an x on the track to seconds. Width and duration are floored at 1, so before layout any
     * x maps to 0 or the full duration, e.g. x 171.5 on 343 pt of a 30 s video gives 15 s.
     */
    private fun videoPositionForTouchX(x: Float): Float {
        val total = totalVideoTime.coerceAtLeast(1f)
        val w = progressTrackWidth.coerceAtLeast(1f)
        return (x / w).coerceIn(0f, 1f) * total
    }

    /**
     * Starts a scrub: it remembers whether the video was playing, marks the drag and pauses the
     * player if needed, then anchors the position under the finger.
     */
    private fun videoSeekStart(x: Float) {
        wasPlayingBeforeScrub = !isVideoPaused
        // The flag is set before the pause toggle, so the onPaused that follows is ignored and
        // isVideoPaused keeps its pre-drag value.
        isProgressDragging = true
        if (wasPlayingBeforeScrub) {
            pageItems.getOrNull(currentPageIndex)?.takeIf { it.assetType == "video" }?.let {
                videoTogglePlayPause(it.rankingId)
            }
        }
        progressDragStartX = x
        val startPos = videoPositionForTouchX(x)
        progressDragStartPos = startPos
        seekVideoPosition = startPos
    }

    /**
     * Moves relative to the drag anchor, e.g. from 15 s on a 343 pt track of a 30 s video, 34.3 pt
     * to the right gives 18 s; the result is clamped to the duration.
     */
    private fun videoSeekMove(x: Float) {
        if (!isProgressDragging) return
        val w = progressTrackWidth.coerceAtLeast(1f)
        val dx = x - progressDragStartX
        val total = totalVideoTime.coerceAtLeast(1f)
        seekVideoPosition = (progressDragStartPos + (dx / w) * total).coerceIn(0f, total)
    }

    /**
     * Commits the scrub: clears the drag, stores the time, seeks the player and resumes playback
     * if it was playing before.
     */
    private fun videoSeekEnd() {
        if (!isProgressDragging) return
        isProgressDragging = false
        val newTime = seekVideoPosition.coerceIn(0f, totalVideoTime.coerceAtLeast(0f))
        currentVideoTime = newTime
        // Set one below the new second, so the next poll tick sees a changed second.
        progressLastLogSec = newTime.toInt() - 1

        pageItems.getOrNull(currentPageIndex)?.let { item ->
            if (item.assetType == "video") {
                videoSeekTo(item.rankingId, newTime)
                if (wasPlayingBeforeScrub) {
                    resumingAfterScrub = true
                    videoTogglePlayPause(item.rankingId)
                }
            }
        }
        // Restarts the tick clock, so the drag time is not added on the first tick after release.
        progressLastTickMs = currentTimeMillis()
    }

    /**
     * Idempotent while a chain runs; otherwise it resets the tick clock, so the first tick does
     * not count time since the last reset.
     */
    private fun startVideoPoll() {
        if (progressPollRunning) return
        progressPollRunning = true
        progressLastTickMs = currentTimeMillis()
        videoSchedulePoll()
    }

    /**
     * Only clears the flag; a pending timeout sees it and ends without rescheduling.
     */
    private fun stopVideoPoll() {
        progressPollRunning = false
    }

    // Advances the progress every 50 ms while the page is active and the video plays;
    // each tick counts at most one second of elapsed time.
    private fun videoSchedulePoll() {
        if (!progressPollRunning) return
        setTimeout(pagerId, 50) {
            if (!progressPollRunning) return@setTimeout
            if (isPageActive && !isProgressDragging && !isVideoPaused) {
                val now = currentTimeMillis()
                // Elapsed time is floored at 0 and capped at 1000 ms, e.g. a tick 120 ms after the
                // last adds 0.12 s; a delayed 3 s tick adds only 1 s.
                val dtMs = (now - progressLastTickMs).coerceAtLeast(0L).coerceAtMost(1000L)
                progressLastTickMs = now
                val total = totalVideoTime.coerceAtLeast(0f)
                // Time stops at the duration, so the bar stays full until onVideoPlaying sees the
                // replay.
                val newTime = (currentVideoTime + dtMs / 1000f).coerceAtMost(total)
                if (newTime != currentVideoTime) {
                    currentVideoTime = newTime
                }
                val sec = newTime.toInt()
                if (sec != progressLastLogSec) {
                    progressLastLogSec = sec
                }
            } else {
                // While the page is inactive, dragging or paused, the clock moves forward without
                // advancing the time, so that wait is never counted later.
                progressLastTickMs = currentTimeMillis()
            }
            videoSchedulePoll()
        }
    }

    /**
     * Stops polling, zeroes the time and scrub state, stores the new duration floored at 0, and
     * restarts polling only when that duration is positive. Clearing resumingAfterScrub here ends
     * the post-scrub grace for replay detection.
     */
    private fun resetVideoProgress(total: Float) {
        stopVideoPoll()
        resumingAfterScrub = false
        currentVideoTime = 0f
        totalVideoTime = total.coerceAtLeast(0f)
        seekVideoPosition = 0f
        progressLastLogSec = -1
        progressLastTickMs = 0L
        if (totalVideoTime > 0f) {
            startVideoPoll()
        }
    }

    /**
     * Only positive ids are kept, and the map is reassigned only when the id changes, so
     * rebuilding with the same view does not trigger a reactive update.
     */
    private fun rememberMediaNativeRef(rankingId: String, nativeRef: Int) {
        if (nativeRef > 0 && mediaNativeRefMap[rankingId] != nativeRef) {
            mediaNativeRefMap = mediaNativeRefMap + (rankingId to nativeRef)
        }
    }

    /**
     * Prefers the zoomable video ref and falls back to the full-width media ref; when neither is
     * registered, the call does nothing.
     */
    private fun videoUpdateAutoPlay(rankingId: String, autoPlay: Boolean) {
        val zoom = videoZoomRefs[rankingId]?.view
        if (zoom != null) {
            zoom.updateVideoAutoPlay(autoPlay)
            return
        }
        mediaViewRefs[rankingId]?.view?.updateVideoAutoPlay(autoPlay)
    }

    /**
     * Same lookup order as videoUpdateAutoPlay; seconds come from the clamped scrub position.
     */
    private fun videoSeekTo(rankingId: String, seconds: Float) {
        val zoom = videoZoomRefs[rankingId]?.view
        if (zoom != null) {
            zoom.seekTo(seconds)
            return
        }
        mediaViewRefs[rankingId]?.view?.seekTo(seconds)
    }

    /**
     * Same lookup order; each call flips the player state, so callers pair a pause with a later
     * resume.
     */
    private fun videoTogglePlayPause(rankingId: String) {
        val zoom = videoZoomRefs[rankingId]?.view
        if (zoom != null) {
            zoom.togglePlayPause()
            return
        }
        mediaViewRefs[rankingId]?.view?.togglePlayPause()
    }

    /**
     * A list of zero or one native ids for the item's media view, in the form the Blur attribute
     * takes.
     */
    private fun blurTargetNativeRefs(rankingId: String): List<Int> =
        listOfNotNull(mediaNativeRefMap[rankingId]?.takeIf { it > 0 })

    /**
     * Video items show only the first row, at (screenWidth - 90) / 3 per card, e.g. 95 pt on a 375
     * pt page, with a flexible filler after it. Images show every row at gridWidthParam. Callers
     * show it only with non-empty rows, because rows.first() needs at least one.
     */
    private fun renderCardGrid(
        rows: List<List<StatCard>>,
        data: MaterialPageItemData,
        screenWidth: Float,
        gridWidthParam: Float,
    ): ViewContainer<*, *>.() -> Unit = {
        val isVideo = data.assetType == "video"
        val firstRow = rows.first()
        val cardWidthParam = if (isVideo) (screenWidth - 32f - 34f - 24f) / 3f else gridWidthParam
        val blurTargetRefs = blurTargetNativeRefs(data.rankingId)
        val finderLayout = isFinderVideoMode(data) || data.floatingZone != null ||
            data.brandName.isNotBlank() || data.brandImgUrl.isNotBlank()
        View {
            attr {
                flexDirectionColumn()
                paddingTop(8f)
            }
            if (isVideo) {
                View {
                    attr { flexDirectionRow() }
                    firstRow.forEach { card ->
                        View {
                            attr { width(cardWidthParam) }
                            // Finder layouts use plain backing views, and other layouts blur the
                            // item's media view behind each card.
                            if (finderLayout) {
                                View {
                                    attr { absolutePositionAllZero() }
                                }
                            } else {
                                Blur {
                                    attr {
                                        absolutePositionAllZero()
                                        targetBlurViewNativeRefs(blurTargetRefs)
                                    }
                                }
                            }
                            renderCardContent(card)()
                        }
                    }
                    // Takes up the rest of the row after the cards; it is blurred only in
                    // non-finder layouts.
                    View {
                        attr { flex(1f) }
                        if (!finderLayout) {
                            Blur {
                                attr {
                                    absolutePositionAllZero()
                                    targetBlurViewNativeRefs(blurTargetRefs)
                                }
                            }
                        }
                    }
                }
            } else {
                // Every row gets an 8 pt gap below it except the last.
                rows.forEachIndexed { rowIndex, row ->
                    View {
                        attr {
                            flexDirectionRow()
                            if (rowIndex < rows.lastIndex) {
                                marginBottom(8f)
                            }
                        }
                        row.forEach { card ->
                            View {
                                attr { width(gridWidthParam) }
                                renderCardContent(card)()
                            }
                        }
                    }
                }
            }
        }
    }

    // ── 文件内部组件 ───────────────────────────────────────

    // ── 卡片网格 + 数据 ──

    /** 卡片网格中的一行数据卡片 */
    private fun cardGridRow(
        cards: List<StatCard>,
        rowIndex: Int,
        rows: List<StatCard>,
        solid: Boolean,          // true=纯色背景, false=Blur
        cardWidth: Float
    ): ViewBuilder = {
        attr {
            // Row of 76 pt cards with 8 pt gaps. The bottom margin is dropped when rowIndex equals
            // the last index of the list passed as rows.
            flexDirectionRow();
            marginBottom(if (rowIndex == rows.lastIndex) 0f else 8f)
        }
        cards.forEachIndexed { colIndex, card ->
            View {
                attr {
                    width(cardWidth);
                    height(76f);
                    // No right margin after the last card, so the row width is cards × cardWidth
                    // plus 8 per gap.
                    marginRight(if (colIndex == cards.lastIndex) 0f else 8f);
                    borderRadius(8f);
                    padding(8f);
                    flexDirectionColumn()
                    overflow(true)
                }
                // solid draws a translucent grey overlay behind each card; otherwise a light Blur
                // is used.
                if (solid) {
                    View { attr { cardGridOverlayAttr() } }
                } else {
                    Blur { attr { cardGridBlurAttr() } }
                }
                renderCardContent(card)()
            }
        }
    }

    /** "更多" 按钮网格项 */
    private fun cardGridCell(
        solid: Boolean,
        nativeRefs: List<Int>,
        data: MaterialPageItemData
    ): ViewBuilder = {
        attr {
            // Narrow 34 pt cell at card height, with a two-line label.
            width(34f);
            height(76f);
            borderRadius(8f);
            allCenter()
        }
        if (solid) {
            View { attr { cardGridOverlayAttr() } }
        } else {
            Blur { attr { cardGridBlurAttrStrong(nativeRefs) } }
        }
        event {
            // Opens the more sheet and reports the click, in the same way as the expand link in
            // the title row.
            click {
                println("[MaterialDetailPage][more] \u70b9\u51fb\u300c\u66f4\u591a\u300d\u6309\u94ae: rankingId=${data.rankingId}")
                isMorePanelVisible = true
                AppEventTracker.reportMoreClick(bridge, "material", "material_detail")
            }
        }
        Text {
            attr {
                text("\u66f4\n\u591a")
                fontSize(12f)
                fontWeightSemiBold()
                color(Color(255, 255, 255, 0.6f))
                textAlignCenter()
                lineHeight(16f)
            }
        }
    }

    // ── 统计卡片 ─────────────────────────

    /** 构建带样式配置的卡片内容 ViewBuilder */
    private fun renderCardContent(card: StatCard): ViewBuilder = {
        Text {
            // Label, value, then a row with prefix and highlight; any of the four texts may be
            // empty.
            attr {
                text(card.label)
                fontSize(12f)
                color(Color(255, 255, 255, 0.6f))
                lineHeight(18f)
            }
        }
        Text {
            attr {
                text(card.value)
                fontSize(17f)
                fontWeightSemiBold()
                color(Color(255, 255, 255, 0.8f))
                lineHeight(24f)
            }
        }
        View {
            attr { flexDirectionRow(); alignItemsCenter(); marginTop(2f) }
            Text {
                attr {
                    text(card.prefix)
                    fontSize(12f)
                    fontWeightSemiBold()
                    color(Color(255, 255, 255, 0.8f))
                    lineHeight(18f)
                }
            }
            Text {
                attr {
                    text(card.highlight)
                    fontSize(12f)
                    fontWeightSemiBold()
                    color(Color(255, 255, 255, 0.8f))
                    lineHeight(18f)
                }
            }
        }
    }

    // ── 共用样式扩展函数 ─────────────────────────────────

    // ── 网格覆盖层 ──

    /** 网格覆盖层：半透明纯色背景 */
    private fun DivAttr.cardGridOverlayAttr() {
        // Fills the card box with 90% grey and matching corners.
        positionAbsolute(); left(0f); top(0f); right(0f); bottom(0f)
        backgroundColor(Color(0xE5616161L)); borderRadius(8f)
    }

    /** 卡片网格：图片模式下的毛玻璃半透明背景 */
    private fun BlurAttr.cardGridBlurAttr() {
        // Light blur of radius 3 with a 17% white tint.
        positionAbsolute(); left(0f); top(0f); right(0f); bottom(0f)
        blurRadius(3f)
        backgroundColor(Color(255, 255, 255, 0.17f)); borderRadius(8f)
    }

    /** "更多" 网格项：毛玻璃背景（模糊半径比普通卡片更大），有目标视图时只模糊目标视图 */
    private fun BlurAttr.cardGridBlurAttrStrong(nativeRefs: List<Int>) {
        positionAbsolute(); left(0f); top(0f); right(0f); bottom(0f)
        blurRadius(5f)
        if (nativeRefs.isNotEmpty()) targetBlurViewNativeRefs(nativeRefs) else blurOtherLayer(true)
        backgroundColor(Color(255, 255, 255, 0.17f)); borderRadius(8f)
    }

    /**
     * Contained display size inside 303 x 504 plus the clamped start scale, passed to both
     * zoomable views.
     */
    private data class NineSixteenImageZoomConfig(
        val displayWidth: Float,
        val displayHeight: Float,
        val initialScale: Float
    )
}

/**
 * Template ids whose video items are filed under the WX_CHANNELS_FEED collection tab.
 */
internal val WX_CHANNELS_FEED_TEMPLATE_IDS: Set<Int> = setOf(720, 721)
