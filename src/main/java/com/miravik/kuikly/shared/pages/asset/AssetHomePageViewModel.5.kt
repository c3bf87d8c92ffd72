package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.inspiration.InspirationTracker
import com.miravik.kuikly.shared.model.AssetHomeCollectionSource
import com.miravik.kuikly.shared.model.AssetHomeContentKey
import com.miravik.kuikly.shared.model.AssetHomeDataSource
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTabState
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.AssetUserInfoUiModel
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.views.PageListView
import java.util.concurrent.CancellationException

class AssetHomePageViewModel : AssetHomeTabManager.Access, AssetHomeIdentityManager.Access {
  override lateinit var dataSource: AssetHomeDataSource
  private var pageListRef: ViewRef<PageListView<*, *>>? = null
  private val tabManager = AssetHomeTabManager(this)
  private var channelTypes: List<String> = emptyList()
  private var lastAppliedChannelTypes: List<String>? = null
  private var lastAppliedCollectionSource: AssetHomeCollectionSource? = null

  // ---- 内部状态变更 ----

  /** 处理登录态变更时的内容刷新 */
  private fun handleLoginStateChanged() {
    // Only the user's own asset page depends on login state; other modes return before any reset.
    if (_pageMode != AssetHomeMode.SELF) {
      return
    }

    val isLoggedIn = bridge.isLoggedIn()

    if (!isLoggedIn) {
      // On logout the cached user is cleared, so the blank userId check below reloads user info on
      // the next login.
      currentUserInfo = AssetUserInfoUiModel()
    }

    // Stale content is reset at once, then reset again after the sync, because the active key is
    // read again once the identity is resolved.
    resetContentForLoginStateChanged(activeContentKey())
    // 各步骤失败时继续后续流程，仅透传取消
    launchPageStateSync {
      try {
        identityManager.syncSelfUserOnResume("loginStateChanged")
      } catch (error: Throwable) {
        // Failures are swallowed so the later steps still run; cancellation is rethrown so the
        // coroutine still stops.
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
    if (!this::dataSource.isInitialized) {
      return
    }
    // The COLLECTION tab is offered only when the session user is a normal user.
    val nextAvailableTopTabs = dataSource.topTabs.filterNot { t -> t == AssetHomeTopTab.COLLECTION && !sessionUserInfoState.isNormalUser() }
    // An unchanged tab list returns early, so the current selection and scroll position are left
    // alone.
    if (nextAvailableTopTabs == _availableTopTabs) {
      return
    }

    _availableTopTabs = nextAvailableTopTabs
    tabManager.ensureTabStatesForAvailableTabs()
    tabManager.rebuildSelectedMediaTabs()

    // The current tab is kept if still available, else the first available one; an empty list
    // falls back to WORKS.
    val resolvedTopTab = currentTopTab.takeIf { it in nextAvailableTopTabs } ?: nextAvailableTopTabs.firstOrNull() ?: AssetHomeTopTab.WORKS
    currentTopTab = resolvedTopTab
    val mediaTab = currentMediaTab
    currentMediaTab = mediaTab.takeIf { it in mediaTabsFor(resolvedTopTab) } ?: tabManager.selectedMediaTab(resolvedTopTab)
    previewPermission = dataSource.previewPermission(resolvedTopTab)
    pageListScrollParams = tabManager.syntheticPageListScrollParams(activeContentKey())
    // Jumps without animation to the page of the new active key.
    pageListRef?.view?.scrollToPageIndex(tabManager.contentPageIndexOf(activeContentKey()), false)
  }

  // ---- 通用判定 ----
  /** 判断当前Tab是否正在刷新 */
  private fun isRefreshBusy(state: AssetHomeTabState): Boolean {
    // Includes background refreshes, so a next-page append never starts while the list is being
    // replaced.
    return state.isLoading || state.isLoadingMore || state.isSyncing || state.isBackgroundRefreshing || state.isRefreshing
  }

  /** 判断用户主动刷新是否被阻塞 */
  private fun isUserRefreshBlocked(state: AssetHomeTabState): Boolean {
    // Unlike isRefreshBusy, a background refresh does not block a user refresh.
    return state.isLoading || state.isLoadingMore || state.isSyncing || state.isRefreshing
  }

  /** 在本地资产变更后统一刷新策略 */
  private fun applyMutationResumeStrategy(
    affectsOtherSharedTabs: Boolean = false,
  ) {
    if (affectsOtherSharedTabs) {
      tabManager.markOtherTabsStale()
    }
    requestResumeContentRefreshSuppression()
  }

  /** 加载下一页 */
  suspend fun loadNextPage(key: AssetHomeContentKey) {
    val state = stateFor(key)
    // Appends page loadedPage + 1 silently, so loadedPage 2 loads page 3.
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
    val state = stateFor(key)
    val isVisibleFirstLoad = !append && page == 1
    // A silent replace counts as a background refresh only when no user refresh is already
    // running; only this flag is cleared in finally.
    val isBackgroundRefresh = !append && silent && !state.isRefreshing
    // The skeleton shows only on a non-silent load of page 1.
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
      if (pageData.success) {
        val preserveRecommendationOrder = shouldPreserveTabOrder(key)
        // 追加时合并新一页任务，刷新时整体替换并尽量保留当前展示
        val mergedTasks =
          if (append) {
            repository.mergeTasks(
              existing = state.tasks.toList(),
              incoming = pageData.tasks,
              preserveRecommendationOrder = preserveRecommendationOrder,
            )
          } else {
            repository.replaceTasksPreservingDisplay(
              previous = state.tasks.toList(),
              incoming = pageData.tasks,
              preserveRecommendationOrder = preserveRecommendationOrder,
            )
          }
        val stabilizedListItems =
          repository.stabilizeListItems(
            previous = state.items.toList(),
            next = repository.buildListItems(mergedTasks, preserveRecommendationOrder),
          )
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
        if (isVisibleFirstLoad) {
          state.finishFirstLoad()
          // Records the filter that this first page was loaded with.
          if (key.topTab == AssetHomeTopTab.ASSETS) lastAppliedChannelTypes = channelTypes
          if (key.topTab == AssetHomeTopTab.COLLECTION) lastAppliedCollectionSource = collectionSource
        }
        if (!append) {
          // -1f resets the stored bottom content height after a replace.
          state.reachBottomContentHeight = -1f
        }

        // Empty data is reported only when the first page loads with no tasks.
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
              targetUserId = "",
              filterInfo = mapOf("top_tab" to key.topTab.name, "media_tab" to key.mediaTab.name),
              myUserId = myUserId,
          )
        }
      } else {
        // With items on screen or while appending, a toast keeps the list visible; otherwise the
        // error is shown in place of the list.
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
      if (append || state.items.isNotEmpty()) {
        bridge.toast("服务器连接失败，请稍后重试")
      } else {
        state.errorMessage = "服务器连接失败，请稍后重试"
        if (isVisibleFirstLoad) {
          state.finishFirstLoad()
        }
      }
    } finally {
      state.isLoading = false
      state.isLoadingMore = false
      if (isBackgroundRefresh) {
        state.isBackgroundRefreshing = false
      }
      // Runs after the loading flags are cleared on every path.
      runPendingForceRefreshIfNeeded(key)
      // Polling restarts only for the tab being shown.
      if (key == activeContentKey()) {
        restartPollingIfNeeded()
      }
    }
  }

}
