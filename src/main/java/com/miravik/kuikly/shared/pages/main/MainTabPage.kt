/*
 * Hosts a three-page main screen: the pages sit side by side in a PageList that only moves by
 * code, and a bottom tab bar is drawn over it; the third page renders the inherited asset home
 * body. Every tab change goes through selectTab, which updates the observable selectedTab and
 * keeps MainTabTapCoordinator in step. It fires leave and enter reports and controller callbacks
 * only while the page is visible, and has requestPageListScroll move the list, retrying until the
 * list view exists. Bar taps first pass ensureTabSelectable, which keeps the asset tab behind
 * login; the coordinator's result then picks between switching and acting on the current tab. The
 * creation page builds home entry cards from banner config fetched at creation, and each
 * generation or redraw entry goes through a shared login check with a 500 ms click cooldown.
 */
package com.miravik.kuikly.shared.pages.main

import com.miravik.kuikly.shared.api.createApiClient
import com.miravik.kuikly.shared.base.BridgeModule
import com.miravik.kuikly.shared.components.common.PreviewHighlightButtonBackgroundOverlay
import com.miravik.kuikly.shared.components.inspiration.ActivitySection
import com.miravik.kuikly.shared.components.inspiration.inspirationList.InspirationTabPager
import com.miravik.kuikly.shared.components.inspiration.inspirationList.InspirationTabPagerView
import com.miravik.kuikly.shared.components.tracking.AppEventTracker
import com.miravik.kuikly.shared.featureflag.currentTimeMillis
import com.miravik.kuikly.shared.model.ActivitySection
import com.miravik.kuikly.shared.model.GenerationPageData
import com.miravik.kuikly.shared.pages.asset.AssetHomePage
import com.miravik.kuikly.shared.pages.home.HomeConfigRepository
import com.miravik.kuikly.shared.pages.home.HomeMultiBannerConfig
import com.miravik.kuikly.shared.repository.ActivityConfigRepository
import com.miravik.kuikly.shared.utils.UserInfoHelper
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.coroutines.delay
import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vfor
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListAttr
import com.tencent.kuikly.core.views.PageListEvent
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import kotlinx.serialization.json.Json

/**
 * Waits between the scroll retries made after the first two attempts fail. They are counted from
 * the previous retry, so the retries land about 80, 260, 620 and 1320 ms after the request.
 */
internal val MAIN_TAB_PAGE_SCROLL_RETRY_DELAYS_MS = intArrayOf(80, 180, 360, 700)

class MainTabPage : AssetHomePage() {
    // Resolved on first use and cast without a check, so the module registered under this name
    // must be a BridgeModule.
    private val bridge: BridgeModule by lazy { acquireModule("HRBridgeModule") as BridgeModule }
    private val router: RouterModule by lazy { acquireModule("KRRouterModule") as RouterModule }
    // Used here only to encode GenerationPageData for router parameters.
    private val json = Json { ignoreUnknownKeys = true }

    private val activityRepository by lazy { ActivityConfigRepository(createApiClient()) }
    private val homeConfigRepository by lazy { HomeConfigRepository(createApiClient()) }

    // Observable, so the tab bar's icons, label colors and weights, read inside attr blocks,
    // follow it. Change it only through selectTab, so that reports, controller callbacks and the
    // coordinator stay in step.
    internal var selectedTab by observable(MainTabKey.CREATION)
    // Counts logo taps toward opening the demo page. It has no time window and is reset only when
    // it reaches 6.
    private var demoTapCount = 0
    private val tapCoordinator = MainTabTapCoordinator()
    // True between pageDidAppear and pageDidDisappear. selectTab reads it to send enter/leave
    // reports and onSelected/onDeselected calls only while visible, which keeps each enter paired
    // with a leave.
    private var mainPageVisible = false
    // Set when the launch asked for the asset tab without a login. The login prompt waits until
    // the page appears, and the flag is then cleared so it fires once.
    private var promptAssetLoginOnAppear = false
    // Filled by ref callbacks during rendering and null before that. A null ref is why scrolling
    // may need retries and why the controllers fall back to no-ops.
    private var pageListRef: ViewRef<PageListView<PageListAttr, PageListEvent>>? = null
    private var inspirationPagerRef: ViewRef<InspirationTabPagerView>? = null
    private var creationPagerRef: ViewRef<InspirationTabPagerView>? = null
    // Each scroll request takes the next version. The completed version records the last one that
    // actually scrolled, so pending retries for older or finished requests stop.
    private var tabScrollRequestVersion = 0
    private var completedTabScrollRequestVersion = 0

