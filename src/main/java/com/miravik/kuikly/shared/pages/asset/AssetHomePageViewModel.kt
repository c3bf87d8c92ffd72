/*
 * Drives an asset home page: page parameters are turned into a mode (the viewer's own page or
 * another user's), a data source and a set of (top tab, media tab) content pages, and each page's
 * list is then loaded, paginated, polled and refreshed through the data source and repositories.
 * Most asynchronous work goes through launchPageStateSync, which runs its blocks one at a time
 * under a mutex and keeps either a single cancellable slot or a set of queued jobs. Per-tab state
 * lives in tabStates, and staleTabs marks tabs that must reload the next time they are ensured. A
 * refresh gate decides whether a load starts, is queued as a pending forced refresh, or is
 * dropped. Notifications and pager events about created, published, deleted, liked and collected
 * assets and profile edits patch loaded tabs in place, mark others stale and can suppress the next
 * resume refresh, while layout helpers derive header, scroller and card sizes from the page size,
 * safe area and measured section heights.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.api.ApiClient
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.base.isAndroidPlatform
import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.model.ArtworkDetailEnterSource
import com.miravik.kuikly.shared.model.ArtworkDetailPageData
import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeDataSource
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomePageData
import com.miravik.kuikly.shared.model.AssetHomePreviewPermission
import com.miravik.kuikly.shared.model.AssetHomeProfileUiModel
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.AssetPreviewPageData
import com.miravik.kuikly.shared.model.AssetPublishSuccessPopupData
import com.miravik.kuikly.shared.model.AssetSourceItem
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.model.InspirationTab
import com.miravik.kuikly.shared.model.OtherAssetHomeDataSource
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.SelfAssetHomeDataSource
import com.miravik.kuikly.shared.model.normalizeAssetFollowType
import com.miravik.kuikly.shared.repository.ArtworkRepository
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.miravik.kuikly.shared.utils.AssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.TaskTypeMapping
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.buildArtworkFollowChangedPayload
import com.miravik.kuikly.shared.utils.hasEffectiveIdentity
import com.miravik.kuikly.shared.utils.isBridgeSuccess
import com.miravik.kuikly.shared.utils.mergeProfileInfoUpdate
import com.miravik.kuikly.shared.utils.parseAssetHomeLayoutPayload
import com.miravik.kuikly.shared.utils.parseAssetHomeNavigatePayload
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.miravik.kuikly.shared.utils.parseProfileInfoUpdatedPayload
import com.miravik.kuikly.shared.utils.shouldHandleProfileInfoUpdate
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.Job
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.ListView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.ScrollerView
import java.util.concurrent.CancellationException
import kotlin.collections.toList
import kotlin.math.abs
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * View model for the asset home page: it tracks which (top tab, media tab) content page is active,
 * keeps the page list, scrollers and pull-to-refresh in step with it, and builds the parameters
 * for the preview, artwork detail and avatar pages. It also handles profile and navigation
 * notifications, the share state of asset items, removal of assets, and the tab and content-key
 * bookkeeping that follows those changes.
 */
