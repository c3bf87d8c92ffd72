/*
 * Renders a two-page list of the accounts the user follows and the accounts that follow them, with
 * pull-to-refresh, scroll-triggered paging and follow or unfollow buttons on each row. Host
 * parameters are read once in created() to pick the start tab and header counts, and then the
 * current tab's first page is fetched. Each tab owns a FollowListState that loadTabPage fills from
 * the repository, while the pull-refresh header fields, the confirm dialog flag and the tab
 * selection are shared page-level observables. Switching tabs through the top bar or by swiping
 * both go through updateCurrentTab and ensureCurrentTabLoaded. Follow actions patch the matching
 * row in both lists and adjust the following count locally without refetching.
 */
package com.miravik.kuikly.shared.pages.profile

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BasePager
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.ConfirmAlertDialog
import com.miravik.kuikly.shared.components.common.PullRefreshHeader
import com.miravik.kuikly.shared.model.AssetHomeMediaTab
import com.miravik.kuikly.shared.model.AssetHomeMode
import com.miravik.kuikly.shared.model.AssetHomeTopTab
import com.miravik.kuikly.shared.model.PROFILE_FOLLOW_LIST_PAGE_SIZE
import com.miravik.kuikly.shared.model.PageInfo
import com.miravik.kuikly.shared.model.ProfileFollowListPageData
import com.miravik.kuikly.shared.model.ProfileFollowUserUiModel
import com.miravik.kuikly.shared.repository.AssetDomainRepository
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.miravik.kuikly.shared.utils.optStringByKeys
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.velse
import com.tencent.kuikly.core.directives.velseif
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Refresh
import com.tencent.kuikly.core.views.RefreshView
import com.tencent.kuikly.core.views.RefreshViewState
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text

/**
 * Page controller: the observable fields below drive the view tree built in body(), and every
 * network call is launched on lifecycleScope so it ends with the page.
 */
class ProfileFollowListPage : BasePager() {
    private val router by lazy { acquireModule<RouterModule>("KRRouterModule") }
    internal val bridge by lazy { acquireModule<BridgeModule>("HRBridgeModule") }
    private val repository by lazy { AssetDomainRepository(createApiClient()) }
    /**
     * Unknown keys are ignored so that extra host parameters do not make decoding of
     * ProfileFollowListPageData fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // 先从 pageData 里拿宿主 params，再用于决定默认 tab 和页面头部统计文案。
    private var userId by observable("")
    /**
     * Display name from the host; it is set in initFromPageData and not read again anywhere in
     * this page.
     */
    private var nickName by observable("")
    /**
     * Counts are kept as strings because they go straight into the tab titles; they start from
     * host values and are later overwritten by server totals or by local follow and unfollow
     * changes.
     */
    private var followingCount by observable("0")
    private var fansCount by observable("0")
    /**
     * Readable from other code in the module but only written inside this class, so every change
     * goes through updateCurrentTab or initFromPageData.
     */
    internal var currentTab by observable(FollowListTab.FOLLOWING)
        private set
    /**
     * Used only as the animation key of the top bar indicator; its value has no meaning beyond
     * changing on each tab switch.
     */
    private var topBarAnimationTick by observable(0)

    // 下拉刷新和“关注/取消关注”控制只属于当前 Page 作用域，不放到全局层。
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    /**
     * Each tab page has its own Refresh view, so endRefresh must be sent to the ref of the tab
     * that started the refresh.
     */
    private var followingRefreshRef: ViewRef<RefreshView>? = null
    private var fansRefreshRef: ViewRef<RefreshView>? = null
    /**
     * These four header fields are shared by both tabs' PullRefreshHeader instances, which is why
     * events from a non-active tab are filtered out.
     */
    private var pullRefreshState by observable(RefreshViewState.IDLE)
    private var pullRefreshText by observable("下拉刷新")
    private var pullRefreshArrowRotation by observable(0f)
    private var isPullRefreshing by observable(false)
    /**
     * Tab whose pull refresh is in flight; it lets that tab's Refresh events still update the
     * header after the user has switched away.
     */
    private var refreshingTab: FollowListTab? = null
    private var isUnfollowSheetVisible by observable(false)
    /**
     * Row held between opening the unfollow confirmation and the user's answer; cleared when the
     * dialog is dismissed or answered.
     */
    private var pendingUnfollowItem: ProfileFollowUserUiModel? = null

    /**
     * Separate state per tab keeps a loaded list, its page cursor and its errors intact while the
     * other tab is shown.
     */
    private val followingState = FollowListState()
    private val fansState = FollowListState()

    /**
     * initFromPageData must run before the load so that currentTab already reflects the requested
     * start tab.
     */
    override fun created() {
        super.created()
        initFromPageData()
        // 页面创建完成后预拉当前 tab。
        lifecycleScope.launch {
            ensureCurrentTabLoaded()
        }
    }

