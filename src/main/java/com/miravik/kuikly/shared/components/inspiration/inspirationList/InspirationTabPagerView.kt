package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.InspirationPreviewHighlightBG
import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkDetailPageData
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.model.InspirationTab
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.RankingListResponse
import com.miravik.kuikly.shared.model.TemplateRankingListResponse
import com.miravik.kuikly.shared.module.ShakeModule
import com.miravik.kuikly.shared.repository.ArtworkAssetDetail
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.miravik.kuikly.shared.repository.InspirationRepository
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.WaterfallLayoutUtils
import com.miravik.kuikly.shared.utils.parseInspirationDetailCollectChangedPayload
import com.miravik.kuikly.shared.utils.parseInspirationDetailLikeChangedPayload
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.CalendarModule
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.ActivityIndicatorAttr
import com.tencent.kuikly.core.views.ActivityIndicatorView
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Hover
import com.tencent.kuikly.core.views.HoverAttr
import com.tencent.kuikly.core.views.HoverView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageAttr
import com.tencent.kuikly.core.views.ImageEvent
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextEvent
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.WaterfallListView
import kotlin.math.abs
import kotlinx.serialization.json.Json

/**
 * Serves as the InspirationListHost for every embedded list: each list is given this view as
 * dataProvider and asks it for items, loaded and hasNext flags and load-more decisions by data tab
 * index. Per-tab state is kept in five parallel groups of fields, and each accessor below picks
 * the field for an index with a `when` over 0–4.
 */
