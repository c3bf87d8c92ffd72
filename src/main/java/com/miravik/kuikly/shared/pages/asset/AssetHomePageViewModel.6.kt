package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeDataSource
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.RankingItem
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import java.util.concurrent.CancellationException
import kotlin.ranges.coerceIn

class AssetHomePageViewModel(
    private val pager: Pager,
) : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
    override lateinit var dataSource: AssetHomeDataSource
    private var pollingVersion: Int = 0
    internal var pageRefreshRef: ViewRef<RefreshView>? = null
    private var isPagePullRefreshing: Boolean = false
    private fun shouldPreserveTabOrder(key: AssetHomeContentKey): Boolean {
        // Every tab yields true; the exhaustive when makes a new tab choose a value.
        return when (key.topTab) {
            AssetHomeTopTab.ASSETS,
            AssetHomeTopTab.WORKS,
            AssetHomeTopTab.LIKES,
            AssetHomeTopTab.COLLECTION -> true
        }
    }

    private fun mergeRankingItems(
        current: List<RankingItem>,
        incoming: List<RankingItem>,
    ): List<RankingItem> {
        // An empty incoming list returns the current list object itself.
        if (incoming.isEmpty()) {
            return current
        }
        // Entries keep their first-seen order and later ones replace earlier ones by rankingId;
        // current [a, b] plus incoming [b', c] gives [a, b', c].
        val merged = linkedMapOf<String, RankingItem>()
        current.forEach { item ->
            merged[item.rankingId] = item
        }
        incoming.forEach { item ->
            merged[item.rankingId] = item
        }
        return merged.values.toList()
    }

    private suspend fun pollGeneratingTasks(key: AssetHomeContentKey) {
        val state = stateFor(key)
        if (!state.isLoaded || isRefreshBusy(state) || !dataSource.shouldPoll(state.items.toList())) {
            return
        }
        val taskIds = repository.collectPendingTaskIds(state.tasks.toList())
        if (taskIds.isEmpty()) {
            return
        }
        state.syncing = true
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
            // Runs on every exit, including a null or failed response and cancellation, so syncing
            // is always cleared before a pending force refresh is tried.
            state.syncing = false
            runPendingForceRefreshIfNeeded(key)
        }
    }

    private fun restartPollingIfNeeded() {
        // Bumping the version stops any earlier polling loop, even when this call returns without
        // starting a new one.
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
                // The wait can outlast a hide, tab switch or restart, so these are checked again
                // before polling; whether anything is left to poll is checked by the loop
                // condition.
                if (!pageVisible || version != pollingVersion || activeContentKey() != activeKey) {
                    break
                }
                pollGeneratingTasks(activeKey)
            }
        }
    }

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

    fun onPagePullRefreshProgressChanged(progress: Float) {
        if (pagePullRefreshState == RefreshViewState.REFRESHING) {
            return
        }
        // Progress is clamped to 0..1 first; 0.5 gives 90 degrees.
        pagePullRefreshArrowRotation = progress.coerceIn(0f, 1f) * 180f
    }

    private fun triggerPagePullRefresh() {
        // Ignores further REFRESHING signals while a pull refresh is already running.
        if (isPagePullRefreshing) {
            return
        }
        val key = activeContentKey()
        val state = stateFor(key)
        if (isUserRefreshBlocked(state)) {
            // No key is passed, so the state's refreshing flag is left unchanged.
            finishPagePullRefresh()
            return
        }
        isPagePullRefreshing = true
        state.refreshing = true
        launchPageStateSync(
            onStart = {
                finishPagePullRefresh(key)
            },
            block = {
                if (_pageMode == AssetHomeMode.SELF && currentUserInfo.userId.isBlank()) {
                    // Each step's failure is swallowed so the later steps still run, but
                    // cancellation is rethrown so the coroutine still stops.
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
        isPagePullRefreshing = false
        if (key != null) {
            stateFor(key).refreshing = false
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

}