    /**
     * Raw host keys win over the decoded data class: each field first tries the listed keys on the
     * params object and falls back to the decoded value only when that gives a blank string. For
     * example params {"accountId":"u1"} give userId "u1" whatever the decoded userId is. A
     * decoding failure of any kind is swallowed and replaced by default ProfileFollowListPageData.
     */
    private fun initFromPageData() {
        val pageDataParams = getPager().pageData.params
        val pageData = runCatching {
            if (pageDataParams != null) {
                json.decodeFromString<ProfileFollowListPageData>(pageDataParams.toString())
            } else {
                ProfileFollowListPageData()
            }
        }.getOrElse {
            ProfileFollowListPageData()
        }

        // The raw key value is used untrimmed, while the fallback from the decoded data is
        // trimmed.
        userId = pageDataParams?.optStringByKeys(
            "userId",
            "account_id",
            "accountId"
        ).orEmpty().ifBlank { pageData.userId.trim() }
        nickName = pageDataParams?.optStringByKeys(
            "nickName",
            "nickname",
            "userName"
        ).orEmpty().ifBlank { pageData.nickName.trim() }
        // 关注数和粉丝数优先取宿主透传值，缺省时再用 pageData 里的值。
        followingCount = normalizeCount(
            pageDataParams?.optStringByKeys("followingCount").orEmpty().ifBlank { pageData.followingCount }
        )
        fansCount = normalizeCount(
            pageDataParams?.optStringByKeys("fansCount", "followerCount").orEmpty().ifBlank { pageData.fansCount }
        )
        // Either key name for the start tab is accepted; the string is mapped by
        // FollowListTab.fromKey.
        currentTab = FollowListTab.fromKey(
            pageDataParams?.optStringByKeys("initialTab", "tab").orEmpty().ifBlank { pageData.initialTab }
        )
    }

    /**
     * Blank input becomes "0" and other input is only trimmed, so " 12 " gives "12" and a
     * non-numeric string is kept as it is.
     */
    private fun normalizeCount(value: String): String {
        return value.trim().ifBlank { "0" }
    }

    private fun onBack() {
        router.closePage()
    }

    // 按 tab 分别取标题、状态和刷新 ref。
    private fun tabTitle(tab: FollowListTab): String {
        return when (tab) {
            FollowListTab.FOLLOWING -> "关注 $followingCount"
            FollowListTab.FANS -> "粉丝 $fansCount"
        }
    }

    private fun stateFor(tab: FollowListTab): FollowListState {
        return when (tab) {
            FollowListTab.FOLLOWING -> followingState
            FollowListTab.FANS -> fansState
        }
    }

    private fun currentState(): FollowListState = stateFor(currentTab)

    /**
     * Without force, a tab that has already loaded or is loading is left alone, so swipes and taps
     * do not refetch. With force (retry), page 1 is fetched again and replaces the list.
     */
    private suspend fun ensureCurrentTabLoaded(force: Boolean = false) {
        // When not logged in this asks for login; a cancelled login returns without a toast.
        if (!UserInfoHelper.ensureLoggedIn(bridge, "", null)) return
        val state = currentState()
        if (!force && (state.isLoaded || state.isLoading)) return
        loadTabPage(currentTab, page = 1, append = false)
    }

    /**
     * Two modes: append fetches the next page and adds rows; otherwise page 1 is fetched and
     * replaces the rows. The busy flag is set before the suspending call so that a second call for
     * the same mode returns early while the first is pending. The response is applied later in a
     * timer callback: the busy flag is cleared, then an error or the new rows, page cursor and
     * total count are written.
     */
    private suspend fun loadTabPage(tab: FollowListTab, page: Int, append: Boolean) {
        val state = stateFor(tab)
        if (append) {
            // Paging stops while a page is already loading or when the state reports no further
            // page.
            if (state.isLoadingMore || !state.hasNext) return
            state.isLoadingMore = true
        } else {
            if (state.isLoading) return
            state.isLoading = true
            // A fresh load clears the previous error first, so the error view disappears while the
            // retry runs.
            state.errorMessage = null
        }

        val result = when (tab) {
            FollowListTab.FOLLOWING -> repository.loadFollowingList(page, PROFILE_FOLLOW_LIST_PAGE_SIZE)
            FollowListTab.FANS -> repository.loadFansList(page, PROFILE_FOLLOW_LIST_PAGE_SIZE)
        }

        // 列表状态统一在下一帧写回。
        setTimeout(pagerId, 0) {
            if (append) {
                state.isLoadingMore = false
            } else {
                state.isLoading = false
            }
            val errorMessage = result.message.takeIf { !result.success }
            if (errorMessage != null) {
                // A failed append keeps the list on screen and only shows a toast; a failed
                // first-page load stores the message for the error view, which shows only when
                // there are no rows.
                if (append) {
                    bridge.toast(errorMessage)
                } else {
                    state.errorMessage = errorMessage
                }
                return@setTimeout
            }
            if (!append) {
                // Rows are cleared only after a successful response, so a failed refresh leaves
                // the old rows visible.
                state.items.clear()
            }
            state.items.addAll(result.items)
            // loadedPage is the base for the next page number in onLoadMoreClick.
            state.loadedPage = result.pageInfo.page
            state.totalPages = result.pageInfo.totalPages
            state.isLoaded = true
            updateTabCount(tab, result.pageInfo)
        }
    }

    /**
     * The server total overwrites the title count after each successful page, with negatives
     * clamped, so a total of -1 shows as "0".
     */
    internal fun updateTabCount(tab: FollowListTab, pageInfo: PageInfo) {
        // 用接口返回的总数更新 tab 标题计数。
        val safeCount = pageInfo.total.coerceAtLeast(0).toString()
        when (tab) {
            FollowListTab.FOLLOWING -> followingCount = safeCount
            FollowListTab.FANS -> fansCount = safeCount
        }
    }

