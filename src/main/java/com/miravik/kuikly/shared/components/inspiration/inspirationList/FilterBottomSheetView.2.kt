package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.common.PreviewHighlightButtonBackgroundOverlay
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.renderViewDidCreated
import com.tencent.kuikly.core.directives.vbind
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.Modal
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.ScrollParams
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.TabItem
import com.tencent.kuikly.core.views.Tabs
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.willDismiss

/**
 * The empty state is shown only for a non-blank query. Every mode counts as empty only when all
 * the lists it draws are empty, so HIERARCHY needs both the primary and secondary options to be
 * empty.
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
 * This derives the noun for the empty-result sentence from the placeholder by removing the leading
 * "搜索" and trailing "名称". A placeholder shaped like "搜索X名称" yields "X". If nothing is left, the
 * tab title is used, and "内容" is used when that is blank too.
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
 * This is the DSL entry point. It adds a new sheet view as a child and applies the caller's
 * configuration to it.
 */
fun ViewContainer<*, *>.FilterBottomSheet(init: FilterBottomSheetView.() -> Unit) {
    addChild(FilterBottomSheetView(), init)
}

/**
 * The panel is the 323pt page area plus the 44pt action bar (367), plus at least 34pt of bottom
 * space. For example, an inset of 0 gives 401, and an inset of 44 gives 411.
 */
