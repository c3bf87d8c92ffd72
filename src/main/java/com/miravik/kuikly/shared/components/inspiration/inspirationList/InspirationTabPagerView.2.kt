package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkDetailPageData
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.model.InspirationTab
import com.miravik.kuikly.shared.module.ShakeModule
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.PageListView

class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, InspirationTabPagerEvent>(),
    InspirationListHost {

    private var pageHotVideo by observable(1)

    private var hasNextInspImage by observable(true)
    private var hasNextInspVideo by observable(true)
    private var hasNextHotWxChannels by observable(true)
    private var hasNextHotImage by observable(true)
    private var hasNextHotVideo by observable(true)
    private var isLoadingMore by observable(false)
    private var isRefreshing by observable(false)
    private var showShakeHintDialog by observable(false)
    /** 首次数据是否已加载 */
    private var firstDataLoaded = false
    internal var currentPrimaryTabIndex by observable(0)

    private var secondaryPageListRefs: Map<Int, ViewRef<PageListView<*, *>>> = emptyMap()
    internal val pendingSecondaryPageIndexes = mutableMapOf<Int, Int>()
    private var mainTabSelected = false
    private var tabBarHeight by observable(0f)
    internal val selectedSecondaryTabKeys by observableList<String>()

    private val imageFilterVm by lazy { InspirationFilterViewModel() }
    private val videoFilterVm by lazy { InspirationFilterViewModel() }
    private var imageTemplateFilterParams by observable(TemplateFilterParams())
    private var videoTemplateFilterParams by observable(TemplateFilterParams())
    private val hotMaterialFilterVm by lazy { HomeHotMaterialFilterViewModel() }
    private var hotMaterialFilterParams by observable(HotMaterialFilterParams())

    internal var _isLoggedIn by observable(false)
        private set

    private fun currentDataTabIndex(): Int {
        val selectedKey = selectedSecondaryTabKeys.getOrNull(currentPrimaryTabIndex)
        val secondaryTabs = secondaryTabsForPrimary(currentPrimaryTabIndex)
        val selected = secondaryTabs.firstOrNull { it.key == selectedKey }
        // Fall back to the primary tab's first secondary tab, then to 0 when it has none.
        return selected?.dataTabIndex
            ?: secondaryTabs.firstOrNull()?.dataTabIndex
            ?: 0
    }

    private fun onSecondaryTabClick(primaryIndex: Int, tabKey: String) {
        // Normalize first so the comparison below uses a valid key. Clicking the already selected
        // tab is a no-op.
        syncSelectedSecondaryTabs()
        if (selectedSecondaryTabKeys.getOrNull(primaryIndex) == tabKey) return

        rebuildSecondaryTabKeys(primaryIndex, tabKey)

        val secondaryTabs = secondaryTabsForPrimary(primaryIndex)
        val targetIndex = secondaryTabs.indexOfFirst { it.key == tabKey }
        if (targetIndex >= 0) {
            val pageListRef = secondaryPageListRefs[primaryIndex]
            val pageListView = pageListRef?.view
            if (pageListView != null) {
                // Record the target before scrolling. It is dropped again when scrollToPageIndex
                // returns false or the page list view is not available, so an entry only exists
                // while that scroll was started.
                pendingSecondaryPageIndexes[primaryIndex] = targetIndex
                val didScroll = pageListView.scrollToPageIndex(targetIndex, true)
                if (!didScroll) {
                    pendingSecondaryPageIndexes.remove(primaryIndex)
                }
            } else {
                pendingSecondaryPageIndexes.remove(primaryIndex)
            }
        }

        val dataTabIndex = secondaryTabs
            .firstOrNull { it.key == tabKey }
            ?.dataTabIndex
        if (dataTabIndex != null) {
            fetchFirstPageIfNeeded(dataTabIndex)
        }
        reportPageExposureIfNeeded()
    }

    private fun syncSelectedSecondaryTabs() {
        val primaryTabs = currentPrimaryTabs()
        // Reset an out-of-range primary index, for example after the tab list shrinks, so the
        // lookups below stay in bounds.
        if (currentPrimaryTabIndex >= primaryTabs.size) {
            currentPrimaryTabIndex = 0
        }
        // Normalize one key per primary tab. Keep the current key if that tab still has it,
        // otherwise use the tab's default key, then its first secondary tab, and finally "" when
        // the tab has no secondary tabs.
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
        // Leave the observable list untouched when nothing changed, so an unchanged selection does
        // not trigger clear and addAll.
        if (selectedSecondaryTabKeys == normalized) return
        selectedSecondaryTabKeys.clear()
        selectedSecondaryTabKeys.addAll(normalized)
    }

    override fun createAttr(): InspirationTabPagerAttr = InspirationTabPagerAttr()

    override fun createEvent(): InspirationTabPagerEvent = InspirationTabPagerEvent()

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
            // Set before loading, so later selection handling sees that the first load already
            // started.
            firstDataLoaded = true // 标记已加载
            checkLoginAndLoadIndustry()
            fetchAllTabFirstPages()
        }
        if (mainTabSelected && attr.shakeEnabled) {
            startShakeDetection()
        }
    }

    override fun viewDestroyed() {
        super.viewDestroyed()
        // Also stopped in viewDidUnload, so either teardown path ends shake detection.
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

    private val shakeModule by lazy { getPager().acquireModule<ShakeModule>(ShakeModule.MODULE_NAME) }

    internal fun startShakeDetection() {
        // Shake detection needs all three: shake enabled, a logged-in user, and the AI square tab.
        if (!attr.shakeEnabled || !_isLoggedIn || !isAiSquareTab()) {
            println("[InspirationTabPagerView] 📳 跳过摇一摇注册: shakeEnabled=${attr.shakeEnabled}, isLoggedIn=$_isLoggedIn, isAiSquareTab=${isAiSquareTab()}")
            return
        }
        println("[InspirationTabPagerView] 📳 启动摇一摇监听")
        shakeModule.startShakeDetection {
            // 跳转到属性摇一摇页面
            val routerMs = getPager().acquireModule<RouterModule>("KRRouterModule")
            val params = JSONObject().apply {
                // An unknown local account id is sent as an empty string.
                put("accountId", UserInfoHelper.getLocalAid(attr.bridgeModule).orEmpty())
            }

            routerMs.openPage(ROUTER_ATTRIBUTE_SHAKE_PAGE, params)
        }
    }

    private fun handleCardClick(selection: InspirationTabSelection) {
        val bridgeModule = attr.bridgeModule
        // The click is only reported when a bridge module is present. Navigation still happens
        // without one.
        if (bridgeModule != null) {
            val userId = UserInfoHelper.getLocalUserId(bridgeModule)
            InspirationTracker.reportCardClick(bridgeModule, selection.asset.assetId, userId)
        }

        val rankingItem = selection.asset.rankingItem
        // Ranking items open the material detail page instead of the artwork detail page.
        if (rankingItem != null) {
            openMaterialDetailPage(rankingItem, selection)
            return
        }

        val tappedAsset = selection.asset
        val gridItems = selection.items
        // If the tapped asset is not among the grid items, open the detail page at index 0.
        val initialIndex = gridItems.indexOfFirst { it.assetId == tappedAsset.assetId }.coerceAtLeast(0)
        val routeItems = gridItems.map { it.toArtworkInfoData() }
        val enterSource = ArtworkDetailEnterSource.INSPIRATION_LIST
        // A tabIndex outside InspirationTab.entries maps to ALL.
        val mediaTab = InspirationTab.entries.getOrNull(selection.tabIndex)?.key ?: InspirationTab.ALL.key
        val pageData = ArtworkDetailPageData(
            source = enterSource.value,
            enterSource = enterSource.value,
            accountId = tappedAsset.accountId,
            mediaTab = mediaTab,
            index = initialIndex,
            initialItemsJson = routeItems.takeIf { it.isNotEmpty() }?.let { getArtworkRepository().encodeArtworks(it) },
            loadedPage = selection.loadedPage,
            hasNext = false,
        )
        val router = getPager().acquireModule<RouterModule>("KRRouterModule")
        val params = JSONObject().apply {
            put("source", pageData.source)
            put("enterSource", pageData.enterSource)
            put("accountId", pageData.accountId)
            put("mediaTab", pageData.mediaTab)
            put("index", pageData.index)
            // initialItemsJson is null when the grid is empty, and then the key is left out of the
            // params.
            pageData.initialItemsJson?.let { put("initialItemsJson", it) }
            put("loadedPage", pageData.loadedPage)
            put("hasNext", pageData.hasNext)
        }
        router.openPage("artwork_detail_page", params)
    }

    internal fun secondaryTabIndexForKey(primaryIndex: Int): Int {
        val key = selectedSecondaryTabKeys.getOrNull(primaryIndex)
        // An unknown or missing key maps to page 0.
        return secondaryTabsForPrimary(primaryIndex).indexOfFirst { it.key == key }.coerceAtLeast(0)
    }

    private fun updateCollectStateInList(
        items: ObservableList<InspirationAsset>,
        assetId: String,
        isCollected: Boolean,
    ) {
        val index = items.indexOfFirst { it.assetId == assetId }.takeIf { it >= 0 } ?: return
        val item = items[index]
        val updated = item.copy(
            isCollected = isCollected,
            rankingItem = item.rankingItem?.copy(isCollected = isCollected),
        )
        // Replace the element by removing and re-inserting it at the same index, so the list keeps
        // its order and length. If the asset is not in the list, nothing changes.
        items.removeAt(index)
        items.add(index, updated)
    }

    private fun updateLikeStateInList(
        items: ObservableList<InspirationAsset>,
        assetId: String,
        isLiked: Boolean,
        rankCount: String,
    ) {
        val index = items.indexOfFirst { it.assetId == assetId }.takeIf { it >= 0 } ?: return
        val item = items[index]
        val updated = item.copy(
            rankCount = rankCount,
            extra = item.extra?.copy(liked = isLiked),
        )
        // Same in-place replacement as the collect update. Only rankCount and extra.liked change,
        // and a null extra stays null.
        items.removeAt(index)
        items.add(index, updated)
    }
}