    /**
     * Taps on the active tab do nothing. Otherwise the tab is set, the PageList jumps to the
     * matching page without animation and the shared refresh header is reset before loading. If
     * the PageList then reports the same index, updateCurrentTab returns early.
     */
    private fun onTabClick(tab: FollowListTab) {
        if (currentTab == tab) return
        updateCurrentTab(tab)
        // The page index is the tab's position in FollowListTab.entries, the same order body()
        // uses to build the pages.
        val targetIndex = FollowListTab.entries.indexOf(tab)
        pageListRef?.view?.scrollToPageIndex(targetIndex, false)
        resetPullRefreshUi()
        lifecycleScope.launch {
            ensureCurrentTabLoaded()
        }
    }

    /**
     * The tick is bumped only on a real change, so repeated calls with the same tab do not replay
     * the indicator animation.
     */
    internal fun updateCurrentTab(tab: FollowListTab) {
        if (currentTab == tab) return
        currentTab = tab
        // 递增计数以通知顶部栏刷新指示线动画。
        topBarAnimationTick += 1
    }

    /**
     * Forced reload of the current tab from page 1, used by the error view's retry button.
     */
    private fun onRetryClick() {
        lifecycleScope.launch {
            ensureCurrentTabLoaded(force = true)
        }
    }

    /**
     * Requests the page after the last loaded one, for example page 3 when loadedPage is 2;
     * loadTabPage itself refuses when no further page exists.
     */
    private fun onLoadMoreClick() {
        lifecycleScope.launch {
            val state = currentState()
            loadTabPage(currentTab, state.loadedPage + 1, append = true)
        }
    }

    /**
     * Left untouched while a pull refresh is running so the header keeps showing the refreshing
     * text after a tab switch.
     */
    internal fun resetPullRefreshUi() {
        if (isPullRefreshing) return
        pullRefreshState = RefreshViewState.IDLE
        pullRefreshText = "下拉刷新"
        pullRefreshArrowRotation = 0f
    }

    private fun refreshRefFor(tab: FollowListTab): ViewRef<RefreshView>? {
        return when (tab) {
            FollowListTab.FOLLOWING -> followingRefreshRef
            FollowListTab.FANS -> fansRefreshRef
        }
    }

    private fun bindRefreshRef(tab: FollowListTab, ref: ViewRef<RefreshView>) {
        when (tab) {
            FollowListTab.FOLLOWING -> followingRefreshRef = ref
            FollowListTab.FANS -> fansRefreshRef = ref
        }
    }

    /**
     * Replaces the row with a copy instead of mutating it, so the list sees an assignment at that
     * index and re-renders the row. Only the first row with that accountId is updated, and a
     * missing account is ignored.
     */
    private fun updateFollowItemFollowState(
        state: FollowListState,
        accountId: String,
        followType: String
    ) {
        val index = state.items.indexOfFirst { it.accountId == accountId }
        if (index < 0) return
        val current = state.items[index]
        state.items[index] = current.copy(followType = followType)
    }

    /**
     * The header text and arrow follow the Refresh state. REFRESHING keeps the current arrow
     * rotation and also starts the reload for that tab.
     */
    private fun onPullRefreshStateChanged(tab: FollowListTab, state: RefreshViewState) {
        // 两个 tab 各自有独立 Refresh 组件，只响应当前页或正在刷新的页。
        if (tab != currentTab && refreshingTab != tab) return
        pullRefreshState = state
        when (state) {
            RefreshViewState.IDLE -> {
                pullRefreshArrowRotation = 0f
                pullRefreshText = "下拉刷新"
            }

            RefreshViewState.PULLING -> {
                pullRefreshArrowRotation = 180f
                pullRefreshText = "松开刷新"
            }

            RefreshViewState.REFRESHING -> {
                pullRefreshText = "刷新中..."
            }
        }
        if (state == RefreshViewState.REFRESHING) {
            triggerPullRefresh(tab)
        }
    }

    /**
     * Scroll events from the hidden page are ignored so they cannot page the wrong list.
     */
    internal fun handleScrollerScroll(tab: FollowListTab, contentOffset: Float, contentHeight: Float, viewportHeight: Float) {
        if (tab != currentTab) return
        handleLoadMore(contentOffset, contentHeight, viewportHeight)
    }

    /**
     * Pull progress is clamped to 0..1 and mapped to 0..180 degrees, for example 0.5 gives 90 and
     * 1.4 gives 180; it is ignored while refreshing.
     */
    private fun onPullRefreshProgressChanged(tab: FollowListTab, progress: Float) {
        if (tab != currentTab) return
        if (pullRefreshState == RefreshViewState.REFRESHING) return
        pullRefreshArrowRotation = progress.coerceIn(0f, 1f) * 180f
    }

