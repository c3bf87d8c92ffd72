package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkDetailPageData
import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetPreviewPageData
import com.miravik.kuikly.shared.model.AssetTaskUiModel
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.ScrollerView
import kotlin.collections.toList
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * View model for the asset home page: it tracks which (top tab, media tab) content page is active,
 * keeps the page list, scrollers and pull-to-refresh in step with it, and builds the parameters
 * for the preview, artwork detail and avatar pages.
 */
class AssetHomePageViewModel(
    private val pager: Pager,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    // 页面级下拉刷新组件 Ref。
    private var pageRefreshRef: ViewRef<RefreshView>? = null

    // 内容分页列表 Ref，用于在 tab 之间翻页。
    private var pageListRef: ViewRef<PageListView<*, *>>? = null

    // 外层 Scroller 的 Ref。
    private var outerScrollerRef: ViewRef<ScrollerView<*, *>>? = null

    // 页面下拉刷新锁，避免重复触发头部刷新与列表刷新。
    private var isPagePullRefreshing = false

    // 资产 tab 当前的 channel type 筛选；与上次应用的值不同时需要重新加载。
    private var channelTypes: List<String?>? = null

    private var lastAppliedChannelTypes: List<String?>? = null

    private var lastAppliedCollectionSource: AssetHomeCollectionSource? = null

    fun selectTopTab(topTab: AssetHomeTopTab) {
        if (!availableTopTabs.contains(topTab)) {
            return
        }
        val selectedTab = topTab
        val targetKey = AssetHomeContentKey(
            topTab = selectedTab,
            mediaTab = selectedMediaTab(selectedTab),
        )
        val keyChanged = activeContentKey() != targetKey
        val needRefresh = stateFor(targetKey).let {
            !it.hasSettledFirstLoad
        }
        if (!keyChanged && !needRefresh) {
            return
        }
        val previousPageIndex = contentPageIndexOf(activeContentKey())
        val targetPageIndex = contentPageIndexOf(targetKey)
        // The skeleton is primed before the key becomes active, so the page never shows empty
        // between activation and the async load.
        if (!stateFor(targetKey).hasSettledFirstLoad) {
            primeFirstLoadSkeleton(targetKey)
        }
        applyActiveContentKey(targetKey)
        // The page list scrolls only when the page index differs, because two keys can map to the
        // same page.
        if (previousPageIndex != targetPageIndex) {
            pageListRef?.view?.scrollToPageIndex(targetPageIndex, false)
        }
        pager.lifecycleScope.launch {
            // Switching top tabs never forces a reload. A tab that has already loaded keeps its
            // data and scroll position.
            ensureTabReady(targetKey, false, false)
        }
    }

    fun selectMediaTab(mediaTab: AssetHomeMediaTab, animated: Boolean) {
        if (!mediaTabsFor(currentTopTab).contains(mediaTab)) {
            return
        }
        val targetKey = AssetHomeContentKey(
            topTab = currentTopTab,
            mediaTab = mediaTab,
        )
        val keyChanged = activeContentKey() != targetKey
        // A filter change counts only for the tab that uses that filter. ASSETS compares channel
        // types and COLLECTION compares the collection source against the last applied value.
        // Other tabs never reload for a filter.
        val shouldReloadFilter = when (currentTopTab) {
            AssetHomeTopTab.ASSETS -> channelTypes != lastAppliedChannelTypes
            AssetHomeTopTab.COLLECTION -> collectionSource != lastAppliedCollectionSource
            else -> false
        }
        val needRefresh = keyChanged || stateFor(targetKey).let {
            !it.hasSettledFirstLoad
        } || shouldReloadFilter
        if (!needRefresh) {
            // 再次点击当前 tab 保留位置，只有状态不一致时才重新装载。
            return
        }
        val previousPageIndex = contentPageIndexOf(activeContentKey())
        val targetPageIndex = contentPageIndexOf(targetKey)
        if (!stateFor(targetKey).hasSettledFirstLoad) {
            // 首次进入时先预置骨架屏。
            primeFirstLoadSkeleton(targetKey)
        }
        applyActiveContentKey(targetKey)
        if (previousPageIndex != targetPageIndex) {
            pageListRef?.view?.scrollToPageIndex(targetPageIndex, animated)
        }
        pager.lifecycleScope.launch {
            // A changed key or a changed filter forces a reload. Reaching this point only because
            // the first load has not settled does not force one.
            ensureTabReady(targetKey, shouldReloadFilter || keyChanged, false)
        }
    }

    fun onContentPageIndexChanged(index: Int) {
        val targetKey = contentKeyForPageIndex(index)
        if (!stateFor(targetKey).hasSettledFirstLoad) {
            // 滑动到尚未完成首次加载的页时先预置骨架屏。
            primeFirstLoadSkeleton(targetKey)
        }
        applyActiveContentKey(targetKey)
        pager.lifecycleScope.launch {
            ensureTabReady(targetKey, false, false)
        }
    }

    private fun syncActiveContentPage(animated: Boolean) {
        pageListRef?.view?.scrollToPageIndex(contentPageIndexOf(activeContentKey()), animated)
    }

    fun scrollContentToTop(
        contentKey: AssetHomeContentKey = activeContentKey(),
        animated: Boolean,
    ) {
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        // Any running offset animation is stopped first. Otherwise it could carry on after the
        // offset is set to 0.
        outerScrollerRef?.view?.abortContentOffsetAnimate()
        markContentAtTop(contentKey = contentKey)
        scrollListContentToTop(contentKey = contentKey, animated = animated)
        outerScrollerRef?.view?.setContentOffset(0f, 0f, animated)
        // The offsets are marked at top again after the pager state update, so a scroll event
        // handled in between cannot leave a stale offset behind.
        runOnPagerStateUpdate {
            this.markContentAtTop(contentKey = contentKey)
        }
    }

    private fun scrollListContentToTop(
        contentKey: AssetHomeContentKey,
        animated: Boolean,
    ) {
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        val target = stateFor(contentKey)
        target.listRef?.view?.abortContentOffsetAnimate()
        markListContentAtTop(contentKey = contentKey)
        target.listRef?.view?.setContentOffset(0f, 0f, animated)
        runOnPagerStateUpdate {
            // The tab state may be gone by the time this deferred block runs, so the key is
            // checked again here.
            if (!this.tabStates.containsKey(contentKey)) {
                return@runOnPagerStateUpdate
            }
            val target = this.stateFor(contentKey)
            target.listRef?.view?.setContentOffset(0f, 0f, animated)
            markListContentAtTop(contentKey = contentKey)
        }
    }

    fun beginPagePullRefreshWithAnimation() {
        // Refresh is ignored while the page is hidden, while a page pull refresh is in progress,
        // or while the active tab is already refreshing.
        if (!pageVisible || isPagePullRefreshing || activeState().isRefreshing) {
            return
        }
        outerScrollerRef?.view?.abortContentOffsetAnimate()
        pageRefreshRef?.view?.beginRefresh(true)
    }

    private fun markContentAtTop(contentKey: AssetHomeContentKey) {
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        // 外层滚动偏移与列表偏移一起归零。
        outerScrollOffset = 0f
        markListContentAtTop(contentKey = contentKey)
    }

    private fun markListContentAtTop(contentKey: AssetHomeContentKey) {
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        stateFor(contentKey).lastScrollOffsetY = 0f
        // The value is reset to -1, which no real content height can take, so the reach-bottom
        // tracking starts fresh.
        stateFor(contentKey).reachBottomContentHeight = -1f
    }

    fun openPreview(item: AssetItemUiModel) {
        // 只有可预览的条目会进入预览/作品详情，其余静默忽略。
        if (!canOpenPreview(item)) {
            return
        }
        val contentKey = activeContentKey()
        val tabState = activeState()
        // These copies are made so the indices below are computed against one fixed list, even if
        // the tab state changes while the page opens.
        val currentTasks = tabState.tasks.toList()
        val currentItems = tabState.items.toList()
        if (contentKey.topTab == AssetHomeTopTab.WORKS || contentKey.topTab == AssetHomeTopTab.LIKES) {
            openArtworkDetail(
                contentKey = contentKey,
                model = item,
                currentTasks = currentTasks,
                currentItems = currentItems,
                tabState = tabState,
            )
            return
        }
        val previewItems = repository.buildPreviewItems(currentTasks)
        val itemIndex = currentItems.indexOf(item)
        // The fallback order is: the exact position in the current items, then the preferred
        // match, then 0. A match in the preview items overrides this. For example, an item at
        // index 3 with no preview match opens at 3.
        val defaultPreviewIndex = if (itemIndex >= 0) itemIndex else findPreferredPreviewIndex(currentItems, item).takeIf {
            it >= 0
        } ?: 0
        val preferredIndex = findPreferredPreviewIndex(previewItems, item).takeIf {
            it >= 0
        } ?: defaultPreviewIndex
        val pageData = AssetPreviewPageData(
            source = "asset_home",
            selectedItemId = item.id,
            taskId = item.taskId,
            subTaskId = item.subTaskId,
            resourceId = item.assetId,
            initialIndex = preferredIndex,
            previewItemsJson = repository.encodePreviewItems(previewItems),
            canDelete = previewPermission.canDelete,
            canEdit = previewPermission.canEdit,
            canShare = previewPermission.canShare,
        )
        // 为空的可选字段不写入页面参数。
        router.openPage(
            pageName = "asset_preview",
            pageData = JSONObject().apply {
                put("source", pageData.source)
                pageData.selectedItemId?.let { put("selectedItemId", it) }
                pageData.taskId?.let { put("taskId", it) }
                pageData.subTaskId?.let { put("subTaskId", it) }
                pageData.resourceId?.let { put("resourceId", it) }
                put("initialIndex", pageData.initialIndex)
                pageData.previewItemsJson?.let { put("previewItemsJson", it) }
                put("canDelete", pageData.canDelete)
                put("canEdit", pageData.canEdit)
                put("canShare", pageData.canShare)
            },
        )
    }

    private fun openArtworkDetail(
        contentKey: AssetHomeContentKey,
        model: AssetItemUiModel,
        currentTasks: List<AssetTaskUiModel>,
        currentItems: List<AssetItemUiModel>,
        tabState: AssetHomeTabState,
    ) {
        val artworks = artworkRepository.buildArtworkItems(currentTasks)
        val itemIndex = currentItems.indexOf(model)
        val defaultPreviewIndex = if (itemIndex >= 0) itemIndex else findPreferredPreviewIndex(currentItems, model).takeIf {
            it >= 0
        } ?: 0
        val preferredIndex = findPreferredArtworkIndex(artworks, model).takeIf {
            it >= 0
        } ?: defaultPreviewIndex.coerceIn(0, (artworks.size - 1).coerceAtLeast(0))
        // The account id comes from the item, then the current user, then the target user. Each
        // step is used only when the one before it is blank.
        val accountId = model.accountId.ifBlank {
            currentUserInfo.userId
        }.ifBlank {
            targetUserId
        }
        val pageData = ArtworkDetailPageData(
            source = "asset_home",
            enterSource = if (contentKey.topTab == AssetHomeTopTab.LIKES) {
                ArtworkDetailEnterSource.LIKE_LIST.value
            } else {
                ArtworkDetailEnterSource.ARTWORK_LIST.value
            },
            accountId = accountId,
            mediaTab = contentKey.mediaTab.key,
            index = preferredIndex,
            initialItemsJson = artworks.takeIf { it.isNotEmpty() }?.let {
                artworkRepository.encodeArtworks(it)
            },
            loadedPage = tabState.loadedPage,
            hasNext = tabState.hasNext,
            allowOwnerActions = _pageMode == AssetHomeMode.SELF && contentKey.topTab == AssetHomeTopTab.WORKS,
        )
        router.openPage(
            pageName = "artwork_detail_page",
            pageData = JSONObject().apply {
                put("source", pageData.source)
                put("enterSource", pageData.enterSource)
                put("accountId", pageData.accountId)
                put("mediaTab", pageData.mediaTab)
                put("index", pageData.index)
                pageData.initialItemsJson?.let { put("initialItemsJson", it) }
                put("loadedPage", pageData.loadedPage)
                put("hasNext", pageData.hasNext)
                put("allowOwnerActions", pageData.allowOwnerActions)
            },
        )
    }

    fun openAvatarPreview() {
        // A failed avatar load is checked first and only for another user's page. A failed load on
        // your own page falls through to the blank check.
        if (_pageMode == AssetHomeMode.OTHER && profileAvatarLoadFailed) {
            bridge.toast("头像加载失败，暂时无法预览")
            return
        }
        if (profile.avatar.isBlank()) {
            bridge.toast("暂无头像可预览")
            return
        }
        router.openPage(
            pageName = "avatar_preview",
            pageData = JSONObject().apply {
                put("avatarUrl", profile.avatar)
                put("userId", profile.userId)
                put("previewMode", "avatar")
                put("shouldChange", _pageMode == AssetHomeMode.SELF)
            },
        )
    }

}