class AssetHomePageViewModel(
    private val pager: Pager,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    /**
     * Decoder for page data and encoder for generation page data: ignoreUnknownKeys lets extra
     * parameters through without failing the decode, and encodeDefaults writes every field,
     * including ones left at their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The repositories share this client; every lazy module here is acquired from the pager on
     * first read, so nothing is acquired until a member actually uses it.
     */
    private val apiClient: ApiClient by lazy { ApiClient(pager.acquireModule<BridgeModule>("HRBridgeModule")) }
    override val repository: AssetDomainRepository by lazy { AssetDomainRepository(apiClient) }
    private val artworkRepository: ArtworkRepository by lazy { ArtworkRepository(apiClient) }
    override val bridge: BridgeModule by lazy { pager.acquireModule<BridgeModule>("HRBridgeModule") }
    private val notify: NotifyModule by lazy { pager.acquireModule<NotifyModule>("KRNotifyModule") }
    val router: RouterModule by lazy { pager.acquireModule<RouterModule>("KRRouterModule") }

    /**
     * Assigned in initFromPageData according to the page mode; reading it earlier throws, which is
     * why refreshAvailableTopTabsForUser checks isInitialized before using it.
     */
    override lateinit var dataSource: AssetHomeDataSource
    private val tabManager = AssetHomeTabManager(this)
    internal val identityManager: AssetHomeIdentityManager by lazy { AssetHomeIdentityManager(this) }
    /**
     * Per-content-key list state, shared with the tab manager through its Access interface.
     * staleTabs holds keys whose next ensureTabReady must reload even when the tab already settled
     * its first load.
     */
    override val tabStates = LinkedHashMap<AssetHomeContentKey, AssetHomeTabState>()
    override val staleTabs = mutableSetOf<AssetHomeContentKey>()
    /**
     * Written through rememberMediaTab; selectTopTab builds its target key from selectedMediaTab
     * for the chosen top tab rather than from the current media tab.
     */
    override val selectedMediaTabsByTopTab = LinkedHashMap<AssetHomeTopTab, AssetHomeMediaTab>()
    override val pagerScope: Pager
        get() = pager
    /**
     * Outer scroller that holds the header and the content pages; scroll-to-top and the
     * programmatic pull refresh abort its running offset animation before moving it.
     */
    var outerScrollerRef: ViewRef<ScrollerView<*, *>>? = null

    /**
     * Handles returned by addNotify; a non-null handle means the listener is registered, which
     * keeps each listener to one registration and lets unregister pass the same handle back.
     */
    private var assetHomeNavigateNotifyRef: String? = null
    private var loginStateChangedNotifyRef: String? = null
    private var profileInfoNotifyRef: String? = null
    /**
     * True while a pull refresh is running; it blocks re-entry from repeated REFRESHING callbacks
     * until finishPagePullRefresh clears it.
     */
    private var isPagePullRefreshing = false
    /**
     * The single cancellable sync slot used when launchPageStateSync is called with cancelPrevious
     * true.
     */
    private var pageStateSyncJob: Job? = null

    override var currentTopTab by observable(AssetHomeTopTab.WORKS)
    override var currentMediaTab by observable(AssetHomeMediaTab.ALL)
    override var previewPermission by observable(AssetHomePreviewPermission())
    /**
     * Starts with the SELF tab set; initFromPageData replaces it with the data source's tabs,
     * minus COLLECTION for users who are not normal users.
     */
    private var _availableTopTabs by observable(AssetHomeTopTab.tabsFor(AssetHomeMode.SELF))
    override val availableTopTabs: List<AssetHomeTopTab>
        get() = _availableTopTabs

    /**
     * Entry source from page data, with blank input falling back to home_tab; the identity manager
     * uses it to decide whether OTHER mode is forced.
     */
    var _source by observable("home_tab")
    var _pageMode by observable(AssetHomeMode.SELF)
    var _targetUserId by observable("")

    /**
     * When false, later appearances skip the resume refresh; a collection mutation sets it back to
     * true.
     */
    var needResumeRefresh by observable(true)

    /**
     * Logged-in user's info. Writes through currentUserInfo also recompute the available top tabs,
     * while the direct writes in initFromPageData and the profile update handler skip that step.
     */
    var sessionUserInfoState by observable(AssetUserInfoUiModel())
        private set

    var displayedProfileState by observable(AssetHomeProfileUiModel())
    var pageVisible by observable(false)
    var outerScrollOffset by observable(0f)
    /**
     * Measured header heights; the initial values match the SELF defaults, and initFromPageData
     * resets them for the actual mode (188 and 97 in OTHER mode).
     */
    var profileSectionHeight by observable(236f)
    var collapsedProfileSectionHeight by observable(236f)
    /**
     * Measured height of the expanded intro; 40 is the collapsed baseline, so only the part above
     * 40 adds to the expanded header background.
     */
    var expandedIntroHeight by observable(40f)
    var stickyTabsHeight by observable(89f)
    /**
     * Height of a native bottom overlay taken from asset_home_layout pager events; bottomPadding
     * uses it when it is larger than the bottom safe-area inset.
     */
    var nativeBottomOverlayHeight by observable(0f)
    var pagePullRefreshState by observable(RefreshViewState.IDLE)
    var pagePullRefreshText by observable("下拉刷新")
    var pagePullRefreshArrowRotation by observable(0F)
    /**
     * Popup flags: mounted stays true once the popup has been shown while visible toggles, and
     * sharing blocks a second share tap while a share link is being created.
     */
    var publishSuccessPopupMounted by observable(false)
    var publishSuccessPopupVisible by observable(false)
    var publishSuccessPopupData by observable(AssetPublishSuccessPopupData())
    var publishSuccessPopupAssetId by observable("")
    var publishSuccessPopupShareDescription by observable("我在腾讯妙思给你分享了一个创意")
    var publishSuccessPopupSharing by observable(false)
    var isActionLoading by observable(false)
    /**
     * Channel filter for the ASSETS tab, passed with every page load; an empty list corresponds to
     * the asset_all option.
     */
    var channelTypes: List<Int> = emptyList()
    var collectionSource by observable(AssetHomeCollectionSource.default())
    var isSourceFilterVisible by observable(false)
    var sourceFilterLabel by observable("全部")
    /**
     * Filters in force when the ASSETS or COLLECTION tab last finished a first-page load;
     * selectMediaTab compares the current filters against them to decide whether a switch must
     * reload.
     */
    private var lastAppliedChannelTypes: List<Int> = emptyList()
    private var lastAppliedCollectionSource = AssetHomeCollectionSource.default()
    /**
     * Bumped on every polling restart, disappearance and destruction; a polling loop stops as soon
     * as its captured version no longer matches.
     */
    private var pollingVersion = 0
    /**
     * Set after a local asset mutation so that the next resume reloads the profile but not the
     * visible list; the resume consumes and clears it.
     */
    private var suppressNextResumeContentRefresh = false
    /**
     * Incremented on every popup show so a pending auto-dismiss timer can tell whether it still
     * belongs to the popup on screen.
     */
    private var publishSuccessPopupVersion = 0
    /**
     * Separates the first appearance, which loads the visible content, from later ones, which run
     * the resume refresh.
     */
    private var firstAppear = true
    /**
     * Sync jobs launched with cancelPrevious false, kept so that disappearance and destruction can
     * cancel them; the mutex below makes every sync block, queued or not, run one at a time.
     */
    private val queuedPageStateSyncJobs = mutableSetOf<Job>()
    private val pageStateSyncLock = Mutex()

    /**
     * Decides per content key whether a load request starts now, is kept as a pending forced
     * refresh, or is dropped; ensureTabReady asks it and runPendingForceRefreshIfNeeded drains it.
     */
    private val refreshRequestGate = AssetHomeRefreshRequestGate()

    /**
     * Scroll position of the horizontal content page list, shared with the tab manager; set to a
     * synthetic value for the active key on init and when the top tabs change, and updated from
     * the view through updateContentPageScroll.
     */
    override var pageListScrollParams by observable<ScrollParams?>(null)

    override fun pageViewWidth(): Float = pager.pageData.pageViewWidth
    override fun contentHeight(): Float = computeContentHeight()

    /**
     * COLLECTION's media tabs depend on the chosen collection source; every other top tab has a
     * fixed set.
     */
    override fun mediaTabsFor(topTab: AssetHomeTopTab): List<AssetHomeMediaTab> {
        if (topTab == AssetHomeTopTab.COLLECTION) {
            return AssetHomeMediaTab.collectionTabsFor(collectionSource)
        }
        return AssetHomeMediaTab.tabsFor(topTab)
    }

    /**
     * Access state read and written by the identity manager; profileAvatarLoadFailed is set here
     * only by onProfileAvatarLoadFailure, once, and only in OTHER mode.
     */
    override var isViewingSelfAsOther by observable(false)
    override var unfollowConfirmVisible by observable(false)
    override var hasPendingProfileInfoUpdate = false
    override var profileAvatarLoadFailed by observable(false)
    override var introExpanded by observable(false)
    override var introCanExpand by observable(false)

    override val pageMode: AssetHomeMode
        get() = _pageMode
    override val targetUserId: String
        get() = _targetUserId

    /**
     * Writes through this property also rebuild the available top tabs, because whether COLLECTION
     * is shown depends on the user being a normal user.
     */
    override var currentUserInfo: AssetUserInfoUiModel
        get() = sessionUserInfoState
        set(value) {
            sessionUserInfoState = value
            refreshAvailableTopTabsForUser()
        }

    override var profile: AssetHomeProfileUiModel
        get() = displayedProfileState
        set(value) { displayedProfileState = value }

    /**
     * Viewport height used instead of the page view height when positive; 0 keeps the page view
     * height.
     */
    var pageViewportHeightOverride = 0f

    /**
     * Sets the share flag on every copy of an asset in the loaded tabs, with rankCount 1 on
     * publish and 0 on unpublish. For each tab the source tasks are patched first; if any task
     * matched, the list items are rebuilt from the tasks, otherwise the items themselves are
     * patched, and a tab where neither matched is left alone. If at least one tab was touched, the
     * other tabs are marked stale so they reload the next time they are ensured.
     */
    private fun applyAssetShareStateToLoadedTabs(
        assetId: String,
        rankCount: Int
    ) {
        val targetAssetId = assetId.trim()
        if (targetAssetId.isBlank()) return
        var updatedTabCount = 0
        tabStates.forEach { (contentKey, state) ->
            var changed = false
            val updatedTasks = state.tasks.map { task ->
                val (nextTask, taskChanged) = withAssetShareState(task, targetAssetId, rankCount)
                if (taskChanged) changed = true
                nextTask
            }
            val nextItems = if (changed) {
                repository.buildListItems(updatedTasks, shouldPreserveTabOrder(contentKey))
            } else {
                var itemChanged = false
                val updatedItems = state.items.map { item ->
                    val (nextItem, modelChanged) = withAssetShareState(item, targetAssetId, rankCount)
                    if (modelChanged) itemChanged = true
                    nextItem
                }
                // return@forEach skips only this tab; the loop continues with the next one and
                // updatedTabCount is not increased.
                if (!itemChanged) return@forEach
                updatedItems
            }
            if (changed) state.replaceTasks(updatedTasks)
            state.syncItems(nextItems)
            updatedTabCount += 1
        }
        if (updatedTabCount > 0) tabManager.markOtherTabsStale()
    }

    // After a publish, reloads the already loaded media tabs that share the top tab.
    internal suspend fun refreshPublishedSiblingTabsIfNeeded(
        source: String,
        topTab: AssetHomeTopTab,
        skipMediaTab: AssetHomeMediaTab
    ) {
        // Only a publish reloads sibling tabs; any other source returns at once.
        if (source != "published") return
        tabStates.forEach { (contentKey, state) ->
            if (contentKey.topTab != topTab || contentKey.mediaTab == skipMediaTab) return@forEach
            // Tabs that never settled a first load are skipped, since they load normally when
            // opened; a failed reload is swallowed so the remaining sibling tabs are still
            // refreshed.
            if (!state.hasSettledFirstLoad) return@forEach
            try {
                ensureTabReady(contentKey, true, true)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Drops an asset from the loaded tabs that shouldRemoveFromTab accepts, matching asset id,
     * resource id or task id at any depth of subtasks. As with share state, a tab whose tasks
     * changed is rebuilt from the tasks; otherwise its items are filtered by assetId or id, and a
     * tab without a match is skipped. A blank id returns at once, so nothing is removed by an
     * empty match.
     */
    private fun removeAssetFromLoadedTabs(
        assetId: String,
        shouldRemoveFromTab: (AssetHomeContentKey) -> Boolean
    ) {
        val targetAssetId = assetId.trim()
        if (targetAssetId.isBlank()) return
        tabStates.forEach { (contentKey, state) ->
            if (!shouldRemoveFromTab(contentKey)) return@forEach
            var changed = false
            val updatedTasks = state.tasks.mapNotNull { task ->
                val (nextTask, taskChanged) = withoutAsset(task, targetAssetId)
                if (taskChanged) changed = true
                nextTask
            }
            val nextItems = if (changed) {
                repository.buildListItems(updatedTasks, shouldPreserveTabOrder(contentKey))
            } else {
                var itemChanged = false
                val updatedItems = state.items.mapNotNull { item ->
                    if (item.assetId == targetAssetId || item.id == targetAssetId) {
                        itemChanged = true
                        null
                    } else {
                        item
                    }
                }
                if (!itemChanged) return@forEach
                updatedItems
            }
            if (changed) state.replaceTasks(updatedTasks)
            state.syncItems(nextItems)
        }
    }

    /**
     * Clears every tab's content and the stale set, then puts the selected tab into skeleton and
     * scrolled-to-top state if it exists; used on login changes so the selected tab starts empty
     * before it reloads.
     */
    private fun resetContentForLoginStateChanged(selectedKey: AssetHomeContentKey) {
        tabStates.values.forEach { state -> state.resetContentForRefresh() }
        staleTabs.clear()

        if (tabStates.containsKey(selectedKey)) {
            primeFirstLoadSkeleton(selectedKey)
            markContentAtTop(selectedKey)
        }
    }

    /**
     * Gap above the profile section: 64 on the own page and 8 on another user's page.
     */
    val profileContentTopMargin: Float
        get() = if (_pageMode == AssetHomeMode.SELF) 64f else 8f

    /**
     * The larger of the status bar height and the top safe-area inset, e.g. 20 and 44 give 44.
     */
    fun topSafeAreaHeight(): Float {
        return max(pager.pageData.statusBarHeight, pager.pageData.safeAreaInsets.top)
    }

    private suspend fun refreshAfterResume(skipVisibleRefresh: Boolean) {
                // Runs on later appearances. The identity manager reports whether the page should
                // act in OTHER mode after resume; the profile is reloaded either way, then the
                // visible tab is ensured with refresh true in that case, or with refresh false and
                // forceReload true otherwise, which loads only when the tab is unsettled or stale.
                // Example: after a like notification set the suppression, skipVisibleRefresh is
                // true and only the profile reloads.
                val shouldUseOtherPageModeForResume = identityManager.syncSelfUserOnResume("pageDidAppear.resume")
                // A failed profile refresh is ignored unless the coroutine was cancelled.
                try {
                    refreshProfile()
                } catch (error: Throwable) { if (error is CancellationException) throw error }
                if (shouldUseOtherPageModeForResume) {
                    refreshVisibleContent(true, false)
                } else if (!skipVisibleRefresh) {
                    refreshVisibleContent(false, true)
                }
    }

    /**
     * Cancels the single slot and every queued sync job; it iterates a copy because a job's
     * finally block may remove that job from the set.
     */
    private fun cancelAllPageStateSyncJobs() {
        pageStateSyncJob?.cancel()
        queuedPageStateSyncJobs.toList().forEach { job ->
            job.cancel()
        }
        queuedPageStateSyncJobs.clear()
    }

    /**
     * Runs block in the pager's lifecycle scope under pageStateSyncLock, so sync blocks never
     * overlap. With cancelPrevious true the job takes the single pageStateSyncJob slot and cancels
     * whatever held it; with false it joins queuedPageStateSyncJobs and waits for the lock behind
     * earlier holders. onComplete runs in finally, on success, failure or cancellation alike.
     */
    fun launchPageStateSync(
        cancelPrevious: Boolean = true,
        onComplete: (() -> Unit)? = null,
        block: suspend () -> Unit
    ) {
        if (cancelPrevious) {
            pageStateSyncJob?.cancel()
        }
        // Declared before launch so that the finally block can find its own job; it is null there
        // only if the coroutine reaches finally before launch has returned.
        var syncJob: Job? = null
        syncJob = pager.lifecycleScope.launch {
            try {
                pageStateSyncLock.withLock {
                    block()
                }
            } finally {
                onComplete?.invoke()
                val completedSyncJob = syncJob
                if (completedSyncJob != null) {
                    // The slot is cleared only while it still holds this job, because a newer sync
                    // may already have replaced it.
                    if (cancelPrevious && pageStateSyncJob == completedSyncJob) {
                        pageStateSyncJob = null
                    }
                    if (!cancelPrevious) {
                        queuedPageStateSyncJobs.remove(completedSyncJob)
                    }
                }
            }
        }
        if (cancelPrevious) {
            pageStateSyncJob = syncJob
        } else {
            queuedPageStateSyncJobs.add(syncJob)
        }
    }

    /**
     * Matches a tapped item to a ranking entry by rankingId or creativeId, each compared against
     * both the item's assetId and its id; the first match in list order wins.
     */
    private fun findCollectionRankingItem(list: List<RankingItem>, item: AssetItemUiModel): RankingItem? {
        val assetId = item.assetId.orEmpty()
        return list.firstOrNull {
            it.rankingId == assetId || it.rankingId == item.id || it.creativeId == assetId || it.creativeId == item.id
        }
    }

    /**
     * Defers action through a zero-delay pager timer, so it runs after the current call rather
     * than inside it.
     */
    fun runOnPagerStateUpdate(action: () -> Unit) {
        setTimeout(pager.pagerId, 0) {
            action()
        }
    }

    /**
     * Reads page parameters and sets up mode, data source, tabs and initial selection, so it must
     * run before anything that reads dataSource or tab state. Any parse or decode failure yields
     * default page data instead of an exception.
     */
    fun initFromPageData(pageData: Any?) {
        val data = runCatching {
            parseBridgeJson(pageData)?.let {
                json.decodeFromString(AssetHomePageData.serializer(), it.toString())
            } ?: AssetHomePageData()
        }.getOrDefault(AssetHomePageData())
        _source = data.source.trim().ifBlank { "home_tab" }
        val requestedMode = AssetHomeMode.fromKey(data.pageMode)
        // Some sources force OTHER mode; the target user id then falls back to the local user's
        // id, so the page targets the local user in OTHER mode.
        val forcedOtherMode = identityManager.shouldUseOtherPageModeForSource(_source)
        val requestedTargetUserId = data.targetUserId.trim().ifBlank {
            if (forcedOtherMode) UserInfoHelper.getLocalUserId(bridge, currentUserInfo.userId).trim() else ""
        }
        _targetUserId = requestedTargetUserId
        _pageMode = if (forcedOtherMode) AssetHomeMode.OTHER else requestedMode
        identityManager.refreshViewingSelfAsOther("initFromPageData")
        needResumeRefresh = data.needResumeRefresh
        dataSource = when (_pageMode) {
            AssetHomeMode.SELF -> SelfAssetHomeDataSource(repository)
            AssetHomeMode.OTHER -> OtherAssetHomeDataSource(repository, _targetUserId)
        }
        // Only the own page reads cached user info synchronously here; OTHER mode keeps the
        // default value at this point.
        if (_pageMode == AssetHomeMode.SELF) {
            sessionUserInfoState = UserInfoHelper.getLocalUserInfoSync(bridge)
        }
        // COLLECTION is dropped for users who are not normal users; refreshAvailableTopTabsForUser
        // applies the same rule when the user changes later.
        _availableTopTabs = dataSource.topTabs.filterNot { it == AssetHomeTopTab.COLLECTION && !sessionUserInfoState.isNormalUser }
        profileSectionHeight = defaultProfileSectionHeight()
        collapsedProfileSectionHeight = profileSectionHeight
        expandedIntroHeight = 40f
        stickyTabsHeight = defaultStickyTabsHeight()
        // Tab states are built before the initial tab is resolved; the top tab falls back from the
        // requested tab to the first available one and then to WORKS.
        tabManager.rebuildTabStates()
        currentTopTab = AssetHomeTopTab.fromKey(data.initialTopTab)?.takeIf(availableTopTabs::contains)
            ?: availableTopTabs.firstOrNull()
            ?: AssetHomeTopTab.WORKS
        currentMediaTab = tabManager.resolveInitialMediaTab(data, currentTopTab)
        tabManager.rebuildSelectedMediaTabs()
        tabManager.rememberMediaTab(currentTopTab, currentMediaTab)
        previewPermission = dataSource.previewPermission(currentTopTab)
        pageListScrollParams = tabManager.syntheticPageListScrollParams(activeContentKey())
    }

    fun primeFirstLoadSkeleton(contentKey: AssetHomeContentKey) {
        stateFor(contentKey).primeFirstLoadSkeleton()
    }

    /**
     * Order matters: page data first (mode and data source), then the listeners, then a skeleton
     * on the active tab before any load starts. The queued sync loads user info on the own page,
     * or refreshes the viewing-self state on another user's page, before loading the profile with
     * force false.
     */
    fun onCreated() {
        val data = pager.pageData.params
        initFromPageData(data)
        registerProfileInfoNotifyIfNeeded()
        registerAssetHomeNavigateNotifyIfNeeded()
        registerLoginStateChangedNotifyIfNeeded()
        primeFirstLoadSkeleton(activeContentKey())

        launchPageStateSync(false) {
            if (_pageMode == AssetHomeMode.SELF) {
                identityManager.loadUserInfo()
            } else {
                identityManager.refreshViewingSelfAsOtherWithUserInfo("created.beforeRefreshProfile")
            }
            refreshProfile(force = false)
        }
    }

    fun onPageDidAppear() {
        pageVisible = true
        identityManager.refreshViewingSelfAsOther("pageDidAppear.enter")
        // The first appearance loads the visible tab through a queued sync, so it runs after the
        // onCreated sync; later appearances take the cancelling slot with a resume refresh,
        // replacing any pending one.
        if (firstAppear) {
            firstAppear = false
            launchPageStateSync(false) {
                refreshVisibleContent(false, false)
            }
        } else if (needResumeRefresh) {
            launchPageStateSync {
                refreshAfterResume(consumeResumeContentRefreshSuppression())
            }
        }
        // The page list is then realigned to the active page on the next pager tick without
        // animation, and polling resumes if the active tab has items to poll.
        runOnPagerStateUpdate {
            syncActiveContentPage(animated = false)
        }
        restartPollingIfNeeded()
    }

    fun onPageDidDisappear() {
        pageVisible = false
        // Bumping the version ends any polling loop at its next check, and all sync work is
        // cancelled while the page is hidden.
        pollingVersion++
        cancelAllPageStateSyncJobs()
    }

    fun onPageWillDestroy() {
        pageVisible = false
        // Same as disappearing, and additionally removes all three notify listeners.
        pollingVersion++
        cancelAllPageStateSyncJobs()
        unregisterProfileInfoNotify()
        unregisterAssetHomeNavigateNotify()
        unregisterLoginStateChangedNotify()
    }

    fun onReceivePagerEvent(pagerEvent: String, eventData: JSONObject) {
        when (pagerEvent) {
            "asset_home_navigate" -> {
                val payload = parseAssetHomeNavigatePayload(eventData)
                consumeAssetHomeNavigatePayload("assetHomePagerEvent", payload)
            }
            "asset_home_layout" -> {
                val payload = parseAssetHomeLayoutPayload(eventData)
                // Negative overlay heights are clamped to 0.
                nativeBottomOverlayHeight = payload.bottomOverlayHeight.coerceAtLeast(0f)
            }
        }
    }

    /**
     * Forward to the tab manager so views and this class share one source for the active key and
     * the key-to-page-index mapping.
     */
    fun stateFor(key: AssetHomeContentKey): AssetHomeTabState = tabManager.stateFor(key)
    fun activeContentKey(): AssetHomeContentKey = tabManager.activeContentKey()
    fun activeState(): AssetHomeTabState = tabManager.activeState()
    fun contentPageIndexOf(key: AssetHomeContentKey): Int = tabManager.contentPageIndexOf(key)
    fun contentKeyForPageIndex(index: Int): AssetHomeContentKey = tabManager.contentKeyForPageIndex(index)
    fun applyActiveContentKey(key: AssetHomeContentKey) = tabManager.applyActiveContentKey(key)
    fun selectedMediaTab(topTab: AssetHomeTopTab): AssetHomeMediaTab = tabManager.selectedMediaTab(topTab)
    fun rememberMediaTab(topTab: AssetHomeTopTab, mediaTab: AssetHomeMediaTab) =
        tabManager.rememberMediaTab(topTab, mediaTab)

    private fun resolveTabAccountId(contentKey: AssetHomeContentKey): String {
        // Only the own page's WORKS and LIKES loads carry an account id; other tabs and OTHER mode
        // get a blank id. If the user id is not known yet, a user info load is started in the
        // background, but the current request still goes out with the blank id.
        if (_pageMode != AssetHomeMode.SELF) return ""
        if (contentKey.topTab != AssetHomeTopTab.WORKS && contentKey.topTab != AssetHomeTopTab.LIKES) return ""
        if (currentUserInfo.userId.isBlank()) {
            pager.lifecycleScope.launch { identityManager.loadUserInfo() }
        }
        return currentUserInfo.userId
    }

    private suspend fun refreshProfile(force: Boolean = true) {
        // The own user is synced first so the data source loads the profile for the current
        // identity; force is passed as keepIntroState, and clearAvatarFailure is always true.
        identityManager.syncSelfUserInfoBeforeProfileRefresh("refreshProfile.beforeLoad")
        val profileState = dataSource.loadProfile(currentUserInfo)
        identityManager.applyProfileState(profileState, keepIntroState = force, clearAvatarFailure = true)
    }

    /**
     * Entry point for making a tab show data. The gate is told whether the tab is busy and whether
     * this is a forced refresh; only START proceeds, while QUEUE_FORCE_REFRESH and SKIP do nothing
     * here and a queued refresh is picked up by runPendingForceRefreshIfNeeded when the running
     * load or poll ends.
     */
    suspend fun ensureTabReady(contentKey: AssetHomeContentKey, refresh: Boolean, forceReload: Boolean) {
        val currentState = stateFor(contentKey)
        when (
            refreshRequestGate.request(
                contentKey = contentKey,
                isLoading = isRefreshBusy(currentState),
                forceRefresh = refresh,
            )
        ) {
            AssetHomeRefreshRequestDecision.START -> {
                // The stale mark is consumed before the early-return check, so a stale tab always
                // proceeds to a load.
                val consumedStale = staleTabs.remove(contentKey)
                // A settled tab with no refresh request and no stale mark keeps its content; only
                // polling is restarted, and only if the tab has loaded.
                if (currentState.hasSettledFirstLoad && !refresh && !consumedStale) {
                    if (currentState.isLoaded) {
                        restartPollingIfNeeded()
                    }
                    return
                }
                // A stale, already settled tab reloads silently: consumedStale true and settled
                // give forceLoad true, which loadTab treats as a background refresh without a
                // skeleton. Otherwise forceReload is passed through as the silent flag.
                val forceLoad = if (consumedStale && currentState.hasSettledFirstLoad) true else forceReload
                loadTab(contentKey, 1, false, forceLoad)
            }
            AssetHomeRefreshRequestDecision.QUEUE_FORCE_REFRESH,
            AssetHomeRefreshRequestDecision.SKIP -> Unit
        }
    }

    private suspend fun refreshVisibleContent(refresh: Boolean, forceReload: Boolean) {
        ensureTabReady(activeContentKey(), refresh, forceReload)
    }

    private suspend fun runPendingForceRefreshIfNeeded(contentKey: AssetHomeContentKey) {
        // A refresh that arrived while this tab was busy is replayed here as a silent first-page
        // load.
        if (refreshRequestGate.consumePendingForceRefresh(contentKey)) {
            loadTab(contentKey, 1, false, true)
        }
    }

    /**
     * Returns the flag and clears it in one step, so one suppression affects one resume only.
     */
    private fun consumeResumeContentRefreshSuppression(): Boolean =
        suppressNextResumeContentRefresh.also { suppressNextResumeContentRefresh = false }

    private fun requestResumeContentRefreshSuppression() {
        suppressNextResumeContentRefresh = true
    }

    // 依次按 assetId、taskId、id 匹配，找不到返回 -1。
    private fun findPreferredArtworkIndex(
        list: List<ArtworkInfoData>,
        info: AssetItemUiModel,
    ): Int {
        // Each id is tried only when hasEffectiveIdentity accepts it; the last step matches the
        // item's id against either the artwork's asset id or its task id.
        info.assetId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.assetId == id }.takeIf { it >= 0 }?.let { return it }
        }
        info.taskId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.taskId == id }.takeIf { it >= 0 }?.let { return it }
        }
        info.id?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.assetId == id || it.taskId == id }.takeIf { it >= 0 }?.let { return it }
        }
        return -1
    }

    // 依次按 assetId、subTaskId、taskId、id 匹配，找不到返回 -1。
    private fun findPreferredPreviewIndex(
        list: List<AssetItemUiModel>,
        info: AssetItemUiModel,
    ): Int {
        // The subTaskId and taskId steps also accept a list entry whose id equals the value, while
        // the final step compares ids only.
        info.assetId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.assetId == id }.takeIf { it >= 0 }?.let { return it }
        }
        info.subTaskId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.subTaskId == id || it.id == id }.takeIf { it >= 0 }?.let { return it }
        }
        info.taskId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.taskId == id || it.id == id }.takeIf { it >= 0 }?.let { return it }
        }
        info.id?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { return it }
        }
        return -1
    }

  /**
   * Horizontal list of content pages; code scrolls it to the active key's index whenever it
   * changes the active key itself rather than following a swipe.
   */
  var pageListRef: ViewRef<PageListView<*, *>>? = null

  // ---- 内部状态变更 ----

  /** 处理登录态变更时的内容刷新 */
  private fun handleLoginStateChanged() {
    // Only the own page reacts to login changes. A logout clears the user, which also recomputes
    // the top tabs through the currentUserInfo setter.
    if (_pageMode != AssetHomeMode.SELF) {
      return
    }

    val isLoggedIn = bridge.isLoggedIn()

    if (!isLoggedIn) {
      currentUserInfo = AssetUserInfoUiModel()
    }

    // Content is reset at once and again inside the sync after the identity and profile steps, so
    // anything loaded under the previous identity in between is discarded before the forced
    // reload. Each step's failure is swallowed except cancellation.
    resetContentForLoginStateChanged(activeContentKey())
    // 各步骤失败时继续后续流程，仅透传取消
    launchPageStateSync {
      try {
        identityManager.syncSelfUserOnResume("loginStateChanged")
      } catch (error: Throwable) {
        if (error is CancellationException) throw error
      }
      if (currentUserInfo.userId.isBlank()) {
        try { identityManager.loadUserInfo() } catch (e: Throwable) { if (e is kotlin.coroutines.cancellation.CancellationException) throw e }
      }
      try { refreshProfile(false) } catch (e: Throwable) { if (e is kotlin.coroutines.cancellation.CancellationException) throw e }
      val activeContentKey = activeContentKey()
      resetContentForLoginStateChanged(activeContentKey)
      ensureTabReady(activeContentKey, true, false)
    }
  }

  /** 按当前账号身份刷新顶部分类可见性，并保持当前选中分类稳定 */
  private fun refreshAvailableTopTabsForUser() {
    // Can run through the currentUserInfo setter before initFromPageData has set the data source,
    // hence the guard. When the visible top tabs change, tab states and remembered media tabs are
    // rebuilt, the current selection is kept where still valid, and the page list jumps to the
    // resulting page.
    if (!this::dataSource.isInitialized) {
      return
    }
    val nextAvailableTopTabs = dataSource.topTabs.filterNot { t -> t == AssetHomeTopTab.COLLECTION && !sessionUserInfoState.isNormalUser }
    if (nextAvailableTopTabs == _availableTopTabs) {
      return
    }

    _availableTopTabs = nextAvailableTopTabs
    tabManager.ensureTabStatesForAvailableTabs()
    tabManager.rebuildSelectedMediaTabs()

    // E.g. a user who loses COLLECTION while on it lands on the first remaining tab, or WORKS if
    // none remain; the media tab is kept only if the new top tab still offers it, otherwise the
    // remembered one is used.
    val resolvedTopTab = currentTopTab.takeIf { it in nextAvailableTopTabs } ?: nextAvailableTopTabs.firstOrNull() ?: AssetHomeTopTab.WORKS
    currentTopTab = resolvedTopTab
    val mediaTab = currentMediaTab
    currentMediaTab = mediaTab.takeIf { it in mediaTabsFor(resolvedTopTab) } ?: tabManager.selectedMediaTab(resolvedTopTab)
    previewPermission = dataSource.previewPermission(resolvedTopTab)
    pageListScrollParams = tabManager.syntheticPageListScrollParams(activeContentKey())
    pageListRef?.view?.scrollToPageIndex(tabManager.contentPageIndexOf(activeContentKey()), false)
  }

  // ---- 通用判定 ----
  /** 判断当前Tab是否正在刷新 */
  private fun isRefreshBusy(state: AssetHomeTabState): Boolean {
    // Any running first load, append, poll, background refresh or pull refresh makes the tab busy;
    // the refresh gate, loadNextPage, polling and restartPollingIfNeeded's callers all rely on
    // this.
    return state.isLoading || state.isLoadingMore || state.isSyncing || state.isBackgroundRefreshing || state.isRefreshing
  }

  /** 判断用户主动刷新是否被阻塞 */
  private fun isUserRefreshBlocked(state: AssetHomeTabState): Boolean {
    // Unlike isRefreshBusy, a background refresh does not block a pull refresh, so the user can
    // still pull while a silent reload runs.
    return state.isLoading || state.isLoadingMore || state.isSyncing || state.isRefreshing
  }

  /** 在本地资产变更后统一刷新策略 */
  private fun applyMutationResumeStrategy(
    affectsOtherSharedTabs: Boolean = false,
  ) {
    // Optionally marks the other tabs stale, and always suppresses the next resume list refresh,
    // since the mutation handlers have already patched the loaded tabs.
    if (affectsOtherSharedTabs) {
      tabManager.markOtherTabsStale()
    }
    requestResumeContentRefreshSuppression()
  }

  /** 加载下一页 */
  suspend fun loadNextPage(key: AssetHomeContentKey) {
    // No next page or a busy tab makes this a no-op, so repeated reach-bottom calls during a load
    // do not stack requests. Otherwise it appends page loadedPage + 1, e.g. page 3 after page 2.
    val state = stateFor(key)
    if (!state.hasNext || isRefreshBusy(state)) {
      return
    }
    loadTab(key, state.loadedPage + 1, true, true)
  }

  // ---- 页面加载 ----
  /** 加载瀑布流数据 */
  private suspend fun loadTab(
    key: AssetHomeContentKey,
    page: Int,
    append: Boolean,
    silent: Boolean,
  ) {
    // page 1 without append is a visible first-page load; silent means no blocking loading flag
    // and no skeleton.
    val state = stateFor(key)
    val isVisibleFirstLoad = !append && page == 1
    // Flag selection: append sets isLoadingMore; a silent replace sets isBackgroundRefreshing
    // unless a pull refresh is running, in which case isRefreshing already marks it; a non-silent
    // replace sets isLoading. E.g. pull refresh calls with silent true while isRefreshing is true,
    // so none of these flags is set.
    val isBackgroundRefresh = !append && silent && !state.isRefreshing
    // The skeleton is revealed only for a visible, non-silent first-page load, and only when the
    // state asks for it.
    val shouldRevealSkeleton = isVisibleFirstLoad && !silent && state.shouldShowFirstLoadSkeleton()
    if (append) {
      state.isLoadingMore = true
    } else if (isBackgroundRefresh) {
      state.isBackgroundRefreshing = true
    } else if (!silent) {
      state.isLoading = true
    }
    if (shouldRevealSkeleton) {
      state.beginFirstLoadSkeleton()
      state.errorMessage = null
    }
    try {
      val tabAccountId = resolveTabAccountId(key)
      val collectionSource = effectiveCollectionSource(key)
      val pageData =
        dataSource.loadTabPage(
          topTab = key.topTab,
          mediaTab = key.mediaTab,
          page = page,
          accountId = tabAccountId,
          collectionChannelTypes = channelTypes,
          collectionSource = collectionSource,
        )
      // On success the tasks are merged (append) or replaced while keeping the current display
      // where possible, list items are rebuilt and stabilized against the old items, and
      // pagination follows the response's page info.
      if (pageData.success) {
        val preserveRecommendationOrder = shouldPreserveTabOrder(key)
        // 追加时合并新一页任务，刷新时整体替换并尽量保留当前展示
        val mergedTasks =
          if (append) {
            repository.mergeTasks(
              existing = state.tasks.toList(),
              fresh = pageData.tasks,
              isAssetCollection = preserveRecommendationOrder,
            )
          } else {
            repository.replaceTasksPreservingDisplay(
              existing = state.tasks.toList(),
              fresh = pageData.tasks,
              isAssetCollection = preserveRecommendationOrder,
            )
          }
        val stabilizedListItems =
          repository.stabilizeListItems(
            existing = state.items.toList(),
            fresh = repository.buildListItems(mergedTasks, preserveRecommendationOrder),
          )
        // Ranking items accumulate across appended pages; a replace takes the new list as it is.
        val mergedRankingItems =
          if (append) {
            mergeRankingItems(state.rankingItems.toList(), pageData.rankingItems)
          } else {
            pageData.rankingItems
          }

        state.replaceTasks(mergedTasks)
        state.replaceRankingItems(mergedRankingItems)
        state.syncItems(stabilizedListItems)
        if (append) {
          state.updatePaginationAfterAppend(pageData.pageInfo.page, pageData.pageInfo.totalPages)
        } else {
          state.updatePaginationAfterReplace(pageData.pageInfo.page, pageData.pageInfo.totalPages)
        }
        state.isLoaded = true
        state.errorMessage = null
        // The applied filters are recorded only on a first-page load, so selectMediaTab can
        // compare them with the current filters.
        if (isVisibleFirstLoad) {
          state.finishFirstLoad()
          if (key.topTab == AssetHomeTopTab.ASSETS) lastAppliedChannelTypes = channelTypes
          if (key.topTab == AssetHomeTopTab.COLLECTION) lastAppliedCollectionSource = collectionSource
        }
        // -1 clears the remembered bottom content height after a replace.
        if (!append) {
          state.reachBottomContentHeight = -1f
        }

        // An empty first page is reported with the endpoint matching the top tab, page number 1
        // and the tab names as extra data.
        if (isVisibleFirstLoad && mergedTasks.isEmpty()) {
          val myUserId = UserInfoHelper.getLocalUserId(bridge)
          val emptyApi =
              when (key.topTab) {
                  AssetHomeTopTab.WORKS -> "/api/v1/assets/share/list"
                  AssetHomeTopTab.LIKES -> "/api/v1/assets/like/list"
                  AssetHomeTopTab.COLLECTION -> "/api/v1/inspiration/ranking_list/get"
                  else -> "/api/v1/tasks/list"
              }
          InspirationTracker.reportEmptyData(
              bridge, emptyApi, 1,
              traceId = "",
              extra = mapOf("top_tab" to key.topTab.name, "media_tab" to key.mediaTab.name),
              userId = myUserId,
          )
        }
      } else {
        // A failure shows a toast when appending or when items are already on screen, so the
        // existing list stays; only an empty tab gets the inline error message, and a first load
        // is still marked finished.
        if (append || state.items.isNotEmpty()) {
          bridge.toast("服务器连接失败，请稍后重试")
        } else {
          state.errorMessage = "服务器连接失败，请稍后重试"
          if (isVisibleFirstLoad) {
            state.finishFirstLoad()
          }
        }
      }
    } catch (error: Throwable) {
      // Cancellation is rethrown so the finally block runs and the coroutine stops; every other
      // error is handled like a failed response.
      if (error is kotlin.coroutines.cancellation.CancellationException) throw error
      if (append || state.items.isNotEmpty()) {
        bridge.toast("服务器连接失败，请稍后重试")
      } else {
        state.errorMessage = "服务器连接失败，请稍后重试"
        if (isVisibleFirstLoad) {
          state.finishFirstLoad()
        }
      }
    } finally {
      // isLoading and isLoadingMore are always cleared, isBackgroundRefreshing only if this call
      // set it. Any queued forced refresh then runs, and polling restarts if this tab is still
      // active.
      state.isLoading = false
      state.isLoadingMore = false
      if (isBackgroundRefresh) {
        state.isBackgroundRefreshing = false
      }
      runPendingForceRefreshIfNeeded(key)
      if (key == activeContentKey()) {
        restartPollingIfNeeded()
      }
    }
  }

    /**
     * Pull refresh view; when present, finishing a refresh goes through its endRefresh instead of
     * resetting the local state fields.
     */
    internal var pageRefreshRef: ViewRef<RefreshView>? = null
    /**
     * Passed to the repository as the order or collection flag; returns true for each top tab the
     * when lists.
     */
    private fun shouldPreserveTabOrder(key: AssetHomeContentKey): Boolean {
        return when (key.topTab) {
            AssetHomeTopTab.ASSETS,
            AssetHomeTopTab.WORKS,
            AssetHomeTopTab.LIKES,
            AssetHomeTopTab.COLLECTION -> true
        }
    }

    /**
     * Merges by rankingId keeping first-seen order while later entries replace earlier ones:
     * current [A, B] with incoming [B2, C] (B2 sharing B's id) gives [A, B2, C]. An empty incoming
     * list returns current unchanged.
     */
    private fun mergeRankingItems(
        current: List<RankingItem>,
        incoming: List<RankingItem>,
    ): List<RankingItem> {
        if (incoming.isEmpty()) {
            return current
        }
        val merged = linkedMapOf<String, RankingItem>()
        current.forEach { item ->
            merged[item.rankingId] = item
        }
        incoming.forEach { item ->
            merged[item.rankingId] = item
        }
        return merged.values.toList()
    }

    /**
     * One poll. It is skipped unless the tab has loaded, is idle and the data source says its
     * items need polling. Pending task ids are fetched, merged into the tasks and the list rebuilt
     * and stabilized; a null or failed response leaves the state as it was.
     */
    private suspend fun pollGeneratingTasks(key: AssetHomeContentKey) {
        val state = stateFor(key)
        if (!state.isLoaded || isRefreshBusy(state) || !dataSource.shouldPoll(state.items.toList())) {
            return
        }
        val taskIds = repository.collectPendingTaskIds(state.tasks.toList())
        if (taskIds.isEmpty()) {
            return
        }
        // isSyncing marks the poll so other loads treat the tab as busy; finally clears it and
        // runs any queued forced refresh.
        state.isSyncing = true
        try {
            val response = dataSource.loadPendingTasks(taskIds)
                ?: return
            if (!response.success) {
                return
            }
            val preserveTabOrder = shouldPreserveTabOrder(key)
            val mergedTasks = repository.mergeTasks(state.tasks.toList(), response.tasks, preserveTabOrder)
            state.replaceTasks(mergedTasks)
            val polledItems = repository.buildListItems(mergedTasks, preserveTabOrder)
            state.syncItems(repository.stabilizeListItems(state.items.toList(), polledItems))
            state.isLoaded = true
            state.errorMessage = null
        } finally {
            state.isSyncing = false
            runPendingForceRefreshIfNeeded(key)
        }
    }

    private fun restartPollingIfNeeded() {
        // The version is incremented before the checks, so any earlier loop ends even when this
        // call starts no new one because the page is hidden or nothing needs polling.
        val version = ++pollingVersion
        val activeKey = activeContentKey()
        val activeState = stateFor(activeKey)
        if (!pageVisible || !dataSource.shouldPoll(activeState.items.toList())) {
            return
        }
        // Waits 4 seconds between polls and stops once the page is hidden, the tab changes,
        // polling is restarted or nothing is left to poll.
        pager.lifecycleScope.launch {
            while (pageVisible && version == pollingVersion && activeContentKey() == activeKey && dataSource.shouldPoll(stateFor(activeKey).items.toList())) {
                delay(4_000)
                // The conditions are checked again after the wait, so a poll never runs for a tab
                // that stopped being active or visible during those 4 seconds.
                if (!pageVisible || version != pollingVersion || activeContentKey() != activeKey) {
                    break
                }
                pollGeneratingTasks(activeKey)
            }
        }
    }

    /**
     * Maps the refresh view's state to the label and arrow rotation; entering REFRESHING starts
     * the actual reload.
     */
    fun onPagePullRefreshStateChanged(state: RefreshViewState) {
        pagePullRefreshState = state
        pagePullRefreshText = when (state) {
            RefreshViewState.IDLE -> {
                pagePullRefreshArrowRotation = 0f
                "下拉刷新"
            }

            RefreshViewState.PULLING -> {
                pagePullRefreshArrowRotation = 180f
                "松开刷新"
            }

            RefreshViewState.REFRESHING -> "刷新中..."
        }
        if (state == RefreshViewState.REFRESHING) {
            triggerPagePullRefresh()
        }
    }

    /**
     * Rotates the arrow with pull progress clamped to 0..1: progress 0.5 gives 90 degrees, and
     * anything from 1 upwards gives 180. Ignored while refreshing so the arrow stays put.
     */
    fun onPagePullRefreshProgressChanged(progress: Float) {
        if (pagePullRefreshState == RefreshViewState.REFRESHING) {
            return
        }
        pagePullRefreshArrowRotation = progress.coerceIn(0f, 1f) * 180f
    }

    private fun triggerPagePullRefresh() {
        if (isPagePullRefreshing) {
            return
        }
        val key = activeContentKey()
        val state = stateFor(key)
        // If the active tab is already loading, appending, polling or pull refreshing, the gesture
        // ends at once without a reload.
        if (isUserRefreshBlocked(state)) {
            finishPagePullRefresh()
            return
        }
        // Both flags are set before launching, and the sync's onComplete clears them even if the
        // block fails or is cancelled.
        isPagePullRefreshing = true
        state.isRefreshing = true
        // Runs in the cancelling slot, so it replaces any pending resume sync. Each step is
        // wrapped so a failure still lets the next one run, and only cancellation is rethrown; the
        // tab load is silent and relies on isRefreshing for the indicator.
        launchPageStateSync(
            onComplete = {
                finishPagePullRefresh(key)
            },
            block = {
                if (_pageMode == AssetHomeMode.SELF && currentUserInfo.userId.isBlank()) {
                    runCatching { identityManager.loadUserInfo() }
                        .exceptionOrNull()
                        ?.let { if (it is CancellationException) throw it }
                }
                runCatching {
                    refreshProfile()
                }
                    .exceptionOrNull()
                    ?.let { if (it is CancellationException) throw it }
                runCatching {
                    loadTab(key, 1, false, true)
                }
                    .exceptionOrNull()
                    ?.let { if (it is CancellationException) throw it }
            },
        )
    }

    private fun finishPagePullRefresh(key: AssetHomeContentKey? = null) {
        // Without a key only the re-entry flag is cleared, as in the blocked case where
        // isRefreshing was never set.
        isPagePullRefreshing = false
        if (key != null) {
            stateFor(key).isRefreshing = false
        }
        val refreshView = pageRefreshRef?.view
        if (refreshView != null) {
            refreshView.endRefresh()
        } else {
            pagePullRefreshState = RefreshViewState.IDLE
            pagePullRefreshText = "下拉刷新"
            pagePullRefreshArrowRotation = 0f
        }
    }

    /**
     * Switches to a top tab with the media tab remembered for it. A tap on the already active,
     * settled tab does nothing; otherwise an unsettled target is primed with a skeleton, the key
     * is applied, the page list jumps without animation, and the tab is ensured with refresh
     * false, so a settled tab reloads only if it is stale.
     */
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
        if (!stateFor(targetKey).hasSettledFirstLoad) {
            primeFirstLoadSkeleton(targetKey)
        }
        applyActiveContentKey(targetKey)
        if (previousPageIndex != targetPageIndex) {
            pageListRef?.view?.scrollToPageIndex(targetPageIndex, false)
        }
        pager.lifecycleScope.launch {
            ensureTabReady(targetKey, false, false)
        }
    }

    fun selectMediaTab(mediaTab: AssetHomeMediaTab, animated: Boolean) {
        // Like selectTopTab but within the current top tab, and it also reloads when the ASSETS
        // channel filter or the COLLECTION source differs from what was last applied on a
        // first-page load.
        if (!mediaTabsFor(currentTopTab).contains(mediaTab)) {
            return
        }
        val targetKey = AssetHomeContentKey(
            topTab = currentTopTab,
            mediaTab = mediaTab,
        )
        val keyChanged = activeContentKey() != targetKey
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
            // refresh is true on a key change or a filter change, so switching to another, already
            // settled media tab still asks the gate for a refresh.
            ensureTabReady(targetKey, shouldReloadFilter || keyChanged, false)
        }
    }

    fun onContentPageIndexChanged(index: Int) {
        // Follows a swipe of the page list: the list already shows the page, so only the key is
        // applied and the tab ensured.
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
        // Resets both scrollers of a tab to the top: running animations are aborted, the offsets
        // set to 0 and the recorded offsets cleared, and the marks are applied again on the next
        // pager tick.
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        outerScrollerRef?.view?.abortContentOffsetAnimate()
        markContentAtTop(contentKey = contentKey)
        scrollListContentToTop(contentKey = contentKey, animated = animated)
        outerScrollerRef?.view?.setContentOffset(0f, 0f, animated)
        runOnPagerStateUpdate {
            this.markContentAtTop(contentKey = contentKey)
        }
    }

    private fun scrollListContentToTop(
        contentKey: AssetHomeContentKey,
        animated: Boolean,
    ) {
        // Same for the inner list only; the deferred pass checks again that the tab still exists
        // and sets the offset once more.
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        val target = stateFor(contentKey)
        target.listRef?.view?.abortContentOffsetAnimate()
        markListContentAtTop(contentKey = contentKey)
        target.listRef?.view?.setContentOffset(0f, 0f, animated)
        runOnPagerStateUpdate {
            if (!this.tabStates.containsKey(contentKey)) {
                return@runOnPagerStateUpdate
            }
            val target = this.stateFor(contentKey)
            target.listRef?.view?.setContentOffset(0f, 0f, animated)
            markListContentAtTop(contentKey = contentKey)
        }
    }

    fun beginPagePullRefreshWithAnimation() {
        // Programmatic pull refresh: ignored while hidden or already refreshing; otherwise the
        // outer scroller's animation is stopped and the refresh view starts its animated refresh.
        if (!pageVisible || isPagePullRefreshing || activeState().isRefreshing) {
            return
        }
        outerScrollerRef?.view?.abortContentOffsetAnimate()
        pageRefreshRef?.view?.beginRefresh(true)
    }

    private fun markContentAtTop(contentKey: AssetHomeContentKey) {
        // Clears the outer offset together with the list's recorded offsets; unknown keys are
        // ignored.
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        // 外层滚动偏移与列表偏移一起归零。
        outerScrollOffset = 0f
        markListContentAtTop(contentKey = contentKey)
    }

    private fun markListContentAtTop(contentKey: AssetHomeContentKey) {
        // -1 means no remembered bottom content height, the same value loadTab sets after a
        // replace.
        if (!tabStates.containsKey(contentKey)) {
            return
        }
        stateFor(contentKey).lastScrollOffsetY = 0f
        stateFor(contentKey).reachBottomContentHeight = -1f
    }

    fun openPreview(item: AssetItemUiModel) {
        // 只有可预览的条目会进入预览/作品详情，其余静默忽略。
        if (!canOpenPreview(item)) {
            return
        }
        // WORKS and LIKES open the artwork detail page; other tabs open the generic preview page
        // with the full preview list.
        val contentKey = activeContentKey()
        val tabState = activeState()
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
        // The index is chosen in two steps: the item's position in the shown list (by equality,
        // then by ids) is only the fallback, and a match by ids in the preview list wins. E.g.
        // shown at 3 but found at 2 among preview items opens at 2; found nowhere in the preview
        // list opens at 3; found in neither list opens at 0.
        val itemIndex = currentItems.indexOf(item)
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
        currentTasks: List<AssetSourceItem>,
        currentItems: List<AssetItemUiModel>,
        tabState: AssetHomeTabState,
    ) {
        // Same index choice as the preview, but the fallback is clamped to the artwork list: an
        // item at 7 with 5 artworks opens at 4, and an empty list gives 0.
        val artworks = artworkRepository.buildArtworkItems(currentTasks)
        val itemIndex = currentItems.indexOf(model)
        val defaultPreviewIndex = if (itemIndex >= 0) itemIndex else findPreferredPreviewIndex(currentItems, model).takeIf {
            it >= 0
        } ?: 0
        val preferredIndex = findPreferredArtworkIndex(artworks, model).takeIf {
            it >= 0
        } ?: defaultPreviewIndex.coerceIn(0, (artworks.size - 1).coerceAtLeast(0))
        // The account id falls back from the item's owner to the current user and then to the
        // target user.
        val accountId = model.accountId.ifBlank {
            currentUserInfo.userId
        }.ifBlank {
            targetUserId
        }
        // Items are sent only when there are any, together with the tab's page count and hasNext;
        // owner actions are allowed only on the own page's WORKS tab.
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
        // Another user's avatar that failed to load cannot be previewed, and a blank avatar never
        // opens the preview; shouldChange is true only on the own page.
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

	suspend fun openCreatePage() {
		AppEventTracker.reportGenerationEntryClick(bridge, "asset_tab", "go_create")
		// The VIDEO media tab opens video generation and any other tab image generation; numeric
		// fallbacks are used if the mapping has no value.
		val subTypeStr = if (currentMediaTab == AssetHomeMediaTab.VIDEO) {
			"TASK_SUB_TYPE_TEXT_GEN_VIDEO"
		} else {
			"TASK_SUB_TYPE_TEXT_GEN_IMAGE"
		}
		val taskType = if (currentMediaTab == AssetHomeMediaTab.VIDEO) {
			TaskTypeMapping.taskTypeStrToNum("TASK_TYPE_GEN_VIDEO")
		} else {
			TaskTypeMapping.taskTypeStrToNum("TASK_TYPE_GEN_IMAGE")
		}
		val taskSubType = TaskTypeMapping.taskSubTypeStrToNum(subTypeStr) ?: 95
		val data = GenerationPageData(
			entrySource = "asset",
			taskType = taskType ?: 48,
			subTaskType = taskSubType,
		)
		router.openPage(
			"creation_generation_page",
			JSONObject(json.encodeToString(GenerationPageData.serializer(), data)),
		)
	}

	suspend fun openSettingsPage() {
		val result = bridge.jumpToWebView("/m/settings", "设置")
		// A failed bridge result only shows a toast; nothing else changes.
		if (!isBridgeSuccess(result)) {
			bridge.toast("服务器连接失败，请稍后重试")
		}
	}

	fun openEditProfile() {
		// Nickname and avatar are always sent; background and bio only when non-blank.
		router.openPage(
			"profile_edit",
			JSONObject().apply {
				put("account_id", identityManager.resolvedEditableProfileUserId())
				put("nickname", currentUserInfo.nickName)
				put("avatar_url", currentUserInfo.avatar)
				if (currentUserInfo.background.isNotBlank()) {
					put("background_url", currentUserInfo.background)
				}
				if (currentUserInfo.profile.isNotBlank()) {
					put("bio", currentUserInfo.profile)
				}
			},
		)
	}

	fun openFollowList(index: Int) {
		// Only the own page opens follow lists: index 1 opens the fans tab and 0 the following
		// tab, both with counts taken from stats 0 and 1.
		if (!canOpenFollowList(index)) return
		val userId = identityManager.resolvedDisplayedUserId()
		val initialTab = if (index == 1) "fans" else "following"
		router.openPage(
			"profile_follow_list",
			JSONObject().apply {
				if (userId.isNotBlank()) {
					put("userId", userId)
				}
				put("nickName", profile.nickName)
				put("initialTab", initialTab)
				put("followingCount", statCountAt(0))
				put("fansCount", statCountAt(1))
			},
		)
	}

	fun canOpenFollowList(index: Int): Boolean {
		return _pageMode == AssetHomeMode.SELF && index in 0..1
	}

	fun openFollowAction() {
		// The checks run before and after ensuring login, because logging in can change who the
		// viewer is; e.g. logging in as the target user makes shouldShowFollowAction false and the
		// action stops. A viewer already following gets the confirm dialog instead of an immediate
		// unfollow.
		identityManager.refreshViewingSelfAsOther("openFollowAction")
		if (!shouldShowFollowAction() || isActionLoading || targetUserId.isBlank()) return
		pager.lifecycleScope.launch {
			val isLoggedIn = UserInfoHelper.ensureLoggedIn(
				module = bridge,
				failedFallback = LOGIN_REQUIRED_MESSAGE,
				existingUserId = currentUserInfo.userId,
			)
			if (!isLoggedIn) return@launch
			identityManager.refreshViewingSelfAsOtherWithUserInfo("openFollowAction.afterLogin")
			if (!shouldShowFollowAction()) return@launch
			if (isCurrentUserFollowing(profile.followType)) {
				unfollowConfirmVisible = true
				return@launch
			}
			performFollowAction(unfollow = false)
		}
	}

	fun dismissUnfollowConfirm() {
		unfollowConfirmVisible = false
	}

	fun confirmUnfollowAction() {
		// The dialog is hidden on every path, and the unfollow proceeds only if the viewer is
		// still following after login.
		identityManager.refreshViewingSelfAsOther("confirmUnfollowAction")
		if (!shouldShowFollowAction() || isActionLoading || targetUserId.isBlank()) {
			unfollowConfirmVisible = false
			return
		}
		pager.lifecycleScope.launch {
			unfollowConfirmVisible = false
			val isLoggedIn = UserInfoHelper.ensureLoggedIn(
				module = bridge,
				failedFallback = LOGIN_REQUIRED_MESSAGE,
				existingUserId = currentUserInfo.userId,
			)
			if (!isLoggedIn) return@launch
			identityManager.refreshViewingSelfAsOtherWithUserInfo("confirmUnfollowAction.afterLogin")
			if (!shouldShowFollowAction()) return@launch
			if (!isCurrentUserFollowing(profile.followType)) return@launch
			performFollowAction(unfollow = true)
		}
	}

	private suspend fun performFollowAction(unfollow: Boolean) {
		// Shared by follow and unfollow; isActionLoading blocks further follow taps until finally
		// clears it, even if the request throws.
		isActionLoading = true
		try {
			val before = profile.followType
			val response = if (unfollow) {
				repository.unfollowUser(targetUserId)
			} else {
				repository.followUser(targetUserId)
			}
			// A code of 0 is success; any other code shows the server message or a generic failure
			// toast.
			if (response.code == 0) {
				// Without follow data from the server, assume the requested action took effect.
				val nextFollowState = response.data?.isFollowing ?: !unfollow
				// The follow type is updated only when data came back; the Android report, the
				// notify post and the toast go out either way, using the assumed state when data
				// is absent.
				response.data?.let { data ->
					identityManager.applyProfileState(
						profile.copy(
							followType = before.nextFollowTypeAfterAction(unfollow, data.isFollowing),
						),
						true,
						false,
					)
				}
				if (isAndroidPlatform()) {
					bridge.reportFollowChanged(targetUserId, nextFollowState)
				}
				notify.postNotify(
					NOTIFY_ARTWORK_FOLLOW_CHANGED,
					buildArtworkFollowChangedPayload(targetUserId, nextFollowState),
				)
				bridge.toastDefault(response.message.followActionToastMessage(unfollow))
				// The profile reload runs in the cancelling sync slot after the toast.
				launchPageStateSync(
					block = {
						// Refresh failures are ignored, but cancellation still propagates.
						val error = runCatching { refreshProfile() }.exceptionOrNull()
						if (error is CancellationException) {
							throw error
						}
					},
				)
			} else {
				bridge.toast(response.message.ifBlank { "操作失败" })
			}
		} finally {
			isActionLoading = false
		}
	}

	fun copyUserId() {
		// A blank user id shows a toast instead of copying.
		if (profile.userId.isBlank()) {
			bridge.toast("用户 ID 不存在")
			return
		}
		bridge.copyToPasteboard(profile.userId)
		bridge.toast("已复制")
	}

    fun showPublishSuccessPopup(payload: AssetHomeNavigatePayload) {
        // Blank payload fields keep the previous values only while the same asset's popup is still
        // visible; otherwise they use defaults, and the cover image falls back to blank.
        val sameVisibleAsset = publishSuccessPopupVisible && publishSuccessPopupAssetId == payload.assetId
        publishSuccessPopupData = AssetPublishSuccessPopupData(
            coverImageUrl = payload.popupCoverImageUrl.ifBlank {
                if (sameVisibleAsset) publishSuccessPopupData.coverImageUrl else ""
            },
            subtitle = payload.popupSubtitle.ifBlank {
                if (sameVisibleAsset && publishSuccessPopupData.subtitle.isNotBlank()) {
                    publishSuccessPopupData.subtitle
                } else {
                    "快把创意分享给你的好友吧！"
                }
            }
        )
        publishSuccessPopupAssetId = payload.assetId
        publishSuccessPopupShareDescription = payload.popupShareDescription.ifBlank {
            if (sameVisibleAsset && publishSuccessPopupShareDescription.isNotBlank()) {
                publishSuccessPopupShareDescription
            } else {
                "我在腾讯妙思给你分享了一个创意"
            }
        }
        publishSuccessPopupVisible = true
        publishSuccessPopupMounted = true
        publishSuccessPopupSharing = false
        // E.g. a show at version 3 followed by another show before 5 seconds pass makes the
        // version 4, so the first timer finds 4 and leaves the newer popup alone.
        publishSuccessPopupVersion += 1
        val version = publishSuccessPopupVersion
        // Auto-dismiss only if no newer popup has been shown in the meantime
        setTimeout(pager.pagerId, 5000) {
            if (publishSuccessPopupVisible && publishSuccessPopupVersion == version) {
                dismissPublishSuccessPopup()
            }
        }
    }

    fun dismissPublishSuccessPopup() {
        publishSuccessPopupVisible = false
        publishSuccessPopupSharing = false
    }

    fun onPublishSuccessPopupActionClick() {
        // Ignored while hidden or while a share is in progress; a blank asset id dismisses the
        // popup with a toast.
        if (!publishSuccessPopupVisible || publishSuccessPopupSharing) {
            return
        }
        val assetId = publishSuccessPopupAssetId.trim()
        if (assetId.isBlank()) {
            bridge.toast("分享链接生成失败")
            dismissPublishSuccessPopup()
            return
        }
        pager.lifecycleScope.launch {
            val isLoggedIn = UserInfoHelper.ensureLoggedIn(
                module = bridge,
                failedFallback = "服务器连接失败，请稍后重试",
                existingUserId = currentUserInfo.userId
            )
            if (!isLoggedIn) return@launch

            // The share link needs an account id from the identity manager; a blank one stops with
            // a toast but keeps the popup open.
            val accountId = identityManager.resolvedPublishShareAccountId()
            if (accountId.isBlank()) {
                bridge.toast("分享链接生成失败")
                return@launch
            }

            // sharing is set only after the login and account checks and is cleared in finally, so
            // a failed share allows another tap.
            publishSuccessPopupSharing = true
            try {
                val shareUrl = repository.createShareLink(
                    accountId = accountId,
                    assetId = assetId,
                    forwardMethod = "wechat"
                )
                if (shareUrl.isNullOrBlank()) {
                    bridge.toast("分享链接生成失败")
                    return@launch
                }
                val params = JSONObject().apply {
                    put("type", "webpage")
                    put("url", shareUrl)
                    put("title", "我在腾讯妙思给你分享了一个创意，快来看看")
                    put("description", publishSuccessPopupShareDescription)
                    if (publishSuccessPopupData.coverImageUrl.isNotBlank()) {
                        put("thumbImage", publishSuccessPopupData.coverImageUrl)
                    }
                    put("scene", "session")
                }
                val response = bridge.shareToWeChat(params)
                // The popup closes only on a successful share; a failed one stays open and shows
                // the bridge's message if it has one, else a generic toast.
                if (isBridgeSuccess(response)) {
                    dismissPublishSuccessPopup()
                } else {
                    bridge.toast(response?.optString("message")?.takeIf { it.isNotBlank() } ?: "分享失败，请稍后重试")
                }
            } finally {
                publishSuccessPopupSharing = false
            }
        }
    }

    fun handleMediaItemTap(item: AssetItemUiModel) {
        // Generating items only show a queueing or generating toast; all other items open the
        // collection detail on COLLECTION or the preview elsewhere.
        when (item.status) {
            AssetItemStatus.GENERATING -> bridge.toast(if (item.isQueueing) "努力排队中，请稍候查看~" else "努力生成中，请稍候查看~")
            else -> {
                if (activeContentKey().topTab == AssetHomeTopTab.COLLECTION) {
                    openCollectionItem(item)
                } else {
                    openPreview(item)
                }
            }
        }
    }

    private fun openCollectionItem(model: AssetItemUiModel) {
        // Every tap is reported first; the effective collection source of the active tab then
        // picks the artwork detail or the material detail page.
        reportCollectionCardClick(model)
        when (effectiveCollectionSource()) {
            AssetHomeCollectionSource.AI_INSPIRATION -> openCollectionArtworkDetail(model)
            AssetHomeCollectionSource.CREATIVE_RANKING -> openCollectionMaterialDetail(model)
        }
    }

    private fun reportCollectionCardClick(model: AssetItemUiModel) {
        // Uses assetId when non-blank, else id; a blank result skips the report.
        val cardId = model.assetId?.takeIf { it.isNotBlank() } ?: model.id
        if (cardId.isBlank()) return
        InspirationTracker.reportCardClick(
            bridgeModule = bridge,
            cardId = cardId,
            userId = UserInfoHelper.getLocalUserId(bridge)
        )
    }

    private fun openCollectionArtworkDetail(model: AssetItemUiModel) {
        // All built artworks are passed with hasNext false, an unmatched item opens at 0, and an
        // empty list shows an error toast instead of opening.
        val tabState = activeState()
        val allItems = artworkRepository.buildArtworkItems(tabState.tasks.toList())
        if (allItems.isEmpty()) {
            bridge.toast("服务器连接失败，请稍后重试")
            return
        }
        val targetIndex = findPreferredArtworkIndex(allItems, model).takeIf { it >= 0 } ?: 0
        val pageData = ArtworkDetailPageData(
            source = ArtworkDetailEnterSource.INSPIRATION_LIST.value,
            enterSource = ArtworkDetailEnterSource.INSPIRATION_LIST.value,
            accountId = model.accountId,
            mediaTab = InspirationTab.ALL.key,
            index = targetIndex,
            initialItemsJson = artworkRepository.encodeArtworks(allItems),
            loadedPage = tabState.loadedPage,
            hasNext = false,
            allowOwnerActions = false
        )
        router.openPage(
            "artwork_detail_page",
            JSONObject().apply {
                put("source", pageData.source)
                put("enterSource", pageData.enterSource)
                put("accountId", pageData.accountId)
                put("mediaTab", pageData.mediaTab)
                put("index", pageData.index)
                pageData.initialItemsJson?.let { put("initialItemsJson", it) }
                put("loadedPage", pageData.loadedPage)
                put("hasNext", pageData.hasNext)
                put("allowOwnerActions", pageData.allowOwnerActions)
            }
        )
    }

    private fun openCollectionMaterialDetail(model: AssetItemUiModel) {
        // An item without a matching ranking entry shows an error toast. The full list is attached
        // only when it has more than one entry, once as a JSON array and once joined by "|||",
        // together with the target's position.
        val rankingItems = activeState().rankingItems.toList()
        val target = findCollectionRankingItem(rankingItems, model)
        if (target == null) {
            bridge.toast("服务器连接失败，请稍后重试")
            return
        }
        router.openPage(
            "material_detail_page",
            JSONObject().apply {
                put("lightStatusBar", false)
                put("fromAssetCollection", true)
                put("rankingData", json.encodeToString(RankingItem.serializer(), target))
                if (rankingItems.size > 1) {
                    put("rankingItemList", JSONArray().apply {
                        rankingItems.forEach { put(json.encodeToString(RankingItem.serializer(), it)) }
                    })
                    put("rankingItemListStr", rankingItems.joinToString("|||") {
                        json.encodeToString(RankingItem.serializer(), it)
                    })
                    put("initialIndex", rankingItems.indexOf(target).coerceAtLeast(0))
                }
            }
        )
    }

    fun itemLabel(item: AssetItemUiModel): String {
        // A server status text wins; for a generating item a trailing " N%" is moved onto its own
        // line, e.g. text ending in " 45%" with progress 45 becomes the text before it, a newline
        // and "45%". Without status text the label is empty for success, a failure text for
        // failures, or built from type, progress and queueing.
        if (item.statusText.isNotBlank()) {
            // Move a trailing " N%" onto its own line for generating items
            val legacySuffix = " ${item.progress}%"
            return if (item.status == AssetItemStatus.GENERATING &&
                item.progress > 0 &&
                !item.statusText.contains('\n') &&
                item.statusText.endsWith(legacySuffix)
            ) {
                item.statusText.removeSuffix(legacySuffix) + "\n${item.progress}%"
            } else {
                item.statusText
            }
        }
        val typeLabel = if (item.type == "video") "视频" else "图片"
        return when (item.status) {
            AssetItemStatus.SUCCESS -> ""
            AssetItemStatus.FAILED -> "生成失败"
            AssetItemStatus.GENERATING -> taskGeneratingLabel(typeLabel, item.progress, item.isQueueing)
        }
    }

    fun canOpenPreview(item: AssetItemUiModel): Boolean {
        // Only finished items, successful or failed, can open a preview or detail page; generating
        // items cannot.
        return item.status == AssetItemStatus.SUCCESS || item.status == AssetItemStatus.FAILED
    }

    private fun registerProfileInfoNotifyIfNeeded() {
        // Only the own page listens for profile edits, and a stored handle prevents a second
        // registration.
        if (_pageMode != AssetHomeMode.SELF || profileInfoNotifyRef != null) {
            return
        }
        profileInfoNotifyRef = notify.addNotify("miravik_profile_info_updated") { data ->
            onProfileInfoNotify(data)
        }
    }

    private fun onProfileInfoNotify(data: JSONObject) {
        handleProfileInfoUpdatedNotify(this, data)
    }

    private fun registerLoginStateChangedNotifyIfNeeded() {
        // Registered in both modes, though handleLoginStateChanged returns at once outside the own
        // page.
        if (loginStateChangedNotifyRef != null) return
        loginStateChangedNotifyRef = notify.addNotify(MIRAVIK_LOGIN_STATE_CHANGED_EVENT, false) { _ ->
            handleLoginStateChanged()
        }
    }

    private fun unregisterLoginStateChangedNotify() {
        loginStateChangedNotifyRef?.let {
            notify.removeNotify(MIRAVIK_LOGIN_STATE_CHANGED_EVENT, it)
        }
        loginStateChangedNotifyRef = null
    }

    private fun registerAssetHomeNavigateNotifyIfNeeded() {
        if (assetHomeNavigateNotifyRef != null) return
        // Notifications and asset_home_navigate pager events share
        // consumeAssetHomeNavigatePayload; only the source tag differs.
        assetHomeNavigateNotifyRef = notify.addNotify(MIRAVIK_ASSET_HOME_NAVIGATE_EVENT, false) { data ->
            val parsedPayload = parseAssetHomeNavigatePayload(data)
            consumeAssetHomeNavigatePayload(
                source = "assetHomeNavigateNotify",
                payload = parsedPayload,
            )
        }
    }

    private fun unregisterAssetHomeNavigateNotify() {
        assetHomeNavigateNotifyRef?.let {
            notify.removeNotify(MIRAVIK_ASSET_HOME_NAVIGATE_EVENT, it)
        }
        assetHomeNavigateNotifyRef = null
    }

    private fun unregisterProfileInfoNotify() {
        profileInfoNotifyRef?.let {
            notify.removeNotify(MIRAVIK_PROFILE_INFO_UPDATED_EVENT, it)
        }
        profileInfoNotifyRef = null
    }

    // Blank fields in the update keep the current profile values.
    private fun handleProfileInfoUpdatedNotify(pagerVm: AssetHomePageViewModel, data: JSONObject) {
        // Ignored unless shouldHandleProfileInfoUpdate accepts the payload's user against the
        // current user id, or the profile's id when the session id is blank. The pending flag is
        // set at once and the merge is deferred to the next pager tick.
        val payload = parseProfileInfoUpdatedPayload(data) ?: return
        val currentUserId = pagerVm.currentUserInfo.userId.ifBlank { pagerVm.profile.userId }
        if (!shouldHandleProfileInfoUpdate(currentUserId, payload.userId)) {
            return
        }
        pagerVm.hasPendingProfileInfoUpdate = true
        // Intro state is kept only when the intro text did not change, e.g. a new nickname alone
        // keeps the current expand state.
        val resolvedIntro = payload.profile.ifBlank { pagerVm.profile.intro }
        pagerVm.runOnPagerStateUpdate {
            pagerVm.sessionUserInfoState = mergeProfileInfoUpdate(pagerVm.currentUserInfo, payload)
            pagerVm.identityManager.applyProfileState(
                nextProfile = pagerVm.profile.copy(
                    userId = payload.userId.ifBlank { pagerVm.profile.userId },
                    nickName = payload.nickName.ifBlank { pagerVm.profile.nickName },
                    avatar = payload.avatar.ifBlank { pagerVm.profile.avatar },
                    originalAvatar = payload.originalAvatar.ifBlank { pagerVm.profile.originalAvatar },
                    background = payload.background.ifBlank { pagerVm.profile.background },
                    intro = resolvedIntro,
                ),
                keepIntroState = resolvedIntro == pagerVm.profile.intro,
                clearAvatarFailure = true,
            )
        }
    }

    private fun consumeAssetHomeNavigatePayload(
        source: String,
        payload: AssetHomeNavigatePayload,
    ) {
        // Like and unlike only patch or mark tabs, then suppress the next resume refresh when
        // handled; collect and uncollect touch only collection tabs. Every other action needs a
        // known top tab or is dropped, and the media tab defaults to ALL.
        if (payload.action == "liked" || payload.action == "unliked") {
            if (!handleArtworkLikeMutation(payload)) {
                return
            }
            applyMutationResumeStrategy()
            return
        }
        if (payload.action == "collection_collected" || payload.action == "collection_uncollected") {
            handleCollectionCollectMutation(payload)
            return
        }
        val targetTopTab = AssetHomeTopTab.fromKey(payload.topTab) ?: return
        val targetMediaTab = AssetHomeMediaTab.fromKey(payload.mediaTab) ?: AssetHomeMediaTab.ALL
        // A created action switches to its target at once and tells the later sync it was applied;
        // other actions switch inside the sync.
        val applyImmediately = payload.action == "created" && applyAssetHomeNavigateTarget(
            payload = payload,
            targetTopTab = targetTopTab,
            targetMediaTab = targetMediaTab,
        )
        launchPageStateSync {
            handleAssetHomeNavigateNotify(
                payload = payload,
                targetTopTab = targetTopTab,
                targetMediaTab = targetMediaTab,
                shouldForceRefresh = payload.forceRefresh,
                payloadApplied = applyImmediately,
            )
        }
    }

    private fun handleAssetHomeNavigateNotify(
        payload: AssetHomeNavigatePayload,
        targetTopTab: AssetHomeTopTab,
        targetMediaTab: AssetHomeMediaTab,
        shouldForceRefresh: Boolean,
        payloadApplied: Boolean,
    ) {
        // Runs inside a sync. Unpublish and delete patch the loaded tabs and return without moving
        // the page; create, publish and other actions go on to select the target tab and schedule
        // its refresh.
        if (!availableTopTabs.contains(targetTopTab)) {
            return
        }
        when (payload.action) {
            "created" -> tabManager.markOtherTabsStale()
            "published" -> {
                applyAssetShareStateToLoadedTabs(payload.assetId, 1)
                applyMutationResumeStrategy()
            }
            "unpublished" -> {
                applyAssetShareStateToLoadedTabs(payload.assetId, 0)
                applyMutationResumeStrategy(true)
                return
            }
            "deleted" -> {
                removeAssetFromLoadedTabs(payload.assetId) { true }
                applyMutationResumeStrategy(true)
                return
            }
        }
        val targetContentKey = AssetHomeContentKey(
            topTab = targetTopTab,
            mediaTab = targetMediaTab,
        )
        val targetState = stateFor(targetContentKey)
        if (!payloadApplied) {
            applyAssetHomeNavigateTarget(payload, targetTopTab, targetMediaTab)
        }
        scheduleAssetHomeNavigateRefresh(
            payload = payload,
            targetContentKey = targetContentKey,
            targetTopTab = targetTopTab,
            targetMediaTab = targetMediaTab,
            shouldForceRefresh = shouldForceRefresh,
            payloadAlreadyApplied = targetState.hasSettledFirstLoad,
        )
    }

    private fun applyAssetHomeNavigateTarget(
        payload: AssetHomeNavigatePayload,
        targetTopTab: AssetHomeTopTab,
        targetMediaTab: AssetHomeMediaTab,
    ): Boolean {
        // Returns false without changes when the top tab is not available. Otherwise it remembers
        // and activates the target, scrolls it to the top for created, moves the page list now and
        // again on the next tick when the page differs, and shows or hides the publish popup per
        // the payload.
        if (!availableTopTabs.contains(targetTopTab)) {
            return false
        }
        val targetContentKey = AssetHomeContentKey(
            topTab = targetTopTab,
            mediaTab = targetMediaTab,
        )
        val targetState = stateFor(targetContentKey)
        val currentPageIndex = contentPageIndexOf(activeContentKey())
        val targetPageIndex = contentPageIndexOf(targetContentKey)
        if (!targetState.hasSettledFirstLoad) {
            primeFirstLoadSkeleton(targetContentKey)
        }
        rememberMediaTab(targetTopTab, targetMediaTab)
        applyActiveContentKey(targetContentKey)
        if (payload.action == "created") {
            scrollContentToTop(targetContentKey, animated = false)
        }
        if (currentPageIndex != targetPageIndex) {
            pageListRef?.view?.scrollToPageIndex(targetPageIndex, false)
            runOnPagerStateUpdate {
                pageListRef?.view?.scrollToPageIndex(targetPageIndex, false)
            }
        }
        if (payload.showPublishSuccessPopup) {
            showPublishSuccessPopup(payload)
        } else if (publishSuccessPopupVisible) {
            dismissPublishSuccessPopup()
        }
        return true
    }

    private fun scheduleAssetHomeNavigateRefresh(
        payload: AssetHomeNavigatePayload,
        targetContentKey: AssetHomeContentKey,
        targetTopTab: AssetHomeTopTab,
        targetMediaTab: AssetHomeMediaTab,
        shouldForceRefresh: Boolean,
        payloadAlreadyApplied: Boolean,
    ) {
        // A created refresh waits 800 ms; other actions run after a zero-delay timer, and both
        // refresh inside a cancelling sync.
        val delayMs = if (payload.action == "created") 800 else 0
        setTimeout(pager.pagerId, delayMs) {
            launchPageStateSync {
                refreshAfterAssetHomeNavigate(
                    targetContentKey = targetContentKey,
                    shouldForceRefresh = shouldForceRefresh,
                    payloadAlreadyApplied = payloadAlreadyApplied,
                    payload = payload,
                    targetTopTab = targetTopTab,
                    targetMediaTab = targetMediaTab,
                )
            }
        }
    }

    private fun handleCollectionCollectMutation(payload: AssetHomeNavigatePayload) {
        // Own page only, and only while COLLECTION is visible and the payload targets it, a
        // missing top tab counting as COLLECTION. All collection tabs become stale and the next
        // resume refresh is re-enabled; a collection tab on screen refreshes at once.
        if (_pageMode != AssetHomeMode.SELF || AssetHomeTopTab.COLLECTION !in availableTopTabs) {
            return
        }
        val targetTopTab = AssetHomeTopTab.fromKey(payload.topTab) ?: AssetHomeTopTab.COLLECTION
        if (targetTopTab != AssetHomeTopTab.COLLECTION) {
            return
        }
        val activeKey = activeContentKey()
        tabManager.ensureTabStatesForAvailableTabs()
        tabManager.markTabsStale(reason = "collectionCollectMutation") { key ->
            key.topTab == AssetHomeTopTab.COLLECTION
        }
        needResumeRefresh = true
        if (activeKey.topTab == AssetHomeTopTab.COLLECTION && pageVisible) {
            launchPageStateSync {
                ensureTabReady(activeKey, refresh = true, forceReload = false)
            }
        }
    }

    fun sourceFilterOptions(): List<AssetHomeSourceFilterOption> {
        // COLLECTION offers its collection sources; every other top tab uses the fixed asset
        // filter options.
        if (currentTopTab == AssetHomeTopTab.COLLECTION) {
            return AssetHomeCollectionSource.entries.map { source ->
                AssetHomeSourceFilterOption(source.key, source.label)
            }
        }
        return ASSET_HOME_ASSET_SOURCE_FILTER_OPTIONS
    }

    private fun withAssetShareState(
        item: AssetSourceItem,
        targetId: String?,
        share: Int,
    ): Pair<AssetSourceItem, Boolean> {
        // Recursively sets the share value on a source item and its subtasks. The flag reports a
        // match, not a difference, so a matching item whose share already equals the value still
        // reports true, which makes the caller rebuild items from tasks. The original instance is
        // returned when nothing differs. E.g. a parent with no match whose subtask matches with
        // share 0, set to 1: the subtask is copied, changed is true and the parent is copied with
        // the new list.
        val matchesTarget = item.assetId == targetId || item.resultInfo?.resource?.id == targetId
        var changed = matchesTarget
        val nextResultInfo = item.resultInfo?.let { resultInfo ->
            val resource = resultInfo.resource
            if (resource != null && resource.id == targetId && resource.isShare != share) {
                resultInfo.copy(resource = resource.copy(isShare = share))
            } else {
                resultInfo
            }
        }
        val nextSubTasks = item.subTasks.map { subTask ->
            val (nextSubTask, subTaskChanged) = withAssetShareState(subTask, targetId, share)
            changed = changed || subTaskChanged
            nextSubTask
        }
        val nextShare = if (matchesTarget) share else item.isShare
        val nextItem = if (
            nextResultInfo == item.resultInfo &&
            nextSubTasks == item.subTasks &&
            nextShare == item.isShare
        ) {
            item
        } else {
            item.copy(
                resultInfo = nextResultInfo,
                subTasks = nextSubTasks,
                isShare = nextShare,
            )
        }
        return nextItem to changed
    }

    private fun withoutAsset(
        item: AssetSourceItem,
        targetId: String?,
    ): Pair<AssetSourceItem?, Boolean> {
        // Returns null for an item matching by asset id, resource id or task id, which the
        // caller's mapNotNull drops; otherwise its subtasks are filtered the same way and the item
        // is copied only if a subtask was removed at this level.
        if (
            item.assetId == targetId ||
            item.resultInfo?.resource?.id == targetId ||
            item.taskId == targetId
        ) {
            return null to true
        }
        var changed = false
        val nextSubTasks = item.subTasks.mapNotNull { subTask ->
            val (nextSubTask, subTaskChanged) = withoutAsset(subTask, targetId)
            changed = changed || subTaskChanged
            nextSubTask
        }
        val nextItem = if (nextSubTasks.size != item.subTasks.size) {
            item.copy(subTasks = nextSubTasks)
        } else {
            item
        }
        return nextItem to changed
    }

    /**
     * Event names used with the notify module when registering and removing listeners.
     */
    private companion object {
        const val MIRAVIK_PROFILE_INFO_UPDATED_EVENT = "miravik_profile_info_updated"
        const val MIRAVIK_ASSET_HOME_NAVIGATE_EVENT = "miravik_asset_home_navigate"
        const val MIRAVIK_LOGIN_STATE_CHANGED_EVENT = "miravik_login_state_changed"
    }

    private fun handleArtworkLikeMutation(payload: AssetHomeNavigatePayload): Boolean {
        // Returns whether the change was handled, which decides if the resume refresh is
        // suppressed; blank asset ids and unknown actions return false. A like marks all LIKES
        // tabs stale on the own page. An unlike from a LIKES tab removes the asset from that exact
        // tab only when removeFromCurrentTab is set, else returns false with no change, and marks
        // the other LIKES tabs stale; an unlike from elsewhere marks all LIKES tabs stale. OTHER
        // mode returns true without changes.
        val assetId = payload.assetId.trim()
        if (assetId.isBlank()) return false
        val mediaTab = AssetHomeMediaTab.fromKey(payload.mediaTab) ?: AssetHomeMediaTab.ALL
        return when (payload.action) {
            "liked" -> {
                if (_pageMode == AssetHomeMode.SELF) {
                    tabManager.markTabsStale { key -> key.topTab == AssetHomeTopTab.LIKES }
                }
                true
            }
            "unliked" -> {
                if (_pageMode == AssetHomeMode.SELF && AssetHomeTopTab.fromKey(payload.topTab) == AssetHomeTopTab.LIKES) {
                    if (!payload.removeFromCurrentTab) return false
                    val currentLikeKey = AssetHomeContentKey(topTab = AssetHomeTopTab.LIKES, mediaTab = mediaTab)
                    removeAssetFromLoadedTabs(assetId) { key -> key == currentLikeKey }
                    tabManager.markTabsStale { key ->
                        key.topTab == AssetHomeTopTab.LIKES && key != currentLikeKey
                    }
                } else if (_pageMode == AssetHomeMode.SELF) {
                    tabManager.markTabsStale { key -> key.topTab == AssetHomeTopTab.LIKES }
                }
                true
            }
            else -> false
        }
    }

    private fun withAssetShareState(model: AssetItemUiModel, assetId: String, share: Int): Pair<AssetItemUiModel, Boolean> {
        // Matches by assetId only; as with source items, a match counts as changed even when the
        // share value is already equal.
        if (model.assetId != assetId) return model to false
        if (model.isShare == share) return model to true
        return model.copy(isShare = share) to true
    }

    fun requestRetryTab(contentKey: AssetHomeContentKey) {
        // Entry points for views: suspend work is launched in the lifecycle scope outside the sync
        // lock, and the others call straight through.
        pager.lifecycleScope.launch {
            ensureTabReady(contentKey, refresh = true, forceReload = false)
        }
    }

    fun requestLoadNextPage(contentKey: AssetHomeContentKey) {
        pager.lifecycleScope.launch {
            loadNextPage(contentKey)
        }
    }

    fun requestOpenCreatePage() {
        pager.lifecycleScope.launch { openCreatePage() }
    }

    fun requestOpenSettingsPage() {
        pager.lifecycleScope.launch { openSettingsPage() }
    }

    fun requestOpenAvatarPreview() {
        openAvatarPreview()
    }

    fun requestCopyUserId() {
        copyUserId()
    }

    fun requestOpenEditProfile() {
        openEditProfile()
    }

    fun requestOpenFollowList(type: Int) {
        openFollowList(type)
    }

    fun requestOpenFollowAction() {
        openFollowAction()
    }

    fun requestSelectTopTab(topTab: AssetHomeTopTab) {
        selectTopTab(topTab)
    }

    fun requestSelectMediaTab(mediaTab: AssetHomeMediaTab) {
        selectMediaTab(mediaTab, false)
    }

    fun requestOpenSourceFilter() {
        // The source filter exists only on ASSETS and COLLECTION; other top tabs never open it.
        if (currentTopTab != AssetHomeTopTab.ASSETS && currentTopTab != AssetHomeTopTab.COLLECTION) return
        isSourceFilterVisible = true
    }

    fun dismissSourceFilter() {
        isSourceFilterVisible = false
    }

    fun selectedSourceFilterKey(): String {
        // COLLECTION shows its source; other top tabs derive the key from the current channel
        // types.
        return if (currentTopTab == AssetHomeTopTab.COLLECTION) collectionSource.key else assetSourceFilterKey()
    }

    fun currentSourceFilterLabel(): String {
        return if (currentTopTab == AssetHomeTopTab.COLLECTION) collectionSource.label else sourceFilterLabel
    }

    fun applySourceFilter(optionKey: String, label: String) {
        if (currentTopTab == AssetHomeTopTab.COLLECTION) {
            applyCollectionSourceFilter(optionKey)
            return
        }
        applyAssetSourceFilter(optionKey, label)
    }

    private fun applyAssetSourceFilter(optionKey: String, label: String) {
        // A changed label alone counts as a change. Other ASSETS tabs become stale and reload when
        // next ensured, while the active ASSETS tab refreshes at once; picking the same option
        // only closes the sheet.
        val nextTypes = channelTypesForSourceFilterKey(optionKey)
        val labelChanged = label != sourceFilterLabel
        val filterChanged = nextTypes != channelTypes || labelChanged
        channelTypes = nextTypes
        sourceFilterLabel = label
        isSourceFilterVisible = false
        if (!filterChanged) return
        tabManager.markTabsStale("sourceFilterChanged") { key ->
            key.topTab == AssetHomeTopTab.ASSETS && key != activeContentKey()
        }
        val contentKey = activeContentKey()
        if (contentKey.topTab == AssetHomeTopTab.ASSETS) {
            pager.lifecycleScope.launch {
                ensureTabReady(contentKey, refresh = true, forceReload = false)
            }
        }
    }

    private fun applyCollectionSourceFilter(sourceKey: String) {
        // Unknown keys fall back to the default source, and picking the same source only closes
        // the sheet. Choosing CREATIVE_RANKING while on COLLECTION moves to the WX_CHANNELS_FEED
        // media tab; the target is reset, scrolled to top, primed with a skeleton and refreshed,
        // while the other collection tabs become stale.
        val nextSource = AssetHomeCollectionSource.fromKey(sourceKey) ?: AssetHomeCollectionSource.default()
        val changed = nextSource != collectionSource
        collectionSource = nextSource
        isSourceFilterVisible = false
        if (!changed) return
        tabManager.ensureTabStatesForAvailableTabs()
        val currentKey = collectionSourceTargetContentKey(nextSource)
        tabManager.markTabsStale("collectionSourceChanged") { key ->
            key.topTab == AssetHomeTopTab.COLLECTION && key != currentKey
        }
        if (currentKey.topTab == AssetHomeTopTab.COLLECTION) {
            applyActiveContentKey(currentKey)
            syncActiveContentPage(animated = false)
            scrollListContentToTop(contentKey = currentKey, animated = false)
            stateFor(currentKey).resetContentForRefresh()
            primeFirstLoadSkeleton(currentKey)
            pager.lifecycleScope.launch {
                ensureTabReady(currentKey, refresh = true, forceReload = false)
            }
        }
    }

    private fun collectionSourceTargetContentKey(source: AssetHomeCollectionSource): AssetHomeContentKey {
        return if (currentTopTab == AssetHomeTopTab.COLLECTION && source == AssetHomeCollectionSource.CREATIVE_RANKING) {
            AssetHomeContentKey(topTab = AssetHomeTopTab.COLLECTION, mediaTab = AssetHomeMediaTab.WX_CHANNELS_FEED)
        } else {
            activeContentKey()
        }
    }

    fun mediaPageListKey(): String {
        // Joins the top tab keys with "|" and appends ":" plus the collection source key, so the
        // string differs whenever the visible top tabs or the collection source change.
        return availableTopTabs.joinToString(separator = "|") { it.key } + ":" + collectionSource.key
    }

    private fun isWxChannelsCollectionTab(key: AssetHomeContentKey): Boolean =
        key.topTab == AssetHomeTopTab.COLLECTION && key.mediaTab == AssetHomeMediaTab.WX_CHANNELS_FEED

    private fun effectiveCollectionSource(key: AssetHomeContentKey = activeContentKey()): AssetHomeCollectionSource {
        // The WX_CHANNELS_FEED collection tab always loads as CREATIVE_RANKING, whatever source is
        // selected.
        return if (isWxChannelsCollectionTab(key)) {
            AssetHomeCollectionSource.CREATIVE_RANKING
        } else {
            collectionSource
        }
    }

  private fun assetSourceFilterKey(): String =
    when (channelTypes) {
      listOf(AssetDomainRepository.ChannelType.CHANNEL_TYPE_APP.value) -> "asset_app"
      listOf(
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_PLATFORM.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_API.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_CREATIVE_PLUS.value
      ) -> "asset_platform"
      else -> "asset_all"
    }

  private fun channelTypesForSourceFilterKey(key: String): List<Int> =
    when (key) {
      "asset_app" -> listOf(AssetDomainRepository.ChannelType.CHANNEL_TYPE_APP.value)
      "asset_platform" -> listOf(
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_PLATFORM.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_API.value,
        AssetDomainRepository.ChannelType.CHANNEL_TYPE_CREATIVE_PLUS.value
      )
      else -> emptyList()
    }

  fun requestExpandIntro() {
    introExpanded = true
  }

  fun requestCollapseIntro() {
    introExpanded = false
  }

  fun handlePublishSuccessPopupActionClick() = onPublishSuccessPopupActionClick()

  /**
   * 16 margin per side and 4 between each of three columns: a 375-wide page gives (375 - 40) / 3 ≈
   * 111.7, and cards are 4:3 tall, ≈ 148.9.
   */
  fun cardWidth(): Float = (pager.pageData.pageViewWidth - 32f - 8f) / 3f

  fun cardHeight(): Float = cardWidth() * (4f / 3f)

  /**
   * OTHER mode adds a 48-high top bar below the safe area.
   */
  fun stickyTopBarHeight(): Float =
    topSafeAreaHeight() + if (_pageMode == AssetHomeMode.OTHER) 48f else 0f

  fun publishSuccessPopupTop(): Float = topSafeAreaHeight() + 16f

  /**
   * E.g. top 44 on the own page: 44 + 64 + 236 + 8 = 352. The image takes the larger of this and
   * the expanded height.
   */
  fun headerBackgroundHeight(): Float =
    stickyTopBarHeight() + profileContentTopMargin + profileSectionHeight + 8f

  fun headerBackgroundImageHeight(): Float =
    maxOf(headerBackgroundHeight(), expandedHeaderBackgroundHeight())

  /**
   * E.g. viewport 812 with a 44 top bar gives 768, and the content height is 768 - 89 = 679; both
   * never drop below 1.
   */
  fun outerScrollerHeight(): Float =
    ((pageViewportHeightOverride.takeIf { it > 0f } ?: pager.pageData.pageViewHeight) -
      stickyTopBarHeight())
      .coerceAtLeast(1f)

  internal fun computeContentHeight(): Float = (outerScrollerHeight() - stickyTabsHeight).coerceAtLeast(1f)

  /**
   * Half the content height capped at 240, e.g. 679 gives 240 and 300 gives 150.
   */
  fun waterfallPreloadDistance(): Float = minOf(computeContentHeight() * 0.5f, 240f)

  /**
   * How far the header has scrolled away, e.g. offset 118 over a 236 section gives 0.5, clamped to
   * 0..1.
   */
  fun scrollOverlayRatio(): Float {
    if (profileSectionHeight <= 0f) {
      return 0f
    }
    return (outerScrollOffset / profileSectionHeight).coerceIn(0f, 1f)
  }

  fun headerSurfaceOpacity(): Float = scrollOverlayRatio()

  /**
   * Bounce is on during a pull, while the header is not fully scrolled away, and on Android while
   * the active list sits at its top.
   */
  fun shouldEnableOuterScrollerBounce(): Boolean =
    pagePullRefreshState != RefreshViewState.IDLE ||
      outerScrollOffset < profileSectionHeight - 0.5f ||
      (isAndroidPlatform() && activeState().lastScrollOffsetY <= 0.5f)

  fun shouldEnableItemBottomBounce(): Boolean = !isAndroidPlatform()

  /**
   * Fades in over the last 45% of the header scroll, only on another user's page: ratio 0.55 or
   * less gives 0, 0.775 gives 0.5, 1 gives 1.
   */
  fun compactFollowOpacity(): Float {
    if (_pageMode != AssetHomeMode.OTHER) {
      return 0f
    }
    return ((scrollOverlayRatio() - 0.55f) / 0.45f).coerceIn(0f, 1f)
  }

  fun updateOuterScroll(value: Float) {
    // The offset is clamped to 0..section height and written only when it changes, to avoid
    // redundant observable updates.
    val next = value.coerceIn(0f, profileSectionHeight.coerceAtLeast(0f))
    if (outerScrollOffset == next) {
      return
    }
    outerScrollOffset = next
  }

  fun updateProfileSectionHeight(value: Float) {
    // Non-positive heights fall back to the mode default, and changes under 0.1 are ignored. The
    // collapsed height is tracked only while the intro is collapsed, so the expanded background
    // can add the extra intro height to it.
    val normalizedHeight = value.takeIf { it > 0f } ?: defaultProfileSectionHeight()
    if (abs(profileSectionHeight - normalizedHeight) >= 0.1f) {
      profileSectionHeight = normalizedHeight
      if (outerScrollOffset > profileSectionHeight) {
        outerScrollOffset = profileSectionHeight
      }
    }
    if (!introExpanded) {
      if (abs(collapsedProfileSectionHeight - normalizedHeight) >= 0.1f) {
        collapsedProfileSectionHeight = normalizedHeight
      }
    }
  }

  fun updateExpandedIntroHeight(value: Float) {
    // Non-positive heights fall back to the 40 baseline, and changes under 0.1 are ignored.
    val normalizedHeight = value.takeIf { it > 0f } ?: 40f
    if (abs(expandedIntroHeight - normalizedHeight) >= 0.1f) {
      expandedIntroHeight = normalizedHeight
    }
  }

  fun updateStickyTabsHeight(value: Float) {
    // Non-positive heights fall back to the mode default, and changes under 0.1 are ignored.
    val normalizedHeight = value.takeIf { it > 0f } ?: defaultStickyTabsHeight()
    if (abs(stickyTabsHeight - normalizedHeight) >= 0.1f) {
      stickyTabsHeight = normalizedHeight
    }
  }

  fun updateContentPageScroll(params: ScrollParams) {
    pageListScrollParams = params
  }

  fun topTabsScrollParams(): ScrollParams = tabManager.topTabsScrollParams()

  fun mediaTabsScrollParams(): ScrollParams = tabManager.mediaTabsScrollParams()

  fun markIntroCanExpand(measuredText: String) {
    // Set once per collapsed state, on the next pager tick and only if the measured text still
    // equals the intro shown then.
    if (introExpanded) {
      return
    }
    if (introCanExpand) {
      return
    }
    runOnPagerStateUpdate {
      if (!introExpanded && !introCanExpand && introText() == measuredText) {
        introCanExpand = true
      }
    }
  }

  fun introContentWidth(): Float = (pager.pageData.pageViewWidth - 32f).coerceAtLeast(1f)

  fun stickyTabsWidth(): Float = (pager.pageData.pageViewWidth - 32f).coerceAtLeast(1f)

  /**
   * Tabs share the width equally, e.g. 375 wide with 4 tabs gives 343 / 4 = 85.75; an empty tab
   * list divides by 1.
   */
  fun stickyTopTabWidth(): Float =
    stickyTabsWidth() / availableTopTabs.size.coerceAtLeast(1)

  fun profileName(): String =
    profile.nickName.takeIf { it.isNotBlank() } ?: if (_pageMode == AssetHomeMode.SELF) "我的资产" else "妙思用户"

  fun profileAvatarSource(): String = profile.avatar.trim()

  fun defaultProfileAvatarSource(): ImageUri = ImageUri.commonAssets("default_avatar.png")

  /**
   * The remote avatar shows on both pages when present and not failed; the default avatar is shown
   * only on another user's page, when the avatar is blank or failed.
   */
  fun shouldShowRemoteProfileAvatar(): Boolean =
    profileAvatarSource().isNotBlank() && !profileAvatarLoadFailed

  fun shouldShowDefaultProfileAvatar(): Boolean {
    if (_pageMode != AssetHomeMode.OTHER) {
      return false
    }
    return profileAvatarSource().isBlank() || profileAvatarLoadFailed
  }

  fun onProfileAvatarLoadFailure(src: String, payload: Any?) {
    // Only another user's non-blank avatar is marked failed, and only once.
    if (_pageMode != AssetHomeMode.OTHER) {
      return
    }
    if (profileAvatarSource().isBlank()) {
      return
    }
    if (profileAvatarLoadFailed) {
      return
    }
    profileAvatarLoadFailed = true
  }

  fun introText(): String =
    profile.intro.takeIf { it.isNotBlank() } ?: "来都来了，看看我的作品吧"

  fun profileBackgroundSource(): String =
    profile.background.takeIf { it.isNotBlank() }?.trim() ?: currentUserInfo.background.trim()

  fun shouldRenderProfileBackground(): Boolean = profileBackgroundSource().isNotBlank()

  fun followActionText(): String =
    when (normalizeAssetFollowType(profile.followType)) {
      "FOLLOW_TYPE_FOLLOWING" -> "已关注"
      "FOLLOW_TYPE_FOLLOWED" -> "回关"
      "FOLLOW_TYPE_MUTUAL" -> "互相关注"
      else -> "立即关注"
    }

  fun shouldShowFollowAction(): Boolean =
    _pageMode == AssetHomeMode.OTHER && targetUserId.isNotBlank() && !isViewingSelfAsOther

  /**
   * Missing or blank counts read as "0"; missing labels fall back per index, with index 2 and
   * beyond using the likes label.
   */
  fun statCountAt(index: Int): String =
    profile.stats.getOrNull(index)?.count?.trim().orEmpty().ifBlank { "0" }

  fun statLabelAt(index: Int): String =
    profile.stats.getOrNull(index)?.label.orEmpty().ifBlank {
      when (index) {
        0 -> "关注"
        1 -> "粉丝"
        else -> "获赞"
      }
    }

  /**
   * The largest of a mode minimum (28 own, 20 other), the bottom safe-area inset and the native
   * overlay, e.g. 34 inset and 0 overlay on the own page give 34.
   */
  fun bottomPadding(): Float =
    maxOf(
      if (_pageMode == AssetHomeMode.SELF) 28f else 20f,
      maxOf(pager.pageData.safeAreaInsets.bottom, nativeBottomOverlayHeight)
    )

  fun emptyStateConfig(): AssetEmptyStateConfig {
    // Only the own ASSETS tab offers a create action in its empty state.
    if (_pageMode == AssetHomeMode.SELF && currentTopTab == AssetHomeTopTab.ASSETS) {
      return AssetEmptyStateConfig(title = "你还没有创作过～", showCreateAction = true)
    }
    return AssetEmptyStateConfig(title = "暂无内容")
  }

  fun formatCount(count: String): String {
    return count.trim().ifBlank { "0" }
  }

  private fun defaultProfileSectionHeight(): Float {
    return if (_pageMode == AssetHomeMode.SELF) 236f else 188f
  }

  private fun defaultStickyTabsHeight(): Float {
    return if (_pageMode == AssetHomeMode.SELF) 89f else 97f
  }

  /**
   * E.g. an expanded intro of 64 adds 24 to the expanded header background; 40 or less adds
   * nothing.
   */
  private fun expandedIntroExtraHeight(): Float = (expandedIntroHeight - 40f).coerceAtLeast(0f)

  private fun expandedHeaderBackgroundHeight(): Float =
    stickyTopBarHeight() +
      profileContentTopMargin +
      collapsedProfileSectionHeight +
      expandedIntroExtraHeight() +
      8f

  /**
   * Sections receive lambdas and function references, so they read the view model's values when
   * they call rather than a copy taken here.
   */
  fun profileSectionContext(): AssetHomeProfileSectionContext =
    AssetHomeProfileSectionContext(
      pageMode = { _pageMode },
      profile = { profile },
      profileContentTopMargin = { profileContentTopMargin },
      updateProfileSectionHeight = updateProfileSectionHeightRef(),
      updateExpandedIntroHeight = updateExpandedIntroHeightRef(),
      requestOpenAvatarPreview = requestOpenAvatarPreviewRef(),
      shouldShowRemoteProfileAvatar = shouldShowRemoteProfileAvatarRef(),
      profileAvatarSource = profileAvatarSourceRef(),
      onProfileAvatarLoadFailure = onProfileAvatarLoadFailureRef(),
      shouldShowDefaultProfileAvatar = ::shouldShowDefaultProfileAvatar,
      defaultProfileAvatarSource = ::defaultProfileAvatarSource,
      profileName = ::profileName,
      requestCopyUserId = ::requestCopyUserId,
      introContentWidth = ::introContentWidth,
      introText = ::introText,
      markIntroCanExpand = ::markIntroCanExpand,
      introExpanded = { introExpanded },
      introCanExpand = { introCanExpand },
      requestExpandIntro = ::requestExpandIntro,
      requestCollapseIntro = ::requestCollapseIntro,
      canOpenFollowList = ::canOpenFollowList,
      requestOpenFollowList = ::requestOpenFollowList,
      formatCount = ::formatCount,
      statCountAt = ::statCountAt,
      statLabelAt = ::statLabelAt,
      requestOpenEditProfile = requestOpenEditProfileRef(),
      requestOpenSettingsPage = requestOpenSettingsPageRef(),
      shouldShowFollowAction = shouldShowFollowActionRef(),
      followActionText = followActionTextRef(),
      requestOpenFollowAction = requestOpenFollowActionRef(),
    )

  fun stickyTabsSectionContext(): AssetHomeStickyTabsSectionContext = AssetHomeStickyTabsSectionContext(
      pageViewWidth = { pager.pageData.pageViewWidth },
      stickyTabsWidth = stickyTabsWidthRef(), updateStickyTabsHeight = updateStickyTabsHeightRef(),
      availableTopTabs = { availableTopTabs }, currentTopTab = { currentTopTab },
      topTabsScrollParams = topTabsScrollParamsRef(), stickyTopTabWidth = stickyTopTabWidthRef(),
      requestSelectTopTab = requestSelectTopTabRef(), currentMediaTabs = { mediaTabsFor(currentTopTab) },
      currentMediaTab = { currentMediaTab }, mediaTabsScrollParams = mediaTabsScrollParamsRef(),
      requestSelectMediaTab = requestSelectMediaTabRef(), sourceFilterLabel = currentSourceFilterLabelRef(),
      requestOpenSourceFilter = requestOpenSourceFilterRef(), isSourceFilterVisible = { isSourceFilterVisible },
    )

  /**
   * Generating animations play only on the active content page while the page is visible.
   */
  fun mediaSectionContext(): AssetHomeMediaSectionContext = AssetHomeMediaSectionContext(
      availableTopTabs = { availableTopTabs }, mediaTabsFor = ::mediaTabsFor, stateFor = ::stateFor,
      pageViewWidth = { pager.pageData.pageViewWidth }, contentHeight = ::computeContentHeight,
      cardWidth = ::cardWidth, cardHeight = ::cardHeight, bottomPadding = ::bottomPadding,
      emptyStateConfig = ::emptyStateConfig, requestOpenCreatePage = ::requestOpenCreatePage,
      requestRetryTab = ::requestRetryTab, shouldEnableItemBottomBounce = ::shouldEnableItemBottomBounce,
      waterfallPreloadDistance = ::waterfallPreloadDistance, requestLoadNextPage = ::requestLoadNextPage,
      handleItemTap = ::handleMediaItemTap, itemLabel = ::itemLabel,
      shouldPlayGeneratingAnimations = { pageVisible && activeContentKey() == it },
    )
}

/**
 * Shown when login cannot be ensured before a follow or unfollow.
 */
private const val LOGIN_REQUIRED_MESSAGE = "服务器连接失败，请稍后重试"
private const val NOTIFY_ARTWORK_FOLLOW_CHANGED = "miravik_artwork_follow_changed"
