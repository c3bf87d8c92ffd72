package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.InspirationAsset
import com.miravik.kuikly.shared.repository.ArtworkAssetDetail
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.parseInspirationDetailCollectChangedPayload
import com.miravik.kuikly.shared.utils.parseInspirationDetailLikeChangedPayload
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.coroutines.launch

class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, InspirationTabPagerEvent>(), InspirationListHost {
    private var likeChangedNotifyRef: String? = null
    private var collectChangedNotifyRef: String? = null
    private val firstPageLoadingIndexes = mutableSetOf<Int>()

    private fun fetchAllTabFirstPages() {
        fetchInspirationTabFirstPages()
        // Hot tabs load only when the primary tabs include the "hot_assets" key.
        if (currentPrimaryTabs().any { it.key == "hot_assets" }) {
            fetchHotTabFirstPages()
        }
    }
    /**
     * Unknown indexes report page 1.
     */
    private fun getPageForTab(tabIndex: Int): Int = when (tabIndex) {
        0 -> getPageInspImage()
        1 -> getPageInspVideo()
        2 -> getPageHotWxChannels()
        3 -> getPageHotImage()
        4 -> getPageHotVideo()
        else -> 1
    }

    private fun fetchInspirationTabFirstPages() {
        fetchInspirationTabFirstPage(0)
        fetchInspirationTabFirstPage(1)
    }

    private fun fetchInspirationTabFirstPage(tabIndex: Int) {
        // add returns false when this tab already holds a first-page mark, so repeated calls never
        // send a second first-page request. The mark is cleared below when the cache is reused.
        if (!firstPageLoadingIndexes.add(tabIndex)) {
            return
        }
        val isImage = tabIndex == 0
        val alreadyLoaded = if (isImage) {
            // Cached data counts only if the filter it was loaded with equals the current one. A
            // changed filter forces a new request.
            InspirationSharedDataCache.inspImageLoaded &&
                InspirationSharedDataCache.inspImageFilterParams == getImageTemplateFilterParams()
        } else {
            InspirationSharedDataCache.inspVideoLoaded &&
                InspirationSharedDataCache.inspVideoFilterParams == getVideoTemplateFilterParams()
        }
        if (alreadyLoaded) {
            firstPageLoadingIndexes.remove(tabIndex)
            return
        }

        // The persisted page is clamped to at least 1. A value above 1 resumes from the page after
        // it, so 3 requests page 4, while 0 or 1 requests page 1.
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
        getInspirationRepository().getTemplateRankingList(
            templateType = templateTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            title = if (filterParams.title != null || !isImage) filterParams.title else "",
            pageIndex = requestPage,
            pageSize = 10,
            industryTags = if (isImage || filterParams.industryTags.isNotEmpty()) filterParams.industryTags else null,
            styleTags = if (isImage) filterParams.styleTags else null,
            collect = if (isImage) filterParams.collect ?: false else filterParams.collect,
            userId = userId,
            localUserId = userId,
            bridgeModule = attr.bridgeModule
        ) { response -> applyTemplateResponse(response, tabIndex, true) }
    }

    private fun loadMoreInspiration(tabIndex: Int) {
        // Loading more inspiration needs a logged-in user. Hot tabs do not check this and pass the
        // login state to the repository instead.
        if (!get_isLoggedIn() || isLoadingMore() || !getHasNextForTab(tabIndex)) return
        // The next page follows the stored one, so page 2 leads to a request for page 3.
        val nextPage = getPageForTab(tabIndex) + 1
        val isImage = tabIndex == 0
        // The flag is set before the request so another scroll trigger stops at isLoadingMore. The
        // flag is shared, so one pending load blocks every tab.
        setLoadingMore(true)
        val filterParams = templateFilterParamsForTab(tabIndex)
        val userId = if (isImage) getCurrentUserId() else null
        getInspirationRepository().getTemplateRankingList(
            templateType = templateTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            title = if (filterParams.title != null || !isImage) filterParams.title else "",
            pageIndex = nextPage,
            pageSize = 10,
            industryTags = if (isImage || filterParams.industryTags.isNotEmpty()) filterParams.industryTags else null,
            styleTags = if (isImage) filterParams.styleTags else null,
            collect = if (isImage) filterParams.collect ?: false else filterParams.collect,
            userId = userId,
            localUserId = userId,
            bridgeModule = attr.bridgeModule
        ) { response -> applyTemplateResponse(response, tabIndex, false) }
    }

