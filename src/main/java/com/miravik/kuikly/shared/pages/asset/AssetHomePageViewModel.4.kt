package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.ArtworkInfoData
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.miravik.kuikly.shared.utils.hasEffectiveIdentity
import com.miravik.kuikly.shared.utils.parseAssetHomeLayoutPayload
import com.miravik.kuikly.shared.utils.parseAssetHomeNavigatePayload
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.Pager

class AssetHomePageViewModel(
    private val pager: Pager,
    private val tabManager: AssetHomeTabManager,
    private val refreshRequestGate: AssetHomeRefreshRequestGate,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {

    private var pollingVersion = 0
    private var suppressNextResumeContentRefresh = false
    private var firstAppear = true

    fun onCreated() {
        val data = pager.pageData.params
        initFromPageData(data)
        registerProfileInfoNotifyIfNeeded()
        registerAssetHomeNavigateNotifyIfNeeded()
        registerLoginStateChangedNotifyIfNeeded()
        primeFirstLoadSkeleton(activeContentKey())

        // In SELF mode the user info is loaded before the profile, so refreshProfile reads the
        // loaded currentUserInfo.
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
        setPageVisible(true)
        identityManager.refreshViewingSelfAsOther("pageDidAppear.enter")
        // Only the first appearance does the initial load, with neither refresh nor force. Later
        // appearances reload only when needResumeRefresh is set.
        if (firstAppear) {
            firstAppear = false
            launchPageStateSync(false) {
                refreshVisibleContent(false, false)
            }
        } else if (needResumeRefresh) {
            launchPageStateSync {
                // Reading the flag clears it, so a suppression request covers one resume only.
                refreshAfterResume(consumeResumeContentRefreshSuppression())
            }
        }
        runOnPagerStateUpdate {
            syncActiveContentPage(force = false)
        }
        restartPollingIfNeeded()
    }

    fun onPageDidDisappear() {
        setPageVisible(false)
        pollingVersion++
        cancelAllPageStateSyncJobs()
    }

    fun onPageWillDestroy() {
        setPageVisible(false)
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
                // A negative overlay height from the event is clamped to 0.
                setNativeBottomOverlayHeight(payload.bottomOverlayHeight.coerceAtLeast(0f))
            }
        }
    }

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
        // Only SELF mode on the WORKS or LIKES tab gets an account id; every other case returns
        // "".
        if (_pageMode != AssetHomeMode.SELF) return ""
        if (contentKey.topTab != AssetHomeTopTab.WORKS && contentKey.topTab != AssetHomeTopTab.LIKES) return ""
        if (currentUserInfo.userId.isBlank()) {
            // The load runs in the background, so this call still returns the blank id; later
            // calls see the loaded one.
            pager.lifecycleScope.launch { identityManager.loadUserInfo() }
        }
        return currentUserInfo.userId
    }

    private suspend fun refreshProfile(force: Boolean = true) {
        // User info is synced first so loadProfile gets the current user, not a stale one.
        identityManager.syncSelfUserInfoBeforeProfileRefresh("refreshProfile.beforeLoad")
        val profileState = dataSource.loadProfile(currentUserInfo)
        identityManager.applyProfileState(profileState, force = force, isLoading = true)
    }

    suspend fun ensureTabReady(contentKey: AssetHomeContentKey, refresh: Boolean, forceReload: Boolean) {
        val currentState = stateFor(contentKey)
        when (
            refreshRequestGate.request(
                contentKey = contentKey,
                isBusy = isRefreshBusy(currentState),
                force = refresh,
            )
        ) {
            AssetHomeRefreshRequestDecision.START -> {
                // The stale mark is removed even when the load below is skipped, so it is used up
                // by one START decision.
                val consumedStale = staleTabs.remove(contentKey)
                // A tab that already settled its first load is not reloaded unless this is a
                // refresh or the tab was stale. Polling restarts only if the tab is loaded.
                if (currentState.hasSettledFirstLoad && !refresh && !consumedStale) {
                    if (currentState.isLoaded) {
                        restartPollingIfNeeded()
                    }
                    return
                }
                // A stale tab that has already loaded once forces a reload. Otherwise the caller's
                // forceReload is used.
                val forceLoad = if (consumedStale && currentState.hasSettledFirstLoad) true else forceReload
                loadTab(contentKey, 1, false, forceLoad)
            }
            // Nothing loads here. A queued force refresh runs later through
            // runPendingForceRefreshIfNeeded.
            AssetHomeRefreshRequestDecision.QUEUE_FORCE_REFRESH,
            AssetHomeRefreshRequestDecision.SKIP -> Unit
        }
    }

    private suspend fun refreshVisibleContent(refresh: Boolean, forceReload: Boolean) {
        ensureTabReady(activeContentKey(), refresh, forceReload)
    }

    private suspend fun runPendingForceRefreshIfNeeded(contentKey: AssetHomeContentKey) {
        // Consuming clears the pending request, so each queued force refresh triggers at most one
        // first-page reload.
        if (refreshRequestGate.consumePendingForceRefresh(contentKey)) {
            loadTab(contentKey, 1, false, true)
        }
    }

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
        // An earlier key that matches wins, even if a later key would match another item. Ids that
        // fail hasEffectiveIdentity are skipped.
        info.assetId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.assetId == id }.takeIf { it >= 0 }?.let { return it }
        }
        info.taskId?.takeIf { hasEffectiveIdentity(it) }?.let { id ->
            list.indexOfFirst { it.taskId == id }.takeIf { it >= 0 }?.let { return it }
        }
        // The generic id is tried against both assetId and taskId.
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
}
