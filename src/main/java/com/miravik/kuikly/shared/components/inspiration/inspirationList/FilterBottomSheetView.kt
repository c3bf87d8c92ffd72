package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.base.BridgeModule
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.clearTimeout
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.ActionSheet
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.View

/**
 * Filter sheet with paged tabs and a search-editing overlay. Search editing is driven by three
 * timers (focus retry, keyboard-hide confirmation, mask-click suppression). At most one of each is
 * pending, and each is cancelled through its matching cancelPending function.
 */
internal class FilterBottomSheetView : ComposeView<FilterBottomSheetAttr, FilterBottomSheetEvent>() {
    private var pendingSearchFocusRetryTimeoutRef: String? = null
    private var pendingKeyboardHideTimeoutRef: String? = null

    /**
     * -1 means no tab has been chosen here yet, so activeTabIndex() falls back to
     * attr.activeTabIndex.
     */
    private var internalActiveTabIndex: Int by observable(-1)
    private var pageListScrollParams: ScrollParams? by observable(null)

    private var isSearchEditing: Boolean by observable(false)
    private var editingSearchTab: FilterBottomSheetTab by observable(FilterBottomSheetTab())
    private var draftSearchText: String by observable("")
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private var searchInputRef: ViewRef<InputView>? = null
    private var suppressNextActionSheetMaskClick: Boolean = false
    private var pendingActionSheetMaskSuppressTimeoutRef: String? = null
    private var searchKeyboardHeight: Float by observable(0f)
    private var estimatedSearchKeyboardHeight: Float by observable(0f)
    private var searchKeyboardAnimationDuration: Float by observable(0.22f)
    private var searchKeyboardShown: Boolean by observable(false)
    private var searchInputFocused: Boolean by observable(false)
    private var searchFocusRetryCount: Int = 0

    override fun createAttr(): FilterBottomSheetAttr = FilterBottomSheetAttr()

    override fun createEvent(): FilterBottomSheetEvent = FilterBottomSheetEvent()

    internal fun activeTabIndex(): Int {
        val tabCount = tabs().size
        // With no tabs this returns 0, which is not a valid index. Callers must check tabs()
        // before indexing.
        if (tabCount == 0) return 0
        val storedIndex = if (internalActiveTabIndex >= 0) internalActiveTabIndex else attr.activeTabIndex
        return storedIndex.coerceIn(0, tabCount - 1)
    }

    internal fun tabs(): List<FilterBottomSheetTab> = attr.tabsProvider?.invoke() ?: attr.tabs

    internal fun contentVersion(): Int = attr.contentVersion().toInt()

    internal fun resetText(): String = attr.resetText

    internal fun confirmText(): String = attr.confirmText

    internal fun selectedCountText(): String {
        val latestSelectedCount = attr.selectedCountProvider?.invoke()?.toInt() ?: attr.selectedCount
        return if (latestSelectedCount > 0) {
            "(${attr.selectedCountPrefix}$latestSelectedCount ${attr.selectedCountSuffix})"
        } else {
            ""
        }
    }

    internal fun tabsScrollParams(): ScrollParams {
        val itemCount = tabs().size.coerceAtLeast(1)
        val scrollParams = pageListScrollParams
        // Converts the page list pixel offset into tab units. For example, offsetX 750 with
        // viewWidth 375 gives 2.0, clamped to 0..itemCount-1. A non-positive viewWidth is treated
        // as 1 to avoid dividing by zero.
        val progressIndex = scrollParams?.let { params ->
            val viewWidth = params.viewWidth.takeIf { it > 0f } ?: 1f
            (params.offsetX / viewWidth).coerceIn(0f, (itemCount - 1).toFloat())
        } ?: activeTabIndex().toFloat()
        // The result is in tab units: the content is itemCount wide, the view is 1 wide, and
        // offsetX is the fractional tab position.
        return ScrollParams(
            offsetX = progressIndex,
            offsetY = 0f,
            contentWidth = itemCount.toFloat(),
            contentHeight = 1f,
            viewWidth = 1f,
            viewHeight = 1f,
            isDragging = scrollParams?.isDragging ?: false,
        )
    }

    internal fun dispatchPageListScroll(params: ScrollParams) {
        pageListScrollParams = params
    }

    internal fun bindPageListRef(ref: ViewRef<PageListView<*, *>>) {
        pageListRef = ref
    }