    /**
     * Falls back to the pager's "HRBridgeModule" when the attribute has none, and returns "" when
     * neither exists.
     */
    private fun getCurrentUserId(): String {
        val bridgeModule = attr.bridgeModule
            ?: (pager as? BasePager)?.acquireModule<BridgeModule>("HRBridgeModule")
        return bridgeModule?.let { UserInfoHelper.getLocalUserId(it) }.orEmpty()
    }

    /**
     * Every index other than 1 uses the image filter.
     */
    private fun templateFilterParamsForTab(tabIndex: Int): TemplateFilterParams =
        if (tabIndex == 1) getVideoTemplateFilterParams() else getImageTemplateFilterParams()

    private fun fetchHotTabFirstPages() {
        fetchHotTabFirstPage(2)
        fetchHotTabFirstPage(3)
        fetchHotTabFirstPage(4)
    }

    private fun fetchHotTabFirstPage(tabIndex: Int) {
        if (!firstPageLoadingIndexes.add(tabIndex)) {
            return
        }
        // All three hot tabs share one stored filter, so a filter change invalidates each of them.
        val alreadyLoaded = when (tabIndex) {
            2 -> InspirationSharedDataCache.hotWxChannelsLoaded &&
                InspirationSharedDataCache.hotMaterialFilterParams == getHotMaterialFilterParams()
            3 -> InspirationSharedDataCache.hotImageLoaded &&
                InspirationSharedDataCache.hotMaterialFilterParams == getHotMaterialFilterParams()
            4 -> InspirationSharedDataCache.hotVideoLoaded &&
                InspirationSharedDataCache.hotMaterialFilterParams == getHotMaterialFilterParams()
            else -> false
        }
        if (alreadyLoaded) {
            firstPageLoadingIndexes.remove(tabIndex)
            return
        }

        val filterParams = getHotMaterialFilterParams()
        val creativeTemplateIds = creativeTemplateIdListForHotTab(tabIndex, filterParams)
        // Hot tabs always start at page 1 and ignore any persisted page. Empty filter lists are
        // sent as null.
        getInspirationRepository().getRankingList(
            isLoggedIn = get_isLoggedIn(),
            creativeType = creativeTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            pageIndex = 1,
            pageSize = 10,
            industryIdList = filterParams.industryIdList.ifEmpty { null },
            topPlacementIdList = filterParams.placementGroupIdList.ifEmpty { null },
            materialFormatList = filterParams.materialFormatList.ifEmpty { null },
            creativeTemplateIdList = creativeTemplateIds.ifEmpty { null },
            channelOnly = isWxChannelsTab(tabIndex)
        ) { response -> applyRankingResponse(response, tabIndex, true) }
    }

    private fun loadMoreHot(tabIndex: Int) {
        if (isLoadingMore() || !getHasNextForTab(tabIndex)) return
        val nextPage = getPageForTab(tabIndex) + 1
        setLoadingMore(true)
        val filterParams = getHotMaterialFilterParams()
        val creativeTemplateIds = creativeTemplateIdListForHotTab(tabIndex, filterParams)
        getInspirationRepository().getRankingList(
            isLoggedIn = get_isLoggedIn(),
            creativeType = creativeTypeForTab(tabIndex),
            sortType = filterParams.sortType,
            pageIndex = nextPage,
            pageSize = 10,
            industryIdList = filterParams.industryIdList.ifEmpty { null },
            topPlacementIdList = filterParams.placementGroupIdList.ifEmpty { null },
            materialFormatList = filterParams.materialFormatList.ifEmpty { null },
            creativeTemplateIdList = creativeTemplateIds.ifEmpty { null },
            channelOnly = isWxChannelsTab(tabIndex)
        ) { response -> applyRankingResponse(response, tabIndex, false) }
    }

    private fun loadMoreIfNeeded(tabIndex: Int) {
        when (tabIndex) {
            0, 1 -> loadMoreInspiration(tabIndex)
            2, 3, 4 -> loadMoreHot(tabIndex)
        }
    }