    /**
     * Only one pull refresh runs at a time. If the tab is already loading a page, the Refresh view
     * is closed at once instead of starting a second request.
     */
    private fun triggerPullRefresh(tab: FollowListTab) {
        if (isPullRefreshing) return
        val state = stateFor(tab)
        if (state.isLoading || state.isLoadingMore) {
            refreshRefFor(tab)?.view?.endRefresh()
            return
        }
        isPullRefreshing = true
        refreshingTab = tab
        // The finally block resets the header and closes the Refresh view even when the load
        // throws or the coroutine is cancelled. It runs once the response has arrived, while the
        // rows are written by loadTabPage's timer callback.
        lifecycleScope.launch {
            try {
                loadTabPage(tab, page = 1, append = false)
            } finally {
                finishPullRefresh(tab)
            }
        }
    }

    /**
     * Resets all shared header fields and ends the spinner on the tab that started the refresh,
     * not the current one.
     */
    private fun finishPullRefresh(tab: FollowListTab) {
        isPullRefreshing = false
        refreshingTab = null
        pullRefreshState = RefreshViewState.IDLE
        pullRefreshText = "下拉刷新"
        pullRefreshArrowRotation = 0f
        refreshRefFor(tab)?.view?.endRefresh()
    }

    /**
     * Fires at most once per content height: with contentHeight 2000 and viewport 800, an offset
     * of 1100 gives a visible bottom of 1900, which is at least 1840, so paging starts and 2000 is
     * recorded. More scrolling at height 2000 is ignored until new rows change the height, or
     * until the user scrolls above 1680, which clears the mark.
     */
    private fun handleLoadMore(contentOffset: Float, contentHeight: Float, viewportHeight: Float) {
        // Zero or negative sizes come before layout has finished and are skipped.
        if (contentHeight <= 0f || viewportHeight <= 0f) return
        val state = currentState()
        if (state.isLoading || state.isLoadingMore || !state.hasNext) return

        // 首次进入底部窗口触发一次，用户回滚后再允许下一次。
        val visibleBottom = contentOffset + viewportHeight
        val reachThreshold = 160f
        val rearmThreshold = 320f

        if (visibleBottom >= contentHeight - reachThreshold) {
            if (state.reachBottomContentHeight == contentHeight) return
            state.reachBottomContentHeight = contentHeight
            onLoadMoreClick()
        } else if (visibleBottom < contentHeight - rearmThreshold) {
            state.reachBottomContentHeight = -1f
        }
    }

    /**
     * Rows without an account id are ignored. An account that is already followed, either one-way
     * or mutually, opens the confirmation dialog first; any other state follows at once.
     */
    internal fun onFollowActionClick(item: ProfileFollowUserUiModel) {
        if (item.accountId.isBlank()) return
        if (shouldShowUnfollowSheet(item)) {
            pendingUnfollowItem = item
            isUnfollowSheetVisible = true
            return
        }
        performFollowAction(item)
    }

    /**
     * Opens the other user's home page on the works tab. The account id is trimmed and blank ids
     * are ignored.
     */
    internal fun onRowClick(item: ProfileFollowUserUiModel) {
        val accountId = item.accountId.trim()
        if (accountId.isBlank()) return
        router.openPage(
            "asset_home",
            JSONObject().apply {
                put("source", "profile_follow_list")
                put("pageMode", AssetHomeMode.OTHER.key)
                put("targetUserId", accountId)
                put("initialTopTab", AssetHomeTopTab.WORKS.key)
                put("initialMediaTab", AssetHomeMediaTab.ALL.key)
                put("needResumeRefresh", false)
            }
        )
    }

    /**
     * Only index 1, which the dialog's confirm button passes, performs the unfollow. The dialog is
     * closed for every index.
     */
    private fun onUnfollowSheetAction(index: Int) {
        isUnfollowSheetVisible = false
        if (index == 1) {
            val target = pendingUnfollowItem ?: return
            performUnfollow(target)
        }
        pendingUnfollowItem = null
    }

    private fun dismissUnfollowSheet() {
        isUnfollowSheetVisible = false
        pendingUnfollowItem = null
    }

    /**
     * A response code of 0 means success. Otherwise the server message is toasted, with a fallback
     * text when blank, and nothing changes locally. On success the row's follow type is updated in
     * both lists and the following count goes up by one, for example "12" to "13", or to "1" if
     * the count is not a number.
     */
    private fun performFollowAction(item: ProfileFollowUserUiModel) {
        lifecycleScope.launch {
            if (!UserInfoHelper.ensureLoggedIn(bridge, "", null)) return@launch
            val response = repository.followUser(item.accountId)
            if (response.code != 0) {
                bridge.toast(response.message.ifBlank { "操作失败" })
                return@launch
            }
            val nextType = nextFollowTypeAfterFollow(item)
            updateFollowItemFollowState(item.accountId, nextType)
            followingCount = ((followingCount.toIntOrNull() ?: 0) + 1).toString()
            bridge.toastDefault("关注成功")
        }
    }

    /**
     * Mirrors performFollowAction, but the following count goes down by one and is clamped at
     * zero, so "0" stays "0".
     */
    private fun performUnfollow(item: ProfileFollowUserUiModel) {
        lifecycleScope.launch {
            if (!UserInfoHelper.ensureLoggedIn(bridge, "", null)) return@launch
            val response = repository.unfollowUser(item.accountId)
            if (response.code != 0) {
                bridge.toast(response.message.ifBlank { "操作失败" })
                return@launch
            }
            val nextType = nextFollowTypeAfterUnfollow(item)
            updateFollowItemFollowState(item.accountId, nextType)
            followingCount = (followingCount.toIntOrNull() ?: 0).minus(1).coerceAtLeast(0).toString()
            bridge.toastDefault("已取消关注")
        }
    }