    internal fun dispatchTabClick(index: Int, tab: FilterBottomSheetTab) {
        selectTab(index, tab, scrollPageList = true)
    }

    internal fun dispatchPageIndexChanged(index: Int) {
        val tab = tabs().getOrNull(index) ?: return
        selectTab(index, tab, scrollPageList = false)
    }

    internal fun dispatchSearchClick(tab: FilterBottomSheetTab) {
        beginSearchEditing(tab)
    }

    internal fun bindSearchInputRef(ref: ViewRef<InputView>) {
        searchInputRef = ref
    }

    internal fun isSearchEditingActive(): Boolean = isSearchEditing

    internal fun shouldShowFilterPanel(): Boolean = !shouldHideSearchFilterPanel()

    internal fun currentEditingSearchTab(): FilterBottomSheetTab = editingSearchTab

    internal fun initialSearchInputText(): String = editingSearchTab.searchQuery

    internal fun hasSearchDraftText(): Boolean = draftSearchText.isNotEmpty()

    internal fun moveSearchCursorToEnd(text: String) {
        searchInputRef?.view?.setCursorIndex(text.length)
    }

    internal fun focusSearchInput() {
        if (!isSearchEditing) return
        // Already focused with the keyboard up, so restarting the retry cycle would only cause
        // flicker.
        if (searchInputFocused && searchKeyboardHeight > 0f) return
        cancelPendingKeyboardHideConfirmation()
        cancelPendingSearchFocusRetry()
        // Drop any earlier Android estimate so a fresh retry cycle can measure or estimate again.
        estimatedSearchKeyboardHeight = 0f
        searchFocusRetryCount = 0
        requestSearchInputFocus()
        scheduleSearchFocusRetry()
    }

    internal fun searchOverlayBottom(): Float {
        // A real keyboard height always wins over the estimate.
        searchKeyboardHeight.takeIf { it > 0f }?.let { return it }
        return estimatedSearchKeyboardHeight
    }

    internal fun searchOverlayAnimation(): Animation {
        // A keyboard-reported duration is clamped to 0.16–0.32 s, so the overlay never snaps or
        // lags noticeably.
        return Animation.easeOut(searchKeyboardAnimationDuration.coerceIn(0.16f, 0.32f))
    }

    internal fun handleSearchTextChanged(text: String) {
        draftSearchText = text
    }

    internal fun handleSearchInputFocus(text: String) {
        cancelPendingKeyboardHideConfirmation()
        searchInputFocused = true
        debugLog("inputFocus textLength=${text.length}")
        moveSearchCursorToEnd(text)
        if (searchKeyboardHeight > 0f) {
            cancelPendingSearchFocusRetry()
        } else {
            scheduleSearchFocusRetry()
        }
    }

    internal fun handleSearchInputBlur(text: String) {
        searchInputFocused = false
        debugLog(
            "inputBlur textLength=${text.length} keyboardShown=$searchKeyboardShown " +
                "keyboardHeight=$searchKeyboardHeight estimatedKeyboardHeight=$estimatedSearchKeyboardHeight"
        )
        // A blur while the keyboard is marked shown but has no height is not treated as a cancel.
        // The hide is only confirmed after a delay.
        if (isSearchEditing && searchKeyboardShown && searchKeyboardHeight <= 0f) {
            scheduleKeyboardHideConfirmation()
        }
    }

    internal fun handleSearchKeyboardHeight(keyboardHeight: Float, animationDuration: Float) {
        val previousKeyboardHeight = searchKeyboardHeight
        val normalizedHeight = keyboardHeight.coerceAtLeast(0f)
        searchKeyboardHeight = normalizedHeight
        estimatedSearchKeyboardHeight = 0f
        searchKeyboardAnimationDuration = animationDuration.takeIf { it > 0f } ?: 0.22f
        // Logs only when the keyboard switches between shown and hidden, not on every height
        // update.
        if ((previousKeyboardHeight > 0f) != (normalizedHeight > 0f)) {
            debugLog("keyboardHeight=$normalizedHeight duration=$searchKeyboardAnimationDuration")
        }
        if (normalizedHeight > 0f) {
            searchKeyboardShown = true
            searchFocusRetryCount = 0
            cancelPendingKeyboardHideConfirmation()
            cancelPendingSearchFocusRetry()
        } else if (searchKeyboardShown && isSearchEditing) {
            scheduleKeyboardHideConfirmation()
        }
    }

