package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.RankingListResponse
import com.miravik.kuikly.shared.model.TemplateRankingListResponse
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.WaterfallLayoutUtils
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.collection.ObservableList

internal class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, InspirationTabPagerEvent>(),
    InspirationListHost {
    private var inspImageBottoms: List<Float> = emptyList()
    private var inspVideoBottoms: List<Float> = emptyList()
    private var hotWxChannelsBottoms: List<Float> = emptyList()
    private var hotImageBottoms: List<Float> = emptyList()
    private var hotVideoBottoms: List<Float> = emptyList()
    private val layoutStates = mutableMapOf<Int, WaterfallLayoutState>()
    private val firstPageLoadingIndexes = mutableSetOf<Int>()
    private var mainTabSelected = false
    private var firstPageEmptyRetried = false

    internal fun reportPageExposureIfNeeded() {
        // Exposure is reported only while the main tab is selected. A missing bridge module or an
        // out-of-range primary index skips the report without error.
        if (!mainTabSelected) return
        val bridgeModule = attr.bridgeModule ?: return
        val tab = currentPrimaryTabs().getOrNull(currentPrimaryTabIndex) ?: return
        // A primary tab with no recorded secondary key reports an empty secondary tab name.
        val secondaryTab = selectedSecondaryTabKeys.getOrNull(currentPrimaryTabIndex).orEmpty()
        InspirationTracker.reportPageExposure(
            bridgeModule = bridgeModule,
            pageName = InspirationTracker.pageNameForTab(tab.key, secondaryTab),
            operatorId = UserInfoHelper.getLocalUserId(bridgeModule),
            sourceType = InspirationTracker.sourceTypeForTab(tab.key)
        )
    }

    private fun secondaryTabsForPrimary(primaryTabIndex: Int): List<String> {
        return currentPrimaryTabs().getOrNull(primaryTabIndex)?.secondaryTabs.orEmpty()
    }

    private fun isSecondaryTabSelected(primaryTabIndex: Int, secondaryTab: String): Boolean {
        return selectedSecondaryTabKeys.getOrNull(primaryTabIndex) == secondaryTab
    }

    private fun primaryTabWidth(tabCount: Int): Float {
        val horizontalMargin = 32f
        val viewportWidth = pagerData.pageViewWidth
        // Zero tabs is treated as one, and the width never drops below 1. Example: a 375 viewport
        // with 3 tabs gives (375 - 32) / 3 ≈ 114.3.
        return ((viewportWidth - horizontalMargin) / tabCount.coerceAtLeast(1)).coerceAtLeast(1f)
    }

    internal fun rebuildSecondaryTabKeys(primaryTabIndex: Int, secondaryTab: String) {
        val updated = selectedSecondaryTabKeys.toMutableList()
        // Pads with empty keys so primaryTabIndex is a valid slot. Example: size 1 and index 3
        // adds three "" entries before the write.
        while (updated.size <= primaryTabIndex) {
            updated.add("")
        }
        updated[primaryTabIndex] = secondaryTab
        // Keeps the same list instance and replaces its contents, instead of assigning a new list.
        selectedSecondaryTabKeys.clear()
        selectedSecondaryTabKeys.addAll(updated)
    }

    private fun applyRankingResponse(
        response: RankingListResponse,
        index: Int,
        replaceExisting: Boolean
    ) {
        if (replaceExisting) {
            // The first-page request has answered, so fetchFirstPageIfNeeded no longer treats this
            // tab as in flight.
            firstPageLoadingIndexes.remove(index)
        }
        // One flag covers all tabs, so any tab's response ends the loading state for every tab.
        isLoadingMore = false
        val assets = response.items.map { it.toInspirationAsset() }
        val list = getListForTab(index)
        // A refresh on a loaded tab fetches the next page, so that page replaces the shown items
        // rather than appending to them. Dropping the layout state forces a full relayout.
        if (replaceExisting || isRefreshing) {
            list.clear()
            layoutStates.remove(index)
        }
        list.addAll(assets)
        // Logged-out users never get hasNext, so they only ever see the first page.
        setPageState(index, response.pageInfo.pageIndex, if (_isLoggedIn) response.pageInfo.hasNext else false)
        updateLoadMoreItemBottoms(index, list)
        println("[InspirationTabPagerView] ${tabNameForIndex(index)} 数据加载完成: ${assets.size} 条, hasNext=${response.pageInfo.hasNext}")
        writeTabToSharedCache(index)
        // Reset before the empty-data report, because that block returns early when the bridge
        // module is missing.
        if (isRefreshing) isRefreshing = false
        // Only an empty successful first page (code 0) is reported. An empty later page is not.
        if (replaceExisting && assets.isEmpty() && response.code == 0) {
            val bridgeModule = attr.bridgeModule ?: return
            InspirationTracker.reportEmptyData(
                bridgeModule = bridgeModule,
                apiPath = "/api/v1/inspiration/ranking_list/get",
                requestPageNum = 1,
                cursor = "",
                extraParams = mapOf(
                    "creative_type" to creativeTypeForTab(index),
                    "tab_name" to tabNameForIndex(index)
                ),
                operatorId = UserInfoHelper.getLocalUserId(bridgeModule)
            )
        }
    }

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
        // An empty first page is retried once after the shared cache for this tab is cleared. The
        // flag is shared by all tabs. Returning here skips the page state and the layout until the
        // retry answers.
        if (replaceExisting && assets.isEmpty() && list.isEmpty() && !firstPageEmptyRetried) {
            firstPageEmptyRetried = true
            println("[InspirationTabPagerView] ${tabNameForIndex(index)} 首屏空数据，page=1 重试")
            InspirationSharedDataCache.clearInspirationTab(index == 0)
            firstPageLoadingIndexes.remove(index)
            fetchInspirationTabFirstPage(index)
            return
        }
        // Cleared once a page is accepted, so a later empty first page can retry again.
        firstPageEmptyRetried = false
        setPageState(index, response.pageInfo.pageIndex, if (_isLoggedIn) response.pageInfo.hasNext else false)
        updateLoadMoreItemBottoms(index, list)
        println("[InspirationTabPagerView] ${tabNameForIndex(index)} 数据加载完成: ${assets.size} 条, hasNext=${response.pageInfo.hasNext}")
        writeTabToSharedCache(index)
        if (replaceExisting && assets.isEmpty() && response.code == 0) {
            val bridgeModule = attr.bridgeModule ?: return
            InspirationTracker.reportEmptyData(
                bridgeModule = bridgeModule,
                apiPath = "/muse/ranking/template/list",
                requestPageNum = 1,
                cursor = "",
                extraParams = mapOf(
                    "template_type" to (templateTypeForTab(index) ?: ""),
                    "tab_name" to tabNameForIndex(index)
                ),
                operatorId = UserInfoHelper.getLocalUserId(bridgeModule)
            )
        }
        if (isRefreshing) isRefreshing = false
    }

    private fun updateLoadMoreItemBottoms(index: Int, list: List<InspirationAsset>) {
        val columnWidth = getWaterfallColumnWidth()
        val currentState = layoutStates[index]
        // The layout is recomputed only when the item count changed since the last pass.
        if (currentState == null || currentState.itemCount != list.size) {
            val extraCardHeight = extraWaterfallCardHeightForTab(index)
            // When items were only appended, only the new ones are placed, starting from the saved
            // column heights. With no saved state, or a list that shrank or was replaced,
            // everything is laid out again.
            val bottoms = if (currentState != null && currentState.itemCount < list.size) {
                val newItems = list.subList(currentState.itemCount, list.size)
                val incrementalResult = WaterfallLayoutUtils.calculateLayoutIncremental(
                    items = newItems,
                    columnWidth = columnWidth,
                    columnGap = 8f,
                    lastLeftHeight = currentState.leftColumnHeight,
                    lastRightHeight = currentState.rightColumnHeight,
                    extraCardHeight = extraCardHeight
                )
                val lastLayoutItems = incrementalResult.positionedItems
                val newItemBottoms = lastLayoutItems.map { it.top + it.height }
                val previousBottoms = itemBottomsForTab(index)
                // The bottoms list must stay ascending, because shouldLoadMoreForVisibleBottom
                // reads it by position.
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
                    columnGap = 8f,
                    extraCardHeight = extraCardHeight
                )
                layoutResult.positionedItems.map { it.top + it.height }.sorted().also {
                    layoutStates[index] = WaterfallLayoutState(
                        leftColumnHeight = layoutResult.leftColumnHeight,
                        rightColumnHeight = layoutResult.rightColumnHeight,
                        itemCount = list.size
                    )
                }
            }
            // Indexes outside 0..4 store no bottoms. itemBottomsForTab then returns empty, and
            // load-more never triggers for them.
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
     * toList copies the items, so later changes to the tab's observable list do not alter this
     * selection.
     */
    private fun buildSelection(asset: InspirationAsset, index: Int): InspirationTabSelection {
        return InspirationTabSelection(
            asset,
            index,
            getPageForTab(index),
            getListForTab(index).toList()
        )
    }

    override fun getWaterfallColumnWidth(): Float {
        return calculateWaterfallColumnWidth(pagerData.pageViewWidth)
    }

    /**
     * Unknown indexes fall back to the image inspiration list.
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
     * The index is ignored: one shared loading flag answers for every tab.
     */
    override fun isTabLoading(index: Int): Boolean {
        return isLoadingMore
    }

    override fun isLoggedIn(): Boolean = _isLoggedIn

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

    override fun shouldLoadMoreForVisibleBottom(index: Int, itemBottom: Float, pageSize: Int): Boolean {
        if (!getHasNextForTab(index)) return false
        val bottoms = itemBottomsForTab(index)
        if (bottoms.isEmpty()) return false
        // bottoms 按高度升序排列：可见底部越过倒数第 pageSize+1 项时触发加载；数据不足 pageSize 项时直接触发
        val triggerValue = if (bottoms.size <= pageSize) 0f else bottoms[bottoms.size - pageSize - 1]
        return itemBottom >= triggerValue
    }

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

    internal fun fetchFirstPageIfNeeded(index: Int) {
        // Skips tabs that are already loaded or whose first page is already requested, which
        // avoids duplicate requests.
        if (isTabLoaded(index) || index in firstPageLoadingIndexes) return
        when (index) {
            0, 1 -> fetchInspirationTabFirstPage(index)
            2, 3, 4 -> fetchHotTabFirstPage(index)
        }
    }

    /**
     * Resets hot tabs 2–4 to page 1 with hasNext true and no layout, so their next
     * fetchFirstPageIfNeeded reloads them. Tabs 0 and 1 are untouched.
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

    private fun refreshActiveTab() {
        // Only one refresh runs at a time.
        if (isRefreshing) return
        val index = activeDataTabIndex()
        if (!isTabLoaded(index)) {
            println("[InspirationTabPagerView] 🔄 刷新 ${tabNameForIndex(index)}：首次加载首页")
            isRefreshing = true
            // The in-flight marker is dropped, so the refresh fetches the first page directly.
            firstPageLoadingIndexes.remove(index)
            when (index) {
                0, 1 -> fetchInspirationTabFirstPage(index)
                2, 3, 4 -> fetchHotTabFirstPage(index)
            }
            return
        }
        // A loaded tab's refresh loads the next page. With isRefreshing set, the response handler
        // shows that page in place of the current items.
        if (getHasNextForTab(index)) {
            println("[InspirationTabPagerView] 🔄 刷新 ${tabNameForIndex(index)}：加载第 ${getPageForTab(index) + 1} 页")
            isRefreshing = true
            loadMoreIfNeeded(index)
        } else {
            println("[InspirationTabPagerView] 🔄 刷新 ${tabNameForIndex(index)}：已无更多数据")
            // With no next page, the refresh only shows a toast and leaves isRefreshing unset.
            attr.bridgeModule?.toast("已无更多数据")
        }
    }

    private fun activeDataTabIndex(): Int {
        return currentDataTabIndex()
    }

    private fun templateTypeForTab(index: Int): String? {
        return when (index) {
            0 -> "AI_TEMPLATE_TYPE_IMAGE"
            1 -> "AI_TEMPLATE_TYPE_VIDEO"
            else -> null
        }
    }

    private fun creativeTypeForTab(index: Int): String {
        return when (index) {
            // Tabs 2 and 4 both use the video creative type. Tab 3 and every other index use
            // image.
            2 -> "CREATIVE_TYPE_VIDEO"
            3 -> "CREATIVE_TYPE_IMAGE"
            4 -> "CREATIVE_TYPE_VIDEO"
            else -> "CREATIVE_TYPE_IMAGE"
        }
    }

    private fun extraWaterfallCardHeightForTab(index: Int): Float {
        return if (isWxChannelsTab(index)) WX_CHANNELS_EXTRA_CARD_HEIGHT else 0f
    }

    private fun creativeTemplateIdListForHotTab(index: Int, params: HotMaterialFilterParams): List<String> {
        // The WX channels tab ignores the filter's template ids and always uses its fixed list.
        return if (isWxChannelsTab(index)) {
            WX_CHANNELS_TEMPLATE_IDS
        } else {
            params.creativeTemplateIdList
        }
    }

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

}

/**
 * Added to each card's height in the waterfall layout, only on the WX channels tab.
 */
private const val WX_CHANNELS_EXTRA_CARD_HEIGHT = 34f
