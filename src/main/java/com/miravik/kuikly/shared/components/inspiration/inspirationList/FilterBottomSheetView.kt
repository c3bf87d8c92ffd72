/*
 * Builds a filter bottom sheet: an action sheet holding a tab strip, a horizontally paged list
 * with one page per tab, and a reset/confirm bar, plus a separate modal search bar that floats
 * above the keyboard. FilterBottomSheetView owns the interactive state. The active tab index and
 * the latest page-list scroll position drive the tab indicator. Tab clicks scroll the page list,
 * and page swipes select the tab. Option, reset and confirm clicks are forwarded unchanged to the
 * event callbacks. Search editing runs on timers that request focus, retry it and confirm a
 * keyboard hide, and a tap on the search mask suppresses the next action-sheet mask click for a
 * short window.
 */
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
import com.miravik.kuikly.shared.components.common.PreviewHighlightButtonBackgroundOverlay
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.renderViewDidCreated
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Modal
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.TabItem
import com.tencent.kuikly.core.views.Tabs
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.willDismiss

class FilterBottomSheetView : ComposeView<FilterBottomSheetAttr, FilterBottomSheetEvent>() {
    /**
     * Handles for the pending focus-retry and keyboard-hide timers; a non-null value means that
     * timer is still scheduled, and the cancel helpers clear it again.
     */
    private var pendingSearchFocusRetryTimeoutRef: String? = null
    private var pendingKeyboardHideTimeoutRef: String? = null

    /**
     * -1 means no tab has been chosen inside this view yet, so activeTabIndex falls back to
     * attr.activeTabIndex.
     */
    private var internalActiveTabIndex: Int by observable(-1)
    /**
     * Latest page-list scroll, either reported by the page list or synthesized by selectTab;
     * tabsScrollParams turns it into the indicator position.
     */
    private var pageListScrollParams: ScrollParams? by observable(null)

    /**
     * While true, the search modal is shown, the action-sheet mask turns transparent and the
     * filter panel stops taking touches.
     */
    private var isSearchEditing: Boolean by observable(false)
    /**
     * The tab whose search box opened the editor; it becomes an empty FilterBottomSheetTab again
     * when editing ends.
     */
    private var editingSearchTab: FilterBottomSheetTab by observable(FilterBottomSheetTab())
    /**
     * Live input text, used to place the cursor at its end and to show or hide the clear icon.
     */
    private var draftSearchText: String by observable("")
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private var searchInputRef: ViewRef<InputView>? = null
    /**
     * One-shot flag set after a search-overlay mask tap so that the next action-sheet mask click
     * within 120ms is swallowed.
     */
    private var suppressNextActionSheetMaskClick: Boolean = false
    private var pendingActionSheetMaskSuppressTimeoutRef: String? = null
    /**
     * Measured height from keyboard events; any positive value overrides the estimated height when
     * placing the search bar.
     */
    private var searchKeyboardHeight: Float by observable(0f)
    /**
     * Android-only fallback height, used only after three focus retries fail to produce a measured
     * keyboard height.
     */
    private var estimatedSearchKeyboardHeight: Float by observable(0f)
    private var searchKeyboardAnimationDuration: Float by observable(0.22f)
    private var searchKeyboardShown: Boolean by observable(false)
    private var searchInputFocused: Boolean by observable(false)
    /**
     * Number of 120ms focus retries made in the current focus attempt; it stops at 3 and is reset
     * whenever a real keyboard height arrives.
     */
    private var searchFocusRetryCount: Int = 0

    override fun createAttr(): FilterBottomSheetAttr = FilterBottomSheetAttr()

    override fun createEvent(): FilterBottomSheetEvent = FilterBottomSheetEvent()

    /**
     * Returns 0 when there are no tabs, and otherwise a clamped index: with 3 tabs, internal -1
     * and attr.activeTabIndex 5, the stored index 5 becomes 2.
     */
    internal fun activeTabIndex(): Int {
        val tabCount = tabs().size
        if (tabCount == 0) return 0
        val storedIndex = if (internalActiveTabIndex >= 0) internalActiveTabIndex else attr.activeTabIndex
        return storedIndex.coerceIn(0, tabCount - 1)
    }

    /**
     * A tabs provider, when set, takes precedence over the static attr.tabs list, so each call
     * reads the latest tabs.
     */
    internal fun tabs(): List<FilterBottomSheetTab> = attr.tabsProvider?.invoke() ?: attr.tabs

    internal fun contentVersion(): Int = attr.contentVersion().toInt()

    internal fun resetText(): String = attr.resetText

    internal fun confirmText(): String = attr.confirmText

    /**
     * With a count of 3, the text is "(" + prefix + "3 " + suffix + ")". A count of zero or less
     * gives an empty string, which also removes the margin in the confirm button.
     */
    internal fun selectedCountText(): String {
        // The provider is read on every call so the count stays current; the static selectedCount
        // is used only when there is no provider.
        val latestSelectedCount = attr.selectedCountProvider?.invoke()?.toInt() ?: attr.selectedCount
        return if (latestSelectedCount > 0) {
            "(${attr.selectedCountPrefix}$latestSelectedCount ${attr.selectedCountSuffix})"
        } else {
            ""
        }
    }