    internal fun clearSearchDraft() {
        cancelPendingKeyboardHideConfirmation()
        draftSearchText = ""
        searchInputRef?.view?.setText("")
        focusSearchInput()
    }

    internal fun commitSearchEditing(text: String) {
        cancelPendingKeyboardHideConfirmation()
        val submittedText = text.trim()
        // The tab is captured before resetSearchEditingState() clears it. The submit event fires
        // after the reset, so listeners see editing already ended.
        val tab = editingSearchTab
        searchInputRef?.view?.blur()
        resetSearchEditingState()
        event.onSearchSubmit?.invoke(tab, submittedText)
    }

    internal fun cancelSearchEditing(reason: String) {
        cancelPendingKeyboardHideConfirmation()
        debugLog("cancelSearchEditing reason=$reason")
        searchInputRef?.view?.blur()
        resetSearchEditingState()
    }

    internal fun handleSearchOverlayMaskClick() {
        debugLog("searchOverlayMaskClick")
        // The same tap can also reach the ActionSheet mask. The one-shot suppression stops that
        // tap from dismissing the whole sheet.
        suppressActionSheetMaskClickOnce()
        cancelSearchEditing(reason = "search_overlay_mask_click")
    }

    internal fun handleActionSheetMaskClick() {
        debugLog("actionSheetMaskClick isSearchEditing=$isSearchEditing suppressNext=$suppressNextActionSheetMaskClick")
        // The order matters: a suppressed tap is swallowed first, then a tap during editing only
        // ends editing, and only otherwise may the sheet be dismissed.
        if (consumeSuppressedActionSheetMaskClick()) {
            debugLog("actionSheetMaskClick consumedBySuppression")
            return
        }
        if (isSearchEditing) {
            cancelSearchEditing(reason = "action_sheet_mask_while_search_editing")
            return
        }
        if (attr.dismissOnMaskClick) {
            event.onDismiss?.invoke()
        }
    }

    internal fun dispatchPrimaryOptionClick(tab: FilterBottomSheetTab, option: FilterBottomSheetOption) {
        event.onPrimaryOptionClick?.invoke(tab, option)
    }

    internal fun dispatchSecondaryOptionClick(tab: FilterBottomSheetTab, option: FilterBottomSheetOption) {
        event.onSecondaryOptionClick?.invoke(tab, option)
    }

    internal fun dispatchGridOptionClick(tab: FilterBottomSheetTab, option: FilterBottomSheetOption) {
        event.onGridOptionClick?.invoke(tab, option)
    }

    internal fun dispatchResetClick() {
        event.onResetClick?.invoke()
    }

    internal fun dispatchConfirmClick() {
        event.onConfirmClick?.invoke()
    }

    override fun body(): ViewBuilder {
        return {
            ActionSheet {
                attr {
                    showActionSheet(this@FilterBottomSheetView.attr.showActionSheet())
                    inWindow(true)
                    customBackgroundView {
                        View {
                            attr {
                                positionAbsolute()
                                top(0f)
                                left(0f)
                                right(0f)
                                bottom(0f)
                                backgroundColor(
                                    Color.BLACK.opacity(
                                        if (!this@FilterBottomSheetView.isSearchEditing) 0.5f else 0f
                                    )
                                )
                            }
                        }
                    }
                    customContentView {
                        FilterBottomSheetPanel(this@FilterBottomSheetView)
                    }
                }
                event {
                    clickBackgroundMask {
                        this@FilterBottomSheetView.handleActionSheetMaskClick()
                    }
                }
            }
            vif({ this@FilterBottomSheetView.isSearchEditing }) {
                FilterBottomSheetSearchEditingModal(this@FilterBottomSheetView)
            }
        }
    }

    // The filter panel is never hidden during search editing.
    private fun shouldHideSearchFilterPanel(): Boolean {
        return false
    }