    // Filled by fetchInspirationActivities; null means the section is absent and is skipped when
    // rendering.
    private var activitySectionOne: ActivitySection? by observable(null)
    private var activitySectionTwo: ActivitySection? by observable(null)
    // Starts with the two default cards from init and is replaced only by a non-empty, error-free
    // fetch result.
    private val multiBanners by observableList<HomeMultiBannerConfig>()

    // The defaults set only a description and a type, so until the fetch returns the cards open
    // image or video generation by type.
    init {
        multiBanners.add(HomeMultiBannerConfig(description = "全场景图片营销创意", type = "image"))
        multiBanners.add(HomeMultiBannerConfig(description = "全场景视频营销创意", type = "video"))
    }

    override fun created() {
        super.created()
        // An asset launch without login falls back to CREATION here, and the login prompt is
        // deferred until the page appears.
        selectedTab = resolveLaunchTargetTab()
        // Seeds the coordinator with the launch tab, so the first bar tap is judged against the
        // tab actually shown.
        tapCoordinator.programmaticSelect(selectedTab)
        // The PageList is not built yet at this point, so this usually goes down the retry path of
        // requestPageListScroll.
        requestPageListScroll(selectedTab, false)
        fetchInspirationActivities()
        fetchHomeBanners()
        // Gives the inherited asset content no bottom overlay and a viewport equal to one page's
        // height, which already excludes the tab bar.
        setAssetBottomOverlayHeight(0f)
        setAssetViewportHeight(mainContentHeight())
        // The launch parameters are forwarded as an asset_home_navigate event only when the asset
        // tab is the one shown, so a login fallback to CREATION does not forward them.
        if (selectedTab == MainTabKey.ASSET) {
            vm.onReceivePagerEvent("asset_home_navigate", pageData.params)
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        mainPageVisible = true
        // Enter callbacks run only after mainPageVisible is set. pageDidDisappear undoes them in
        // reverse order: leave report, deselect, then clear the flag.
        controllerFor(selectedTab).onSelected()
        reportSelectedTabEnter()
        promptAssetLoginIfNeeded()
    }

    override fun pageDidDisappear() {
        // These run before mainPageVisible is cleared, matching the enter calls made while the
        // page was visible.
        reportSelectedTabLeave()
        controllerFor(selectedTab).onDeselected()
        mainPageVisible = false
        super.pageDidDisappear()
    }

    override fun onReceivePagerEvent(pagerEvent: String, eventData: JSONObject) {
        when (pagerEvent) {
            "main_tab_navigate" -> {
                // "tab" wins over "targetFragment", and CREATION's key is the default when neither
                // is present.
                val key = MainTabKey.fromKey(
                    eventData.optString(
                        "tab",
                        eventData.optString("targetFragment", MainTabKey.CREATION.key)
                    )
                )
                // A blocked asset request has already started login, so the event ends here and
                // the asset navigation is not forwarded.
                if (!ensureTabSelectable(key)) {
                    return
                }
                // notifyCoordinator is true because this switch did not come from a tap, so the
                // coordinator must learn the new tab.
                selectTab(key, false, true)
                if (key == MainTabKey.ASSET) {
                    vm.onReceivePagerEvent("asset_home_navigate", eventData)
                }
            }
            else -> super.onReceivePagerEvent(pagerEvent, eventData)
        }
    }

    override fun body(): ViewBuilder {
        // The inherited body is captured once here and placed inside the third page, so the asset
        // content lives only in that page.
        val baseBody = super.body()
        return {
            attr {
                flexDirectionColumn()
                backgroundColor(Color.WHITE)
            }

            // One value serves as the height of the list and of each page. It leaves out the tab
            // bar, so content is not hidden under it.
            val mainHeight = mainContentHeight()
            // The page index is taken as MainTabKey.ordinal in both directions, so the order of
            // the three page views below must match MainTabKey.entries.
            PageList {
                ref {
                    pageListRef = it
                }
                attr {
                    width(pageData.pageViewWidth)
                    height(mainHeight)
                    pageDirection(true)
                    pageItemWidth(pageData.pageViewWidth)
                    pageItemHeight(mainHeight)
                    showScrollerIndicator(false)
                    // User swiping is off, so pages change only through scrollToPageIndex in
                    // attemptPageListScroll.
                    scrollEnable(false)
                    bouncesEnable(false)
                }
                event {
                    scrollEnd { event ->
                        val index = event.offsetX.let { offsetX ->
                            val screenWidth = pageData.pageViewWidth
                            // Rounds to the nearest page. With a width of 375 and offsetX 760,
                            // 760/375 + 0.5 ≈ 2.53 gives page 2, and the coerce keeps any
                            // overshoot inside the entry range.
                            val proposedIndex = (offsetX / screenWidth + 0.5f).toInt()
                            proposedIndex.coerceIn(0, MainTabKey.entries.lastIndex)
                        }
                        val tab = MainTabKey.entries[index]
                        // A scroll that settles on the already selected tab, such as one requested
                        // by selectTab, does not call selectTab again.
                        if (tab != selectedTab) {
                            selectTab(tab, false, true)
                        }
                    }
                }

                // Page 0, the inspiration pager.
                View {
                    attr {
                        width(pageData.pageViewWidth)
                        height(mainHeight)
                    }
                    renderInspirationContent(this)
                }

                View {
                    attr {
                        width(pageData.pageViewWidth)
                        height(mainHeight)
                    }
                    renderCreationContent(this)
                }

                // Page 2, hosting the inherited asset body; overflow clips it to the page bounds.
                View {
                    attr {
                        width(pageData.pageViewWidth)
                        height(mainHeight)
                        overflow(true)
                    }
                    baseBody(this)
                }
            }
            // Added after the PageList and positioned absolutely, so it overlays the bottom of the
            // screen rather than taking part in the column layout.
            renderBottomTabBar(this)
        }
    }

    // The pager pads its own content by the status bar height and marks itself selected only when
    // inspiration was the tab at render time. Later selection changes reach it through
    // controllerFor.
    private fun renderInspirationContent(container: ViewContainer<*, *>) {
        container.InspirationTabPager {
            ref { inspirationPagerRef = it }
            attr {
                flex(1f)
                contentTopPadding = pageData.statusBarHeight
                hoverPaddingTop = pageData.statusBarHeight
                containerHeight = mainContentHeight()
                reserveBottomSafeArea = false
                showHotAssetsTab = true
                // Only the launch tab's pager starts selected; after that, onMainTabSelected and
                // onMainTabDeselected calls drive it.
                mainTabInitiallySelected = selectedTab == MainTabKey.INSPIRATION
                bridgeModule = bridge
                shakeEnabled = true
                shakeHintStorageKey = "SHAKE"
                inspirationTopView = {
                    renderInspirationActivityTop(this)
                }
            }
        }
    }

    // Unlike the inspiration page, a separate spacer here takes the status bar height and the
    // pager's top padding is zero. The pager's header carries the title, hero cards and
    // sub-entries.
    private fun renderCreationContent(container: ViewContainer<*, *>) {
        container.View {
            attr {
                height(pageData.statusBarHeight)
            }
        }
        container.InspirationTabPager {
            ref { creationPagerRef = it }
            attr {
                flex(1f)
                contentTopPadding = 0f
                hoverPaddingTop = pageData.statusBarHeight
                containerHeight = mainContentHeight()
                reserveBottomSafeArea = false
                showHotAssetsTab = false
                mainTabInitiallySelected = selectedTab == MainTabKey.CREATION
                bridgeModule = bridge
                shakeEnabled = true
                shakeHintStorageKey = "SHAKE"
                inspirationTopView = {
                    renderHomeTitle(this)
                    renderHomeHeroEntries(this)
                    renderHomeSubEntries(this)
                }
            }
        }
    }

    // Height is the bottom padding plus 54, so the bar grows with the bottom safe-area inset.
    private fun renderBottomTabBar(container: ViewContainer<*, *>) {
        container.View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                bottom(0f)
                height(mainTabBarHeight())
                backgroundColor(Color(30, 30, 30, 0.9f))
                zIndex(100)
            }
            View {
                attr {
                    height(mainTabBarHeight())
                    padding(top = 10f, bottom = mainTabBarBottomPadding())
                    flexDirectionRow()
                    alignItemsCenter()
                }
                // One equal-width cell per MainTabKey entry, so adding an entry adds a cell
                // without further layout changes here.
                MainTabKey.entries.forEach { tab ->
                    View {
                        attr {
                            flex(1f)
                            height(44f)
                            alignItemsCenter()
                            justifyContentCenter()
                        }
                        event {
                            click {
                                onBottomTabClick(tab)
                            }
                        }
                        Image {
                            attr {
                                size(24f, 24f)
                                // Icon and label style are read from selectedTab inside attr, so
                                // they update when the observable changes.
                                src(ImageUri.commonAssets(tabIcon(tab, selectedTab == tab)))
                                resizeContain()
                            }
                        }
                        Text {
                            attr {
                                text(tab.label)
                                marginTop(2f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(if (selectedTab == tab) Color.WHITE else Color(0x99FFFFFFL))
                                if (selectedTab == tab) {
                                    fontWeightMedium()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The asset tab without login stops here after the login prompt. Otherwise the coordinator's
    // verdict decides: Switched moves to the tapped tab, Activated runs the current tab's action,
    // and FirstTap does nothing.
    private fun onBottomTabClick(key: MainTabKey) {
        if (!ensureTabSelectable(key)) return
        // notifyCoordinator is false for Switched because the coordinator produced that result
        // from this same tap.
        when (tapCoordinator.onTap(key, currentTimeMillis())) {
            is MainTabTapResult.Switched -> selectTab(key, false, false)
            is MainTabTapResult.Activated -> activateCurrentTabAction(key)
            MainTabTapResult.FirstTap -> Unit
        }
    }

    // Passes the three launch parameters in this order to fromLaunchParams, which picks the tab.
    private fun launchTargetTab(): MainTabKey {
        return MainTabKey.fromLaunchParams(
            pageData.params.optString("initialTab"),
            pageData.params.optString("tab"),
            pageData.params.optString("targetFragment")
        )
    }

    private fun resolveLaunchTargetTab(): MainTabKey {
        val requestedTab = launchTargetTab()
        // Returning CREATION keeps the asset page unshown without login, and the flag defers the
        // login prompt to pageDidAppear.
        if (requestedTab == MainTabKey.ASSET && !isAssetTabLoginAllowed()) {
            promptAssetLoginOnAppear = true
            return MainTabKey.CREATION
        }
        return requestedTab
    }

    // Non-asset tabs always pass, and the asset tab passes only when logged in. A blocked tap
    // clears the tap sequence so it does not count toward a later result, and then starts login.
    private fun ensureTabSelectable(key: MainTabKey): Boolean {
        if (key != MainTabKey.ASSET || isAssetTabLoginAllowed()) {
            return true
        }
        tapCoordinator.resetTapSequence()
        bridge.login(null)
        return false
    }

    // Runs on every appear but acts only once, because the flag is cleared before the login
    // prompt.
    private fun promptAssetLoginIfNeeded() {
        if (!promptAssetLoginOnAppear) return
        promptAssetLoginOnAppear = false
        tapCoordinator.resetTapSequence()
        bridge.login(null)
    }

    private fun isAssetTabLoginAllowed(): Boolean {
        return bridge.isLoggedIn()
    }

    // Returning false pairs with the asset controller in controllerFor, which switches the asset
    // content's selected state from this page's tab changes.
    override fun assetContentFollowsPagerLifecycle(): Boolean {
        return false
    }

    // Reselecting the current tab does not send reports or controller callbacks; it only resyncs
    // the coordinator and scrolls again, in case an earlier scroll never landed.
    private fun selectTab(key: MainTabKey, animated: Boolean, notifyCoordinator: Boolean) {
        // This branch exits early, so reports and controller calls never fire twice for the same
        // tab.
        if (selectedTab == key) {
            if (notifyCoordinator) {
                tapCoordinator.programmaticSelect(key)
            }
            requestPageListScroll(key, animated)
            return
        }

        // The old tab is deselected before selectedTab changes, because controllerFor and
        // reportSelectedTabEnter read the current value.
        if (mainPageVisible) {
            reportSelectedTabLeave()
            controllerFor(selectedTab).onDeselected()
        }
        selectedTab = key
        if (notifyCoordinator) {
            tapCoordinator.programmaticSelect(key)
        }
        requestPageListScroll(key, animated)
        if (mainPageVisible) {
            controllerFor(key).onSelected()
            reportSelectedTabEnter()
        }
    }

    // Tries once right away; if the list view is missing, it tries again on a zero timeout and
    // then along MAIN_TAB_PAGE_SCROLL_RETRY_DELAYS_MS until one attempt reports done.
    internal fun requestPageListScroll(key: MainTabKey, animated: Boolean) {
        // A newer request makes the pending retries of older ones return true at once, so only the
        // latest target is ever scrolled to.
        tabScrollRequestVersion += 1
        val requestVersion = tabScrollRequestVersion

        if (attemptPageListScroll(key, animated, requestVersion)) {
            return
        }

        // The timeout and the coroutine run side by side. completedTabScrollRequestVersion makes
        // whichever attempt comes later stop without scrolling again.
        setTimeout(pagerId, 0) {
            attemptPageListScroll(key, animated, requestVersion)
        }
        // Tied to lifecycleScope, so pending retries end with the page. If every attempt fails,
        // the loop ends after the last wait with no further scroll.
        lifecycleScope.launch {
            for (index in MAIN_TAB_PAGE_SCROLL_RETRY_DELAYS_MS.indices) {
                val delayMs = MAIN_TAB_PAGE_SCROLL_RETRY_DELAYS_MS[index]
                delay(delayMs)
                if (attemptPageListScroll(key, animated, requestVersion)) {
                    break
                }
            }
        }
    }

    // A true result means "stop retrying"; it does not mean a scroll happened. Only a successful
    // scrollToPageIndex records the version as completed.
    private fun attemptPageListScroll(
        key: MainTabKey,
        animated: Boolean,
        requestVersion: Int
    ): Boolean {
        // A newer request has taken over.
        if (requestVersion != tabScrollRequestVersion) {
            return true
        }
        // An earlier path, the timeout or a retry, has already scrolled for this request.
        if (requestVersion <= completedTabScrollRequestVersion) {
            return true
        }
        // The selection moved on before this attempt ran, so scrolling to the old key would undo
        // it.
        if (selectedTab != key) {
            return true
        }

        val pageListView = pageListRef?.view
        // A missing view or a false result from scrollToPageIndex both count as failure, so the
        // caller keeps retrying.
        val scrolled = pageListView?.scrollToPageIndex(key.ordinal, animated) == true
        if (scrolled) {
            completedTabScrollRequestVersion = requestVersion
        }
        return scrolled
    }

    // Acts on a repeated tap: a list already at the top is refreshed, otherwise it is scrolled to
    // the top with animation. The asset tab asks for pull-animation feedback and the others for
    // silent feedback.
    private fun activateCurrentTabAction(key: MainTabKey) {
        val controller = controllerFor(key)
        // When the pager ref is null, isAtTop is true and refresh does nothing, so a tap before
        // rendering has no effect.
        if (controller.isAtTop()) {
            controller.refresh(
                if (key == MainTabKey.ASSET) {
                    MainTabRefreshFeedback.PULL_ANIMATION
                } else {
                    MainTabRefreshFeedback.SILENT
                }
            )
        } else {
            controller.scrollToTop(true)
        }
    }

    // A new stateless adapter is built on each call; it only forwards to the current pager refs or
    // to the inherited asset methods, so calling it repeatedly is cheap and keeps no state.
    private fun controllerFor(key: MainTabKey): MainTabContentController {
        return when (key) {
            MainTabKey.INSPIRATION -> object : MainTabContentController {
                override fun isAtTop(): Boolean {
                    // The inspiration and creation adapters ignore the feedback argument, and the
                    // asset adapter always refreshes with the pull animation whatever it is given.
                    return inspirationPagerRef?.view?.isAtAbsoluteTop() ?: true
                }

                override fun scrollToTop(animated: Boolean) {
                    inspirationPagerRef?.view?.scrollToAbsoluteTop(animated)
                }

                override fun refresh(feedback: MainTabRefreshFeedback) {
                    inspirationPagerRef?.view?.refreshCurrentVisibleFeed()
                }

                override fun onSelected() {
                    inspirationPagerRef?.view?.onMainTabSelected()
                }

                override fun onDeselected() {
                    inspirationPagerRef?.view?.onMainTabDeselected()
                }
            }

            MainTabKey.CREATION -> object : MainTabContentController {
                override fun isAtTop(): Boolean {
                    return creationPagerRef?.view?.isAtAbsoluteTop() ?: true
                }

                override fun scrollToTop(animated: Boolean) {
                    creationPagerRef?.view?.scrollToAbsoluteTop(animated)
                }

                override fun refresh(feedback: MainTabRefreshFeedback) {
                    creationPagerRef?.view?.refreshCurrentVisibleFeed()
                }

                override fun onSelected() {
                    creationPagerRef?.view?.onMainTabSelected()
                }

                override fun onDeselected() {
                    creationPagerRef?.view?.onMainTabDeselected()
                }
            }

            MainTabKey.ASSET -> object : MainTabContentController {
                override fun isAtTop(): Boolean {
                    return isAssetContentAtTop()
                }

                override fun scrollToTop(animated: Boolean) {
                    scrollAssetContentToTop(animated)
                }

                override fun refresh(feedback: MainTabRefreshFeedback) {
                    refreshAssetContentWithPullAnimation()
                }

                override fun onSelected() {
                    setAssetContentSelected(true)
                }

                override fun onDeselected() {
                    setAssetContentSelected(false)
                }
            }
        }
    }

    // The padding is the bottom safe-area inset, but at least 34. An inset of 0 gives 34 and an
    // inset of 48 gives 48.
    private fun mainTabBarBottomPadding(): Float {
        val safeBottom = pageData.safeAreaInsets.bottom
        return safeBottom.coerceAtLeast(34f)
    }

    // With an inset of 0 the bar is 34 + 54 = 88 tall.
    private fun mainTabBarHeight(): Float {
        return mainTabBarBottomPadding() + 54f
    }

    // A page of height 812 with an 88 tall bar leaves 724; the floor of 1 keeps the height
    // positive on a very small page.
    private fun mainContentHeight(): Float {
        return (pageData.pageViewHeight - mainTabBarHeight()).coerceAtLeast(1f)
    }

    // Paths are relative to the common assets, through ImageUri.commonAssets.
    private fun tabIcon(key: MainTabKey, selected: Boolean): String {
        return when (key) {
            MainTabKey.INSPIRATION ->
                if (selected) "main_tab/inspiration_selected.png" else "main_tab/inspiration_unselected.png"
            MainTabKey.CREATION ->
                if (selected) "main_tab/creation_selected.png" else "main_tab/creation_unselected.png"
            MainTabKey.ASSET ->
                if (selected) "main_tab/asset_selected.png" else "main_tab/asset_unselected.png"
        }
    }

    // Reads selectedTab at call time, so selectTab calls this only after updating it.
    private fun reportSelectedTabEnter() {
        bridge.reportMainTabPageEnter(pvPageName(selectedTab))
    }

    private fun reportSelectedTabLeave() {
        bridge.reportMainTabPageLeave()
    }

    // The page name sent with each enter report for the tab.
    private fun pvPageName(key: MainTabKey): String {
        return when (key) {
            MainTabKey.INSPIRATION -> "inspiration_list"
            MainTabKey.CREATION -> "home_page"
            MainTabKey.ASSET -> "asset_home"
        }
    }

    // ==================== 活动列表 ====================

    private fun fetchInspirationActivities() {
        // Both sections are overwritten on each result, and a null clears that section from the
        // header.
        activityRepository.getActivitySections { result ->
            activitySectionOne = result.sectionOne
            activitySectionTwo = result.sectionTwo
        }
    }

    private fun renderInspirationActivityTop(container: ViewContainer<*, *>) {
        // Rebuilds the block whenever either section changes.
        container.vbind({ Pair(activitySectionOne, activitySectionTwo) }) {
            View {
                attr { flexDirectionColumn() }
                // Rows are numbered by position among the present sections. If the first section
                // is null, the second is rendered with sectionRow 1.
                val sections = listOfNotNull(activitySectionOne, activitySectionTwo)
                sections.forEachIndexed { index, section ->
                    ActivitySection {
                        attr {
                            this.section = section
                            this.sectionRow = index + 1
                            this.bridgeModule = bridge
                        }
                    }
                }
            }
        }
    }

    // ==================== 首页功能 ====================

    private fun fetchHomeBanners() {
        // A failed or empty fetch keeps the cards already shown, either the init defaults or an
        // earlier result.
        homeConfigRepository.getMultiBanners { result ->
            if (result.errorMessage == null && result.banners.isNotEmpty()) {
                multiBanners.clear()
                multiBanners.addAll(result.banners)
            }
        }
    }

    private fun renderHomeTitle(container: ViewContainer<*, *>) {
        container.View {
            attr {
                height(60f)
                paddingLeft(16f)
                paddingRight(16f)
                paddingBottom(12f)
                justifyContentCenter()
            }
            // 点击 Logo 累计 6 次打开 Demo 页面
            event {
                click {
                    // The sixth tap resets the count and opens the demo page, so each further six
                    // taps open it again.
                    demoTapCount++
                    if (demoTapCount >= 6) {
                        demoTapCount = 0
                        bridge.openDemoPage()
                    }
                }
            }
            Image {
                attr {
                    width(120f)
                    height(48f)
                    src(ImageUri.commonAssets("home_brand_logo_text.png"))
                }
            }
        }
    }

    // Two square cards with 20 of side padding and an 8 gap. A width of 375 gives (375 - 40 - 8) /
    // 2 = 163.5 per card.
    private fun renderHomeHeroEntries(container: ViewContainer<*, *>) {
        val cardWidth = (pageData.pageViewWidth - 20f * 2 - 8f) / 2f
        container.View {
            attr {
                flexDirectionRow()
                justifyContentSpaceBetween()
                paddingLeft(20f)
                paddingRight(20f)
            }
            // Keeps one card per banner in step with the observable list when it is cleared and
            // refilled.
            vfor({ multiBanners }) { banner ->
                renderHomeHeroCard(
                    this,
                    cardWidth,
                    banner.description,
                    "",
                    banner.url
                ) {
                    // Only the "image" and "video" types open a page; a banner of any other type
                    // does nothing on tap.
                    when (banner.type) {
                        "image" -> openImageGeneration()
                        "video" -> openVideoGeneration()
                    }
                }
            }
        }
    }

    // The card is square, using size for both sides. A blank backgroundImage falls back to a dark
    // fill, and the gradient darkens only the top 55% so the title stays readable.
    internal fun renderHomeHeroCard(
        container: ViewContainer<*, *>,
        size: Float,
        title: String,
        subtitle: String,
        backgroundImage: String,
        onClick: () -> Unit
    ) {
        container.View {
            attr {
                width(size)
                height(size)
                borderRadius(16f)
                overflow(true)
            }
            event {
                click { onClick() }
            }
            // 背景
            View {
                attr {
                    positionAbsolute()
                    left(0f); right(0f); top(0f); bottom(0f)
                    // Blank here includes whitespace-only URLs, which also fall back to the dark
                    // fill.
                    if (backgroundImage.isNotBlank()) {
                        backgroundImage(backgroundImage) {
                            resizeCover()
                        }
                    } else {
                        backgroundColor(Color(0xFF1A1A1AL))
                    }
                }
            }
            // 渐变遮罩 + 文字
            View {
                attr {
                    positionAbsolute()
                    left(0f); right(0f); top(0f); bottom(0f)
                    // Fades from half-opaque black at the top to clear at 55% of the height.
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(Color(0, 0, 0, 0.5f), 0f),
                        ColorStop(Color(0, 0, 0, 0f), 0.55f),
                    )
                    padding(20f, 20f, 16f, 8f)
                    flexDirectionColumn()
                    justifyContentSpaceBetween()
                }
                View {
                    Text {
                        attr {
                            text(title)
                            fontSize(22f)
                            fontWeightMedium()
                            color(Color.WHITE)
                        }
                    }
                    Text {
                        attr {
                            text(subtitle)
                            fontSize(13f)
                            marginTop(6f)
                            color(Color(0xCCFFFFFFL))
                        }
                    }
                }
                View {
                    attr {
                        width(52f)
                        height(28f)
                        borderRadius(6f)
                        backgroundColor(Color.WHITE)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    Text {
                        attr {
                            text("去创作")
                            fontSize(12f)
                            fontWeightMedium()
                            color(Color(0xFF111111L))
                        }
                    }
                }
            }
        }
    }

    private fun renderHomeSubEntries(container: ViewContainer<*, *>) {
        // Three cards with 20 of side padding, leaving 16 for the two gaps. A width of 375 gives
        // (375 - 40 - 16) / 3 ≈ 106.3 per card.
        val cardWidth = (pageData.pageViewWidth - 20f * 2 - 16f) / 3f
        container.View {
            attr {
                flexDirectionRow()
                justifyContentSpaceBetween()
                paddingLeft(20f)
                paddingRight(20f)
                marginTop(8f)
                marginBottom(24f)
            }
            renderHomeSubCard(this, cardWidth, "九图生成", "home_entry_nine_grid_icon.png") { openNineGridGeneration() }
            renderHomeSubCard(this, cardWidth, "海报生成", "home_entry_poster_icon.png") { openPosterGeneration() }
            renderHomeSubCard(this, cardWidth, "局部修改", "home_entry_local_edit_icon.png") { openRedraw() }
        }
    }

    // The card is a fixed 82 tall; the highlight overlay is sized to the same width, height and
    // corner radius so it covers the card exactly.
    private fun renderHomeSubCard(
        container: ViewContainer<*, *>,
        cardWidth: Float,
        title: String,
        icon: String,
        onClick: () -> Unit
    ) {
        container.View {
            attr {
                width(cardWidth)
                height(82f)
                borderRadius(16f)
                alignItemsCenter()
                justifyContentCenter()
            }
            event {
                click { onClick() }
            }
            PreviewHighlightButtonBackgroundOverlay(
                cardWidth,
                82f,
                16f,
                Color(0xFFFFFFL, 0.07f)
            )
            Image {
                attr {
                    size(18f, 18f)
                    src(ImageUri.commonAssets(icon))
                }
            }
            Text {
                attr {
                    text(title)
                    marginTop(8f)
                    fontSize(13f)
                    color(Color(0xCCFFFFFFL))
                }
            }
        }
    }

    // ==================== 导航 ====================

    private var homeClickCooldown = false

    // homeClickCooldown is set before the coroutine starts, so further taps are dropped while
    // login is checked. It is cleared 500 ms after the check, whether or not the action ran.
    private fun withLoginAndDebounce(action: () -> Unit) {
        if (homeClickCooldown) return
        homeClickCooldown = true
        lifecycleScope.launch {
            val loggedIn = UserInfoHelper.ensureLoggedIn(
                bridge,
                "",
                needLoginFallback = "请先登录后再继续",
            )
            // When login is not confirmed the action is skipped, but the cooldown still runs its
            // full 500 ms.
            if (loggedIn) action()
            delay(500)
            homeClickCooldown = false
        }
    }

    // The data is encoded to a JSON string and parsed back into a JSONObject, because the router
    // takes its parameters in that form.
    private fun openGeneration(data: GenerationPageData) {
        withLoginAndDebounce {
            router.openPage(
                "creation_generation_page",
                JSONObject(json.encodeToString(GenerationPageData.serializer(), data))
            )
        }
    }

    // The click is reported before the login and cooldown check, so it is sent even when that
    // check drops the open.
    internal fun openImageGeneration() {
        AppEventTracker.reportGenerationEntryClick(
            bridge,
            "image_generation",
            "hero_banner"
        )
        // Image generation and the nine-grid and poster entries share taskType 48 and differ only
        // in subTaskType; video uses 49.
        openGeneration(GenerationPageData(creationType = "asset", taskType = 48, subTaskType = 95))
    }

    internal fun openVideoGeneration() {
        AppEventTracker.reportGenerationEntryClick(
            bridge,
            "video_generation",
            "hero_banner"
        )
        openGeneration(GenerationPageData(creationType = "asset", taskType = 49, subTaskType = 97))
    }

    internal fun openNineGridGeneration() {
        AppEventTracker.reportGenerationEntryClick(
            bridge,
            "image_generation",
            "nine_grid"
        )
        openGeneration(GenerationPageData(creationType = "asset", taskType = 48, subTaskType = 119))
    }

    internal fun openPosterGeneration() {
        AppEventTracker.reportGenerationEntryClick(
            bridge,
            "image_generation",
            "poster"
        )
        openGeneration(GenerationPageData(creationType = "asset", taskType = 48, subTaskType = 121))
    }

    // Unlike the generation entries, this sends no click report and passes only a source marker to
    // the redraw page.
    internal fun openRedraw() {
        withLoginAndDebounce {
            router.openPage("redraw_page", JSONObject().apply {
                put("source", "home")
            })
        }
    }
}