    /**
     * The same account can appear in both the following and the fans list, so both are patched.
     */
    private fun updateFollowItemFollowState(accountId: String, followType: String) {
        updateFollowItemFollowState(followingState, accountId, followType)
        updateFollowItemFollowState(fansState, accountId, followType)
    }

    /**
     * Builds the page as a black background with a content area and an absolutely positioned top
     * bar on top of it, plus the confirm dialog.
     */
    override fun body(): ViewBuilder {
        val topBarHeight = 48f
        val statusBarHeight = getPager().pageData.statusBarHeight
        val pageViewWidth = getPager().pageData.pageViewWidth
        // PageList 的页高按内容区高度计算：整页高度减去状态栏和顶部栏高度。
        val contentHeight = getPager().pageData.pageViewHeight - statusBarHeight - topBarHeight

        return {
            attr {
                backgroundColor(Color.BLACK)
            }

            View {
                attr {
                    flex(1f)
                }

                // Values are passed as lambdas so the top bar re-reads the observables and updates
                // when counts or the tab change.
                ProfileFollowListTopBar(
                    statusBarHeight = statusBarHeight,
                    currentTab = { currentTab },
                    followingTitle = { tabTitle(FollowListTab.FOLLOWING) },
                    fansTitle = { tabTitle(FollowListTab.FANS) },
                    animationTick = { topBarAnimationTick },
                    onBack = { onBack() },
                    onTabClick = { tab -> onTabClick(tab) }
                )

                View {
                    attr {
                        flex(1f)
                        // Padding pushes the lists below the top bar, which is drawn over the
                        // content at zIndex 10.
                        paddingTop(statusBarHeight + topBarHeight)
                    }

                    // 关注/粉丝两页用 PageList 左右切换，每页内部带下拉刷新和上滑加载更多。
                    PageList {
                        ref { pageListRef = it }
                        attr {
                            pageDirection(true)
                            pageItemWidth(pageViewWidth)
                            pageItemHeight(contentHeight)
                            // The start page follows currentTab as resolved in initFromPageData.
                            defaultPageIndex(FollowListTab.entries.indexOf(currentTab))
                            showScrollerIndicator(false)
                        }
                        event {
                            pageIndexDidChanged {
                                // Events without a JSON payload, or with an index outside the tab
                                // entries, are ignored; a swipe otherwise goes through the same
                                // steps as a tab tap except the scroll.
                                val index = (it as? JSONObject)?.optInt("index") ?: return@pageIndexDidChanged
                                val tab = FollowListTab.entries.getOrNull(index) ?: return@pageIndexDidChanged
                                updateCurrentTab(tab)
                                resetPullRefreshUi()
                                lifecycleScope.launch {
                                    ensureCurrentTabLoaded()
                                }
                            }
                        }

                        // One page per tab in entries order, which must match the index mapping
                        // used by onTabClick and pageIndexDidChanged.
                        for (tab in FollowListTab.entries) {
                            val state = stateFor(tab)
                            View {
                                attr {
                                    width(pageViewWidth)
                                    height(contentHeight)
                                }

                                Scroller {
                                    attr {
                                        flex(1f)
                                    }
                                    event {
                                        scroll {
                                            handleScrollerScroll(tab, it.offsetY, it.contentHeight, it.viewHeight)
                                        }
                                    }

                                    Refresh {
                                        // Each page registers its own Refresh ref so endRefresh
                                        // reaches the correct page.
                                        ref { bindRefreshRef(tab, it) }
                                        attr {
                                            height(56f)
                                            alignItemsCenter()
                                            justifyContentCenter()
                                        }
                                        event {
                                            refreshStateDidChange { refreshState ->
                                                this@ProfileFollowListPage.onPullRefreshStateChanged(tab, refreshState)
                                            }
                                            pullingPercentageChanged { progress ->
                                                this@ProfileFollowListPage.onPullRefreshProgressChanged(tab, progress)
                                            }
                                        }

                                        PullRefreshHeader(
                                            state = { this@ProfileFollowListPage.pullRefreshState },
                                            text = { this@ProfileFollowListPage.pullRefreshText },
                                            arrowRotation = { this@ProfileFollowListPage.pullRefreshArrowRotation },
                                            textColor = Color(0x80FFFFFF)
                                        )
                                    }

                                    View {
                                        attr {
                                            padding(32f, 16f, 32f, 16f)
                                        }

                                        // The branches are checked in order: loading with no rows,
                                        // then an error with no rows, then no rows at all, and
                                        // otherwise the rows. Once rows exist, loading and errors
                                        // never replace the list.
                                        vif({ state.isLoading && state.items.isEmpty() }) {
                                            ProfileFollowListStatus(
                                                text = "加载中...",
                                                textColor = 0x66FFFFFFL,
                                                minHeight = contentHeight
                                            )
                                        }
                                        velseif({ state.errorMessage != null && state.items.isEmpty() }) {
                                            ProfileFollowListError(
                                                message = state.errorMessage.orEmpty(),
                                                onRetry = { onRetryClick() }
                                            )
                                        }
                                        velseif({ state.items.isEmpty() }) {
                                            ProfileFollowListStatus(
                                                text = if (tab == FollowListTab.FOLLOWING) "暂未关注任何人 " else "暂无用户关注你",
                                                textColor = 0x66FFFFFFL,
                                                minHeight = contentHeight
                                            )
                                        }
                                        velse {
                                            vforIndex({ state.items }) { item, _, _ ->
                                                ProfileFollowListRow(
                                                    item = item,
                                                    tab = tab,
                                                    onRowClick = this@ProfileFollowListPage::onRowClick,
                                                    onActionClick = this@ProfileFollowListPage::onFollowActionClick
                                                )
                                            }
                                        }

                                        // Footer under the rows: a loading pill while the next
                                        // page loads, the end text when no page is left, and
                                        // otherwise a 24 high spacer.
                                        vif({ state.items.isNotEmpty() && state.isLoadingMore }) {
                                            ProfileFollowListLoadMore(
                                                isLoading = true
                                            )
                                        }
                                        velseif({ state.items.isNotEmpty() && !state.hasNext }) {
                                            ProfileFollowListLoadMoreEnd()
                                        }
                                        velseif({ state.items.isNotEmpty() && state.hasNext }) {
                                            View {
                                                attr { height(24f) }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Confirm passes index 1 to onUnfollowSheetAction, while dismiss and cancel both
                // just clear the pending row.
                ConfirmAlertDialog(
                    visible = { isUnfollowSheetVisible },
                    title = "确认不再关注该创作者",
                    message = "",
                    cancelText = "取消",
                    confirmText = "不再关注",
                    onDismiss = { dismissUnfollowSheet() },
                    onCancel = { dismissUnfollowSheet() },
                    onConfirm = { onUnfollowSheetAction(1) }
                )
            }
        }
    }
}

/**
 * The indicator's width and offset come from estimated text widths rather than measured layout, so
 * they move correctly as long as the titles use the same font as the estimate.
 */
internal fun ViewContainer<*, *>.ProfileFollowListTopBar(
    statusBarHeight: Float,
    currentTab: () -> FollowListTab,
    followingTitle: () -> String,
    fansTitle: () -> String,
    animationTick: () -> Any,
    onBack: () -> Unit,
    onTabClick: (FollowListTab) -> Unit,
) {
    View {
        attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            padding(statusBarHeight, 16f, 0f, 16f)
            zIndex(10)
        }
        View {
            attr {
                height(48f)
                justifyContentCenter()
                alignItemsCenter()
            }
            View {
                attr {
                    positionRelative()
                    flexDirectionRow()
                    alignItemsCenter()
                    // The row width is the estimated width of both titles plus the 32 gap,
                    // matching the marginLeft given to the second tab.
                    width(topBarTabsRowWidth(followingTitle(), fansTitle()))
                }
                View {
                    attr {
                        positionAbsolute()
                        bottom(0f)
                        // The bar starts 10 before the text and is 12 wider than it, so it extends
                        // 10 before the title and 2 after it.
                        left(-10f)
                        width(topBarIndicatorWidth(currentTab(), followingTitle(), fansTitle()))
                        height(2f)
                        backgroundColor(Color(0xCCFFFFFFL))
                        borderRadius(1f)
                        transform(Translate(0f, 0f, topBarIndicatorTranslateX(currentTab(), followingTitle()), 0f))
                        // The animation is tied to animationTick, so the key should change whenever
                        // the selected tab does.
                        animate(Animation.easeInOut(0.22f), animationTick())
                    }
                }
                // The index here only decides the margin, so this order must match the offsets
                // assumed by topBarIndicatorTranslateX.
                listOf(FollowListTab.FOLLOWING, FollowListTab.FANS).forEachIndexed { index, tab ->
                    View {
                        attr {
                            positionRelative()
                            height(48f)
                            alignItemsCenter()
                            justifyContentCenter()
                            if (index > 0) {
                                marginLeft(32f)
                            }
                        }
                        event {
                            click {
                                onTabClick(tab)
                            }
                        }
                        Text {
                            attr {
                                text(
                                    when (tab) {
                                        FollowListTab.FOLLOWING -> followingTitle()
                                        FollowListTab.FANS -> fansTitle()
                                    }
                                )
                                fontSize(17f)
                                lineHeight(23.8f)
                                if (currentTab() == tab) {
                                    fontWeightMedium()
                                }
                                // The selected tab is brighter and medium weight; both colours are
                                // white with different alpha.
                                color(Color((if (currentTab() == tab) 0xCCFFFFFF else 0x99FFFFFF).toLong()))
                            }
                        }
                    }
                }
            }
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    top(8f)
                    width(32f)
                    height(32f)
                    alignItemsCenter()
                    justifyContentCenter()
                }
                event {
                    click {
                        onBack()
                    }
                }
                Image {
                    attr {
                        width(24f)
                        height(24f)
                        src(ImageUri.commonAssets("asset_preview_back.png"))
                        resizeContain()
                    }
                }
            }
        }
    }
}

/**
 * Centered empty image plus text, used for both the loading and the empty state of a list page.
 */
internal fun ViewContainer<*, *>.ProfileFollowListStatus(
    text: String,
    textColor: Long,
    minHeight: Float,
) {
    View {
        attr {
            // Takes minHeight less 32 above and 32 below; below 64 the height goes negative.
            height(minHeight - 32f - 32f)
            alignItemsCenter()
            justifyContentCenter()
            paddingBottom(48f)
        }
        Image {
            attr {
                width(80f)
                height(80f)
                src(ImageUri.commonAssets("asset_home_empty.png"))
            }
        }
        Text {
            attr {
                marginTop(12f)
                text(text)
                fontSize(14f)
                lineHeight(20f)
                color(Color(textColor))
                textAlignCenter()
            }
        }
    }
}

/**
 * Error view with a retry button; a blank message shows the default failure text.
 */
internal fun ViewContainer<*, *>.ProfileFollowListError(
    message: String,
    onRetry: () -> Unit,
) {
    View {
        attr {
            padding(top = 84f, bottom = 32f)
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text(message.ifBlank { "加载失败，请稍后重试" })
                fontSize(14f)
                lineHeight(20f)
                color(Color(0x73FFFFFFL))
                textAlignCenter()
            }
        }
        View {
            attr {
                marginTop(16f)
                width(88f)
                height(32f)
                borderRadius(6f)
                backgroundColor(Color(0x12FFFFFFL))
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click {
                    onRetry()
                }
            }
            Text {
                attr {
                    text("重试")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color(0xCCFFFFFFL))
                }
            }
        }
    }
}

/**
 * For example "关注 12" is estimated at 58.5 and "粉丝 3" at 49, so the row is 58.5 + 32 + 49 = 139.5
 * wide.
 */
private fun topBarTabsRowWidth(followingText: String, fansText: String): Float {
    return estimatedTabTextWidth(followingText) + 32f + estimatedTabTextWidth(fansText)
}

/**
 * For FANS the indicator moves right by the following title's width plus the 32 gap, which is 90.5
 * for "关注 12".
 */
private fun topBarIndicatorTranslateX(tab: FollowListTab, followingText: String): Float {
    return when (tab) {
        FollowListTab.FOLLOWING -> 0f
        FollowListTab.FANS -> estimatedTabTextWidth(followingText) + 32f
    }
}

/**
 * The indicator is 12 wider than the selected title's estimate.
 */
private fun topBarIndicatorWidth(tab: FollowListTab, followingText: String, fansText: String): Float {
    val textWidth = when (tab) {
        FollowListTab.FOLLOWING -> estimatedTabTextWidth(followingText)
        FollowListTab.FANS -> estimatedTabTextWidth(fansText)
    }
    return textWidth + 12f
}

// Rough text width: CJK glyphs count wider than digits, spaces and other characters.
private fun estimatedTabTextWidth(raw: String): Float {
    // Each character adds a fixed width chosen by its class. The result is never below 34, which
    // also covers an empty title.
    var width = 0.0
    raw.forEach { char ->
        width += when {
            char == ' ' -> 5.5
            char.isDigit() -> 9.5
            // This range is the CJK Unified Ideographs block, so the Chinese tab labels count 17
            // each.
            char.code in 0x4E00..0x9FFF -> 17.0
            else -> 8.5
        }
    }
    return width.toFloat().coerceAtLeast(34f)
}

/**
 * Row with avatar, name and subtitle on the left, which opens the user's page, and a follow button
 * on the right with its own click handler. The button text and style come from buttonState for the
 * current followType.
 */
internal fun ViewContainer<*, *>.ProfileFollowListRow(
    item: ProfileFollowUserUiModel,
    tab: FollowListTab,
    onRowClick: (ProfileFollowUserUiModel) -> Unit,
    onActionClick: (ProfileFollowUserUiModel) -> Unit,
) {
    val buttonState = buttonState(item, tab)
    View {
        attr {
            minHeight(48f)
            flexDirectionRow()
            alignItemsCenter()
            marginBottom(32f)
        }
        View {
            attr {
                flex(1f)
                flexDirectionRow()
                alignItemsCenter()
                marginRight(16f)
            }
            event {
                click {
                    onRowClick(item)
                }
            }
            View {
                attr {
                    width(48f)
                    height(48f)
                    borderRadius(40f)
                    overflow(true)
                    backgroundColor(Color(0xFF313131L))
                    alignItemsCenter()
                    justifyContentCenter()
                }
                // Without an avatar URL, the first character of the display name is drawn in the
                // grey circle instead.
                if (item.avatar.isNotBlank()) {
                    Image {
                        attr {
                            width(48f)
                            height(48f)
                            src(item.avatar)
                            resizeCover()
                        }
                    }
                } else {
                    Text {
                        attr {
                            text(displayName(item).take(1))
                            fontSize(18f)
                            lineHeight(22f)
                            fontWeightMedium()
                            color(Color(0xE6FFFFFFL))
                        }
                    }
                }
            }
            View {
                attr {
                    flex(1f)
                    marginLeft(16f)
                    overflow(true)
                }
                Text {
                    attr {
                        text(displayName(item))
                        fontSize(15f)
                        lineHeight(21.75f)
                        fontWeightMedium()
                        color(Color(0xCCFFFFFFL))
                        lines(1)
                    }
                }
                Text {
                    attr {
                        marginTop(4f)
                        text(subtitle(item, tab))
                        fontSize(13f)
                        lineHeight(18.2f)
                        color(Color(0x80FFFFFFL))
                        lines(1)
                    }
                }
            }
        }
        View {
            attr {
                minWidth(52f)
                borderRadius(6f)
                // Active states, follow and follow back, get a white filled button with dark text;
                // the other states get a dim button.
                backgroundColor(Color(if (buttonState.active) 0xFFFFFFFFL else 0x12FFFFFFL))
                alignItemsCenter()
                justifyContentCenter()
                padding(5f, 8f, 5f, 8f)
            }
            event {
                click {
                    onActionClick(item)
                }
            }
            Text {
                attr {
                    text(buttonState.text)
                    fontSize(12f)
                    lineHeight(18f)
                    color(Color(if (buttonState.active) 0xFF111111L else 0x99FFFFFFL))
                    lines(1)
                }
            }
        }
    }
}

/**
 * Pill shown while the next page loads; passing false leaves it with no text.
 */
internal fun ViewContainer<*, *>.ProfileFollowListLoadMore(
    isLoading: Boolean,
) {
    View {
        attr {
            marginTop(20f)
            marginBottom(24f)
            alignItemsCenter()
            justifyContentCenter()
        }
        View {
            attr {
                width(112f)
                height(34f)
                borderRadius(17f)
                backgroundColor(Color(0x12FFFFFFL))
                alignItemsCenter()
                justifyContentCenter()
                opacity(0.7f)
            }
            Text {
                attr {
                    text(if (isLoading) "加载中..." else "")
                    fontSize(13f)
                    lineHeight(18f)
                    color(Color(0xCCFFFFFFL))
                }
            }
        }
    }
}

/**
 * End-of-list footer shown when rows exist and no further page is reported.
 */
internal fun ViewContainer<*, *>.ProfileFollowListLoadMoreEnd() {
    View {
        attr {
            marginTop(20f)
            marginBottom(24f)
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text("暂时没有更多了")
                fontSize(12f)
                lineHeight(17f)
                color(Color(0x80FFFFFFL))
            }
        }
    }
}

/**
 * A blank nickname falls back to the last 8 characters of the account id, so "abc123456789" gives
 * "用户_23456789". A blank id gives the unknown-user label.
 */
private fun displayName(model: ProfileFollowUserUiModel): String {
    return model.nickName.ifBlank {
        val suffix = model.accountId.takeLast(8).takeIf { it.isNotBlank() }
        if (suffix != null) "用户_$suffix" else "未知用户"
    }
}

/**
 * A non-blank description always wins. Otherwise the follow relation picks the text, and with no
 * relation the FOLLOWING tab shows "not followed" and the fans tab shows "fan".
 */
private fun subtitle(model: ProfileFollowUserUiModel, tab: FollowListTab): String {
    return model.description.ifBlank {
        when {
            isMutualFollow(model) -> "互相关注"
            isFollowedByOther(model) -> "关注了你"
            isFollowingOnly(model) -> "已关注"
            tab == FollowListTab.FOLLOWING -> "未关注"
            else -> "粉丝"
        }
    }
}

/**
 * Mutual is checked first, then followed-by-other, then following-only; any other followType,
 * including unknown codes, gives the active follow button.
 */
private fun buttonState(
    model: ProfileFollowUserUiModel,
    tab: FollowListTab,
): FollowRowButtonState {
    if (isMutualFollow(model)) {
        return FollowRowButtonState("互相关注", false)
    }
    if (isFollowedByOther(model)) {
        return FollowRowButtonState("回关", true)
    }
    if (isFollowingOnly(model)) {
        return FollowRowButtonState("已关注", false)
    }
    return FollowRowButtonState("关注", true)
}

/**
 * followType may come as a numeric code or as an enum-style name; both forms are accepted, and the
 * names are compared ignoring case.
 */
private fun isMutualFollow(model: ProfileFollowUserUiModel): Boolean {
    return model.followType == "3" || model.followType.equals("FOLLOW_TYPE_MUTUAL", ignoreCase = true)
}

private fun isFollowedByOther(model: ProfileFollowUserUiModel): Boolean {
    return model.followType == "2" || model.followType.equals("FOLLOW_TYPE_FOLLOWED", ignoreCase = true)
}

private fun isFollowingOnly(model: ProfileFollowUserUiModel): Boolean {
    return model.followType == "1" || model.followType == "FOLLOW_TYPE_FOLLOWING" ||
        model.followType.equals("FOLLOW_TYPE_FOLLOWING", ignoreCase = true)
}

/**
 * True when the current user already follows the row's account, one-way or mutually, so that the
 * tap means unfollow and needs confirmation.
 */
internal fun shouldShowUnfollowSheet(model: ProfileFollowUserUiModel): Boolean {
    return isFollowingOnly(model) || isMutualFollow(model)
}

/**
 * Following someone who already follows back gives mutual "3", for example "2" becomes "3"; any
 * other type becomes following-only "1".
 */
internal fun nextFollowTypeAfterFollow(model: ProfileFollowUserUiModel): String {
    return if (isFollowedByOther(model)) "3" else "1"
}

/**
 * Unfollowing a mutual row leaves followed-by-other "2"; any other type becomes "0", which none of
 * the relation checks above match.
 */
internal fun nextFollowTypeAfterUnfollow(model: ProfileFollowUserUiModel): String {
    return if (isMutualFollow(model)) "2" else "0"
}