    private fun beginSearchEditing(tab: FilterBottomSheetTab) {
        // Tabs without a search placeholder cannot enter search editing.
        if (tab.searchPlaceholder.isBlank()) return
        cancelPendingKeyboardHideConfirmation()
        debugLog("beginSearchEditing tab=${tab.id.ifBlank { tab.title }}")
        editingSearchTab = tab
        draftSearchText = tab.searchQuery
        searchKeyboardHeight = 0f
        estimatedSearchKeyboardHeight = 0f
        searchKeyboardShown = false
        searchFocusRetryCount = 0
        isSearchEditing = true
        // Focus is delayed 80 ms and re-checked, because the modal and its input are only created
        // once isSearchEditing turns true.
        setTimeout(pagerId, 80) {
            if (this@FilterBottomSheetView.isSearchEditing) {
                this@FilterBottomSheetView.focusSearchInput()
            }
        }
    }

    private fun resetSearchEditingState() {
        cancelPendingKeyboardHideConfirmation()
        cancelPendingSearchFocusRetry()
        cancelPendingActionSheetMaskSuppression()
        isSearchEditing = false
        editingSearchTab = FilterBottomSheetTab()
        draftSearchText = ""
        searchKeyboardHeight = 0f
        estimatedSearchKeyboardHeight = 0f
        searchKeyboardAnimationDuration = 0.22f
        searchKeyboardShown = false
        searchInputFocused = false
        // The input belongs to the modal that vif removes. The next modal binds a new ref.
        searchInputRef = null
        searchFocusRetryCount = 0
    }

    private fun requestSearchInputFocus() {
        setTimeout(pagerId, 60) {
            if (!this@FilterBottomSheetView.isSearchEditing) return@setTimeout
            this@FilterBottomSheetView.searchInputRef?.view?.focus()
            this@FilterBottomSheetView.searchInputRef?.view?.setCursorIndex(this@FilterBottomSheetView.draftSearchText.length)
        }
    }

    private fun scheduleSearchFocusRetry() {
        // Nothing is scheduled once a keyboard height is known or while a retry is already
        // pending.
        if (!isSearchEditing || searchKeyboardHeight > 0f || pendingSearchFocusRetryTimeoutRef != null) return
        // After 3 retries of 120 ms each with no keyboard height, the view stops refocusing and
        // falls back to an estimated height.
        if (searchFocusRetryCount >= 3) {
            showEstimatedSearchKeyboardHeightIfNeeded()
            return
        }
        pendingSearchFocusRetryTimeoutRef = setTimeout(pagerId, 120) {
            pendingSearchFocusRetryTimeoutRef = null
            if (!this@FilterBottomSheetView.isSearchEditing) return@setTimeout
            if (this@FilterBottomSheetView.searchKeyboardHeight > 0f) return@setTimeout
            searchFocusRetryCount += 1
            this@FilterBottomSheetView.searchInputRef?.view?.focus()
            this@FilterBottomSheetView.searchInputRef?.view?.setCursorIndex(this@FilterBottomSheetView.draftSearchText.length)
            scheduleSearchFocusRetry()
        }
    }

    private fun showEstimatedSearchKeyboardHeightIfNeeded() {
        // The estimate applies only on Android, only during editing, and only once per retry
        // cycle.
        if (!isSearchEditing || !pager.pageData.isAndroid || searchKeyboardHeight > 0f || estimatedSearchKeyboardHeight > 0f) return
        estimatedSearchKeyboardHeight = estimateAndroidKeyboardHeight()
        searchKeyboardShown = true
        debugLog("keyboardHeightEstimated=$estimatedSearchKeyboardHeight")
    }

    private fun estimateAndroidKeyboardHeight(): Float {
        val pageData = pager.pageData
        // Falls back from activity height to device height, then to 360 when neither is known.
        val activityHeight = pageData.activityHeight.takeIf { it > 0f } ?: pageData.deviceHeight.takeIf { it > 0f } ?: 360f
        val visibleHeight = pageData.pageViewHeight.takeIf { it > 0f } ?: activityHeight
        // The keyboard is taken as whatever the visible page does not cover, minus the navigation
        // bar. For example, 800 - 500 - 48 = 252.
        val measuredKeyboardHeight = (activityHeight - visibleHeight - pageData.androidBottomBavBarHeight).coerceAtLeast(0f)
        if (measuredKeyboardHeight > 0f) return measuredKeyboardHeight
        // Without a measurement, 42% of the activity height is used, clamped to 260–360. For
        // example, 800 gives 336 and 360 gives 260.
        return (activityHeight * 0.42f).coerceIn(260f, 360f)
    }

