package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomePageData
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.model.OtherAssetHomeDataSource
import com.miravik.kuikly.shared.model.RankingItem
import com.miravik.kuikly.shared.model.SelfAssetHomeDataSource
import com.miravik.kuikly.shared.utils.parseBridgeJson
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.Job
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.timer.setTimeout
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class AssetHomePageViewModel(
    private val pager: Pager,
    private val json: Json,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    var outerScrollerRef: ViewRef<*>? = null
    var pageRefreshRef: ViewRef<*>? = null
    private var pageStateSyncJob: Job? = null
    var pageListRef: ViewRef<*>? = null
    private val tabManager = AssetHomeTabManager(this)
    var publishSuccessPopupAssetId: String? by observableState(null)
        private set

    var publishSuccessPopupShareDescription: String by observableState("")

    private var publishSuccessPopupSharing: Boolean by observableState(false)

    var isActionLoading: Boolean by observableState(false)

    var collectionSource: AssetHomeCollectionSource by observableState(AssetHomeCollectionSource.entries.first())

    var isSourceFilterVisible: Boolean by observableState(false)

    var sourceFilterLabel: String by observableState("")

    private val queuedPageStateSyncJobs = linkedSetOf<Job>()

    val profileContentTopMargin: Float
        get() = if (_pageMode == AssetHomeMode.SELF) 64f else 8f

    fun topSafeAreaHeight(): Float {
        // For example, a status bar of 20 and a top inset of 44 give 44.
        return max(pager.pageData.statusBarHeight, pager.pageData.safeAreaInsets.top)
    }

    private suspend fun refreshAfterResume(skipVisibleRefresh: Boolean) {
                val shouldUseOtherPageModeForResume = identityManager.syncSelfUserOnResume("pageDidAppear.resume")
                // A failed profile refresh is ignored unless the coroutine was cancelled.
                try {
                    refreshProfile()
                } catch (error: Throwable) { if (error is CancellationException) throw error }
                // A switch to other-user mode forces a visible refresh even when
                // skipVisibleRefresh is set.
                if (shouldUseOtherPageModeForResume) {
                    refreshVisibleContent(true, false)
                } else if (!skipVisibleRefresh) {
                    refreshVisibleContent(false, true)
                }
    }

    private fun cancelAllPageStateSyncJobs() {
        pageStateSyncJob?.cancel()
        // Iterates a copy so that jobs removing themselves from the set while being cancelled
        // don't disturb the loop.
        queuedPageStateSyncJobs.toList().forEach { job ->
            job.cancel()
        }
        queuedPageStateSyncJobs.clear()
    }

    private val pageStateSyncLock = Mutex()

    fun launchPageStateSync(
        cancelPrevious: Boolean = true,
        onComplete: (() -> Unit)? = null,
        block: suspend () -> Unit
    ) {
        if (cancelPrevious) {
            pageStateSyncJob?.cancel()
        }
        // If the launched coroutine finishes before launch returns, syncJob is still null inside
        // finally, so the bookkeeping there is skipped.
        var syncJob: Job? = null
        syncJob = pager.lifecycleScope.launch {
            try {
                // The shared mutex runs sync blocks one at a time, whether they replace earlier
                // syncs or queue behind them.
                pageStateSyncLock.withLock {
                    block()
                }
            } finally {
                // Runs even when the block throws or the job is cancelled.
                onComplete?.invoke()
                val completedSyncJob = syncJob
                if (completedSyncJob != null) {
                    // Clear the slot only if no newer sync has replaced this job in the meantime.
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

    private fun findCollectionRankingItem(list: List<RankingItem>, item: AssetItemUiModel): RankingItem? {
        val assetId = item.assetId.orEmpty()
        return list.firstOrNull {
            // Either id on the item may match either id on the ranking entry; the first match
            // wins.
            it.rankingId == assetId || it.rankingId == item.id || it.creativeId == assetId || it.creativeId == item.id
        }
    }

    fun runOnPagerStateUpdate(action: () -> Unit) {
        // A zero delay defers the action to a later timer turn on this pager instead of running it
        // inline.
        setTimeout(pager.pagerId, 0) {
            action()
        }
    }

    fun initFromPageData(pageData: Any?) {
        // Missing, unparsable or undecodable page data all fall back to the default
        // AssetHomePageData.
        val data = runCatching {
            parseBridgeJson(pageData)?.let {
                json.decodeFromString(AssetHomePageData.serializer(), it.toString())
            } ?: AssetHomePageData()
        }.getOrDefault(AssetHomePageData())
        _source = data.source.trim().ifBlank { "home_tab" }
        val requestedMode = AssetHomeMode.fromKey(data.pageMode)
        val forcedOtherMode = identityManager.shouldUseOtherPageModeForSource(_source)
        // In forced other mode, a blank target falls back to the local user's id.
        val requestedTargetUserId = data.targetUserId.trim().ifBlank {
            if (forcedOtherMode) UserInfoHelper.getLocalUserId(bridge, currentUserInfo.userId).trim() else ""
        }
        _targetUserId = requestedTargetUserId
        // A source that forces other mode overrides the requested page mode.
        _pageMode = if (forcedOtherMode) AssetHomeMode.OTHER else requestedMode
        identityManager.refreshViewingSelfAsOther("initFromPageData")
        needResumeRefresh = data.needResumeRefresh
        dataSource = when (_pageMode) {
            AssetHomeMode.SELF -> SelfAssetHomeDataSource(repository)
            AssetHomeMode.OTHER -> OtherAssetHomeDataSource(repository, _targetUserId)
        }
        if (_pageMode == AssetHomeMode.SELF) {
            sessionUserInfoState = UserInfoHelper.getLocalUserInfoSync(bridge)
        }
        // The collection tab is shown only to normal users.
        _availableTopTabs = dataSource.topTabs.filterNot { it == AssetHomeTopTab.COLLECTION && !sessionUserInfoState.isNormalUser }
        profileSectionHeight = defaultProfileSectionHeight()
        collapsedProfileSectionHeight = profileSectionHeight
        expandedIntroHeight = 40f
        stickyTabsHeight = defaultStickyTabsHeight()
        tabManager.rebuildTabStates()
        // The requested tab is kept only if it is available; otherwise the first available tab is
        // used, then WORKS.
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
}