internal fun ViewContainer<*, *>.FilterBottomSheetPanel(view: FilterBottomSheetView) {
    val panelWidth = pager.pageData.pageViewWidth
    val panelHeight = 367f + maxOf(pager.pageData.safeAreaInsets.bottom, 34f)
    // There is a 16pt inset on each side, clamped so that a page narrower than 32pt never gives a
    // negative width.
    val contentWidth = (panelWidth - 32f).coerceAtLeast(0f)

    View {
        attr {
            width(panelWidth)
            // Touches are disabled while the search editing modal is active, so taps cannot reach
            // tabs, pages or buttons underneath.
            touchEnable(!view.isSearchEditingActive)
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
                // Everything below is rebuilt whenever contentVersion changes. The tabs list and
                // the button texts are read only here, so they refresh only on a version bump.
                vbind({ view.contentVersion() }) {
                    val tabs = view.tabs()
                    FilterBottomSheetPageList(view, panelWidth, contentWidth, tabs)
                    FilterBottomSheetTabs(tabs, { view.activeTabIndex() }, { view.tabsScrollParams() }, contentWidth) { index, tab ->
                        view.dispatchTabClick(index, tab)
                    }
                    // The bar sits directly under the 323pt page list, and its 44pt height
                    // completes the 367pt base height.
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

private fun ViewContainer<*, *>.FilterBottomSheetTabs(
    tabs: List<FilterBottomSheetTab>,
    activeIndexProvider: () -> Int,
    scrollParamsProvider: () -> ScrollParams,
    width: Float,
    onTabClick: (Int, FilterBottomSheetTab) -> Unit,
) {
    // The width is shared equally between tabs. The floor of 1 avoids dividing by zero when the
    // list is empty.
    val itemWidth = width / tabs.size.coerceAtLeast(1)
    View {
        attr {
            positionAbsolute()
            left(16f)
            top(4f)
            width(width)
            height(39f)
            // The tab bar is drawn above the page list, which starts at the panel's top edge and
            // overlaps it.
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
                // The initial index and scroll params are read when this subtree is built. After
                // that, the tabs follow scrollParams rather than this value.
                defaultInitIndex(activeIndexProvider())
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
    // page through scrollEnd, which syncs the active tab.
    PageList {
        ref { view.bindPageListRef(it) }
        attr {
            width(panelWidth)
            height(323f)
            pageDirection(true)
            pageItemWidth(panelWidth)
            pageItemHeight(323f)
            // The starting page must match the active tab, or the tabs and pages would disagree
            // after a rebuild.
            defaultPageIndex(view.activeTabIndex())
            showScrollerIndicator(false)
        }
        event {
            scrollEnd {
                view.syncCurrentTabFromPageList()
            }
        }
        // Each page's callbacks capture that page's own tab, so clicks are routed to the tab being
        // shown and not to whichever tab is current.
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

private fun ViewContainer<*, *>.FilterBottomSheetActiveTabContent(
    panelWidth: Float,
    contentWidth: Float,
    tab: FilterBottomSheetTab,
    onSearchClick: () -> Unit,
    onPrimaryClick: (FilterBottomSheetOption) -> Unit,
    onSecondaryClick: (FilterBottomSheetOption) -> Unit,
    onGridClick: (FilterBottomSheetOption) -> Unit,
) {
    // Content starts 59pt down when there is no search box. With one, the box occupies 59–91, and
    // content starts at 107 after a 16pt gap.
    val contentTop = if (tab.searchPlaceholder.isBlank()) 59f else 107f
    if (tab.searchPlaceholder.isNotBlank()) {
        FilterBottomSheetSearchBox(
            panelWidth = panelWidth,
            placeholder = tab.searchPlaceholder,
            query = tab.searchQuery,
            onClick = onSearchClick,
        )
    }
    // The empty-result message replaces the mode's content, and the early return keeps the lists
    // from drawing underneath it.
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
            FilterBottomSheetPrimaryList(contentTop, panelWidth, 176f, tab.primaryOptions, false, onPrimaryClick)
        }

        FilterBottomSheetContentMode.HIERARCHY -> {
            FilterBottomSheetHierarchyContent(panelWidth, tab, onPrimaryClick, onSecondaryClick)
        }

        FilterBottomSheetContentMode.GRID -> {
            // The grid always starts at 59pt and is 240pt tall, whatever the search placeholder
            // is.
            FilterBottomSheetGridContent(59f, 16f, contentWidth, 240f, tab.gridOptions, tab.gridColumnCount, onGridClick)
        }
    }
}

/**
 * Tapping this box opens editing through onClick. The box itself only displays the committed
 * query, or the placeholder when the query is blank.
 */
private fun ViewContainer<*, *>.FilterBottomSheetSearchBox(
    panelWidth: Float,
    placeholder: String,
    query: String,
    onClick: () -> Unit,
) {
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
 * This is the search editor shown in a modal. Dismissing the modal by any route cancels the edit,
 * with the reason string passed through.
 */
internal fun ViewContainer<*, *>.FilterBottomSheetSearchEditingModal(view: FilterBottomSheetView) {
    val panelWidth = pager.pageData.pageViewWidth
    val contentWidth = (panelWidth - 32f).coerceAtLeast(0f)
    val currentTab = view.currentEditingSearchTab()
    Modal(true) {
        event {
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
                // The bar is lifted by searchOverlayBottom. Passing the same value to animate
                // makes a change in it animate the lift rather than jump.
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
                        // A tap on the icon or padding also focuses the field, not only a tap on
                        // the Input.
                        view.focusSearchInput()
                    }
                }
                FilterBottomSheetSearchIcon()
                Input {
                    ref { view.bindSearchInputRef(it) }
                    attr {
                        flex(1f)
                        height(32f)
                        marginLeft(4f)
                        // This is only the text the field starts with. Later edits come back
                        // through textDidChange, not through this attribute.
                        text(view.initialSearchInputText())
                        fontSize(13f)
                        // lineHeight is set through a raw attribute key here.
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
                        // The field is focused as soon as its native view exists, so the keyboard
                        // opens with the modal without a tap.
                        renderViewDidCreated {
                            view.focusSearchInput()
                        }
                    }
                }
                // The clear button is shown only while the draft has text.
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
 * The icon is a 9pt ring with a short bar rotated 45° at its lower right, inside a 16pt box.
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
 * The icon is a 14pt disc with two 7pt bars rotated ±45° to form an X. The bars use the editing
 * bar's own background colour, so the X reads as cut out of the disc.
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
 * The primary list is 122pt wide starting at 16, so it ends at 138. The secondary grid starts at
 * 138 and stops 16pt from the right edge. With a 375pt page, that is 221pt, and each of its two
 * columns is (221 − 8) / 2 = 106.5pt.
 */
private fun ViewContainer<*, *>.FilterBottomSheetHierarchyContent(
    panelWidth: Float,
    tab: FilterBottomSheetTab,
    onPrimaryClick: (FilterBottomSheetOption) -> Unit,
    onSecondaryClick: (FilterBottomSheetOption) -> Unit,
) {
    val top = if (tab.searchPlaceholder.isBlank()) 59f else 107f
    FilterBottomSheetPrimaryList(top, 122f, 176f, tab.primaryOptions, true, onPrimaryClick)
    // The secondary grid is skipped entirely when there are no secondary options, leaving only the
    // primary list.
    if (!tab.secondaryOptions.isEmpty()) {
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
            // The hierarchy list uses a solid background to sit beside the grid. The flat list
            // uses a translucent grey instead.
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
            // Space-between pushes the selected-children dot to the right edge, away from the
            // title.
            justifyContentSpaceBetween()
            if (selected) {
                backgroundColor(Color(0xFF1E1E1E))
            }
            // Disabled options stay visible but dimmed. Their clicks are swallowed below rather
            // than forwarded.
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
        // The dot marks a parent with a selected child, independent of whether the parent itself
        // is selected.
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

private fun ViewContainer<*, *>.FilterBottomSheetGridContent(
    top: Float,
    left: Float,
    width: Float,
    height: Float,
    options: List<FilterBottomSheetOption>,
    columnCount: Int,
    onClick: (FilterBottomSheetOption) -> Unit,
) {
    // Column counts of zero or less are treated as 1, to avoid dividing by zero and a negative gap
    // count.
    val safeColumnCount = columnCount.coerceAtLeast(1)
    // The n − 1 gaps of 8pt are removed before splitting the width. For example, 343pt with 4
    // columns gives (343 − 24) / 4 = 79.75pt per chip.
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
            // The last row may be shorter than the column count. Its chips keep the same width and
            // are left-aligned rather than stretched.
            options.chunked(safeColumnCount).forEachIndexed { rowIndex, rowOptions ->
                View {
                    attr {
                        width(width)
                        height(32f)
                        flexDirectionRow()
                        // Margins go only between rows and between columns, so the grid's outer
                        // edges stay flush with its frame.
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
    // The two buttons split the width around an 8pt gap. For example, 343pt gives 167.5pt each.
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
        // The reset button has no dynamic text, and an empty string makes its second label add no
        // margin.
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
        // The count is passed as a lambda and read inside the label's attr, not captured as a
        // fixed string like the button text.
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
            // Clipping keeps the overlay inside the 12pt rounded corners.
            overflow(true)
            alignItemsCenter()
            justifyContentCenter()
            // With the overlay, the background is painted by the overlay, so the container gets no
            // colour of its own.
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
                // The labels are placed above the overlay, which is added earlier as a sibling.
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
                    val value = dynamicLabel()
                    // The gap is added only when there is text, so an empty count leaves the main
                    // label centred.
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