class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, InspirationTabPagerEvent>(),
    InspirationListHost {

    /**
     * Gates page exposure reporting, shake handling and the first full load. It starts from
     * attr.mainTabInitiallySelected in created and is then flipped by onMainTabSelected and
     * onMainTabDeselected.
     */
    private var mainTabSelected: Boolean = true

    /**
     * Resolved on first use, which is the first fetch, not construction; if the hosting pager is
     * not a BasePager that first fetch throws IllegalStateException instead of sending a request.
     */
    private val inspirationRepository by lazy {
        val pager = pager as? BasePager
            ?: throw IllegalStateException("InspirationTabPagerView 只能挂载在 BasePager 页面中")
        InspirationRepository(pager.createApiClient())
    }
    internal val artworkRepository by lazy {
        val pager = pager as? BasePager
            ?: throw IllegalStateException("InspirationTabPagerView 只能挂载在 BasePager 页面中")
        ArtworkRepository(pager.createApiClient())
    }
    /**
     * Used only by openMaterialDetailPage to encode RankingItem values into route parameters; the
     * lenient settings only matter if this instance is also used for decoding.
     */
    private val json by lazy { Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true } }

    private val notify by lazy { pager.acquireModule<NotifyModule>("KRNotifyModule") }

    /**
     * One observable list per data tab index: 0 listInspImage, 1 listInspVideo, 2
     * listHotWxChannels, 3 listHotImage, 4 listHotVideo, as mapped in getListForTab. Edits made
     * through clear, addAll, removeAt and add reach the lists that render them.
     */
    private var listInspImage: ObservableList<InspirationAsset> by observableList()
    private var listInspVideo: ObservableList<InspirationAsset> by observableList()
    private var listHotWxChannels: ObservableList<InspirationAsset> by observableList()
    private var listHotImage: ObservableList<InspirationAsset> by observableList()
    private var listHotVideo: ObservableList<InspirationAsset> by observableList()
    /**
     * Set to true only by setPageState or syncFromSharedCache, and cleared for tabs 2–4 only by
     * clearLocalHotRankingTabs. While true, fetchFirstPageIfNeeded sends no request for that tab.
     */
    private var loadedInspImage by observable(false)
    private var loadedInspVideo by observable(false)
    private var loadedHotWxChannels by observable(false)
    private var loadedHotImage by observable(false)
    private var loadedHotVideo by observable(false)
    /**
     * Holds the pageIndex the server last returned for the tab, not a counter kept here; load-more
     * requests this value plus one.
     */
    private var pageInspImage by observable(1)
    private var pageInspVideo by observable(1)
    private var pageHotWxChannels by observable(1)
    private var pageHotImage by observable(1)
    private var pageHotVideo by observable(1)
    /**
     * Starts true so the first load-more is allowed. apply*Response forces it to false when the
     * user is not logged in, so a guest never pages past the first response.
     */
    private var hasNextInspImage by observable(true)
    private var hasNextInspVideo by observable(true)
    private var hasNextHotWxChannels by observable(true)
    private var hasNextHotImage by observable(true)
    private var hasNextHotVideo by observable(true)
    /**
     * A single flag for all five tabs. While any tab's load-more is in flight, load-more on every
     * other tab is refused, and isTabLoading reports it for any index. Both apply*Response methods
     * clear it, including on first-page responses.
     */
    private var isLoadingMore by observable(false)
    /**
     * Set by refreshActiveTab and cleared once the matching response is applied. While it is true,
     * an applied response replaces the tab's list instead of appending to it, and the tab bar
     * shows the spinner in place of the refresh icon.
     */
    private var isRefreshing by observable(false)
    /**
     * Drives the vif around shakeHintLayer; the close icon in that layer sets it back to false.
     */
    var showShakeHintDialog by observable(false)
    var shakeHintTriggered: Boolean = false

    /**
     * For each tab, the bottom edge (top + height) of every laid-out card, in ascending order.
     * shouldLoadMoreForVisibleBottom compares the visible bottom against these values.
     */
    private var inspImageBottoms: List<Float> = emptyList()
    private var inspVideoBottoms: List<Float> = emptyList()
    private var hotWxChannelsBottoms: List<Float> = emptyList()
    private var hotImageBottoms: List<Float> = emptyList()
    private var hotVideoBottoms: List<Float> = emptyList()

    /**
     * Per data tab index, the column heights and item count of the last waterfall layout. A stored
     * state lets a grown list be laid out incrementally; every path that clears a list also
     * removes its entry so the next layout starts from scratch.
     */
    private val layoutStates = mutableMapOf<Int, WaterfallLayoutState>()
    var currentPrimaryTabIndex by observable(0)
    /**
     * Captured through ref callbacks while rendering; they stay null until the views exist, so
     * every use goes through ?. and silently does nothing before then.
     */
    private var outerScrollerRef: ViewRef<ScrollerView<*, *>>? = null
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    /**
     * Keyed by primary tab index, filled by storeSecondaryPageListRef as each primary page renders
     * its secondary page list.
     */
    private var secondaryPageListRefs: MutableMap<Int, ViewRef<PageListView<*, *>>> = mutableMapOf()
    /**
     * Target secondary page per primary index, stored only while a programmatic scroll started by
     * onSecondaryTabClick may still be in progress; internal so the page list event handlers in
     * this package can read it.
     */
    internal val pendingSecondaryPageIndexes = mutableMapOf<Int, Int>()
    /**
     * Both maps are keyed by data tab index. listOffsets is updated from each list's onScroll
     * event, and a missing entry counts as offset 0 in isAtAbsoluteTop.
     */
    private val listRefs: MutableMap<Int, ViewRef<WaterfallListView>> = mutableMapOf()
    private val listOffsets: MutableMap<Int, Float> = mutableMapOf()
    /**
     * Data tab indexes whose first-page request is in flight. The fetch methods rely on Set.add
     * returning false for an index already present, so a second first-page request for the same
     * tab is dropped until the response or a cache hit removes it.
     */
    private val firstPageLoadingIndexes = mutableSetOf<Int>()
    /**
     * Ensures fetchAllTabFirstPages runs once, from created when the main tab starts selected or
     * else from the first onMainTabSelected.
     */
    private var firstDataLoaded: Boolean = false
    /**
     * Measured height of the host-provided top view; scrollToBelowTopView scrolls the outer
     * scroller to exactly this offset so the tab bar sits at the top.
     */
    private var inspirationTopViewHeight: Float = 0f
    /**
     * Compared against the threshold in isAtAbsoluteTop together with the inner list offset.
     */
    internal var outerScrollOffsetY: Float = 0f
    /**
     * Observable so the viewport height from currentViewportHeight, which subtracts it, can follow
     * the tab bar's measured height; the initial value applies until the tab bar reports its first
     * frame.
     */
    var tabBarHeight: Float by observable(113f)
    /**
     * One entry per primary tab, holding the key of its selected secondary tab, or "" when that
     * primary tab has none. syncSelectedSecondaryTabs keeps the size and values consistent with
     * currentPrimaryTabs.
     */
    var selectedSecondaryTabKeys: ObservableList<String?> by observableList()
    /**
     * One retry allowance shared by data tabs 0 and 1: applyTemplateResponse sets it when it
     * re-requests an empty first page and resets it after any response it applies without
     * retrying.
     */
    var firstPageEmptyRetried: Boolean = false

    /**
     * imageFilterVm serves data tab 0 and videoFilterVm serves data tab 1; their confirm and reset
     * handlers are installed in setupFilterVmCallbacks.
     */
    private val imageFilterVm by lazy { InspirationFilterViewModel() }
    private val videoFilterVm by lazy { InspirationFilterViewModel() }

    /**
     * Also stored alongside the cached pages, so fetchInspirationTabFirstPage reuses cached data
     * only when these params equal the ones it was loaded with.
     */
    var imageTemplateFilterParams by observable(TemplateFilterParams())
    var videoTemplateFilterParams by observable(TemplateFilterParams())

    /**
     * One view model and one params object for tabs 2–4, so a confirmed hot filter applies to all
     * three ranking tabs at once.
     */
    private val hotMaterialFilterVm by lazy { HomeHotMaterialFilterViewModel() }
    var hotMaterialFilterParams by observable(HotMaterialFilterParams())

    /**
     * Updated from the bridge in checkLoginAndLoadIndustry and set to true by the login-state
     * notify. It gates shake detection, the filter and refresh controls, template load-more and
     * whether hasNext is kept.
     */
    internal var _isLoggedIn by observable(false)
        private set

    /**
     * Each ref is non-null exactly while its notify is registered; the register methods return
     * early when it is set, so a repeated call adds no second listener.
     */
    private var likeChangedNotifyRef: String? = null
    private var collectChangedNotifyRef: String? = null

    /**
     * Acquired on first use; stopShakeDetection wraps its use in try/catch, so the teardown calls
     * that follow it still run if stopping fails.
     */
    private val shakeModule by lazy { pager.acquireModule<ShakeModule>("ShakeModule") }


    /**
     * Resolves which data list the visible page shows. It looks up the selected key of the current
     * primary tab among that tab's secondary tabs and returns its dataTabIndex; an unknown or
     * missing key falls back to the first secondary tab's index, and a primary tab without
     * secondary tabs yields 0. Example: with secondary keys A→0 and B→1, key "B" gives 1 and key
     * "C" gives 0.
     */
    private fun currentDataTabIndex(): Int {
        val selectedKey = selectedSecondaryTabKeys.getOrNull(currentPrimaryTabIndex)
        val secondaryTabs = secondaryTabsForPrimary(currentPrimaryTabIndex)
        val selected = secondaryTabs.firstOrNull { it.key == selectedKey }
        return selected?.dataTabIndex
            ?: secondaryTabs.firstOrNull()?.dataTabIndex
            ?: 0
    }

    /**
     * Normalizes the selection first, so a stale key is not mistaken for the clicked one, and
     * ignores clicks on the tab already selected. Otherwise it records the key, moves the
     * secondary page list, loads the tab's first page if it has none and reports exposure.
     */
    private fun onSecondaryTabClick(primaryIndex: Int, tabKey: String) {
        syncSelectedSecondaryTabs()
        if (selectedSecondaryTabKeys.getOrNull(primaryIndex) == tabKey) return

        rebuildSecondaryTabKeys(primaryIndex, tabKey)

        val secondaryTabs = secondaryTabsForPrimary(primaryIndex)
        val targetIndex = secondaryTabs.indexOfFirst { it.key == tabKey }
        if (targetIndex >= 0) {
            val pageListRef = secondaryPageListRefs[primaryIndex]
            val pageListView = pageListRef?.view
            if (pageListView != null) {
                // Stored before scrolling and removed again when scrollToPageIndex reports that it
                // did not scroll or when no page list view exists, so an entry only remains for a
                // scroll that was actually started.
                pendingSecondaryPageIndexes[primaryIndex] = targetIndex
                val didScroll = pageListView.scrollToPageIndex(targetIndex, true)
                if (!didScroll) {
                    pendingSecondaryPageIndexes.remove(primaryIndex)
                }
            } else {
                pendingSecondaryPageIndexes.remove(primaryIndex)
            }
        }

        // A key not found among this primary tab's secondary tabs triggers no fetch; exposure is
        // still reported.
        val dataTabIndex = secondaryTabs
            .firstOrNull { it.key == tabKey }
            ?.dataTabIndex
        if (dataTabIndex != null) {
            fetchFirstPageIfNeeded(dataTabIndex)
        }
        reportPageExposureIfNeeded()
    }

    /**
     * Repairs selection state against the current tab configuration. An out-of-range primary
     * index, for example after a tab is filtered out, resets to 0. Each primary tab keeps its key
     * if it is still one of its secondary keys, otherwise gets defaultSecondaryTabKey if present,
     * then its first key, then "". Example: secondary keys X and Y with default Y and no stored
     * key gives Y. The observable list is rewritten only when the result differs.
     */
    private fun syncSelectedSecondaryTabs() {
        val primaryTabs = currentPrimaryTabs()
        if (currentPrimaryTabIndex >= primaryTabs.size) {
            currentPrimaryTabIndex = 0
        }
        val normalized = primaryTabs.mapIndexed { index, tab ->
            val currentSelectedKey = selectedSecondaryTabKeys.getOrNull(index)
            if (tab.secondaryTabs.any { it.key == currentSelectedKey }) {
                currentSelectedKey!!
            } else {
                tab.secondaryTabs.firstOrNull { it.key == tab.defaultSecondaryTabKey }?.key
                    ?: tab.secondaryTabs.firstOrNull()?.key
                    ?: ""
            }
        }
        if (selectedSecondaryTabKeys == normalized) return
        selectedSecondaryTabKeys.clear()
        selectedSecondaryTabKeys.addAll(normalized)
    }

    /**
     * Supplies the attr and event objects for this compose view.
     */
    override fun createAttr(): InspirationTabPagerAttr = InspirationTabPagerAttr()

    override fun createEvent(): InspirationTabPagerEvent = InspirationTabPagerEvent()

    /**
     * The selection is normalized before anything reads tabs; the notifies are registered before
     * the first cache sync; the persisted page index is restored before syncFromSharedCache and
     * before any fetch, so fetchInspirationTabFirstPage reads the restored page. Data loads here
     * only when the main tab starts selected; otherwise onMainTabSelected loads it later.
     */
    override fun created() {
        super.created()
        mainTabSelected = attr.mainTabInitiallySelected
        syncSelectedSecondaryTabs()
        registerLikeChangedNotify()
        registerCollectChangedNotify()
        registerLoginStateChangedNotify()

        // 注册共享数据变更通知，观察跨页面共享缓存的数据变化
        registerSharedDataNotify()
        // 注册筛选 VM 回调
        setupFilterVmCallbacks()

        // 恢复持久化的页面索引
        InspirationSharedDataCache.restorePersistedPageIndex(attr.bridgeModule)

        // 页面创建时从共享缓存恢复数据
        syncFromSharedCache()

        // 根据属性判断是否主动加载数据
        if (attr.mainTabInitiallySelected) {
            // Marking the load here keeps the first onMainTabSelected from loading everything a
            // second time.
            firstDataLoaded = true // 标记已加载
            checkLoginAndLoadIndustry()
            fetchAllTabFirstPages()
        }
        // startShakeDetection also requires a login and the ai_square tab; the login flag was just
        // read from the bridge by checkLoginAndLoadIndustry when the main tab started selected.
        if (mainTabSelected && attr.shakeEnabled) {
            startShakeDetection()
        }
    }

    /**
     * Undoes what created set up: stops shaking and removes all four notifies, so broadcasts no
     * longer reach this instance, then resets the tracker's exposure state.
     */
    override fun viewDestroyed() {
        super.viewDestroyed()
        stopShakeDetection()
        unregisterLikeChangedNotify()
        unregisterCollectChangedNotify()
        unregisterLoginStateChangedNotify()
        unregisterSharedDataNotify()
        InspirationTracker.resetExposureState()
    }

    override fun viewDidUnload() {
        super.viewDidUnload()
        stopShakeDetection()
    }

    /**
     * Registers the shake listener only when shake is enabled, the user is logged in and the
     * current primary tab is ai_square, logging the three values otherwise. Each shake opens the
     * page named by ROUTER_ATTRIBUTE_SHAKE_PAGE with the local account id, or an empty string when
     * there is none.
     */
    internal fun startShakeDetection() {
        if (!attr.shakeEnabled || !_isLoggedIn || !isAiSquareTab()) {
            println("[InspirationTabPagerView] 📳 跳过摇一摇注册: shakeEnabled=${attr.shakeEnabled}, isLoggedIn=$_isLoggedIn, isAiSquareTab=${isAiSquareTab()}")
            return
        }
        println("[InspirationTabPagerView] 📳 启动摇一摇监听")
        shakeModule.startShakeDetection {
            // 跳转到属性摇一摇页面
            val routerMs = getPager().acquireModule<RouterModule>("KRRouterModule")
            val params = JSONObject().apply {
                put("accountId", UserInfoHelper.getLocalAid(attr.bridgeModule).orEmpty())
            }

            routerMs.openPage(ROUTER_ATTRIBUTE_SHAKE_PAGE, params)
        }
    }

    /**
     * Reports the click when a bridge module exists, then branches. An asset with a rankingItem
     * opens the material detail page. Any other asset opens the artwork detail page with the whole
     * grid encoded, the tapped position (0 when not found), the tab's loaded page and hasNext
     * false. When selection.tabIndex has no InspirationTab entry, mediaTab falls back to
     * InspirationTab.ALL's key, and an empty grid sends no initialItemsJson.
     */
    private fun handleCardClick(selection: InspirationTabSelection) {
        val bridgeModule = attr.bridgeModule
        if (bridgeModule != null) {
            val userId = UserInfoHelper.getLocalUserId(bridgeModule)
            InspirationTracker.reportCardClick(bridgeModule, selection.asset.assetId, userId)
        }

        val rankingItem = selection.asset.rankingItem
        if (rankingItem != null) {
            openMaterialDetailPage(rankingItem, selection)
            return
        }

        val tappedAsset = selection.asset
        val gridItems = selection.items
        val initialIndex = gridItems.indexOfFirst { it.assetId == tappedAsset.assetId }.coerceAtLeast(0)
        val routeItems = gridItems.map { it.toArtworkInfoData() }
        val enterSource = ArtworkDetailEnterSource.INSPIRATION_LIST
        val mediaTab = InspirationTab.entries.getOrNull(selection.tabIndex)?.key ?: InspirationTab.ALL.key
        val pageData = ArtworkDetailPageData(
            source = enterSource.value,
            enterSource = enterSource.value,
            accountId = tappedAsset.accountId,
            mediaTab = mediaTab,
            index = initialIndex,
            initialItemsJson = routeItems.takeIf { it.isNotEmpty() }?.let { artworkRepository.encodeArtworks(it) },
            loadedPage = selection.loadedPage,
            hasNext = false,
        )
        // The route parameters copy pageData field by field; initialItemsJson is added only when
        // the grid was non-empty.
        val router = getPager().acquireModule<RouterModule>("KRRouterModule")
        val params = JSONObject().apply {
            put("source", pageData.source)
            put("enterSource", pageData.enterSource)
            put("accountId", pageData.accountId)
            put("mediaTab", pageData.mediaTab)
            put("index", pageData.index)
            pageData.initialItemsJson?.let { put("initialItemsJson", it) }
            put("loadedPage", pageData.loadedPage)
            put("hasNext", pageData.hasNext)
        }
        router.openPage("artwork_detail_page", params)
    }

    /**
     * Position of the selected secondary tab within its primary tab's list, with a missing or
     * unknown key (-1) clamped to 0.
     */
    internal fun secondaryTabIndexForKey(primaryIndex: Int): Int {
        val key = selectedSecondaryTabKeys.getOrNull(primaryIndex)
        return secondaryTabsForPrimary(primaryIndex).indexOfFirst { it.key == key }.coerceAtLeast(0)
    }

    /**
     * Only the first item with the assetId is updated; when none matches, nothing changes. The
     * collect flag is applied to the asset and to its nested rankingItem, and the item is removed
     * and re-inserted at the same index so the observable list reports the replacement.
     */
    private fun updateCollectStateInList(
        items: ObservableList<InspirationAsset>,
        assetId: String,
        isCollected: Boolean,
    ) {
        val index = items.indexOfFirst { it.assetId == assetId }.takeIf { it >= 0 } ?: return
        val item = items[index]
        val updated = item.copy(
            collect = isCollected,
            rankingItem = item.rankingItem?.copy(collect = isCollected),
        )
        items.removeAt(index)
        items.add(index, updated)
    }

    /**
     * likeCount is replaced with the count string from the payload as given; isLike is set only
     * when the item already has an extra, and an item without one keeps extra null.
     */
    private fun updateLikeStateInList(
        items: ObservableList<InspirationAsset>,
        assetId: String,
        isLiked: Boolean,
        rankCount: String,
    ) {
        val index = items.indexOfFirst { it.assetId == assetId }.takeIf { it >= 0 } ?: return
        val item = items[index]
        val updated = item.copy(
            likeCount = rankCount,
            extra = item.extra?.copy(isLike = isLiked),
        )
        items.removeAt(index)
        items.add(index, updated)
    }
    // ---- 数据复用缓存 ----
    private var lastSharedDataVersion: Int = 0

    // ---- Notify 订阅引用 ----
    private var loginChangedNotifyRef: String? = null
    /**
     * Non-null while the shared-data notify is registered; unregisterSharedDataNotify resets it.
     */
    private var sharedDataNotifyRef: String? = null

    // ======== Shake Detection (摇一摇刷新) ========

    /**
     * 移除摇一摇监听。
     */
    internal fun stopShakeDetection() {
        // An exception while stopping is only logged, so callers such as viewDestroyed go on to
        // unregister their notifies.
        try {
            println("[InspirationTabPagerView] 📳 注销摇一摇监听")
            shakeModule.stopShakeDetection()
        } catch (e: Exception) {
            println("[InspirationTabPagerView] 📳 注销摇一摇异常: ${e.message}")
        }
    }

    /** 摇一摇提示日期的本地存储 key */
    private fun shakeHintDateStorageKey(): String {
        // Including attr.shakeHintStorageKey keeps a separate last-shown date for each configured
        // key.
        return "miravik_shake_hint_date_${attr.shakeHintStorageKey}"
    }

    /**
     * 判断今天是否需要展示摇一摇提示（每天只显示一次）。
     * 规则：本地存储的日期 ≠ 今天日期 → 显示
     */
    internal fun shouldShowShakeHintToday(module: BridgeModule?): Boolean {
        // Without a bridge module the hint counts as due, while recordShakeHintShownToday stores
        // nothing, so in that case every check returns true.
        if (module == null) return true
        val key = shakeHintDateStorageKey()
        val timeStamp = module.currentTimeStamp()
        val calendar = getPager().acquireModule<CalendarModule>("KRCalendarModule")
        val sp = getPager().acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule")
        // Dates are compared as formatted yyyyMMdd strings. A missing stored value never equals
        // today's string, so the first check always shows the hint, and a value stored on an
        // earlier day shows it again.
        val todayDate = calendar.formatTime(timeStamp, "yyyyMMdd")
        val lastShownDate = sp.getString(key)
        println("[InspirationTabPagerView] 🗓️ 摇一摇提示每日检查: key=$key today=$todayDate lastShown=$lastShownDate")
        // 本地无记录，或上一次显示日期 ≠ 今天 → 需要展示
        return todayDate != lastShownDate
    }

    /** 记录摇一摇提示已在今天展示（写入今天日期到本地存储） */
    internal fun recordShakeHintShownToday(module: BridgeModule?) {
        // Writes today's formatted date under the same key that shouldShowShakeHintToday reads, so
        // later checks on the same day return false.
        if (module == null) return
        val key = shakeHintDateStorageKey()
        val timeStamp = module.currentTimeStamp()
        val calendar = getPager().acquireModule<CalendarModule>("KRCalendarModule")
        val sp = getPager().acquireModule<SharedPreferencesModule>("KRSharedPreferencesModule")
        val todayDate = calendar.formatTime(timeStamp, "yyyyMMdd")
        sp.setString(key, todayDate)
        println("[InspirationTabPagerView] 🗓️ 摇一摇提示已记录: key=$key date=$todayDate")
    }

    // ======== Notification Registration ========

    /**
     * 注册登录态变更 Notify。
     * 用途：登录成功后自动重新加载数据，无需手动刷新。
     */
    private fun registerLoginStateChangedNotify() {
        // Reacts only to the first transition from logged out to logged in. It clears the whole
        // shared cache, so the fetches that follow cannot reuse data loaded before login, then
        // reloads filter data, requests every tab's first page and starts shaking when the main
        // tab is selected.
        if (loginChangedNotifyRef != null) return
        loginChangedNotifyRef = notify.addNotify(
            eventName = "miravik_login_state_changed",
        ) { _ ->
            if (!_isLoggedIn) {
                _isLoggedIn = true
                InspirationSharedDataCache.clearAll()
                loadInspirationFilterData()
                hotMaterialFilterVm.loadIndustryData(inspirationRepository)
                fetchAllTabFirstPages()
                if (mainTabSelected && (attr as InspirationTabPagerAttr).shakeEnabled) {
                    startShakeDetection()
                }
            }
        }
    }

    /** 注销登录态 Notify */
    private fun unregisterLoginStateChangedNotify() {
        // Removal uses the same event name as registration; the ref is cleared even when nothing
        // was registered.
        loginChangedNotifyRef?.let { notify.removeNotify("miravik_login_state_changed", it) }
        loginChangedNotifyRef = null
    }

    /**
     * 注册共享数据 Notify：某 Tab 数据写入缓存后会广播此事件。
     * 用途：其他 View 收到后从缓存复用数据，避免重复请求。
     */
    private fun registerSharedDataNotify() {
        // Every broadcast leads to syncFromSharedCache, which copies data only when the cache
        // version differs from the one this view last saw.
        if (sharedDataNotifyRef != null) return
        sharedDataNotifyRef = notify.addNotify(
            eventName = "miravik_inspiration_shared_data_updated",
        ) { _ ->
            syncFromSharedCache()
        }
    }

    /** 注销共享数据 Notify */
    private fun unregisterSharedDataNotify() {
        // Removes the listener by ref and clears it, so a later registerSharedDataNotify could
        // register again.
        sharedDataNotifyRef?.let { notify.removeNotify("miravik_inspiration_shared_data_updated", it) }
        sharedDataNotifyRef = null
    }

    // ======== Cache Synchronization ========

    /**
     * 从 InspirationSharedDataCache 同步数据到当前 View 的 ObservableList。
     * 缓存版本未变化时不做任何处理。
     */
    private fun syncFromSharedCache() {
        // Only tabs marked loaded in the cache are copied; the rest keep their local lists. Each
        // copied tab replaces its list wholesale, takes the cached page and hasNext, and gets its
        // item bottoms recomputed.
        val v = InspirationSharedDataCache.version
        if (v == lastSharedDataVersion) return
        lastSharedDataVersion = v

        // Tab 0: AI图
        if (InspirationSharedDataCache.inspImageLoaded) {
            listInspImage.clear()
            listInspImage.addAll(InspirationSharedDataCache.inspImageItems)
            loadedInspImage = true
            pageInspImage = InspirationSharedDataCache.inspImagePage
            hasNextInspImage = InspirationSharedDataCache.inspImageHasNext
            // 清除旧布局状态，强制重新计算瀑布流排列
            layoutStates.remove(0)
            updateLoadMoreItemBottoms(0, InspirationSharedDataCache.inspImageItems)
        }
        // Tab 1: AI视频
        if (InspirationSharedDataCache.inspVideoLoaded) {
            listInspVideo.clear()
            listInspVideo.addAll(InspirationSharedDataCache.inspVideoItems)
            loadedInspVideo = true
            pageInspVideo = InspirationSharedDataCache.inspVideoPage
            hasNextInspVideo = InspirationSharedDataCache.inspVideoHasNext
            layoutStates.remove(1)
            updateLoadMoreItemBottoms(1, InspirationSharedDataCache.inspVideoItems)
        }
        // Tab 2: 爆款视频号
        if (InspirationSharedDataCache.hotWxChannelsLoaded) {
            listHotWxChannels.clear()
            listHotWxChannels.addAll(InspirationSharedDataCache.hotWxChannelsItems)
            loadedHotWxChannels = true
            pageHotWxChannels = InspirationSharedDataCache.hotWxChannelsPage
            hasNextHotWxChannels = InspirationSharedDataCache.hotWxChannelsHasNext
            layoutStates.remove(2)
            updateLoadMoreItemBottoms(2, InspirationSharedDataCache.hotWxChannelsItems)
        }
        // Tab 3: 爆款图片
        if (InspirationSharedDataCache.hotImageLoaded) {
            listHotImage.clear()
            listHotImage.addAll(InspirationSharedDataCache.hotImageItems)
            loadedHotImage = true
            pageHotImage = InspirationSharedDataCache.hotImagePage
            hasNextHotImage = InspirationSharedDataCache.hotImageHasNext
            layoutStates.remove(3)
            updateLoadMoreItemBottoms(3, InspirationSharedDataCache.hotImageItems)
        }
        // Tab 4: 爆款视频
        if (InspirationSharedDataCache.hotVideoLoaded) {
            listHotVideo.clear()
            listHotVideo.addAll(InspirationSharedDataCache.hotVideoItems)
            loadedHotVideo = true
            pageHotVideo = InspirationSharedDataCache.hotVideoPage
            hasNextHotVideo = InspirationSharedDataCache.hotVideoHasNext
            layoutStates.remove(4)
            updateLoadMoreItemBottoms(4, InspirationSharedDataCache.hotVideoItems)
        }
    }

    /**
     * 将指定 Tab 数据写入 InspirationSharedDataCache 并广播共享通知。
     * 使其他持有相同 Tab 的视图可以直接复用，避免重复请求。
     */
    private fun writeTabToSharedCache(tabIndex: Int) {
        // Copies the list contents, page, hasNext and filter params for one tab into the cache.
        // Tabs 2–4 all write the same hotMaterialFilterParams field. An index outside 0–4 copies
        // nothing but still bumps the version and broadcasts.
        when (tabIndex) {
            0 -> {
                InspirationSharedDataCache.inspImageItems.clear()
                InspirationSharedDataCache.inspImageItems.addAll(listInspImage)
                InspirationSharedDataCache.inspImageLoaded = true
                InspirationSharedDataCache.inspImagePage = pageInspImage
                InspirationSharedDataCache.inspImageHasNext = hasNextInspImage
                InspirationSharedDataCache.inspImageFilterParams = imageTemplateFilterParams
            }
            1 -> {
                InspirationSharedDataCache.inspVideoItems.clear()
                InspirationSharedDataCache.inspVideoItems.addAll(listInspVideo)
                InspirationSharedDataCache.inspVideoLoaded = true
                InspirationSharedDataCache.inspVideoPage = pageInspVideo
                InspirationSharedDataCache.inspVideoHasNext = hasNextInspVideo
                InspirationSharedDataCache.inspVideoFilterParams = videoTemplateFilterParams
            }
            2 -> {
                InspirationSharedDataCache.hotWxChannelsItems.clear()
                InspirationSharedDataCache.hotWxChannelsItems.addAll(listHotWxChannels)
                InspirationSharedDataCache.hotWxChannelsLoaded = true
                InspirationSharedDataCache.hotWxChannelsPage = pageHotWxChannels
                InspirationSharedDataCache.hotWxChannelsHasNext = hasNextHotWxChannels
                InspirationSharedDataCache.hotMaterialFilterParams = hotMaterialFilterParams
            }
            3 -> {
                InspirationSharedDataCache.hotImageItems.clear()
                InspirationSharedDataCache.hotImageItems.addAll(listHotImage)
                InspirationSharedDataCache.hotImageLoaded = true
                InspirationSharedDataCache.hotImagePage = pageHotImage
                InspirationSharedDataCache.hotImageHasNext = hasNextHotImage
                InspirationSharedDataCache.hotMaterialFilterParams = hotMaterialFilterParams
            }
            4 -> {
                InspirationSharedDataCache.hotVideoItems.clear()
                InspirationSharedDataCache.hotVideoItems.addAll(listHotVideo)
                InspirationSharedDataCache.hotVideoLoaded = true
                InspirationSharedDataCache.hotVideoPage = pageHotVideo
                InspirationSharedDataCache.hotVideoHasNext = hasNextHotVideo
                InspirationSharedDataCache.hotMaterialFilterParams = hotMaterialFilterParams
            }
        }
        // Storing the new version before posting makes this view's own syncFromSharedCache a no-op
        // when the broadcast comes back to it.
        lastSharedDataVersion = InspirationSharedDataCache.nextVersion()
        // 广播事件 → 其他 View 同步数据
        notify.postNotify("miravik_inspiration_shared_data_updated", JSONObject())
    }

    // ======== Login Check ========

    /**
     * 检查用户登录状态 + 预加载筛选数据。
     */
    private fun checkLoginAndLoadIndustry() {
        // If the pager is not a BasePager or no bridge module is found, _isLoggedIn keeps its
        // previous value; filter data loads only for a logged-in user.
        val basePager = getPager() as? BasePager
        basePager?.let {
            val bridge = it.acquireModule<BridgeModule>("HRBridgeModule")
            bridge?.let { mod ->
                _isLoggedIn = mod.isLoggedIn()
            }
        }

        if (_isLoggedIn) {
            loadInspirationFilterData()
            hotMaterialFilterVm.loadIndustryData(inspirationRepository)
        }
    }

    /**
     * 加载灵感模块筛选所需的风格数据 + 行业数据。
     */
    private fun loadInspirationFilterData() {
        // Prefers the bridge passed in attr and falls back to the pager's bridge module; the user
        // id is "" when neither exists.
        val bridge = (attr as InspirationTabPagerAttr).bridgeModule
            ?: (getPager() as? BasePager)?.acquireModule<BridgeModule>("HRBridgeModule")
        val userId = bridge?.let { UserInfoHelper.getLocalUserId(it) } ?: ""
        // 风格数据
        imageFilterVm.loadStyleData(inspirationRepository, userId)
        // 行业数据
        videoFilterVm.loadIndustryData(inspirationRepository)
    }

    // ======== Filter ViewModel Callbacks ========

    private fun setupFilterVmCallbacks() {
        // ---- imageFilterVm：灵感图片面板 ----
        imageFilterVm.setOnConfirmHandler { _ ->
            imageTemplateFilterParams = imageFilterVm.extractFilterParams()
            println("[InspirationTabPagerView] 图片筛选确认: $imageTemplateFilterParams")
            // Clearing the cached image tab before fetching makes the cache-reuse check fail, so a
            // request with the new params is sent even when they equal the params stored with the
            // cache, as after a reset to defaults.
            reportInspirationFilterEvents(imageTemplateFilterParams)
            // 标记图片 Tab 数据已过期，重新拉取
            InspirationSharedDataCache.clearInspirationTab(true)
            fetchInspirationTabFirstPage(0)
        }
        imageFilterVm.setOnResetHandler {
            imageTemplateFilterParams = TemplateFilterParams()
            println("[InspirationTabPagerView] 图片筛选重置")
            InspirationSharedDataCache.clearInspirationTab(true)
            fetchInspirationTabFirstPage(0)
        }

        // ---- videoFilterVm：灵感视频面板 ----
        videoFilterVm.setOnConfirmHandler { _ ->
            videoTemplateFilterParams = videoFilterVm.extractFilterParams()
            println("[InspirationTabPagerView] 视频筛选确认: $videoTemplateFilterParams")
            reportInspirationFilterEvents(videoTemplateFilterParams)
            // false selects the video tab's cache entry, mirroring the true used for the image tab
            // above.
            InspirationSharedDataCache.clearInspirationTab(false)
            fetchInspirationTabFirstPage(1)
        }
        videoFilterVm.setOnResetHandler {
            videoTemplateFilterParams = TemplateFilterParams()
            println("[InspirationTabPagerView] 视频筛选重置")
            InspirationSharedDataCache.clearInspirationTab(false)
            fetchInspirationTabFirstPage(1)
        }
    }

    // ---------- 灵感找量 筛选事件跟踪 ----------

    private fun reportInspirationFilterEvents(params: TemplateFilterParams) {
        // Reports nothing without a bridge module. Industry tags are sent comma-joined, and the
        // three known sort types are mapped to display labels while any other value is passed
        // through unchanged; a null sortType sends no ranking event. Style tags are not reported.
        val bridge = (attr as InspirationTabPagerAttr).bridgeModule ?: return
        val userId = UserInfoHelper.getLocalUserId(bridge)
        if (params.industryTags.isNotEmpty()) {
            InspirationTracker.reportIndustryClick(bridge, params.industryTags.joinToString(","), null, userId)
        }
        val sortTypeLabel = when (params.sortType) {
            "AI_SORT_TYPE_CREATED_AT"       -> "最新上传"
            "AI_SORT_TYPE_MAKESAME"         -> "最多做同款"
            "AI_SORT_TYPE_POPULARITY_SCORE" -> "综合得分降序"
            else                            -> params.sortType
        }
        sortTypeLabel?.let { InspirationTracker.reportRankingClick(bridge, it, userId) }
    }

    // ---------- 热门素材 筛选事件跟踪 ----------

    private fun reportHotMaterialFilterEvents() {
        // Each non-empty filter group produces one report. Ratio codes map to labels (for example
        // MATERIAL_FORMAT_9_16 becomes 9:16, an unknown code passes through), and any creative
        // template id adds a single label instead of one per id. The ranking report is sent every
        // time, with the raw sortType when it is not one of the five known values.
        val bridge = (attr as InspirationTabPagerAttr).bridgeModule ?: return
        val userId = UserInfoHelper.getLocalUserId(bridge)
        val params = hotMaterialFilterParams

        if (params.industryIdList.isNotEmpty()) {
            InspirationTracker.reportIndustryClick(bridge, params.industryIdList.joinToString(","), null, userId)
        }
        if (params.placementGroupIdList.isNotEmpty()) {
            InspirationTracker.reportPlacementClick(bridge, params.placementGroupIdList.map { it.toInt() }.joinToString(","), userId)
        }
        if (params.materialFormatList.isNotEmpty() || params.creativeTemplateIdList.isNotEmpty()) {
            val tagList = mutableListOf<String>()
            params.materialFormatList.forEach { ratio ->
                tagList.add(when (ratio) {
                    "MATERIAL_FORMAT_16_9"    -> "16:9"
                    "MATERIAL_FORMAT_9_16"    -> "9:16"
                    "MATERIAL_FORMAT_SQUARE"  -> "1:1"
                    "MATERIAL_FORMAT_4_3"     -> "4:3"
                    else -> ratio
                })
            }
            if (params.creativeTemplateIdList.isNotEmpty()) {
                tagList.add("九图")
            }
            InspirationTracker.reportRatioClick(bridge, tagList.joinToString(","), userId)
        }
        val sortLabel = when (params.sortType) {
            "STATS_SORT_TYPE_IMP_CVR"                    -> "曝光转化率降序"
            "STATS_SORT_TYPE_VIEW_COUNT"                -> "曝光量降序"
            "STATS_SORT_TYPE_RANKING_COMPREHENSIVE_SCORE" -> "综合得分降序"
            "STATS_SORT_TYPE_CTR"                       -> "点击率降序"
            "STATS_SORT_TYPE_CVR"                       -> "点击转化率降序"
            else -> params.sortType
        }
        InspirationTracker.reportRankingClick(bridge, sortLabel, userId)
    }

    // ======== Rendering ========

    override fun body(): ViewBuilder {
        // Captures this view so the returned builder, which runs with the container as receiver,
        // can call renderBody on it.
        val view = this
        return {
            view.renderBody(this)
        }
    }
    /**
     * An empty configuration falls back to defaultInspirationPrimaryTabs. The hot_assets tab is
     * dropped unless showHotAssetsTab is set, so primary indexes refer to this filtered list, and
     * hiding that tab shifts the indexes of any tab after it.
     */
    private fun currentPrimaryTabs(): List<InspirationPrimaryTabConfig> {
        val configured = attr.primaryTabs
        val baseTabs = if (configured.isEmpty()) defaultInspirationPrimaryTabs() else configured
        return baseTabs.filter { config ->
            config.key != "hot_assets" || attr.showHotAssetsTab
        }
    }

    /**
     * 摇一摇回调。
     * 用途：用户在 AI 找灵感 Tab 摇一摇时刷新当前可见列表。
     */
    companion object {
        /**
         * Drops the event unless the main tab is selected, shake is enabled, the user is logged in
         * and the current primary tab is ai_square. Otherwise it vibrates, scrolls the outer
         * scroller so the tab bar sits at the top and refreshes the tab on screen.
         */
        private fun onShakeDetected(view: InspirationTabPagerView, data: JSONObject?) {
            // 🔑 当前主 Tab 非"找灵感"、摇一摇功能未启用或用户未登录时丢弃本次事件
            if (!view.mainTabSelected || !(view.attr as InspirationTabPagerAttr).shakeEnabled || !view._isLoggedIn) return
            // 🔑 二次校验：仅在 AI 找灵感子 Tab 下执行刷新
            if (!view.isAiSquareTab()) return
            // 震动反馈
            (view.attr as InspirationTabPagerAttr).bridgeModule?.vibrate()
            view.scrollToBelowTopView(true)
            view.refreshActiveTab()
        }

    /**
     * Negative paddings are clamped to 0, and a non-positive containerHeight falls back to the
     * page view height. Besides the content it adds both filter panels, the hot filter sheet and
     * the shake hint, which exists only while showShakeHintDialog is true.
     */
    private fun InspirationTabPagerView.renderBody(container: ViewContainer<*, *>) {
        val contentTopPadding = attr.contentTopPadding.coerceAtLeast(0f)
        val hoverPaddingTop = attr.hoverPaddingTop.coerceAtLeast(0f)
        val containerHeight = attr.containerHeight.takeIf { it > 0f } ?: pagerData.pageViewHeight
        container.View { renderContent(contentTopPadding, containerHeight, hoverPaddingTop, this) }
        container.InspirationFilterPanel { renderFilterPanel(this) }
        container.InspirationFilterPanel { videoFilterPanel() }
        container.FilterBottomSheet { hotMaterialFilterSheet() }
        container.vif({ showShakeHintDialog }) { shakeHintLayer() }
    }

    /**
     * Pads the content column by the clamped contentTopPadding and fills it with the outer
     * scroller.
     */
    private fun InspirationTabPagerView.renderContent(contentTopPadding: Float, containerHeight: Float, hoverPaddingTop: Float, content: DivView) {
        content.attr {
            flex(1f)
            flexDirectionColumn()
            paddingTop(contentTopPadding)
        }
        content.Scroller { renderOuterScroller(containerHeight, hoverPaddingTop, this) }
    }

    /**
     * The outer scroller holds the top view, the hovering tab bar and the primary page list in
     * that order; ScrollEventHandler receives this view so scroll events can reach it.
     */
    private fun InspirationTabPagerView.renderOuterScroller(containerHeight: Float, hoverPaddingTop: Float, scroller: ScrollerView<*, *>) {
        with(scroller) {
            ref { outerScrollerRef = it }
        }
        scroller.attr {
            flex(1f)
            showScrollerIndicator(false)
        }
        scroller.event(ScrollEventHandler(this))
        scroller.View { renderTopView(this) }
        scroller.Hover { renderTabBarHover(this) }
        scroller.PageList { renderPrimaryPageList(containerHeight, hoverPaddingTop, this) }
    }

    /**
     * The host supplies the top view's content through attr.inspirationTopView. Its height is
     * stored only when it changes by at least 0.1, so small layout jitter does not rewrite the
     * value.
     */
    private fun InspirationTabPagerView.renderTopView(topView: DivView) {
        topView.attr {
            flexDirectionColumn()
        }
        attr.inspirationTopView?.invoke(topView)
        topView.event {
            layoutFrameDidChange { frame ->
                if (abs(inspirationTopViewHeight - frame.height) >= 0.1f) {
                    inspirationTopViewHeight = frame.height
                }
            }
        }
    }

    /**
     * Applies the hover attributes and renders the tab bar builder into the hover view.
     */
    private fun InspirationTabPagerView.renderTabBarHover(hover: HoverView) {
        hover.attr { applyTabBarHoverAttr(this) }
        renderTabBar().invoke(hover)
    }

    private fun applyTabBarHoverAttr(attr: HoverAttr) {
    attr.bringIndex(1)
}

    /**
     * The page height comes from currentViewportHeight, so it follows tabBarHeight and
     * hoverPaddingTop; there is one page for each current primary tab, in the order of
     * currentPrimaryTabs.
     */
    private fun InspirationTabPagerView.renderPrimaryPageList(containerHeight: Float, hoverPaddingTop: Float, pageList: PageListView<*, *>) {
        with(pageList) {
            ref { storePageListRef(it) }
        }
        pageList.attr {
            flex(1f)
            pageDirection(true)
            pageItemWidth(pagerData.pageViewWidth)
            pageItemHeight(currentViewportHeight(containerHeight, this@renderPrimaryPageList, hoverPaddingTop))
            showScrollerIndicator(false)
        }
        pageList.event(PageListEventHandler(this))
        currentPrimaryTabs().forEachIndexed { index, config ->
            pageList.View { renderPrimaryPage(config, index, containerHeight, hoverPaddingTop, this) }
        }
    }

/**
 * Keeps the ref that onPrimaryTabClick uses to move between primary pages.
 */
private fun InspirationTabPagerView.storePageListRef(it: ViewRef<PageListView<*, *>>) {
    this.pageListRef = it
}

    /**
     * Each primary page holds only the page list of its own secondary tabs.
     */
    private fun InspirationTabPagerView.renderPrimaryPage(config: InspirationPrimaryTabConfig, primaryIndex: Int, containerHeight: Float, hoverPaddingTop: Float, page: DivView) {
        page.attr { applyPrimaryPageAttr(this) }
        val secondaryTabs = config.secondaryTabs
        page.PageList { renderSecondaryPageList(secondaryTabs, primaryIndex, containerHeight, hoverPaddingTop, this) }
    }

private fun applyPrimaryPageAttr(attr: DivAttr) {
    attr.flex(1f)
    attr.flexDirectionColumn()
}

    /**
     * The ref is stored under primaryIndex for onSecondaryTabClick, and the event handler gets the
     * same index and tab list to map page changes back to tab keys.
     */
    private fun InspirationTabPagerView.renderSecondaryPageList(secondaryTabs: List<InspirationSecondaryTabConfig>, primaryIndex: Int, containerHeight: Float, hoverPaddingTop: Float, pageList: PageListView<*, *>) {
        with(pageList) {
            ref { storeSecondaryPageListRef(primaryIndex, it) }
        }
        pageList.attr {
            flex(1f)
            pageDirection(true)
            pageItemWidth(pagerData.pageViewWidth)
            pageItemHeight(currentViewportHeight(containerHeight, this@renderSecondaryPageList, hoverPaddingTop))
            showScrollerIndicator(false)
        }
        pageList.event(SecondaryPageListEventHandler(this, primaryIndex, secondaryTabs))
        secondaryTabs.forEachIndexed { _, config ->
            pageList.View { renderSecondaryPage(config, containerHeight, hoverPaddingTop, this) }
        }
    }

/**
 * A later render for the same primary index replaces the stored ref.
 */
private fun InspirationTabPagerView.storeSecondaryPageListRef(i: Int, it: ViewRef<PageListView<*, *>>) {
    secondaryPageListRefs.put(i, it)
}

    /**
     * The list is bound by config.dataTabIndex, so two secondary tabs with the same dataTabIndex
     * show the same data.
     */
    private fun InspirationTabPagerView.renderSecondaryPage(config: InspirationSecondaryTabConfig, containerHeight: Float, hoverPaddingTop: Float, page: DivView) {
        page.attr { applySecondaryPageAttr(this) }
        val dataTabIndex = config.dataTabIndex
        page.InspirationList { renderInspirationList(dataTabIndex, containerHeight, hoverPaddingTop, this) }
    }

private fun applySecondaryPageAttr(attr: DivAttr) {
    attr.flex(1f)
    attr.flexDirectionColumn()
}

    /**
     * Attributes configure the list for its data tab, and events wire it back into this view.
     */
    private fun InspirationTabPagerView.renderInspirationList(tabIndex: Int, containerHeight: Float, hoverPaddingTop: Float, list: InspirationListView) {
        list.attr { applyListAttr(tabIndex, containerHeight, hoverPaddingTop, this) }
        list.event { bindListEvent(tabIndex, this) }
    }

/**
 * dataProvider = this gives the list the InspirationListHost methods. rankSortType is set only for
 * hot ranking tabs 2–4, the brand footer card only for tab 2, and bottom safe-area padding only
 * when the host reserves it.
 */
private fun InspirationTabPagerView.applyListAttr(i: Int, containerHeight: Float, hoverPaddingTop: Float, listAttr: InspirationListViewAttr) {
    listAttr.flex(1f)
    listAttr.height(currentViewportHeight(containerHeight, this, hoverPaddingTop))
    listAttr.dataProvider = this
    listAttr.tabIndex = i
    listAttr.listHeight = currentViewportHeight(containerHeight, this, hoverPaddingTop)
    listAttr.bottomSafeAreaPadding = if (attr.reserveBottomSafeArea) pagerData.safeAreaInsets.bottom else 0f
    listAttr.loadMoreRemainingItemCount = attr.loadMoreRemainingItemCount
    listAttr.bridgeModule = attr.bridgeModule
    listAttr.rankSortType = if (isHotRankingTab(i)) hotMaterialFilterParams.sortType else ""
    listAttr.useBrandFooterCard = i == 2
}

    /**
     * Offsets are stored per data tab for isAtAbsoluteTop, and reaching the bottom runs load-more
     * for the list's own tab.
     */
    private fun InspirationTabPagerView.bindListEvent(tabIndex: Int, listEvent: InspirationListViewEvent) {
        listEvent.onListRef { storeListRef(tabIndex, it) }
        listEvent.onScroll { storeListOffset(tabIndex, it) }
        listEvent.onCardClick { handleListCardClick(tabIndex, it) }
        listEvent.onCardMakeSameClick { handleListCardMakeSameClick(it) }
        listEvent.onReachBottom { loadMoreIfNeeded(tabIndex) }
    }

/**
 * Keeps the list's ref under its data tab index for the scroll-to-top methods.
 */
private fun InspirationTabPagerView.storeListRef(tabIndex: Int, ref: ViewRef<WaterfallListView>) {
    this.listRefs.put(tabIndex, ref)
}

/**
 * Records the latest scroll offset of the list for its data tab.
 */
private fun InspirationTabPagerView.storeListOffset(tabIndex: Int, offset: Float) {
    this.listOffsets.put(tabIndex, offset)
}

/**
 * A host-provided onCardClickHandler takes the click entirely; handleCardClick runs only when none
 * is set. The selection carries a snapshot copy of the tab's list.
 */
private fun InspirationTabPagerView.handleListCardClick(tabIndex: Int, asset: InspirationAsset) {
    val selection = buildSelection(asset, tabIndex)
    if (event.onCardClickHandler != null) {
        event.onCardClickHandler?.invoke(selection)
    } else {
        handleCardClick(selection)
    }
}

/**
 * Same precedence as card clicks: a host handler replaces handleCardMakeSameClick.
 */
private fun InspirationTabPagerView.handleListCardMakeSameClick(asset: InspirationAsset) {
    if (event.onCardMakeSameClickHandler != null) {
        event.onCardMakeSameClickHandler?.invoke(asset)
    } else {
        handleCardMakeSameClick(asset)
    }
}

    /**
     * The attribute and event setup come from the extension functions on the panel's attr and
     * event types.
     */
    private fun InspirationTabPagerView.renderFilterPanel(panel: InspirationFilterPanelView) {
        panel.attr { imageFilterPanelAttr() }
        panel.event { imageFilterPanelEvent() }
    }

}

    /**
     * Each property is a lambda, so the panel reads the view model's current visibility, tabs and
     * labels each time it evaluates them rather than a copy taken here.
     */
    private fun InspirationFilterPanelAttr.imageFilterPanelAttr() {
        showActionSheet = { imageFilterVm.visible }
        tabsProvider = { imageFilterVm.tabsWithSelection() }
        contentVersion = { imageFilterVm.contentVersion }
        getTabDisplayLabel = { tab -> imageFilterVm.getTabDisplayLabel(tab) }
        getConfirmButtonText = { imageFilterVm.getConfirmButtonText() }
    }

    /**
     * Every panel action is forwarded to imageFilterVm; confirm and reset then reach the handlers
     * installed in setupFilterVmCallbacks.
     */
    private fun InspirationFilterPanelEvent.imageFilterPanelEvent() {
        onItemClick { tabKey, itemKey ->
            imageFilterVm.onItemClick(tabKey, itemKey)
        }
        onReset {
            imageFilterVm.reset()
        }
        onConfirm {
            imageFilterVm.confirm()
        }
        onDismiss {
            imageFilterVm.dismiss()
        }
    }

    /**
     * Same wiring as the image panel, bound to videoFilterVm.
     */
    private fun InspirationFilterPanelView.videoFilterPanel() {
        attr { videoFilterPanelAttr() }
        event { videoFilterPanelEvent() }
    }

    /**
     * Lambdas, so the video panel reads videoFilterVm's current state.
     */
    private fun InspirationFilterPanelAttr.videoFilterPanelAttr() {
        showActionSheet = { videoFilterVm.visible }
        tabsProvider = { videoFilterVm.tabsWithSelection() }
        contentVersion = { videoFilterVm.contentVersion }
        getTabDisplayLabel = { tab -> videoFilterVm.getTabDisplayLabel(tab) }
        getConfirmButtonText = { videoFilterVm.getConfirmButtonText() }
    }

    /**
     * Forwards the video panel's actions to videoFilterVm.
     */
    private fun InspirationFilterPanelEvent.videoFilterPanelEvent() {
        onItemClick { tabKey, itemKey ->
            videoFilterVm.onItemClick(tabKey, itemKey)
        }
        onReset {
            videoFilterVm.reset()
        }
        onConfirm {
            videoFilterVm.confirm()
        }
        onDismiss {
            videoFilterVm.dismiss()
        }
    }

    /**
     * The hot ranking filter sheet, shared by tabs 2–4.
     */
    private fun FilterBottomSheetView.hotMaterialFilterSheet() {
        attr { hotMaterialFilterSheetAttr() }
        event { hotMaterialFilterSheetEvent() }
    }

    /**
     * activeTabIndex is a plain value read when this block runs, while the other properties are
     * lambdas evaluated by the sheet; tapping the mask dismisses the sheet.
     */
    private fun FilterBottomSheetAttr.hotMaterialFilterSheetAttr() {
        showActionSheet = { hotMaterialFilterVm.visible }
        activeTabIndex = hotMaterialFilterVm.activeTabIndex
        tabsProvider = { hotMaterialFilterVm.tabs() }
        contentVersion = { hotMaterialFilterVm.contentVersion }
        selectedCountProvider = { hotMaterialFilterVm.selectedCount() }
        dismissOnMaskClick = true
    }

    /**
     * Tab, search and option events only update hotMaterialFilterVm; data is reloaded only on
     * confirm.
     */
    private fun FilterBottomSheetEvent.hotMaterialFilterSheetEvent() {
        onDismiss { hotMaterialFilterVm.dismiss() }
        onTabClick { index, _ -> hotMaterialFilterVm.onTabClick(index) }
        onSearchSubmit { tab, query ->
            hotMaterialFilterVm.onSearchSubmit(tab, query)
        }
        onPrimaryOptionClick { _, option ->
            hotMaterialFilterVm.onPrimaryOptionClick(option)
        }
        onSecondaryOptionClick { _, option ->
            hotMaterialFilterVm.onSecondaryOptionClick(option)
        }
        onGridOptionClick { tab, option ->
            hotMaterialFilterVm.onGridOptionClick(tab, option)
        }
        onResetClick {
            hotMaterialFilterVm.reset()
        }
        onConfirmClick {
            hotMaterialFilterVm.confirm()
            hotMaterialFilterParams = hotMaterialFilterVm.extractFilterParams()
            reportHotMaterialFilterEvents()
            // The shared cache of tabs 2–4 is cleared so fetchHotTabFirstPage cannot reuse stale
            // pages, and the local state so isTabLoaded is false and the in-flight guard lets a
            // new request through. Only one tab is refetched here; the other hot tabs reload
            // through fetchFirstPageIfNeeded when their secondary tab is selected. Example: with
            // data tab 0 on screen, tab 2 is fetched.
            InspirationSharedDataCache.clearHotRankingTabs()
            clearLocalHotRankingTabs()
            // Refetch the current tab if it is a hot ranking tab, otherwise tab 2
            fetchHotTabFirstPage(currentDataTabIndex().takeIf { isHotRankingTab(it) } ?: 2)
        }
    }

    /**
     * Two absolutely positioned layers at zIndex 200: a 16-high gradient strip directly above a
     * 60-high bar, both raised by the bottom safe-area inset when it is reserved. Example: with an
     * inset of 34 the bar spans 34–94 from the bottom and the strip 94–110.
     */
    private fun ConditionView.shakeHintLayer() {
        val reserveBottomSafeArea = this@InspirationTabPagerView.attr.reserveBottomSafeArea
        val bottomInset = if (reserveBottomSafeArea) this@InspirationTabPagerView.pagerData.safeAreaInsets.bottom else 0f
        View {
            attr {
                positionAbsolute()
                height(16f)
                left(0f)
                right(0f)
                bottom(bottomInset + 60f)
                zIndex(200)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM,
                    ColorStop(Color(0x00111111), 0f),
                    ColorStop(Color(0x26111111), 0.2f),
                    ColorStop(Color(0x66111111), 0.52f),
                    ColorStop(Color(0xB3111111), 0.82f),
                    ColorStop(Color(0xFF111111), 1f)
                )
            }
        }
        View {
            attr {
                positionAbsolute()
                height(60f)
                left(0f)
                right(0f)
                bottom(bottomInset)
                zIndex(200)
                backgroundColor(Color(0xFF111111))
            }
            // Swallow taps so they don't reach the content underneath
            event { click {} }
            View {
                attr {
                    marginLeft(16f)
                    marginRight(16f)
                    height(44f)
                    borderRadius(12f)
                    flexDirectionRow()
                    alignItemsCenter()
                    paddingLeft(16f)
                    paddingRight(20f)
                }
                // The background's width is the page width minus the 16 margins on each side,
                // matching the row it sits in, with the row's height and corner radius.
                InspirationPreviewHighlightBG(
                    this@InspirationTabPagerView.pagerData.pageViewWidth - 32f,
                    44f,
                    12f,
                    Color(0xFF1E1E1E),
                )
                Image {
                    attr {
                        src(ImageUri.commonAssets("inspiration_ic_shake.png"))
                        width(18f)
                        height(18f)
                        marginRight(10f)
                        resizeContain()
                    }
                }
                Text {
                    attr {
                        flex(1f)
                        text("摇一摇 换一批灵感")
                        fontSize(15f)
                        color(Color(0xCCFFFFFF))
                        fontWeightMedium()
                    }
                }
                // Tapping the close icon removes the whole hint layer by clearing
                // showShakeHintDialog.
                Image {
                    attr {
                        src(ImageUri.commonAssets("inspiration_ic_close.png"))
                        width(18f)
                        height(18f)
                        resizeContain()
                    }
                    event {
                        click {
                            showShakeHintDialog = false
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds the tab bar from the current primary tabs. Its measured height is written to
     * tabBarHeight when it changes by at least 0.1, which resizes the page lists through
     * currentViewportHeight. With a single primary tab the label is not centered, the underline is
     * omitted and the secondary row has a smaller top margin.
     */
    private fun renderTabBar(): ViewBuilder {
        val view = this
        return {
            val primaryTabs = view.currentPrimaryTabs()
            val tabWidth = view.primaryTabWidth(primaryTabs.size)
            // The tab row spans the page width minus 16 on each side, at least 1. Example: a
            // 375-wide page gives 343, and with 2 tabs primaryTabWidth gives 171.5 per tab.
            val tabsContentWidth = (view.pagerData.pageViewWidth - 16f * 2f).coerceAtLeast(1f)
            val isSingleTab = primaryTabs.size <= 1
            View {
                attr {
                    flexDirectionColumn()
                    paddingBottom(16f)
                    backgroundColor(Color(0xFF121212))
                }
                event {
                    layoutFrameDidChange { frame ->
                        if (abs(view.tabBarHeight - frame.height) >= 0.1f) {
                            view.tabBarHeight = frame.height
                        }
                    }
                }
                View {
                    attr {
                        paddingLeft(16f)
                        paddingRight(16f)
                    }
                    View {
                        attr {
                            width(tabsContentWidth)
                            height(48f)
                            flexDirectionRow()
                        }
                        primaryTabs.forEachIndexed { index, tabConfig ->
                            View {
                                attr {
                                    width(tabWidth)
                                    height(48f)
                                    justifyContentCenter()
                                    if (!isSingleTab) {
                                        alignItemsCenter()
                                    }
                                }
                                event {
                                    click {
                                        view.onPrimaryTabClick(index)
                                    }
                                }
                                Text {
                                    attr {
                                        text(
                                            buildString {
                                                // The selected tab's label is prefixed with its
                                                // selectedEmoji and a space, only when that emoji is
                                                // not blank.
                                                if (view.currentPrimaryTabIndex == index &&
                                                    tabConfig.selectedEmoji.isNotBlank()
                                                ) {
                                                    append(tabConfig.selectedEmoji).append(" ")
                                                }
                                                append(tabConfig.label)
                                            }
                                        )
                                        fontSize(17f)
                                        if (view.currentPrimaryTabIndex == index) {
                                            fontWeightMedium()
                                            color(Color(0xCCFFFFFF))
                                        } else {
                                            color(Color(0x99FFFFFF))
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!isSingleTab) {
                        View {
                            attr {
                                width(tabsContentWidth)
                                height(1f)
                                backgroundColor(Color(0x1AFFFFFF))
                            }
                            // Underline that slides under the selected primary tab.
                            View {
                                attr {
                                    positionAbsolute()
                                    left(0f)
                                    bottom(0f)
                                    width(tabWidth)
                                    height(1f)
                                    backgroundColor(Color(0xCCFFFFFF))
                                    // The underline is moved by tabWidth times the selected index
                                    // and animated when that index changes. Example: index 1 with
                                    // tabWidth 171.5 moves it by 171.5.
                                    transform(Translate(0f, 0f, tabWidth * view.currentPrimaryTabIndex))
                                    animate(
                                        Animation.easeInOut(0.22f),
                                        view.currentPrimaryTabIndex
                                    )
                                }
                            }
                        }
                    }
                    // Rebuilds the secondary row whenever the primary index changes, so it always
                    // lists the current primary tab's secondary tabs.
                    vbind({ view.currentPrimaryTabIndex }) {
                        val secondaryTabs = view.secondaryTabsForPrimary(view.currentPrimaryTabIndex)
                        if (secondaryTabs.isNotEmpty()) {
                            View {
                                attr {
                                    flexDirectionRow()
                                    alignItemsCenter()
                                    marginTop(if (isSingleTab) 4f else 16f)
                                }
                                View {
                                    attr {
                                        flexDirectionRow()
                                        flex(1f)
                                    }
                                    secondaryTabs.forEachIndexed { secondaryIndex, tabConfig ->
                                        vbind({
                                            view.selectedSecondaryTabKeys.getOrNull(
                                                view.currentPrimaryTabIndex
                                            )
                                        }) {
                                            val isSecondaryTabSelected = view.isSecondaryTabSelected(
                                                view.currentPrimaryTabIndex,
                                                tabConfig.key
                                            )
                                            View {
                                                attr {
                                                    height(32f)
                                                    flexDirectionRow()
                                                    // 图标型按钮用更窄的内边距。
                                                    if (tabConfig.selectedIconAsset != null) {
                                                        paddingLeft(10f)
                                                        paddingRight(10f)
                                                    } else {
                                                        paddingLeft(20f)
                                                        paddingRight(20f)
                                                    }
                                                    alignItemsCenter()
                                                    justifyContentCenter()
                                                    borderRadius(6f)
                                                    backgroundColor(if (isSecondaryTabSelected) Color(0x2BFFFFFF) else Color(0x12FFFFFF))
                                                    if (secondaryIndex > 0) {
                                                        marginLeft(8f)
                                                    }
                                                }
                                                event {
                                                    click {
                                                        view.onSecondaryTabClick(
                                                            view.currentPrimaryTabIndex,
                                                            tabConfig.key
                                                        )
                                                    }
                                                }
                                                tabConfig.selectedIconAsset?.let { iconAsset ->
                                                    Image {
                                                        attr {
                                                            tabConfig.configureSelectedIcon(this)
                                                        }
                                                    }
                                                }
                                                Text {
                                                    tabConfig.configureTabLabel(
                                                        isSecondaryTabSelected,
                                                        this
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                // The refresh and filter controls exist only for a logged-in user.
                                vif({ view._isLoggedIn }) {
                                    addSecondaryTabContent(view, this)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null selectedIconAsset becomes an empty asset name here; the caller only adds the image
     * when the asset is non-null.
     */
    private fun InspirationSecondaryTabConfig.configureSelectedIcon(attr: ImageAttr) {
        attr.src(ImageUri.commonAssets(selectedIconAsset.orEmpty()))
        attr.width(16f)
        attr.height(16f)
        attr.marginRight(4f)
        attr.resizeContain()
    }
    /**
     * Applies the label style to the text view inside its attr block.
     */
    private fun InspirationSecondaryTabConfig.configureTabLabel(selected: Boolean, textView: TextView) = textView.attr {
        this@configureTabLabel.configureTabLabelAttr(selected, this)
    }
    /**
     * Selected labels are medium weight with the brighter color; others use the dimmer color.
     */
    private fun InspirationSecondaryTabConfig.configureTabLabelAttr(
        selected: Boolean,
        attr: TextAttr,
    ) {
        attr.text(label)
        attr.fontSize(13f)
        if (selected) {
            attr.fontWeightMedium()
            attr.color(Color(0xCCFFFFFF))
        } else {
            attr.color(Color(0x99FFFFFF))
        }
    }
    /**
     * Adds the row of refresh and filter controls inside the login-only condition.
     */
    private fun addSecondaryTabContent(
        view: InspirationTabPagerView,
        vif: ConditionView,
    ) {
        vif.View {
            buildTabRow(view, /* div = */ this)
        }
    }
    /**
     * Exactly one of the refresh icon and the spinner is shown while the current tab is
     * refreshable, chosen by isRefreshing; the filter text and icon are always shown and both open
     * the current tab's filter.
     */
    private fun buildTabRow(
        view: InspirationTabPagerView,
        div: DivView,
    ) {
        div.attr {
            styleTabRow(/* attr = */ this)
        }

        div.vif({ !view.isRefreshing && view.isCurrentTabRefreshable() }) {
            addRefreshIcon(view, /* vif = */ this)
        }

        div.vif({ view.isRefreshing && view.isCurrentTabRefreshable() }) {
            addRefreshSpinner(/* vif = */ this)
        }

        div.Text {
            buildFilterText(view, /* text = */ this)
        }

        div.Image {
            buildFilterIcon(view, /* image = */ this)
        }
    }
    /**
     * Row layout with a minimum height of 32.
     */
    private fun styleTabRow(attr: DivAttr) {
        attr.flexDirectionRow()
        attr.alignItemsCenter()
        attr.minHeight(32f)
    }
    /**
     * Adds the refresh icon shown while no refresh is running.
     */
    private fun addRefreshIcon(
        view: InspirationTabPagerView,
        vif: ConditionView,
    ) {
        vif.Image {
            buildRefreshIcon(view, /* image = */ this)
        }
    }
    /**
     * Styles the refresh icon and binds its click.
     */
    private fun buildRefreshIcon(
        view: InspirationTabPagerView,
        image: ImageView,
    ) {
        image.attr {
            styleRefreshIcon(/* attr = */ this)
        }
        image.event {
            bindRefreshClick(view, /* event = */ this)
        }
    }
    /**
     * Asset, size and spacing for the refresh icon.
     */
    private fun styleRefreshIcon(attr: ImageAttr) {
        attr.src(ImageUri.commonAssets("inspiration_ic_refresh.png"))
        attr.width(18f)
        attr.height(18f)
        attr.marginRight(24f)
        attr.resizeContain()
    }
    /**
     * Routes the icon's click to refreshOnClick.
     */
    private fun bindRefreshClick(
        view: InspirationTabPagerView,
        event: ImageEvent,
    ) {
        event.click {
            refreshOnClick(view, /* params = */ it)
        }
    }
    /**
     * The click parameters are unused; the tap refreshes the tab on screen.
     */
    private fun refreshOnClick(
        view: InspirationTabPagerView,
        params: ClickParams,
    ) {
        view.refreshActiveTab()
    }
    /**
     * Shown in place of the refresh icon while isRefreshing is true.
     */
    private fun addRefreshSpinner(vif: ConditionView) {
        vif.ActivityIndicator {
            buildSpinner(/* indicator = */ this)
        }
    }
    /**
     * Applies the spinner's size and spacing.
     */
    private fun buildSpinner(indicator: ActivityIndicatorView) {
        indicator.attr {
            styleSpinner(/* attr = */ this)
        }
    }
    /**
     * Sized to sit where the refresh icon was.
     */
    private fun styleSpinner(attr: ActivityIndicatorAttr) {
        attr.width(16f)
        attr.height(16f)
        attr.marginRight(24f)
    }
    /**
     * Styles the filter label and binds its click.
     */
    private fun buildFilterText(
        view: InspirationTabPagerView,
        text: TextView,
    ) {
        text.attr {
            styleFilterText(/* attr = */ this)
        }
        text.event {
            bindFilterClick(view, /* event = */ this)
        }
    }
    /**
     * Text and style of the filter label.
     */
    private fun styleFilterText(attr: TextAttr) {
        attr.text("筛选")
        attr.fontSize(15f)
        attr.color(Color(0xCCFFFFFF))
    }
    /**
     * Routes the label's click to filterOnClick.
     */
    private fun bindFilterClick(
        view: InspirationTabPagerView,
        event: TextEvent,
    ) {
        event.click {
            filterOnClick(view, /* params = */ it)
        }
    }
    /**
     * Opens the filter that matches the tab on screen.
     */
    private fun filterOnClick(
        view: InspirationTabPagerView,
        params: ClickParams,
    ) {
        view.showFilterForCurrentTab()
    }
    /**
     * Styles the filter icon and binds its click.
     */
    private fun buildFilterIcon(
        view: InspirationTabPagerView,
        image: ImageView,
    ) {
        image.attr {
            styleFilterIcon(/* attr = */ this)
        }
        image.event {
            bindFilterIconClick(view, /* event = */ this)
        }
    }
    /**
     * Asset, size and spacing for the filter icon.
     */
    private fun styleFilterIcon(attr: ImageAttr) {
        attr.src(ImageUri.commonAssets("inspiration_plaza_filter.png"))
        attr.width(18f)
        attr.height(18f)
        attr.marginLeft(4f)
        attr.resizeContain()
    }
    /**
     * Routes the icon's click to filterIconOnClick.
     */
    private fun bindFilterIconClick(
        view: InspirationTabPagerView,
        event: ImageEvent,
    ) {
        event.click {
            filterIconOnClick(view, /* params = */ it)
        }
    }
    /**
     * The icon opens the same filter as the label.
     */
    private fun filterIconOnClick(
        view: InspirationTabPagerView,
        params: ClickParams,
    ) {
        view.showFilterForCurrentTab()
    }
    /**
     * Normalizes the selection first. On the ai_square tab the secondary key "video" opens the
     * video filter and any other key the image filter; on any other primary tab the hot filter
     * opens with a creative type derived from the data tab on screen.
     */
    private fun showFilterForCurrentTab() {
        syncSelectedSecondaryTabs()
        if (isAiSquareTab()) {
            val isVideo = selectedSecondaryTabKeys.getOrNull(currentPrimaryTabIndex) == "video"
            if (isVideo) {
                videoFilterVm.show()
            } else {
                imageFilterVm.show()
            }
        } else {
            val creativeType = creativeTypeForHotFilter(currentDataTabIndex())
            hotMaterialFilterVm.show(creativeType)
        }
    }
    /**
     * Only data tab 3 maps to the image creative type; every other index, including non-hot ones,
     * maps to video.
     */
    private fun creativeTypeForHotFilter(dataTabIndex: Int): String = if (dataTabIndex == 3) {
        "CREATIVE_TYPE_IMAGE"
    } else {
        "CREATIVE_TYPE_VIDEO"
    }
    /**
     * Shake detection is toggled only when the index actually changes, starting on ai_square and
     * stopping elsewhere, while the page list scroll and the exposure report run even for the tab
     * already selected.
     */
    private fun onPrimaryTabClick(i: Int) {
        if (currentPrimaryTabIndex != i) {
            currentPrimaryTabIndex = i
            if (isAiSquareTab()) {
                startShakeDetection()
            } else {
                stopShakeDetection()
            }
        }
        // 同步 PageListView 切换页面
        pageListRef?.view?.scrollToPageIndex(index = i, animated = true)
        reportPageExposureIfNeeded()
    }
    /**
     * Compares the key of the current primary tab; an out-of-range index gives false.
     */
    fun isAiSquareTab(): Boolean = currentPrimaryTabs().getOrNull(currentPrimaryTabIndex)?.key == "ai_square"
    /**
     * True only when the resolved data tab index is one of the five backed by lists;
     * configurations mapping to other indexes hide the refresh controls.
     */
    private fun isCurrentTabRefreshable(): Boolean {
        val dataIdx = currentDataTabIndex()
        return dataIdx == 0 ||
            dataIdx == 1 ||
            dataIdx == 2 ||
            dataIdx == 3 ||
            dataIdx == 4
    }
    /**
     * True only when both the outer scroller and the current tab's list are within threshold of
     * the top; a list that never reported a scroll counts as 0. Example: outer 0.5 and inner 3
     * with the default threshold 1 gives false.
     */
    internal fun isAtAbsoluteTop(threshold: Float = 1f): Boolean {
        val dataIdx = currentDataTabIndex()
        val isOuterTop = outerScrollOffsetY <= threshold
        val isInnerTop = (listOffsets[dataIdx] ?: 0f) <= threshold
        return isOuterTop && isInnerTop
    }
    /**
     * Both scrollers are reset, so the top view becomes visible again; refs that do not exist yet
     * are skipped.
     */
    internal fun scrollToAbsoluteTop(animated: Boolean) {
        val dataIdx = currentDataTabIndex()
        // 同时重置内外层滚动位置
        listRefs[dataIdx]?.view?.setContentOffset(0f, 0f, animated)
        outerScrollerRef?.view?.setContentOffset(0f, 0f, animated)
    }
    /**
     * The inner list goes to 0 first, then the outer scroller to inspirationTopViewHeight, which
     * leaves the top view scrolled away and the tab bar at the top.
     */
    internal fun scrollToBelowTopView(animated: Boolean) {
        val dataIdx = currentDataTabIndex()
        val innerRef = listRefs[dataIdx]
        val outerRef = outerScrollerRef
        // 先重置 inner（瀑布流）到顶部
        innerRef?.view?.setContentOffset(0f, 0f, animated)
        // 通过 PagerView 的 outerScroller 滚动，使得布局完整地回到 TopView 之后的位置。
        // TopView 高度 = inspirationTopViewHeight
        outerRef?.view?.setContentOffset(0f, inspirationTopViewHeight, animated)
        println("[InspirationTabPagerView] 📜 平滑滚动到列表位置: tabIndex=$dataIdx, innerRef=${innerRef != null}, outerRef=${outerRef != null}, topViewHeight=${inspirationTopViewHeight}, animated=$animated")
    }
    /** 刷新当前可见 Tab 的 feed。 */
    internal fun refreshCurrentVisibleFeed() {
        val dataIdx = currentDataTabIndex()
        when (dataIdx) {
            0, 1 -> {
                fetchInspirationTabFirstPage(dataIdx)
            }

            2, 3, 4 -> {
                fetchHotTabFirstPage(dataIdx)
            }
        }
    }
    /**
     * Returns at once if already selected. The first selection restores the persisted page index,
     * syncs from the cache, checks login and fetches every tab, in that order, so the fetches see
     * the restored pages; later selections only report exposure and restart shaking.
     */
    internal fun onMainTabSelected() {
        if (mainTabSelected) return
        mainTabSelected = true
        reportPageExposureIfNeeded()
        // 仅首次进入时加载全部 Tab 数据
        if (!firstDataLoaded) {
            firstDataLoaded = true
            // 先恢复持久化的页码
            InspirationSharedDataCache.restorePersistedPageIndex(attr.bridgeModule)
            syncFromSharedCache()
            checkLoginAndLoadIndustry()
            fetchAllTabFirstPages()
        }
        // 每次选中都重新启动摇一摇
        startShakeDetection()
    }
    /**
     * Stops shaking; exposure reports are suppressed until the main tab is selected again.
     */
    internal fun onMainTabDeselected() {
        mainTabSelected = false
        stopShakeDetection()
    }

    /**
     * Sends nothing unless the main tab is selected, a bridge module exists and the primary index
     * is valid; a missing secondary key is sent as an empty string.
     */
    internal fun reportPageExposureIfNeeded() {
        if (!mainTabSelected) return
        val bridgeModule = attr.bridgeModule ?: return
        val tab = currentPrimaryTabs().getOrNull(currentPrimaryTabIndex) ?: return
        val secondaryTab = selectedSecondaryTabKeys.getOrNull(currentPrimaryTabIndex).orEmpty()
        InspirationTracker.reportPageExposure(
            bridgeModule = bridgeModule,
            pageName = InspirationTracker.pageNameForTab(tab.key, secondaryTab),
            userId = UserInfoHelper.getLocalUserId(bridgeModule),
            sourceType = InspirationTracker.sourceTypeForTab(tab.key)
        )
    }

    /**
     * An out-of-range primary index yields an empty list.
     */
    private fun secondaryTabsForPrimary(primaryTabIndex: Int): List<InspirationSecondaryTabConfig> {
        return currentPrimaryTabs().getOrNull(primaryTabIndex)?.secondaryTabs.orEmpty()
    }

    /**
     * Compares the stored key for the primary index with the given key; a missing entry never
     * matches.
     */
    private fun isSecondaryTabSelected(primaryTabIndex: Int, secondaryTab: String): Boolean {
        return selectedSecondaryTabKeys.getOrNull(primaryTabIndex) == secondaryTab
    }

    /**
     * Divides the page width minus 32 evenly among the tabs, treating 0 tabs as 1 and never
     * returning less than 1. Example: 375 wide with 3 tabs gives 343 / 3, about 114.3.
     */
    private fun primaryTabWidth(tabCount: Int): Float {
        val horizontalMargin = 32f
        val viewportWidth = pagerData.pageViewWidth
        return ((viewportWidth - horizontalMargin) / tabCount.coerceAtLeast(1)).coerceAtLeast(1f)
    }

    /**
     * Pads the list with "" up to primaryTabIndex before setting it, then rewrites the observable
     * list in one clear and addAll. Example: ["X"] with index 2 and key "Y" becomes ["X", "",
     * "Y"].
     */
    internal fun rebuildSecondaryTabKeys(primaryTabIndex: Int, secondaryTab: String) {
        val updated = selectedSecondaryTabKeys.toMutableList()
        while (updated.size <= primaryTabIndex) {
            updated.add("")
        }
        updated[primaryTabIndex] = secondaryTab
        selectedSecondaryTabKeys.clear()
        selectedSecondaryTabKeys.addAll(updated)
    }

    /**
     * replaceExisting is true for first-page requests. The shared isLoadingMore is cleared even by
     * first-page responses. The list is replaced on a first page or during a refresh and appended
     * to otherwise; hasNext is kept only for a logged-in user. The tab is then written to the
     * shared cache, and a successful empty first page (code 0) is reported as empty data.
     */
    private fun applyRankingResponse(
        response: RankingListResponse,
        index: Int,
        replaceExisting: Boolean
    ) {
        if (replaceExisting) {
            firstPageLoadingIndexes.remove(index)
        }
        isLoadingMore = false
        val assets = response.items.map { it.toInspirationAsset() }
        val list = getListForTab(index)
        // A refresh of a loaded tab requests the next page through loadMoreIfNeeded, and this
        // branch then replaces the list with that page alone. Example: pages 1–2 showing 20 items,
        // refresh requests page 3, and its 10 items replace the 20 while the page becomes 3.
        if (replaceExisting || isRefreshing) {
            list.clear()
            layoutStates.remove(index)
        }
        list.addAll(assets)
        setPageState(index, response.pageInfo.pageIndex, if (_isLoggedIn) response.pageInfo.hasNext else false)
        updateLoadMoreItemBottoms(index, list)
        println("[InspirationTabPagerView] ${tabNameForIndex(index)} 数据加载完成: ${assets.size} 条, hasNext=${response.pageInfo.hasNext}")
        writeTabToSharedCache(index)
        if (isRefreshing) isRefreshing = false
        // Reported only for first-page responses with code 0 and no items; without a bridge module
        // the method returns here, after all state updates are done.
        if (replaceExisting && assets.isEmpty() && response.code == 0) {
            val bridgeModule = attr.bridgeModule ?: return
            InspirationTracker.reportEmptyData(
                bridgeModule = bridgeModule,
                apiPath = "/api/v1/inspiration/ranking_list/get",
                page = 1,
                traceId = "",
                extra = mapOf(
                    "creative_type" to creativeTypeForTab(index),
                    "tab_name" to tabNameForIndex(index)
                ),
                userId = UserInfoHelper.getLocalUserId(bridgeModule)
            )
        }
    }

    /**
     * Same flow as applyRankingResponse for template tabs 0 and 1, with one difference: the first
     * empty first page is re-requested once instead of being applied.
     */
    private fun applyTemplateResponse(
        response: TemplateRankingListResponse,
        index: Int,
        replaceExisting: Boolean
    ) {
        if (replaceExisting) {
            firstPageLoadingIndexes.remove(index)
        }
        isLoadingMore = false
        val assets = response.items.map { it.toInspirationAsset() }
        val list = getListForTab(index)
        if (replaceExisting || isRefreshing) {
            list.clear()
            layoutStates.remove(index)
        }
        list.addAll(assets)
        // On retry the tab's cache entry and in-flight mark are cleared so
        // fetchInspirationTabFirstPage sends a new request. Page state, layout bottoms and the
        // cache stay untouched, and isRefreshing stays set until the retried response arrives.
        if (replaceExisting && assets.isEmpty() && list.isEmpty() && !firstPageEmptyRetried) {
            firstPageEmptyRetried = true
            println("[InspirationTabPagerView] ${tabNameForIndex(index)} 首屏空数据，page=1 重试")
            InspirationSharedDataCache.clearInspirationTab(index == 0)
            firstPageLoadingIndexes.remove(index)
            fetchInspirationTabFirstPage(index)
            return
        }
        // Any response that is applied resets the allowance, so the next empty first page of
        // either template tab can be retried again.
        firstPageEmptyRetried = false
        setPageState(index, response.pageInfo.pageIndex, if (_isLoggedIn) response.pageInfo.hasNext else false)
        updateLoadMoreItemBottoms(index, list)
        println("[InspirationTabPagerView] ${tabNameForIndex(index)} 数据加载完成: ${assets.size} 条, hasNext=${response.pageInfo.hasNext}")
        writeTabToSharedCache(index)
        // Empty data is reported only after the retry was used, since the first empty response
        // returned early above.
        if (replaceExisting && assets.isEmpty() && response.code == 0) {
            val bridgeModule = attr.bridgeModule ?: return
            InspirationTracker.reportEmptyData(
                bridgeModule = bridgeModule,
                apiPath = "/muse/ranking/template/list",
                page = 1,
                traceId = "",
                extra = mapOf(
                    "template_type" to (templateTypeForTab(index) ?: ""),
                    "tab_name" to tabNameForIndex(index)
                ),
                userId = UserInfoHelper.getLocalUserId(bridgeModule)
            )
        }
        if (isRefreshing) isRefreshing = false
    }

    /**
     * Does nothing when the stored state already counts list.size items. When the list grew, only
     * the new items are laid out, starting from the stored column heights, and their bottoms are
     * merged into the previous ones. When there is no state or the list shrank, the whole list is
     * laid out again. Example: state for 10 items and a list of 20 lays out items 10–19 only. Tab
     * 2 cards get an extra height of WX_CHANNELS_EXTRA_CARD_HEIGHT.
     */
    private fun updateLoadMoreItemBottoms(index: Int, list: List<InspirationAsset>) {
        val columnWidth = getWaterfallColumnWidth()
        val currentState = layoutStates[index]
        if (currentState == null || currentState.itemCount != list.size) {
            val extraCardHeight = extraWaterfallCardHeightForTab(index)
            val bottoms = if (currentState != null && currentState.itemCount < list.size) {
                val newItems = list.subList(currentState.itemCount, list.size)
                val incrementalResult = WaterfallLayoutUtils.calculateLayoutIncremental(
                    newItems = newItems,
                    columnWidth = columnWidth,
                    gap = 8f,
                    startLeftHeight = currentState.leftColumnHeight,
                    startRightHeight = currentState.rightColumnHeight,
                    extraHeight = extraCardHeight
                )
                val lastLayoutItems = incrementalResult.positionedItems
                val newItemBottoms = lastLayoutItems.map { it.top + it.height }
                val previousBottoms = itemBottomsForTab(index)
                if (previousBottoms.isEmpty()) {
                    newItemBottoms.sorted()
                } else {
                    mergeSortedLists(previousBottoms, newItemBottoms)
                }.also {
                    layoutStates[index] = WaterfallLayoutState(
                        leftColumnHeight = incrementalResult.leftColumnHeight,
                        rightColumnHeight = incrementalResult.rightColumnHeight,
                        itemCount = list.size
                    )
                }
            } else {
                val layoutResult = WaterfallLayoutUtils.calculateLayout(
                    items = list,
                    columnWidth = columnWidth,
                    gap = 8f,
                    extraHeight = extraCardHeight
                )
                layoutResult.positionedItems.map { it.top + it.height }.sorted().also {
                    layoutStates[index] = WaterfallLayoutState(
                        leftColumnHeight = layoutResult.leftColumnHeight,
                        rightColumnHeight = layoutResult.rightColumnHeight,
                        itemCount = list.size
                    )
                }
            }
            // Indexes outside 0–4 store no bottoms, although their layout state is kept.
            when (index) {
                0 -> inspImageBottoms = bottoms
                1 -> inspVideoBottoms = bottoms
                2 -> hotWxChannelsBottoms = bottoms
                3 -> hotImageBottoms = bottoms
                4 -> hotVideoBottoms = bottoms
            }
        }
    }

    /**
     * Packs the tapped asset with its tab index, current page and a snapshot copy of that tab's
     * list for the click handlers.
     */
    private fun buildSelection(asset: InspirationAsset, index: Int): InspirationTabSelection {
        return InspirationTabSelection(
            asset,
            index,
            getPageForTab(index),
            getListForTab(index).toList()
        )
    }

    /**
     * Column width for the two-column waterfall at the current page width.
     */
    override fun getWaterfallColumnWidth(): Float {
        return calculateWaterfallColumnWidth(pagerData.pageViewWidth)
    }

    /**
     * Any index outside 0–4 falls back to the image list, while isTabLoaded and getHasNextForTab
     * return false for such indexes.
     */
    override fun getListForTab(index: Int): ObservableList<InspirationAsset> {
        return when (index) {
            0 -> listInspImage
            1 -> listInspVideo
            2 -> listHotWxChannels
            3 -> listHotImage
            4 -> listHotVideo
            else -> listInspImage
        }
    }

    /**
     * Reports whether the tab has had data applied from a response or the shared cache.
     */
    override fun isTabLoaded(index: Int): Boolean {
        return when (index) {
            0 -> loadedInspImage
            1 -> loadedInspVideo
            2 -> loadedHotWxChannels
            3 -> loadedHotImage
            4 -> loadedHotVideo
            else -> false
        }
    }

    /**
     * The index is ignored: the shared isLoadingMore flag is returned for every tab.
     */
    override fun isTabLoading(index: Int): Boolean {
        return isLoadingMore
    }

    override fun isLoggedIn(): Boolean = _isLoggedIn

    /**
     * Indexes outside 0–4 never have a next page.
     */
    override fun getHasNextForTab(index: Int): Boolean {
        return when (index) {
            0 -> hasNextInspImage
            1 -> hasNextInspVideo
            2 -> hasNextHotWxChannels
            3 -> hasNextHotImage
            4 -> hasNextHotVideo
            else -> false
        }
    }

    /**
     * bottoms is ascending, so the trigger is the bottom of the card pageSize + 1 places from the
     * end. Example: 25 bottoms and pageSize 10 give bottoms[14]; the method returns true once
     * itemBottom reaches it. With pageSize or fewer cards the trigger is 0, so any visible bottom
     * loads more while hasNext holds.
     */
    override fun shouldLoadMoreForVisibleBottom(index: Int, itemBottom: Float, pageSize: Int): Boolean {
        if (!getHasNextForTab(index)) return false
        val bottoms = itemBottomsForTab(index)
        if (bottoms.isEmpty()) return false
        // bottoms 按高度升序排列：可见底部越过倒数第 pageSize+1 项时触发加载；数据不足 pageSize 项时直接触发
        val triggerValue = if (bottoms.size <= pageSize) 0f else bottoms[bottoms.size - pageSize - 1]
        return itemBottom >= triggerValue
    }

    /**
     * The tapped item is always sent as JSON in rankingData. When the grid holds more than one
     * ranking item, all of them are sent twice, as a JSON array and as one string joined by "|||",
     * with initialIndex from indexOf, which compares by equality and falls back to 0. The values
     * written are read back only for logging.
     */
    private fun openMaterialDetailPage(item: RankingItem, selection: InspirationTabSelection?) {
        val params = JSONObject().apply {
            put("lightStatusBar", false)
            put("rankingData", json.encodeToString(RankingItem.serializer(), item))
        }
        // rankingItemList 透传给详情页做左右翻页（list > 1）
        if (selection != null) {
            val rankingItems = selection.items
                .mapNotNull { asset -> asset.rankingItem }
            if (rankingItems.size > 1) {
                val array = JSONArray()
                rankingItems.forEach { rankingItem ->
                    array.put(json.encodeToString(RankingItem.serializer(), rankingItem))
                }
                // initialIndex：item 在 rankingItems 中的下标，找不到时取 0
                val initialIndex = rankingItems.indexOf(item).coerceAtLeast(0)
                params.put("rankingItemList", array)
                // rankingItemListStr：同一批数据以 ||| 拼接的字符串形式
                params.put(
                    "rankingItemListStr",
                    rankingItems.joinToString("|||") { json.encodeToString(RankingItem.serializer(), it) }
                )
                params.put("initialIndex", initialIndex)
                println("[InspirationTabPager] 翻页模式：共${rankingItems.size}项，当前索引=$initialIndex")
                // put 后立即读回，确认参数已写入
                val putArrayCheck = params.optJSONArray("rankingItemList")
                val putInitialIndex = params.optInt("initialIndex", -1)
                println("[InspirationTabPager][诊断] rankingItemListPut=${putArrayCheck?.length()}, initialIndexPut=$putInitialIndex")
            } else {
                println("[InspirationTabPager] rankingItems.size=${rankingItems.size}，不满足 >1 条件，未添加 rankingItemList")
            }
        }
        println("rankingJsonString= :${params.optString("rankingData", "")}")
        val routerModule = getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME)
        routerModule.openPage("material_detail_page", params)
    }

    /**
     * Skips tabs already loaded or with a first-page request in flight; indexes outside 0–4 are
     * ignored.
     */
    internal fun fetchFirstPageIfNeeded(index: Int) {
        if (isTabLoaded(index) || index in firstPageLoadingIndexes) return
        when (index) {
            0, 1 -> fetchInspirationTabFirstPage(index)
            2, 3, 4 -> fetchHotTabFirstPage(index)
        }
    }

    /**
     * Returns tabs 2–4 to their initial state (empty lists, page 1, hasNext true, no bottoms,
     * layout or in-flight mark), so the next fetch starts from a clean state.
     */
    private fun clearLocalHotRankingTabs() {
        listHotWxChannels.clear()
        listHotImage.clear()
        listHotVideo.clear()
        loadedHotWxChannels = false
        loadedHotImage = false
        loadedHotVideo = false
        pageHotWxChannels = 1
        pageHotImage = 1
        pageHotVideo = 1
        hasNextHotWxChannels = true
        hasNextHotImage = true
        hasNextHotVideo = true
        hotWxChannelsBottoms = emptyList()
        hotImageBottoms = emptyList()
        hotVideoBottoms = emptyList()
        layoutStates.remove(2)
        layoutStates.remove(3)
        layoutStates.remove(4)
        firstPageLoadingIndexes.remove(2)
        firstPageLoadingIndexes.remove(3)
        firstPageLoadingIndexes.remove(4)
    }

    /**
     * Returns while a refresh is running. A tab with no data gets a first-page request marked as a
     * refresh, with its in-flight mark dropped so the guard does not block it. A loaded tab with a
     * next page gets that page, which replaces the list; a tab without one only shows a toast.
     */
    private fun refreshActiveTab() {
        if (isRefreshing) return
        val index = activeDataTabIndex()
        if (!isTabLoaded(index)) {
            println("[InspirationTabPagerView] 🔄 刷新 ${tabNameForIndex(index)}：首次加载首页")
            isRefreshing = true
            firstPageLoadingIndexes.remove(index)
            when (index) {
                0, 1 -> fetchInspirationTabFirstPage(index)
                2, 3, 4 -> fetchHotTabFirstPage(index)
            }
            return
        }
        if (getHasNextForTab(index)) {
            println("[InspirationTabPagerView] 🔄 刷新 ${tabNameForIndex(index)}：加载第 ${getPageForTab(index) + 1} 页")
            isRefreshing = true
            loadMoreIfNeeded(index)
        } else {
            println("[InspirationTabPagerView] 🔄 刷新 ${tabNameForIndex(index)}：已无更多数据")
            attr.bridgeModule?.toast("已无更多数据")
        }
    }

    /**
     * The refreshed tab is the one resolved from the current secondary selection.
     */
    private fun activeDataTabIndex(): Int {
        return currentDataTabIndex()
    }

    /**
     * Template type for tabs 0 and 1; null for every other index.
     */
    private fun templateTypeForTab(index: Int): String? {
        return when (index) {
            0 -> "AI_TEMPLATE_TYPE_IMAGE"
            1 -> "AI_TEMPLATE_TYPE_VIDEO"
            else -> null
        }
    }

    /**
     * Tabs 2 and 4 map to the video creative type; tab 3 and any other index map to image.
     */
    private fun creativeTypeForTab(index: Int): String {
        return when (index) {
            2 -> "CREATIVE_TYPE_VIDEO"
            3 -> "CREATIVE_TYPE_IMAGE"
            4 -> "CREATIVE_TYPE_VIDEO"
            else -> "CREATIVE_TYPE_IMAGE"
        }
    }

    /**
     * Only tab 2 cards carry an extra height in the waterfall layout.
     */
    private fun extraWaterfallCardHeightForTab(index: Int): Float {
        return if (isWxChannelsTab(index)) WX_CHANNELS_EXTRA_CARD_HEIGHT else 0f
    }

    /**
     * Tab 2 always uses the fixed WX_CHANNELS_TEMPLATE_IDS and ignores the filter's template ids;
     * tabs 3 and 4 use the filter's list.
     */
    private fun creativeTemplateIdListForHotTab(index: Int, params: HotMaterialFilterParams): List<Int> {
        return if (isWxChannelsTab(index)) {
            WX_CHANNELS_TEMPLATE_IDS
        } else {
            params.creativeTemplateIdList
        }
    }

    /**
     * Indexes outside 0–4 have no bottoms, so shouldLoadMoreForVisibleBottom returns false for
     * them.
     */
    private fun itemBottomsForTab(index: Int): List<Float> {
        return when (index) {
            0 -> inspImageBottoms
            1 -> inspVideoBottoms
            2 -> hotWxChannelsBottoms
            3 -> hotImageBottoms
            4 -> hotVideoBottoms
            else -> emptyList()
        }
    }

    /**
     * Used only in log messages and in the empty-data report's tab_name.
     */
    private fun tabNameForIndex(index: Int): String {
        return when (index) {
            0 -> "inspImage"
            1 -> "inspVideo"
            2 -> "hotWxChannels"
            3 -> "hotImage"
            4 -> "hotVideo"
            else -> "unknown"
        }
    }


    /**
     * The hot tabs are fetched only when hot_assets is among the current, filtered primary tabs.
     */
    private fun fetchAllTabFirstPages() {
        fetchInspirationTabFirstPages()
        if (currentPrimaryTabs().any { it.key == "hot_assets" }) {
            fetchHotTabFirstPages()
        }
    }
    /**
     * Indexes outside 0–4 report page 1.
     */
    private fun getPageForTab(tabIndex: Int): Int = when (tabIndex) {
        0 -> pageInspImage
        1 -> pageInspVideo
        2 -> pageHotWxChannels
        3 -> pageHotImage
        4 -> pageHotVideo
        else -> 1
    }

    /**
     * Requests the first page of both template tabs, each subject to its own guard and cache
     * check.
     */
    private fun fetchInspirationTabFirstPages() {
        fetchInspirationTabFirstPage(0)
        fetchInspirationTabFirstPage(1)
    }

    /**
     * Drops the call while a first-page request for the tab is in flight, and ends it without a
     * request when the cache already holds the tab with equal filter params. The start page comes
     * from the cache, at least 1; a page above 1 means a restored position, so the following page
     * is requested. Example: cached page 3 requests 4, while 0 or 1 requests 1.
     */
    private fun fetchInspirationTabFirstPage(tabIndex: Int) {
        if (!firstPageLoadingIndexes.add(tabIndex)) {
            return
        }
        val isImage = tabIndex == 0
        val alreadyLoaded = if (isImage) {
            InspirationSharedDataCache.inspImageLoaded &&
                InspirationSharedDataCache.inspImageFilterParams == imageTemplateFilterParams
        } else {
            InspirationSharedDataCache.inspVideoLoaded &&
                InspirationSharedDataCache.inspVideoFilterParams == videoTemplateFilterParams
        }
        if (alreadyLoaded) {
            firstPageLoadingIndexes.remove(tabIndex)
            return
        }

        val pageIndex = (if (isImage) InspirationSharedDataCache.inspImagePage else InspirationSharedDataCache.inspVideoPage).coerceAtLeast(1)
        val requestPage = if (pageIndex > 1) {
            println(
                "[InspirationTabPagerView] 🔁 ${tabNameForIndex(tabIndex)} 冷启动使用持久化 pageIndex=$pageIndex"
            )
            pageIndex + 1
        } else {
            pageIndex
        }
        val filterParams = templateFilterParamsForTab(tabIndex)
        val userId = if (isImage) getCurrentUserId() else null
        // The image tab sends title "" when unset, always sends industry tags, sends style tags,
        // defaults collect to false and passes the user id as uid and accountId. The video tab
        // sends title and collect as they are, industry tags only when non-empty, and no user or
        // style fields.
        inspirationRepository.getTemplateRankingList(
            templateType = templateTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            title = if (filterParams.title != null || !isImage) filterParams.title else "",
            pageIndex = requestPage,
            pageSize = 10,
            industryTags = if (isImage || filterParams.industryTags.isNotEmpty()) filterParams.industryTags else null,
            styleTags = if (isImage) filterParams.styleTags else null,
            collect = if (isImage) filterParams.collect ?: false else filterParams.collect,
            uid = userId,
            accountId = userId,
            module = attr.bridgeModule
        ) { response -> applyTemplateResponse(response, tabIndex, true) }
    }

    /**
     * Template load-more also requires a logged-in user, and refuses while any tab is loading more
     * or this tab has no next page.
     */
    private fun loadMoreInspiration(tabIndex: Int) {
        if (!_isLoggedIn || isLoadingMore || !getHasNextForTab(tabIndex)) return
        val nextPage = getPageForTab(tabIndex) + 1
        val isImage = tabIndex == 0
        isLoadingMore = true
        val filterParams = templateFilterParamsForTab(tabIndex)
        val userId = if (isImage) getCurrentUserId() else null
        inspirationRepository.getTemplateRankingList(
            templateType = templateTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            title = if (filterParams.title != null || !isImage) filterParams.title else "",
            pageIndex = nextPage,
            pageSize = 10,
            industryTags = if (isImage || filterParams.industryTags.isNotEmpty()) filterParams.industryTags else null,
            styleTags = if (isImage) filterParams.styleTags else null,
            collect = if (isImage) filterParams.collect ?: false else filterParams.collect,
            uid = userId,
            accountId = userId,
            module = attr.bridgeModule
        ) { response -> applyTemplateResponse(response, tabIndex, false) }
    }

    /**
     * Uses attr's bridge or the pager's bridge module; an empty string when neither exists.
     */
    private fun getCurrentUserId(): String {
        val bridgeModule = attr.bridgeModule
            ?: (pager as? BasePager)?.acquireModule<BridgeModule>("HRBridgeModule")
        return bridgeModule?.let { UserInfoHelper.getLocalUserId(it) }.orEmpty()
    }

    /**
     * Index 1 uses the video params; every other index uses the image params.
     */
    private fun templateFilterParamsForTab(tabIndex: Int): TemplateFilterParams =
        if (tabIndex == 1) videoTemplateFilterParams else imageTemplateFilterParams

    /**
     * Requests the first page of each hot tab, each subject to its own guard and cache check.
     */
    private fun fetchHotTabFirstPages() {
        fetchHotTabFirstPage(2)
        fetchHotTabFirstPage(3)
        fetchHotTabFirstPage(4)
    }

    /**
     * Same guard and cache check as the template tabs, compared with the one
     * hotMaterialFilterParams shared by tabs 2–4. Unlike the template tabs, a request always
     * starts at page 1, and empty filter lists are sent as null.
     */
    private fun fetchHotTabFirstPage(tabIndex: Int) {
        if (!firstPageLoadingIndexes.add(tabIndex)) {
            return
        }
        val alreadyLoaded = when (tabIndex) {
            2 -> InspirationSharedDataCache.hotWxChannelsLoaded &&
                InspirationSharedDataCache.hotMaterialFilterParams == hotMaterialFilterParams
            3 -> InspirationSharedDataCache.hotImageLoaded &&
                InspirationSharedDataCache.hotMaterialFilterParams == hotMaterialFilterParams
            4 -> InspirationSharedDataCache.hotVideoLoaded &&
                InspirationSharedDataCache.hotMaterialFilterParams == hotMaterialFilterParams
            else -> false
        }
        if (alreadyLoaded) {
            firstPageLoadingIndexes.remove(tabIndex)
            return
        }

        val filterParams = hotMaterialFilterParams
        val creativeTemplateIds = creativeTemplateIdListForHotTab(tabIndex, filterParams)
        inspirationRepository.getRankingList(
            collectEnabled = _isLoggedIn,
            creativeType = creativeTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            pageIndex = 1,
            pageSize = 10,
            industryIds = filterParams.industryIdList.ifEmpty { null },
            placementGroupIds = filterParams.placementGroupIdList.ifEmpty { null },
            materialFormats = filterParams.materialFormatList.ifEmpty { null },
            creativeTemplateIds = creativeTemplateIds.ifEmpty { null },
            isWxChannelsFeed = isWxChannelsTab(tabIndex)
        ) { response -> applyRankingResponse(response, tabIndex, true) }
    }

    /**
     * No login check here; hasNext is forced to false for guests by applyRankingResponse, so the
     * hasNext check already stops guests after the first page.
     */
    private fun loadMoreHot(tabIndex: Int) {
        if (isLoadingMore || !getHasNextForTab(tabIndex)) return
        val nextPage = getPageForTab(tabIndex) + 1
        isLoadingMore = true
        val filterParams = hotMaterialFilterParams
        val creativeTemplateIds = creativeTemplateIdListForHotTab(tabIndex, filterParams)
        inspirationRepository.getRankingList(
            collectEnabled = _isLoggedIn,
            creativeType = creativeTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            pageIndex = nextPage,
            pageSize = 10,
            industryIds = filterParams.industryIdList.ifEmpty { null },
            placementGroupIds = filterParams.placementGroupIdList.ifEmpty { null },
            materialFormats = filterParams.materialFormatList.ifEmpty { null },
            creativeTemplateIds = creativeTemplateIds.ifEmpty { null },
            isWxChannelsFeed = isWxChannelsTab(tabIndex)
        ) { response -> applyRankingResponse(response, tabIndex, false) }
    }

    /**
     * Routes by tab type; indexes outside 0–4 do nothing.
     */
    private fun loadMoreIfNeeded(tabIndex: Int) {
        when (tabIndex) {
            0, 1 -> loadMoreInspiration(tabIndex)
            2, 3, 4 -> loadMoreHot(tabIndex)
        }
    }

    /**
     * Setting the page also marks the tab as loaded; indexes outside 0–4 change nothing.
     */
    private fun setPageState(tabIndex: Int, page: Int, hasNext: Boolean) {
        when (tabIndex) {
            0 -> { loadedInspImage = true; pageInspImage = page; hasNextInspImage = hasNext }
            1 -> { loadedInspVideo = true; pageInspVideo = page; hasNextInspVideo = hasNext }
            2 -> { loadedHotWxChannels = true; pageHotWxChannels = page; hasNextHotWxChannels = hasNext }
            3 -> { loadedHotImage = true; pageHotImage = page; hasNextHotImage = hasNext }
            4 -> { loadedHotVideo = true; pageHotVideo = page; hasNextHotVideo = hasNext }
        }
    }

    /** 合并两个已排序的 Float 列表为一个保持排序的列表 */
    private fun mergeSortedLists(left: List<Float>, right: List<Float>): List<Float> {
        if (left.isEmpty()) return right.sorted()
        if (right.isEmpty()) return left
        val result = ArrayList<Float>(left.size + right.size)
        var i = 0; var j = 0
        while (i < left.size && j < right.size) {
            if (left[i] <= right[j]) { result.add(left[i]); i++ } else { result.add(right[j]); j++ }
        }
        while (i < left.size) result.add(left[i++])
        while (j < right.size) result.add(right[j++])
        return result
    }

    // ==================== Notifications ====================
    private fun registerLikeChangedNotify() {
        // Ignores payloads with a blank assetId and applies the change to all five lists, because
        // the same asset can appear in more than one tab.
        if (likeChangedNotifyRef != null) return
        likeChangedNotifyRef = notify.addNotify("miravik_inspiration_detail_like_changed") { data ->
            val payload = parseInspirationDetailLikeChangedPayload(data)
            if (payload.assetId.isBlank()) return@addNotify
            updateLikeStateInList(listInspImage, payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(listInspVideo, payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(listHotWxChannels, payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(listHotImage, payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(listHotVideo, payload.assetId, payload.isLiked, payload.likeCount)
        }
    }

    /**
     * Removes the like listener by its ref and clears the ref.
     */
    private fun unregisterLikeChangedNotify() {
        likeChangedNotifyRef?.let { notify.removeNotify("miravik_inspiration_detail_like_changed", it) }
        likeChangedNotifyRef = null
    }

    private fun registerCollectChangedNotify() {
        if (collectChangedNotifyRef != null) return
        // Same pattern as the like notify: a blank id is ignored, and the collect flag is updated
        // in every list holding the asset.
        collectChangedNotifyRef = notify.addNotify("miravik_inspiration_detail_collect_changed") { data ->
            val payload = parseInspirationDetailCollectChangedPayload(data)
            if (payload.assetId.isBlank()) return@addNotify
            updateCollectStateInList(listInspImage, payload.assetId, payload.isCollected)
            updateCollectStateInList(listInspVideo, payload.assetId, payload.isCollected)
            updateCollectStateInList(listHotWxChannels, payload.assetId, payload.isCollected)
            updateCollectStateInList(listHotImage, payload.assetId, payload.isCollected)
            updateCollectStateInList(listHotVideo, payload.assetId, payload.isCollected)
        }
    }

    /**
     * Removes the collect listener by its ref and clears the ref.
     */
    private fun unregisterCollectChangedNotify() {
        collectChangedNotifyRef?.let { notify.removeNotify("miravik_inspiration_detail_collect_changed", it) }
        collectChangedNotifyRef = null
    }

    /** 瀑布流布局状态 */
    private data class WaterfallLayoutState(
        val leftColumnHeight: Float,
        val rightColumnHeight: Float,
        val itemCount: Int
    )

    /**
     * Does nothing without a bridge module; otherwise runs CardMakeSameClickFlow in the pager's
     * lifecycle scope, passing this view.
     */
    private fun handleCardMakeSameClick(model: InspirationAsset) {
        val bridge = attr.bridgeModule ?: return
        pager.lifecycleScope.launch {
            CardMakeSameClickFlow(bridge, model, this@InspirationTabPagerView).run()
        }
    }

    /**
     * Returns data unchanged when the detail has no extra, and takes the detail's extra whole when
     * data has none. Otherwise it merges field by field: taskType comes from the detail unless
     * blank or TASK_TYPE_UNKNOWN, taskSubType and subTaskId unless blank, and payloadInfo unless
     * null; in each case the existing value is kept instead.
     */
    internal fun enrichArtworkFromDetail(data: ArtworkInfoData, detail: ArtworkAssetDetail): ArtworkInfoData {
        val detailExtra = detail.extra ?: return data
        val existingExtra = data.extra
        return data.copy(
            extra = if (existingExtra != null) {
                existingExtra.copy(
                    taskType = detailExtra.taskType?.takeIf { it.isNotBlank() && it != "TASK_TYPE_UNKNOWN" } ?: existingExtra.taskType,
                    taskSubType = detailExtra.taskSubType.ifBlank { existingExtra.taskSubType },
                    subTaskId = detailExtra.subTaskId.ifBlank { existingExtra.subTaskId },
                    payloadInfo = detailExtra.payloadInfo ?: existingExtra.payloadInfo
                )
            } else {
                detailExtra
            }
        )
    }

    /** 瀑布流列宽 */
    private fun calculateWaterfallColumnWidth(availableWidth: Float): Float =
        if (availableWidth - 32f > 40f)
            (availableWidth - 32f - 8f) / 2f
        else 100f

    /**
     * Tabs 2–4 are the hot ranking tabs that share hotMaterialFilterParams and the ranking
     * endpoint.
     */
    private fun isHotRankingTab(tabIndex: Int): Boolean = tabIndex == 2 || tabIndex == 3 || tabIndex == 4

    /**
     * Tab 2 alone uses the fixed template ids, the extra card height and the isWxChannelsFeed
     * flag.
     */
    private fun isWxChannelsTab(tabIndex: Int): Boolean = tabIndex == 2

}

// Height left for a list below the tab bar and the hover padding, never less than 1.
internal fun currentViewportHeight(containerHeight: Float, view: InspirationTabPagerView, hoverPaddingTop: Float): Float {
    // Example: a container 800 high with a 113-high tab bar and 44 of hover padding gives 643; the
    // height never drops below 1.
    return (containerHeight - view.tabBarHeight - hoverPaddingTop).coerceAtLeast(1f)
}

/**
 * Added to each card's height in the tab 2 waterfall layout.
 */
private const val WX_CHANNELS_EXTRA_CARD_HEIGHT = 34f

/**
 * The page a shake opens on the AI square: the shake page with its sensitivity and vibration
 * attributes, registered as "shake_demo".
 */
private const val ROUTER_ATTRIBUTE_SHAKE_PAGE = "shake_demo"