    /**
     * Converts pixel scroll into tab units for the Tabs indicator. With offsetX 750, viewWidth 375
     * and 3 tabs, progress is 2.0 out of contentWidth 3.
     */
    internal fun tabsScrollParams(): ScrollParams {
        val itemCount = tabs().size.coerceAtLeast(1)
        val scrollParams = pageListScrollParams
        // A non-positive viewWidth is replaced by 1 to avoid dividing by zero, and the result is
        // clamped to the last tab. Without any scroll data the active index is used.
        val progressIndex = scrollParams?.let { params ->
            val viewWidth = params.viewWidth.takeIf { it > 0f } ?: 1f
            (params.offsetX / viewWidth).coerceIn(0f, (itemCount - 1).toFloat())
        } ?: activeTabIndex().toFloat()
        // Width and height are expressed in whole tabs (viewWidth 1, contentWidth = tab count), so
        // offsetX reads directly as a fractional tab index.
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

    /**
     * A tab tap must also move the page list, because the tab strip and the pages are separate
     * views.
     */
    internal fun dispatchTabClick(index: Int, tab: FilterBottomSheetTab) {
        selectTab(index, tab, scrollPageList = true)
    }

    /**
     * A swipe has already moved the page list, so it is not scrolled again; an index with no tab
     * is ignored.
     */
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

    /**
     * Places the cursor after the last character; it does nothing before the input ref is bound.
     */
    internal fun moveSearchCursorToEnd(text: String) {
        searchInputRef?.view?.setCursorIndex(text.length)
    }

    /**
     * Skips work when the input is focused and a keyboard is measured. Otherwise it cancels
     * pending timers, clears the estimate and retry count, then starts both the 60ms focus request
     * and the retry chain.
     */
    internal fun focusSearchInput() {
        if (!isSearchEditing) return
        if (searchInputFocused && searchKeyboardHeight > 0f) return
        cancelPendingKeyboardHideConfirmation()
        cancelPendingSearchFocusRetry()
        estimatedSearchKeyboardHeight = 0f
        searchFocusRetryCount = 0
        requestSearchInputFocus()
        scheduleSearchFocusRetry()
    }

    /**
     * The measured keyboard height wins; otherwise the estimate is used, which is 0 when none
     * exists, keeping the bar at the screen bottom.
     */
    internal fun searchOverlayBottom(): Float {
        searchKeyboardHeight.takeIf { it > 0f }?.let { return it }
        return estimatedSearchKeyboardHeight
    }

    /**
     * Clamps the keyboard animation duration, so 0.5s becomes 0.32s and 0.1s becomes 0.16s.
     */
    internal fun searchOverlayAnimation(): Animation {
        return Animation.easeOut(searchKeyboardAnimationDuration.coerceIn(0.16f, 0.32f))
    }

    internal fun handleSearchTextChanged(text: String) {
        draftSearchText = text
    }

    /**
     * Focus can arrive before the keyboard reports a height. In that case the retry chain is kept
     * alive, and scheduleSearchFocusRetry ignores the call if a retry is already pending.
     */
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

    /**
     * A blur while the keyboard is still up does not close editing. Only a blur after the keyboard
     * was shown and its height dropped to 0 starts the 180ms hide confirmation.
     */
    internal fun handleSearchInputBlur(text: String) {
        searchInputFocused = false
        debugLog(
            "inputBlur textLength=${text.length} keyboardShown=$searchKeyboardShown " +
                "keyboardHeight=$searchKeyboardHeight estimatedKeyboardHeight=$estimatedSearchKeyboardHeight"
        )
        if (isSearchEditing && searchKeyboardShown && searchKeyboardHeight <= 0f) {
            scheduleKeyboardHideConfirmation()
        }
    }

    /**
     * Each keyboard report replaces any estimate with the measured value. Negative heights become
     * 0, and a non-positive duration falls back to 0.22s.
     */
    internal fun handleSearchKeyboardHeight(keyboardHeight: Float, animationDuration: Float) {
        val previousKeyboardHeight = searchKeyboardHeight
        val normalizedHeight = keyboardHeight.coerceAtLeast(0f)
        searchKeyboardHeight = normalizedHeight
        estimatedSearchKeyboardHeight = 0f
        searchKeyboardAnimationDuration = animationDuration.takeIf { it > 0f } ?: 0.22f
        // Logs only on a shown/hidden transition, not on every height change.
        if ((previousKeyboardHeight > 0f) != (normalizedHeight > 0f)) {
            debugLog("keyboardHeight=$normalizedHeight duration=$searchKeyboardAnimationDuration")
        }
        // A positive height means focus succeeded, so retries and any pending hide confirmation
        // are stopped.
        if (normalizedHeight > 0f) {
            searchKeyboardShown = true
            searchFocusRetryCount = 0
            cancelPendingKeyboardHideConfirmation()
            cancelPendingSearchFocusRetry()
        } else if (searchKeyboardShown && isSearchEditing) {
            // A zero height after the keyboard was shown does not end editing at once. If a
            // positive height returns within 180ms, the confirmation does nothing.
            scheduleKeyboardHideConfirmation()
        }
    }

    /**
     * Clearing can cause a blur or a keyboard drop, so the hide confirmation is cancelled before
     * refocusing the input.
     */
    internal fun clearSearchDraft() {
        cancelPendingKeyboardHideConfirmation()
        draftSearchText = ""
        searchInputRef?.view?.setText("")
        focusSearchInput()
    }

    /**
     * Trims the text, so "  abc " is submitted as "abc".
     */
    internal fun commitSearchEditing(text: String) {
        cancelPendingKeyboardHideConfirmation()
        val submittedText = text.trim()
        // The tab is captured first because resetSearchEditingState replaces editingSearchTab with
        // an empty tab.
        val tab = editingSearchTab
        searchInputRef?.view?.blur()
        resetSearchEditingState()
        // The callback runs after the reset, so the handler already sees editing as closed.
        event.onSearchSubmit?.invoke(tab, submittedText)
    }

    /**
     * Ends editing without invoking onSearchSubmit; the typed draft is discarded.
     */
    internal fun cancelSearchEditing(reason: String) {
        cancelPendingKeyboardHideConfirmation()
        debugLog("cancelSearchEditing reason=$reason")
        searchInputRef?.view?.blur()
        resetSearchEditingState()
    }

    internal fun handleSearchOverlayMaskClick() {
        debugLog("searchOverlayMaskClick")
        // Editing must be cancelled first, because the reset inside it clears the suppression
        // timer. Suppressing afterwards leaves a live 120ms window.
        cancelSearchEditing(reason = "search_overlay_mask_click")
        // Without this, a following action-sheet mask click could dismiss the whole sheet instead
        // of only closing the search.
        suppressActionSheetMaskClickOnce()
    }

    /**
     * Priority order: a suppressed click is swallowed, then an open search is cancelled, and only
     * then is the sheet dismissed, if dismissOnMaskClick allows it.
     */
    internal fun handleActionSheetMaskClick() {
        debugLog("actionSheetMaskClick isSearchEditing=$isSearchEditing suppressNext=$suppressNextActionSheetMaskClick")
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

    /**
     * The option, reset and confirm dispatchers forward to the event callbacks unchanged;
     * selection state lives in the tabs supplied through attr.
     */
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
                    // Visibility comes from attr, so showing and hiding the sheet is controlled by
                    // the caller.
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
                                // The mask turns transparent during search editing, leaving the
                                // search modal's own 0.62 black mask as the only dimming.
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
                    // Action-sheet mask taps go through suppression and search-cancel checks
                    // before any dismiss.
                    clickBackgroundMask {
                        this@FilterBottomSheetView.handleActionSheetMaskClick()
                    }
                }
            }
            // The modal exists only while editing, so resetSearchEditingState removes it and its
            // Input.
            vif({ this@FilterBottomSheetView.isSearchEditing }) {
                FilterBottomSheetSearchEditingModal(this@FilterBottomSheetView)
            }
        }
    }

    // The filter panel is never hidden during search editing.
    private fun shouldHideSearchFilterPanel(): Boolean {
        return false
    }

    /**
     * Tabs with a blank placeholder have no search box, so nothing starts for them.
     */
    private fun beginSearchEditing(tab: FilterBottomSheetTab) {
        if (tab.searchPlaceholder.isBlank()) return
        cancelPendingKeyboardHideConfirmation()
        debugLog("beginSearchEditing tab=${tab.id.ifBlank { tab.title }}")
        editingSearchTab = tab
        draftSearchText = tab.searchQuery
        // Keyboard state is cleared before isSearchEditing turns true, so the new modal first lays
        // out its bar at the screen bottom.
        searchKeyboardHeight = 0f
        estimatedSearchKeyboardHeight = 0f
        searchKeyboardShown = false
        searchFocusRetryCount = 0
        isSearchEditing = true
        // Focus is delayed 80ms so the modal and its Input can be created; the check skips
        // focusing if editing was cancelled in between.
        setTimeout(pagerId, 80) {
            if (this@FilterBottomSheetView.isSearchEditing) {
                this@FilterBottomSheetView.focusSearchInput()
            }
        }
    }

    /**
     * Returns every search field to its initial value and cancels all three timers, so the next
     * beginSearchEditing starts clean.
     */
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
        // The Input is removed along with the modal, so its ref is dropped; the next modal binds a
        // new one.
        searchInputRef = null
        searchFocusRetryCount = 0
    }

    /**
     * After 60ms, focuses the input and places the cursor after the draft, unless editing has
     * ended.
     */
    private fun requestSearchInputFocus() {
        setTimeout(pagerId, 60) {
            if (!this@FilterBottomSheetView.isSearchEditing) return@setTimeout
            this@FilterBottomSheetView.searchInputRef?.view?.focus()
            this@FilterBottomSheetView.searchInputRef?.view?.setCursorIndex(this@FilterBottomSheetView.draftSearchText.length)
        }
    }

    /**
     * Does nothing when not editing, when a keyboard is measured, or when a retry is already
     * pending, so only one chain runs at a time.
     */
    private fun scheduleSearchFocusRetry() {
        if (!isSearchEditing || searchKeyboardHeight > 0f || pendingSearchFocusRetryTimeoutRef != null) return
        // After three failed retries, about 120ms apart, the Android estimate takes over instead
        // of retrying further.
        if (searchFocusRetryCount >= 3) {
            showEstimatedSearchKeyboardHeightIfNeeded()
            return
        }
        // The handle is cleared inside the callback first, so the recursive call at the end can
        // schedule the next retry.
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
        if (!isSearchEditing || !pager.pageData.isAndroid || searchKeyboardHeight > 0f || estimatedSearchKeyboardHeight > 0f) return
        // Runs at most once per focus attempt, because focusSearchInput resets the estimate to 0.
        estimatedSearchKeyboardHeight = estimateAndroidKeyboardHeight()
        // Marks the keyboard as shown so that a later blur or zero-height report can trigger the
        // hide confirmation.
        searchKeyboardShown = true
        debugLog("keyboardHeightEstimated=$estimatedSearchKeyboardHeight")
    }

    /**
     * Uses the activity height, else the device height, else 360. With 800 activity height, 500
     * visible height and a 48 navigation bar, the result is 252.
     */
    private fun estimateAndroidKeyboardHeight(): Float {
        val pageData = pager.pageData
        val activityHeight = pageData.activityHeight.takeIf { it > 0f } ?: pageData.deviceHeight.takeIf { it > 0f } ?: 360f
        val visibleHeight = pageData.pageViewHeight.takeIf { it > 0f } ?: activityHeight
        // Negative differences count as 0 and trigger the proportional fallback below.
        val measuredKeyboardHeight = (activityHeight - visibleHeight - pageData.androidBottomBavBarHeight).coerceAtLeast(0f)
        if (measuredKeyboardHeight > 0f) return measuredKeyboardHeight
        // 42% of the activity height, kept between 260 and 360. For example, 800 gives 336, 1000
        // gives 360, and the 360 default gives 260.
        return (activityHeight * 0.42f).coerceIn(260f, 360f)
    }

    /**
     * After 180ms, cancels editing only if it is still active and no positive keyboard height has
     * been reported since.
     */
    private fun scheduleKeyboardHideConfirmation() {
        // An already pending confirmation is kept and not restarted.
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

    /**
     * Any earlier window is replaced, so the 120ms window is counted from the latest overlay tap.
     */
    private fun suppressActionSheetMaskClickOnce() {
        cancelPendingActionSheetMaskSuppression()
        suppressNextActionSheetMaskClick = true
        // Clears the flag when no action-sheet click arrives in time, so a later genuine mask tap
        // still dismisses.
        pendingActionSheetMaskSuppressTimeoutRef = setTimeout(pagerId, 120) {
            pendingActionSheetMaskSuppressTimeoutRef = null
            suppressNextActionSheetMaskClick = false
        }
    }

    /**
     * Returns true at most once per suppression, clearing both the flag and its timer.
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

    /**
     * Prints the tagged message and also forwards it to the bridge module when that module is
     * available.
     */
    private fun debugLog(message: String) {
        val formattedMessage = "[FilterBottomSheet] $message"
        println(formattedMessage)
        getModule<BridgeModule>("HRBridgeModule")?.log(formattedMessage)
    }

    /**
     * Empty tab lists are ignored, and the index is clamped, so index 7 with 3 tabs selects tab 2.
     */
    private fun selectTab(index: Int, tab: FilterBottomSheetTab, scrollPageList: Boolean) {
        val tabs = tabs()
        if (tabs.isEmpty()) return
        val nextIndex = index.coerceIn(0, tabs.lastIndex)
        val previousIndex = activeTabIndex()
        // The tab is taken from the current list at the clamped index; the passed tab is used only
        // if that lookup fails.
        val nextTab = tabs.getOrNull(nextIndex) ?: tab
        internalActiveTabIndex = nextIndex
        // Synthetic scroll params move the indicator immediately, without waiting for a scroll
        // report from the page list.
        pageListScrollParams = syntheticPageListScrollParams(nextIndex)
        // The page list jumps without animation, and only when the caller asked for it and the
        // page actually changes.
        if (scrollPageList && previousIndex != nextIndex) {
            pageListRef?.view?.scrollToPageIndex(nextIndex, animated = false)
        }
        // Re-tapping the already active tab fires no onTabClick.
        if (previousIndex != nextIndex) {
            event.onTabClick?.invoke(nextIndex, nextTab)
        }
    }

    /**
     * With pageViewWidth 375, 3 tabs and index 1, offsetX is 375 and contentWidth 1125, which
     * tabsScrollParams turns back into 1.0. The 323 height matches the page list.
     */
    private fun syntheticPageListScrollParams(index: Int): ScrollParams {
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

/**
 * A blank query never counts as empty. Hierarchy mode counts as empty only when both the primary
 * and secondary lists are empty.
 */
private fun shouldShowSearchEmptyResult(tab: FilterBottomSheetTab): Boolean {
    if (tab.searchQuery.isBlank()) {
        return false
    }
    return when (tab.mode) {
        FilterBottomSheetContentMode.PRIMARY_LIST -> tab.primaryOptions.isEmpty()
        FilterBottomSheetContentMode.HIERARCHY -> tab.primaryOptions.isEmpty() && tab.secondaryOptions.isEmpty()
        FilterBottomSheetContentMode.GRID -> tab.gridOptions.isEmpty()
    }
}

/**
 * Strips the fixed leading and trailing words from the placeholder. If nothing remains, it uses
 * the tab title, and then a fixed default word when the title is blank too.
 */
private fun searchEmptySubject(tab: FilterBottomSheetTab): String {
    val subject = tab.searchPlaceholder
        .removePrefix("搜索")
        .removeSuffix("名称")
        .trim()
    if (subject.isNotBlank()) {
        return subject
    }
    return tab.title.ifBlank { "内容" }
}

/**
 * Public entry point that adds the sheet as a child and applies the caller's configuration block.
 */
fun ViewContainer<*, *>.FilterBottomSheet(init: FilterBottomSheetView.() -> Unit) {
    addChild(FilterBottomSheetView(), init)
}

/**
 * Lays out the panel: the page list fills 0–323, the tab strip overlays its top at z-index 2, and
 * the action bar starts at 323.
 */
internal fun ViewContainer<*, *>.FilterBottomSheetPanel(view: FilterBottomSheetView) {
    val panelWidth = pager.pageData.pageViewWidth
    // The height reserves at least 34 of bottom inset: inset 0 gives 401, and inset 44 gives 411.
    val panelHeight = 367f + maxOf(pager.pageData.safeAreaInsets.bottom, 34f)
    val contentWidth = (panelWidth - 32f).coerceAtLeast(0f)

    View {
        attr {
            width(panelWidth)
            // The panel stops taking touches while search editing is active, so the only
            // interactive surface is the modal.
            touchEnable(!view.isSearchEditingActive())
        }
        vif({ view.shouldShowFilterPanel() }) {
            View {
                attr {
                    width(panelWidth)
                    height(panelHeight)
                    borderRadius(12f, 12f, 0f, 0f)
                    overflow(true)
                    backgroundColor(Color(0xFF1E1E1E))
                }
                // Everything inside is rebuilt when contentVersion changes, which also re-reads
                // the tabs list.
                vbind({ view.contentVersion() }) {
                    val tabs = view.tabs()
                    FilterBottomSheetPageList(view, panelWidth, contentWidth, tabs)
                    // Index and scroll position are passed as providers, so they are read inside
                    // the Tabs attr, not once at build time.
                    FilterBottomSheetTabs(tabs, { view.activeTabIndex() }, { view.tabsScrollParams() }, contentWidth) { index, tab ->
                        view.dispatchTabClick(index, tab)
                    }
                    FilterBottomSheetActionBar(
                        top = 323f,
                        left = 16f,
                        width = contentWidth,
                        resetText = view.resetText(),
                        confirmText = view.confirmText(),
                        selectedCount = { view.selectedCountText() },
                        onResetClick = { view.dispatchResetClick() },
                        onConfirmClick = { view.dispatchConfirmClick() },
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed-height tab strip with equal-width items, a hairline divider and an indicator that
 * follows the supplied scroll params.
 */
private fun ViewContainer<*, *>.FilterBottomSheetTabs(
    tabs: List<FilterBottomSheetTab>,
    activeIndexProvider: () -> Int,
    scrollParamsProvider: () -> ScrollParams,
    width: Float,
    onTabClick: (Int, FilterBottomSheetTab) -> Unit,
) {
    // Equal split, so 343 over 3 tabs gives about 114.3 each; an empty list divides by 1.
    val itemWidth = width / tabs.size.coerceAtLeast(1)
    View {
        attr {
            positionAbsolute()
            left(16f)
            top(4f)
            width(width)
            height(39f)
            zIndex(2)
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                bottom(0f)
                height(0.5f)
                backgroundColor(Color.WHITE.opacity(0.1f))
            }
        }
        Tabs {
            attr {
                width(width)
                height(39f)
                defaultInitIndex(activeIndexProvider())
                // Because this is read through the provider inside attr, the indicator follows the
                // observable page-list scroll params during a drag.
                scrollParams(scrollParamsProvider())
                indicatorInTabItem {
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            right(0f)
                            bottom(0f)
                            height(1f)
                            backgroundColor(Color.WHITE.opacity(0.8f))
                        }
                    }
                }
            }
            // Each tab's click passes its own index and tab, which selectTab clamps and re-reads
            // from the current list.
            tabs.forEachIndexed { index, tab ->
                TabItem { state ->
                    attr {
                        width(itemWidth)
                        height(39f)
                        alignItemsCenter()
                        justifyContentCenter()
                    }
                    event {
                        click {
                            onTabClick(index, tab)
                        }
                    }
                    Text {
                        attr {
                            val selected = state.selected
                            text(tab.title)
                            fontFamily("PingFang SC")
                            fontSize(15f)
                            lineHeight(21.75f)
                            if (selected) fontWeightMedium()
                            color(
                                if (selected) {
                                    Color.WHITE.opacity(0.8f)
                                } else {
                                    Color.WHITE.opacity(0.6f)
                                }
                            )
                            textAlignCenter()
                            lines(1)
                        }
                    }
                }
            }
        }
    }
}

private fun ViewContainer<*, *>.FilterBottomSheetPageList(
    view: FilterBottomSheetView,
    panelWidth: Float,
    contentWidth: Float,
    tabs: List<FilterBottomSheetTab>,
) {
    // There is one full-width page per tab, in the same order as the tabs. Swiping reports the new
    // page through pageIndexDidChanged, which syncs the active tab.
    PageList {
        ref { view.bindPageListRef(it) }
        attr {
            width(panelWidth)
            height(323f)
            pageDirection(true)
            pageItemWidth(panelWidth)
            pageItemHeight(323f)
            // The starting page matches the active tab, so the strip and the pages agree when they
            // are first shown.
            defaultPageIndex(view.activeTabIndex())
            showScrollerIndicator(false)
        }
        event(FilterBottomSheetPageListEvent(view))
        // Every tab is built as a page, not only the active one, so swiping needs no rebuild.
        tabs.forEach { tab ->
            View {
                attr {
                    width(panelWidth)
                    height(323f)
                }
                FilterBottomSheetActiveTabContent(
                    panelWidth = panelWidth,
                    contentWidth = contentWidth,
                    tab = tab,
                    onSearchClick = { view.dispatchSearchClick(tab) },
                    onPrimaryClick = { option -> view.dispatchPrimaryOptionClick(tab, option) },
                    onSecondaryClick = { option -> view.dispatchSecondaryOptionClick(tab, option) },
                    onGridClick = { option -> view.dispatchGridOptionClick(tab, option) },
                )
            }
        }
    }
}

/**
 * Builds one tab's page: an optional search box, then either the empty-result notice or the
 * content for the tab's mode.
 */
private fun ViewContainer<*, *>.FilterBottomSheetActiveTabContent(
    panelWidth: Float,
    contentWidth: Float,
    tab: FilterBottomSheetTab,
    onSearchClick: () -> Unit,
    onPrimaryClick: (FilterBottomSheetOption) -> Unit,
    onSecondaryClick: (FilterBottomSheetOption) -> Unit,
    onGridClick: (FilterBottomSheetOption) -> Unit,
) {
    // Without a search box, content starts at 59. With one, it starts at 107, below the box, which
    // sits at 59 and is 32 high.
    val contentTop = if (tab.searchPlaceholder.isBlank()) 59f else 107f
    if (tab.searchPlaceholder.isNotBlank()) {
        FilterBottomSheetSearchBox(
            panelWidth = panelWidth,
            placeholder = tab.searchPlaceholder,
            query = tab.searchQuery,
            onClick = onSearchClick,
        )
    }
    // The empty-result notice replaces the lists entirely, so none of the mode-specific content is
    // built for that tab.
    if (shouldShowSearchEmptyResult(tab)) {
        FilterBottomSheetSearchEmptyResult(
            top = contentTop,
            width = panelWidth,
            height = 176f,
            query = tab.searchQuery,
            subject = searchEmptySubject(tab),
        )
        return
    }
    when (tab.mode) {
        FilterBottomSheetContentMode.PRIMARY_LIST -> {
            FilterBottomSheetPrimaryList(contentTop, contentWidth, 176f, tab.primaryOptions, false, onPrimaryClick)
        }

        FilterBottomSheetContentMode.HIERARCHY -> {
            FilterBottomSheetHierarchyContent(panelWidth, tab, onPrimaryClick, onSecondaryClick)
        }

        FilterBottomSheetContentMode.GRID -> {
            // The grid starts at contentTop and always ends at 299pt, so it sits below the search
            // box when there is one.
            FilterBottomSheetGridContent(contentTop, 16f, contentWidth, 299f - contentTop, tab.gridOptions, tab.gridColumnCount, onGridClick)
        }
    }
}

/**
 * A read-only pill that opens the search editor when tapped; the real text input lives in the
 * modal.
 */
private fun ViewContainer<*, *>.FilterBottomSheetSearchBox(
    panelWidth: Float,
    placeholder: String,
    query: String,
    onClick: () -> Unit,
) {
    // A non-blank query is shown at 0.8 opacity in place of the placeholder, which is shown at
    // 0.3.
    val hasQuery = query.isNotBlank()
    View {
        attr {
            positionAbsolute()
            left(16f)
            top(59f)
            width((panelWidth - 32f).coerceAtLeast(0f))
            height(32f)
            padding(left = 10f, right = 10f)
            flexDirectionRow()
            alignItemsCenter()
            borderRadius(6f)
            backgroundColor(Color.WHITE.opacity(0.07f))
        }
        event {
            click {
                onClick()
            }
        }
        FilterBottomSheetSearchIcon()
        Text {
            attr {
                marginLeft(4f)
                text(if (hasQuery) query else placeholder)
                fontFamily("PingFang SC")
                fontSize(13f)
                lineHeight(18.2f)
                color(
                    if (hasQuery) {
                        Color.WHITE.opacity(0.8f)
                    } else {
                        Color.WHITE.opacity(0.3f)
                    }
                )
                lines(1)
            }
        }
    }
}

/**
 * Builds the search modal: a dimming mask that cancels editing when tapped, and a 64-high input
 * bar lifted above the keyboard.
 */
internal fun ViewContainer<*, *>.FilterBottomSheetSearchEditingModal(view: FilterBottomSheetView) {
    val panelWidth = pager.pageData.pageViewWidth
    val contentWidth = (panelWidth - 32f).coerceAtLeast(0f)
    // The tab is read once at build time; a new editing session creates a new modal, because vif
    // removes this one on reset.
    val currentTab = view.currentEditingSearchTab()
    Modal(true) {
        event {
            // Any dismissal of the modal ends editing through the same cancel path.
            willDismiss {
                view.cancelSearchEditing("search_overlay_will_dismiss")
            }
        }
        View {
            attr {
                positionAbsolute()
                top(0f)
                left(0f)
                right(0f)
                bottom(0f)
                backgroundColor(Color.BLACK.opacity(0.62f))
            }
            event {
                click {
                    view.handleSearchOverlayMaskClick()
                }
            }
        }
        View {
            attr {
                positionAbsolute()
                left(0f)
                right(0f)
                bottom(0f)
                // The bar is lifted by the keyboard height, or by the estimate, or stays at 0; the
                // animation is keyed to the same value so the move is animated.
                transform(Translate(0f, 0f, 0f, -view.searchOverlayBottom()))
                animate(view.searchOverlayAnimation(), view.searchOverlayBottom())
                height(64f)
                padding(16f, 16f, 16f, 16f)
                flexDirectionRow()
                alignItemsCenter()
                backgroundColor(Color(0xFF111111))
            }
            event {
                click {
                    // Prevent clicks on content from bubbling to the mask
                }
            }
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    height(0.5f)
                    backgroundColor(Color.WHITE.opacity(0.1f))
                }
            }
            View {
                attr {
                    width(contentWidth)
                    height(32f)
                    padding(left = 10f, right = 8f)
                    flexDirectionRow()
                    alignItemsCenter()
                    borderRadius(6f)
                    backgroundColor(Color.WHITE.opacity(0.22f))
                }
                event {
                    click {
                        view.focusSearchInput()
                    }
                }
                FilterBottomSheetSearchIcon()
                // Every input event goes to the view. Focus, blur and keyboard-height reports
                // drive the retry and hide-confirmation timers, and return commits the search.
                Input {
                    ref { view.bindSearchInputRef(it) }
                    attr {
                        flex(1f)
                        height(32f)
                        marginLeft(4f)
                        // Starts from the tab's existing query; later edits are tracked in
                        // draftSearchText.
                        text(view.initialSearchInputText())
                        fontSize(13f)
                        with("lineHeight", 18.2f)
                        color(Color.WHITE.opacity(0.8f))
                        tintColor(Color.WHITE.opacity(0.8f))
                        placeholderColor(Color.WHITE.opacity(0.3f))
                        placeholder(currentTab.searchPlaceholder)
                        returnKeyTypeSearch()
                        imeNoFullscreen(true)
                        backgroundColor(Color.TRANSPARENT)
                    }
                    event {
                        click {
                            view.focusSearchInput()
                        }
                        textDidChange(true) {
                            view.handleSearchTextChanged(it.text)
                        }
                        inputFocus {
                            view.handleSearchInputFocus(it.text)
                        }
                        inputBlur {
                            view.handleSearchInputBlur(it.text)
                        }
                        inputReturn {
                            view.commitSearchEditing(it.text)
                        }
                        keyboardHeightChange {
                            view.handleSearchKeyboardHeight(it.height, it.duration)
                        }
                        // A third focus trigger, alongside the 80ms timer and taps, for when the
                        // native input becomes available.
                        renderViewDidCreated {
                            view.focusSearchInput()
                        }
                    }
                }
                // The clear icon appears only while there is draft text; tapping it empties the
                // input and refocuses it.
                vif({ view.hasSearchDraftText() }) {
                    View {
                        attr {
                            width(16f)
                            height(16f)
                            marginLeft(8f)
                        }
                        event {
                            click {
                                view.clearSearchDraft()
                            }
                        }
                        FilterBottomSheetClearIcon()
                    }
                }
            }
        }
    }
}

/**
 * Centred single-line notice naming the query and the subject derived from the tab.
 */
private fun ViewContainer<*, *>.FilterBottomSheetSearchEmptyResult(
    top: Float,
    width: Float,
    height: Float,
    query: String,
    subject: String,
) {
    View {
        attr {
            positionAbsolute()
            top(top)
            left(0f)
            width(width)
            height(height)
            alignItemsCenter()
            justifyContentCenter()
        }
        Text {
            attr {
                text("没有搜索到与“$query”相关的$subject")
                fontFamily("PingFang SC")
                fontSize(13f)
                lineHeight(18.2f)
                color(Color.WHITE.opacity(0.3f))
                textAlignCenter()
                lines(1)
            }
        }
    }
}

/**
 * A magnifier drawn from plain views: a ring and a short bar rotated 45°.
 */
private fun ViewContainer<*, *>.FilterBottomSheetSearchIcon() {
    View {
        attr {
            width(16f)
            height(16f)
        }
        View {
            attr {
                positionAbsolute()
                top(2.5f)
                left(2.5f)
                width(9f)
                height(9f)
                borderRadius(4.5f)
                border(Border(1.3f, BorderStyle.SOLID, Color.WHITE.opacity(0.3f)))
            }
        }
        View {
            attr {
                positionAbsolute()
                top(10.8f)
                left(10.2f)
                width(5f)
                height(1.3f)
                borderRadius(0.65f)
                backgroundColor(Color.WHITE.opacity(0.3f))
                transform(Rotate(45f))
            }
        }
    }
}

/**
 * A filled circle with two crossed bars rotated ±45°.
 */
private fun ViewContainer<*, *>.FilterBottomSheetClearIcon() {
    View {
        attr {
            width(16f)
            height(16f)
        }
        View {
            attr {
                positionAbsolute()
                top(1f)
                left(1f)
                width(14f)
                height(14f)
                borderRadius(7f)
                backgroundColor(Color.WHITE.opacity(0.3f))
            }
        }
        View {
            attr {
                positionAbsolute()
                top(7.3f)
                left(4.5f)
                width(7f)
                height(1.2f)
                borderRadius(0.6f)
                backgroundColor(Color(0xFF111111))
                transform(Rotate(45f))
            }
        }
        View {
            attr {
                positionAbsolute()
                top(7.3f)
                left(4.5f)
                width(7f)
                height(1.2f)
                borderRadius(0.6f)
                backgroundColor(Color(0xFF111111))
                transform(Rotate(-45f))
            }
        }
    }
}

/**
 * Two columns: the primary list sits at left 16 and is 122 wide, and the secondary grid starts at
 * 138 (16 + 122). With a 375 panel the grid is 221 wide.
 */
private fun ViewContainer<*, *>.FilterBottomSheetHierarchyContent(
    panelWidth: Float,
    tab: FilterBottomSheetTab,
    onPrimaryClick: (FilterBottomSheetOption) -> Unit,
    onSecondaryClick: (FilterBottomSheetOption) -> Unit,
) {
    // Same offset rule as contentTop: 59 without a search box and 107 with one.
    val top = if (tab.searchPlaceholder.isBlank()) 59f else 107f
    FilterBottomSheetPrimaryList(top, 122f, 176f, tab.primaryOptions, true, onPrimaryClick)
    if (!tab.secondaryOptions.isEmpty()) {
        // The secondary grid is omitted when there are no secondary options, and it always uses
        // two columns.
        FilterBottomSheetGridContent(
            top = top,
            left = 138f,
            width = (panelWidth - 138f - 16f).coerceAtLeast(0f),
            height = 176f,
            options = tab.secondaryOptions,
            columnCount = 2,
            onClick = onSecondaryClick,
        )
    }
}

/**
 * Builds a vertically scrolling list of 32-high rows; hierarchy mode uses a darker background.
 */
private fun ViewContainer<*, *>.FilterBottomSheetPrimaryList(
    top: Float,
    width: Float,
    height: Float,
    options: List<FilterBottomSheetOption>,
    isHierarchy: Boolean,
    onClick: (FilterBottomSheetOption) -> Unit,
) {
    Scroller {
        attr {
            positionAbsolute()
            top(top)
            left(16f)
            width(width)
            height(height)
            borderRadius(6f)
            if (isHierarchy) {
                backgroundColor(Color(0xFF17171E))
            } else {
                backgroundColor(Color(0xFF434343).opacity(0.4f))
            }
        }
        View {
            attr {
                width(width)
                flexDirectionColumn()
            }
            options.forEach { option ->
                FilterBottomSheetPrimaryOption(width, option) {
                    onClick(option)
                }
            }
        }
    }
}

/**
 * Draws a single row: a highlighted background when selected, 0.3 opacity when disabled, and a
 * trailing dot when the option has selected children.
 */
private fun ViewContainer<*, *>.FilterBottomSheetPrimaryOption(
    width: Float,
    option: FilterBottomSheetOption,
    onClick: () -> Unit,
) {
    val selected = option.selected
    View {
        attr {
            width(width)
            height(32f)
            padding(left = 16f, right = 8f)
            flexDirectionRow()
            alignItemsCenter()
            justifyContentSpaceBetween()
            if (selected) {
                backgroundColor(Color(0xFF1E1E1E))
            }
            opacity(if (option.enabled) 1f else 0.3f)
        }
        event {
            click {
                // Disabled options ignore taps, so no click reaches the view's dispatchers.
                if (option.enabled) {
                    onClick()
                }
            }
        }
        Text {
            attr {
                text(option.title)
                fontFamily("PingFang SC")
                fontSize(13f)
                lineHeight(18.2f)
                if (selected) fontWeightMedium()
                color(
                    if (selected) {
                        Color.WHITE.opacity(0.8f)
                    } else {
                        Color.WHITE.opacity(0.6f)
                    }
                )
                lines(1)
            }
        }
        // The row uses space-between, so the dot sits at the right end of the row.
        if (option.hasSelectedChildren) {
            FilterBottomSheetSelectedDot()
        }
    }
}

private fun ViewContainer<*, *>.FilterBottomSheetSelectedDot() {
    View {
        attr {
            width(4f)
            height(4f)
            borderRadius(2f)
            backgroundColor(Color.WHITE.opacity(0.8f))
        }
    }
}

/**
 * Lays options out row by row in a scroller: rows are 32 high, with 8 between rows and 8 between
 * chips.
 */
private fun ViewContainer<*, *>.FilterBottomSheetGridContent(
    top: Float,
    left: Float,
    width: Float,
    height: Float,
    options: List<FilterBottomSheetOption>,
    columnCount: Int,
    onClick: (FilterBottomSheetOption) -> Unit,
) {
    // A column count of 0 or less is treated as 1.
    val safeColumnCount = columnCount.coerceAtLeast(1)
    // Gaps are subtracted before dividing: width 343 with 3 columns gives (343 − 16) / 3 = 109.
    val iconWidth = (width - 8f * (safeColumnCount - 1)).coerceAtLeast(0f) / safeColumnCount
    Scroller {
        attr {
            positionAbsolute()
            top(top)
            left(left)
            width(width)
            height(height)
            backgroundColor(Color(0xFF17171E))
        }
        View {
            attr {
                width(width)
                flexDirectionColumn()
            }
            // chunked leaves a shorter last row. For example, 7 options in 3 columns give rows of
            // 3, 3 and 1, and the lone chip keeps the same width.
            options.chunked(safeColumnCount).forEachIndexed { rowIndex, rowOptions ->
                View {
                    attr {
                        width(width)
                        height(32f)
                        flexDirectionRow()
                        if (rowIndex > 0) {
                            marginTop(8f)
                        }
                    }
                    rowOptions.forEachIndexed { columnIndex, option ->
                        FilterBottomSheetChipOption(
                            width = iconWidth,
                            option = option,
                            leftMargin = if (columnIndex > 0) 8f else 0f,
                        ) {
                            onClick(option)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A fixed-size chip; disabled chips are faded and ignore taps, and selected chips get a brighter
 * fill and a medium-weight title.
 */
private fun ViewContainer<*, *>.FilterBottomSheetChipOption(
    width: Float,
    option: FilterBottomSheetOption,
    leftMargin: Float,
    onClick: () -> Unit,
) {
    View {
        attr {
            width(width)
            height(32f)
            if (leftMargin > 0f) {
                marginLeft(leftMargin)
            }
            padding(left = 10f, right = 10f)
            alignItemsCenter()
            justifyContentCenter()
            borderRadius(6f)
            backgroundColor(
                if (option.selected) {
                    Color.WHITE.opacity(0.17f)
                } else {
                    Color.WHITE.opacity(0.07f)
                }
            )
            opacity(if (option.enabled) 1f else 0.3f)
        }
        event {
            click {
                if (option.enabled) {
                    onClick()
                }
            }
        }
        Text {
            attr {
                text(option.title)
                fontFamily("PingFang SC")
                fontSize(13f)
                lineHeight(18.2f)
                if (option.selected) fontWeightMedium()
                color(
                    if (option.selected) {
                        Color.WHITE.opacity(0.8f)
                    } else {
                        Color.WHITE.opacity(0.6f)
                    }
                )
                textAlignCenter()
                lines(1)
            }
        }
    }
}

/**
 * Two equal buttons separated by 8. With width 343 each button is 167.5. The reset button's
 * dynamic label is always empty.
 */
private fun ViewContainer<*, *>.FilterBottomSheetActionBar(
    top: Float,
    left: Float,
    width: Float,
    resetText: String,
    confirmText: String,
    selectedCount: () -> String,
    onResetClick: () -> Unit,
    onConfirmClick: () -> Unit,
) {
    val buttonWidth = (width - 8f) / 2f
    View {
        attr {
            positionAbsolute()
            top(top)
            left(left)
            width(width)
            height(44f)
            flexDirectionRow()
            alignItemsCenter()
        }
        FilterBottomSheetActionButton(
            width = buttonWidth,
            label = resetText,
            dynamicLabel = { "" },
            background = Color.WHITE.opacity(0.12f),
            labelColor = Color.WHITE.opacity(0.8f),
            useOverlay = true,
            rightMargin = 8f,
            onClick = onResetClick,
        )
        FilterBottomSheetActionButton(
            width = buttonWidth,
            label = confirmText,
            dynamicLabel = selectedCount,
            background = Color.WHITE,
            labelColor = Color(0xFF111111),
            useOverlay = false,
            onClick = onConfirmClick,
        )
    }
}

/**
 * Builds a 44-high rounded button with a main label and an optional trailing label, on either a
 * flat background or an overlay.
 */
private fun ViewContainer<*, *>.FilterBottomSheetActionButton(
    width: Float,
    label: String,
    dynamicLabel: () -> String,
    background: Color,
    labelColor: Color,
    useOverlay: Boolean,
    rightMargin: Float = 0f,
    onClick: () -> Unit,
) {
    View {
        attr {
            width(width)
            height(44f)
            if (rightMargin > 0f) {
                marginRight(rightMargin)
            }
            borderRadius(12f)
            overflow(true)
            alignItemsCenter()
            justifyContentCenter()
            // With the overlay, the background colour goes to
            // PreviewHighlightButtonBackgroundOverlay instead of this view.
            if (!useOverlay) backgroundColor(background)
        }
        event {
            click { onClick() }
        }
        if (useOverlay) {
            PreviewHighlightButtonBackgroundOverlay(width, 44f, 12f, background)
        }
        View {
            attr {
                positionAbsolute()
                top(0f)
                left(0f)
                right(0f)
                bottom(0f)
                // The label layer sits above the overlay so the text stays visible.
                zIndex(1)
                flexDirectionRow()
                alignItemsCenter()
                justifyContentCenter()
            }
            Text {
                attr {
                    text(label)
                    fontFamily("PingFang SC")
                    fontSize(15f)
                    lineHeight(21.75f)
                    if (!useOverlay) fontWeightMedium()
                    color(labelColor)
                    textAlignCenter()
                    lines(1)
                }
            }
            Text {
                attr {
                    // The trailing label is read inside attr, so the selected count updates
                    // without rebuilding. The 8 margin applies only when the text is non-blank.
                    val value = dynamicLabel()
                    if (value.isNotBlank()) {
                        marginLeft(8f)
                    }
                    text(value)
                    fontFamily("PingFang SC")
                    fontSize(13f)
                    lineHeight(18.2f)
                    color(Color(0xFF404040))
                    textAlignCenter()
                    lines(1)
                }
            }
        }
    }
}
