package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.model.InspirationAsset
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.HoverAttr
import com.tencent.kuikly.core.views.HoverView
import com.tencent.kuikly.core.views.Hover
import com.tencent.kuikly.core.views.PageList
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.View
import kotlin.math.abs

// Pager of inspiration lists: a scrollable top view, a hovering tab bar, nested page lists
// for the primary and secondary tabs, and the filter panels laid over them.
class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, InspirationTabPagerEvent>(), InspirationListHost {
    /**
     * This holds the last measured height of the top view, and it stays 0 until the first layout
     * frame arrives.
     */
    private var inspirationTopViewHeight: Float = 0f
    private var outerScrollerRef: ViewRef<ScrollerView<*, *>>? = null
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private var secondaryPageListRefs: MutableMap<Int, ViewRef<PageListView<*, *>>> = mutableMapOf()
    private val listRefs: MutableMap<Int, ViewRef<InspirationListView>> = mutableMapOf()
    /**
     * Holds the last scroll offset reported by each list, keyed by data tab index.
     */
    private val listOffsets: MutableMap<Int, Float> = mutableMapOf()

    private fun currentPrimaryTabs(): List<InspirationPrimaryTabConfig> {
        val configured = attr.primaryTabs
        // An empty configured list falls back to the defaults. The "hot_assets" tab is then
        // dropped unless showHotAssetsTab is set, and every other key is kept.
        val baseTabs = if (configured.isEmpty()) defaultInspirationPrimaryTabs() else configured
        return baseTabs.filter { config ->
            config.key != "hot_assets" || attr.showHotAssetsTab
        }
    }

companion object {
    private fun InspirationTabPagerView.renderBody(container: ViewContainer<*, *>) {
        val contentTopPadding = attr.contentTopPadding.coerceAtLeast(0f)
        val hoverPaddingTop = attr.hoverPaddingTop.coerceAtLeast(0f)
        // A non-positive containerHeight falls back to the page view height. Negative paddings
        // above are clamped to 0.
        val containerHeight = attr.containerHeight.takeIf { it > 0f } ?: pagerData.pageViewHeight
        container.View { renderContent(contentTopPadding, containerHeight, hoverPaddingTop, this) }
        container.InspirationFilterPanel { renderFilterPanel(this) }
        container.InspirationFilterPanel { renderSecondFilterPanel(this) }
        container.FilterBottomSheet { renderFilterBottomSheet(this) }
        // The shake hint dialog is only built while showShakeHintDialog is true.
        container.vif({ showShakeHintDialog }) { renderShakeHintDialog(this) }
    }

    // Height left for a list below the tab bar and the hover padding, never less than 1.
    private fun InspirationTabPagerView.currentViewportHeight(containerHeight: Float, hoverPaddingTop: Float): Float {
        // For example, containerHeight 800, tabBarHeight 44 and hoverPaddingTop 20 give 736. A
        // zero or negative result becomes 1, so page and list heights stay positive.
        return (containerHeight - tabBarHeight - hoverPaddingTop).coerceAtLeast(1f)
    }

    private fun InspirationTabPagerView.renderContent(contentTopPadding: Float, containerHeight: Float, hoverPaddingTop: Float, content: DivView) {
        content.attr {
            flex(1f)
            flexDirectionColumn()
            paddingTop(contentTopPadding)
        }
        content.Scroller { renderOuterScroller(containerHeight, hoverPaddingTop, this) }
    }

    private fun InspirationTabPagerView.renderOuterScroller(containerHeight: Float, hoverPaddingTop: Float, scroller: ScrollerView<*, *>) {
        with(scroller) {
            ref { outerScrollerRef = it }
        }
        scroller.attr {
            flex(1f)
            showScrollerIndicator(false)
        }
        scroller.event {
            scroll { handleOuterScroll(it) }
        }
        scroller.View { renderTopView(this) }
        scroller.Hover { renderTabBarHover(this) }
        scroller.PageList { renderPrimaryPageList(containerHeight, hoverPaddingTop, this) }
    }

    private fun InspirationTabPagerView.renderTopView(topView: DivView) {
        topView.attr {
            flexDirectionColumn()
        }
        attr.inspirationTopView?.invoke(topView)
        topView.event {
            layoutFrameDidChange { frame ->
                if (abs(inspirationTopViewHeight - frame.height) >= 0.1f) {
                    inspirationTopViewHeight = frame.height
                }
            }
        }
    }

    private fun InspirationTabPagerView.renderTabBarHover(hover: HoverView) {
        hover.attr { applyTabBarHoverAttr(this) }
        renderTabBar().invoke(hover)
    }

    private fun applyTabBarHoverAttr(attr: HoverAttr) {
    attr.bringIndex(1)
}

    private fun InspirationTabPagerView.renderPrimaryPageList(containerHeight: Float, hoverPaddingTop: Float, pageList: PageListView<*, *>) {
        with(pageList) {
            ref { storePageListRef(it) }
        }
        pageList.attr {
            flex(1f)
            pageDirection(true)
            pageItemWidth(pagerData.pageViewWidth)
            pageItemHeight(currentViewportHeight(containerHeight, hoverPaddingTop))
            showScrollerIndicator(false)
        }
        pageList.event {
            pageIndexDidChanged { handlePrimaryPageIndexChanged(it) }
        }
        // Pages are built in the order of the filtered tab list, so a primary page index is a
        // position in currentPrimaryTabs(). Hiding the hot assets tab shifts every later index
        // down by one.
        currentPrimaryTabs().forEachIndexed { index, config ->
            pageList.View { renderPrimaryPage(config, index, containerHeight, hoverPaddingTop, this) }
        }
    }

private fun InspirationTabPagerView.storePageListRef(it: ViewRef<PageListView<*, *>>) {
    this.pageListRef = it
}

    private fun InspirationTabPagerView.renderPrimaryPage(config: InspirationPrimaryTabConfig, primaryIndex: Int, containerHeight: Float, hoverPaddingTop: Float, page: DivView) {
        page.attr { applyPrimaryPageAttr(this) }
        val secondaryTabs = config.secondaryTabs
        page.PageList { renderSecondaryPageList(secondaryTabs, primaryIndex, containerHeight, hoverPaddingTop, this) }
    }

private fun applyPrimaryPageAttr(attr: DivAttr) {
    attr.flex(1f)
    attr.flexDirectionColumn()
}

    private fun InspirationTabPagerView.renderSecondaryPageList(secondaryTabs: List<InspirationSecondaryTabConfig>, primaryIndex: Int, containerHeight: Float, hoverPaddingTop: Float, pageList: PageListView<*, *>) {
        with(pageList) {
            // Secondary pager refs are keyed by primary index, so a later ref for the same primary
            // page replaces the earlier one.
            ref { storeSecondaryPageListRef(primaryIndex, it) }
        }
        pageList.attr {
            flex(1f)
            pageDirection(true)
            pageItemWidth(pagerData.pageViewWidth)
            pageItemHeight(currentViewportHeight(containerHeight, hoverPaddingTop))
            showScrollerIndicator(false)
        }
        pageList.event {
            // The secondary tab list is passed along so the handler can map the new page index
            // back to its tab config.
            pageIndexDidChanged { handleSecondaryPageIndexChanged(primaryIndex, secondaryTabs, it) }
        }
        secondaryTabs.forEachIndexed { _, config ->
            pageList.View { renderSecondaryPage(config, containerHeight, hoverPaddingTop, this) }
        }
    }

private fun InspirationTabPagerView.storeSecondaryPageListRef(i: Int, it: ViewRef<PageListView<*, *>>) {
    secondaryPageListRefs.put(i, it)
}

    private fun InspirationTabPagerView.renderSecondaryPage(config: InspirationSecondaryTabConfig, containerHeight: Float, hoverPaddingTop: Float, page: DivView) {
        page.attr { applySecondaryPageAttr(this) }
        // Lists are keyed by dataTabIndex, not by page position, so two secondary tabs with the
        // same dataTabIndex share one entry in listRefs and listOffsets, and the one stored last
        // wins.
        val dataTabIndex = config.dataTabIndex
        page.InspirationList { renderInspirationList(dataTabIndex, containerHeight, hoverPaddingTop, this) }
    }

private fun applySecondaryPageAttr(attr: DivAttr) {
    attr.flex(1f)
    attr.flexDirectionColumn()
}

    private fun InspirationTabPagerView.renderInspirationList(tabIndex: Int, containerHeight: Float, hoverPaddingTop: Float, list: InspirationListView) {
        list.attr { applyListAttr(tabIndex, containerHeight, hoverPaddingTop, this) }
        list.event { bindListEvent(tabIndex, this) }
    }

private fun InspirationTabPagerView.applyListAttr(i: Int, containerHeight: Float, hoverPaddingTop: Float, listAttr: InspirationListViewAttr) {
    listAttr.flex(1f)
    listAttr.height(currentViewportHeight(containerHeight, hoverPaddingTop))
    listAttr.dataProvider = this
    listAttr.tabIndex = i
    // The same viewport height is used as both the layout height and listHeight, so the two stay
    // equal.
    listAttr.listHeight = currentViewportHeight(containerHeight, hoverPaddingTop)
    // The bottom safe area inset is reserved only when the attr asks for it, otherwise 0.
    listAttr.bottomSafeAreaPadding = if (attr.reserveBottomSafeArea) pagerData.safeAreaInsets.bottom else 0f
    listAttr.loadMoreRemainingItemCount = attr.loadMoreRemainingItemCount
    listAttr.bridgeModule = attr.bridgeModule
    // Non-ranking tabs get an empty sort type rather than the hot material sort type.
    listAttr.rankSortType = if (isHotRankingTab(i)) hotMaterialFilterParams.sortType else ""
    // Only the list whose data tab index is 2 uses the brand footer card.
    listAttr.useBrandFooterCard = i == 2
}

    private fun InspirationTabPagerView.bindListEvent(tabIndex: Int, listEvent: InspirationListViewEvent) {
        listEvent.onListRef { storeListRef(tabIndex, it) }
        listEvent.onScroll { storeListOffset(tabIndex, it) }
        listEvent.onCardClick { handleListCardClick(tabIndex, it) }
        listEvent.onCardMakeSameClick { handleListCardMakeSameClick(it) }
        listEvent.onReachBottom { loadMoreIfNeeded(tabIndex) }
    }

private fun InspirationTabPagerView.storeListRef(tabIndex: Int, ref: ViewRef<InspirationListView>) {
    this.listRefs.put(tabIndex, ref)
}

private fun InspirationTabPagerView.storeListOffset(tabIndex: Int, offset: Float) {
    this.listOffsets.put(tabIndex, offset)
}

private fun InspirationTabPagerView.handleListCardClick(tabIndex: Int, asset: InspirationAsset) {
    val selection = buildSelection(asset, tabIndex)
    // A supplied handler replaces the default handling. handleCardClick runs only when no handler
    // is set.
    if (event.onCardClickHandler != null) {
        event.onCardClickHandler?.invoke(selection)
    } else {
        handleCardClick(selection)
    }
}

private fun InspirationTabPagerView.handleListCardMakeSameClick(asset: InspirationAsset) {
    // The same rule applies here: handleCardMakeSameClick runs only when no external handler is
    // set.
    if (event.onCardMakeSameClickHandler != null) {
        event.onCardMakeSameClickHandler?.invoke(asset)
    } else {
        handleCardMakeSameClick(asset)
    }
}

    private fun InspirationTabPagerView.renderFilterPanel(panel: InspirationFilterPanelView) {
        panel.attr { applyFilterPanelAttr(this) }
        panel.event { bindFilterPanelEvent(this) }
    }

}
}