    private fun scheduleKeyboardHideConfirmation() {
        // Only one confirmation timer runs at a time, so repeated zero heights or blurs do not
        // extend it.
        if (pendingKeyboardHideTimeoutRef != null) return
        pendingKeyboardHideTimeoutRef = setTimeout(pagerId, 180) {
            pendingKeyboardHideTimeoutRef = null
            if (!this@FilterBottomSheetView.isSearchEditing) return@setTimeout
            if (this@FilterBottomSheetView.searchKeyboardHeight > 0f) return@setTimeout
            this@FilterBottomSheetView.cancelSearchEditing(reason = "keyboard_hide_confirmed")
        }
    }

    private fun cancelPendingKeyboardHideConfirmation() {
        val timeoutRef = pendingKeyboardHideTimeoutRef ?: return
        clearTimeout(timeoutRef)
        pendingKeyboardHideTimeoutRef = null
    }

    private fun cancelPendingSearchFocusRetry() {
        val timeoutRef = pendingSearchFocusRetryTimeoutRef ?: return
        clearTimeout(timeoutRef)
        pendingSearchFocusRetryTimeoutRef = null
    }

    private fun suppressActionSheetMaskClickOnce() {
        cancelPendingActionSheetMaskSuppression()
        suppressNextActionSheetMaskClick = true
        // The suppression expires after 120 ms, so a later genuine mask tap is not swallowed.
        pendingActionSheetMaskSuppressTimeoutRef = setTimeout(pagerId, 120) {
            pendingActionSheetMaskSuppressTimeoutRef = null
            suppressNextActionSheetMaskClick = false
        }
    }

    /**
     * Returns true at most once per suppression and clears it together with its timer.
     */
    private fun consumeSuppressedActionSheetMaskClick(): Boolean {
        if (!suppressNextActionSheetMaskClick) return false
        cancelPendingActionSheetMaskSuppression()
        suppressNextActionSheetMaskClick = false
        return true
    }

    private fun cancelPendingActionSheetMaskSuppression() {
        val timeoutRef = pendingActionSheetMaskSuppressTimeoutRef ?: return
        clearTimeout(timeoutRef)
        pendingActionSheetMaskSuppressTimeoutRef = null
    }

    private fun debugLog(message: String) {
        val formattedMessage = "[FilterBottomSheet] $message"
        println(formattedMessage)
        // Logs go to stdout and also to the bridge module when it is available.
        getModule<BridgeModule>("HRBridgeModule")?.log(formattedMessage)
    }

    private fun selectTab(index: Int, tab: FilterBottomSheetTab, scrollPageList: Boolean) {
        val tabs = tabs()
        if (tabs.isEmpty()) return
        // Out-of-range indexes are clamped to the last or first tab.
        val nextIndex = index.coerceIn(0, tabs.lastIndex)
        val previousIndex = activeTabIndex()
        val nextTab = tabs.getOrNull(nextIndex) ?: tab
        internalActiveTabIndex = nextIndex
        // Synthetic scroll params move the tab indicator at once, without waiting for a page list
        // scroll callback.
        pageListScrollParams = syntheticPageListScrollParams(nextIndex)
        // The list is scrolled only for tab clicks. A page index change already comes from the
        // list itself.
        if (scrollPageList && previousIndex != nextIndex) {
            pageListRef?.view?.scrollToPageIndex(nextIndex, animated = false)
        }
        // onTabClick fires only when the active tab actually changes.
        if (previousIndex != nextIndex) {
            event.onTabClick?.invoke(nextIndex, nextTab)
        }
    }

    private fun syntheticPageListScrollParams(index: Int): ScrollParams {
        // Pixel-space counterpart of tabsScrollParams(). For example, index 2 with width 375 gives
        // offsetX 750 and contentWidth tabCount * 375.
        val viewWidth = pager.pageData.pageViewWidth.takeIf { it > 0f } ?: 1f
        val tabCount = tabs().size.coerceAtLeast(1)
        return ScrollParams(
            offsetX = index.coerceIn(0, tabCount - 1) * viewWidth,
            offsetY = 0f,
            contentWidth = tabCount * viewWidth,
            contentHeight = 323f,
            viewWidth = viewWidth,
            viewHeight = 323f,
            isDragging = false,
        )
    }
}