    /**
     * Besides the page and hasNext values, this also marks the tab as loaded. Indexes outside 0..4
     * are ignored.
     */
    private fun setPageState(tabIndex: Int, page: Int, hasNext: Boolean) {
        when (tabIndex) {
            0 -> { setLoadedInspImage(true); setPageInspImage(page); setHasNextInspImage(hasNext) }
            1 -> { setLoadedInspVideo(true); setPageInspVideo(page); setHasNextInspVideo(hasNext) }
            2 -> { setLoadedHotWxChannels(true); setPageHotWxChannels(page); setHasNextHotWxChannels(hasNext) }
            3 -> { setLoadedHotImage(true); setPageHotImage(page); setHasNextHotImage(hasNext) }
            4 -> { setLoadedHotVideo(true); setPageHotVideo(page); setHasNextHotVideo(hasNext) }
        }
    }

    /** 合并两个已排序的 Float 列表为一个保持排序的列表 */
    private fun mergeSortedLists(left: List<Float>, right: List<Float>): List<Float> {
        // An empty left list returns right sorted, while an empty right list returns left
        // unchanged. On ties the left value goes first, so [1,4] and [2,3] give [1,2,3,4].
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
        // A non-null ref means the listener is already registered, so it is never added twice.
        if (likeChangedNotifyRef != null) return
        likeChangedNotifyRef = getNotify().addNotify("miravik_inspiration_detail_like_changed") { data ->
            val payload = parseInspirationDetailLikeChangedPayload(data)
            // Blank ids are ignored. All five lists are updated because one asset can appear in
            // several tabs.
            if (payload.assetId.isBlank()) return@addNotify
            updateLikeStateInList(getListInspImage(), payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(getListInspVideo(), payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(getListHotWxChannels(), payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(getListHotImage(), payload.assetId, payload.isLiked, payload.likeCount)
            updateLikeStateInList(getListHotVideo(), payload.assetId, payload.isLiked, payload.likeCount)
        }
    }

    private fun unregisterLikeChangedNotify() {
        likeChangedNotifyRef?.let { getNotify().removeNotify("miravik_inspiration_detail_like_changed", it) }
        // Clearing the ref allows a later register call to add the listener again.
        likeChangedNotifyRef = null
    }

    private fun registerCollectChangedNotify() {
        // A non-null ref means the listener is already registered, so it is never added twice.
        if (collectChangedNotifyRef != null) return
        collectChangedNotifyRef = getNotify().addNotify("miravik_inspiration_detail_collect_changed") { data ->
            val payload = parseInspirationDetailCollectChangedPayload(data)
            // Blank ids are ignored, and the collect state is applied to all five lists.
            if (payload.assetId.isBlank()) return@addNotify
            updateCollectStateInList(getListInspImage(), payload.assetId, payload.isCollected)
            updateCollectStateInList(getListInspVideo(), payload.assetId, payload.isCollected)
            updateCollectStateInList(getListHotWxChannels(), payload.assetId, payload.isCollected)
            updateCollectStateInList(getListHotImage(), payload.assetId, payload.isCollected)
            updateCollectStateInList(getListHotVideo(), payload.assetId, payload.isCollected)
        }
    }

    private fun unregisterCollectChangedNotify() {
        collectChangedNotifyRef?.let { getNotify().removeNotify("miravik_inspiration_detail_collect_changed", it) }
        collectChangedNotifyRef = null
    }

    /** 瀑布流布局状态 */
    private data class WaterfallLayoutState(
        val leftColumnHeight: Float,
        val rightColumnHeight: Float,
        val itemCount: Int
    )

    private fun handleCardMakeSameClick(model: InspirationAsset) {
        /**
         * Without a bridge module the click does nothing. The work runs in the pager's lifecycle
         * scope.
         */
        val bridge = attr.bridgeModule ?: return
        pager.lifecycleScope.launch {
            cardMakeSameClick(bridge, model, this@InspirationTabPagerView)
        }
    }

    internal fun enrichArtworkFromDetail(data: ArtworkInfoData, detail: ArtworkAssetDetail): ArtworkInfoData {
        // A detail without extra leaves the data unchanged. If the data has no extra, the detail's
        // extra is used whole.
        val detailExtra = detail.extra ?: return data
        val existingExtra = data.extra
        return data.copy(
            extra = if (existingExtra != null) {
                // Detail fields win only when they carry a value. A blank taskType,
                // "TASK_TYPE_UNKNOWN", blank strings and a null payloadInfo all keep the existing
                // value.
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

    private fun isHotRankingTab(tabIndex: Int): Boolean = tabIndex == 2 || tabIndex == 3 || tabIndex == 4

    private fun isWxChannelsTab(tabIndex: Int): Boolean = tabIndex == 2

}
