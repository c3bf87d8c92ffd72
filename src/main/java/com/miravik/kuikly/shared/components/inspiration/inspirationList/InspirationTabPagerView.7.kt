package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.miravik.kuikly.shared.components.inspiration.InspirationListHost
import com.miravik.kuikly.shared.utils.InspirationSharedDataCache
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.ActivityIndicator
import com.tencent.kuikly.core.views.ActivityIndicatorAttr
import com.tencent.kuikly.core.views.ActivityIndicatorView
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.ImageAttr
import com.tencent.kuikly.core.views.ImageEvent
import com.tencent.kuikly.core.views.ImageView
import com.tencent.kuikly.core.views.PageListView
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextEvent
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.WaterfallListView

class InspirationTabPagerView : ComposeView<InspirationTabPagerAttr, ComposeEvent>(), InspirationListHost {
    private var outerScrollerRef: ViewRef<ScrollerView<*, *>>? = null
    private var pageListRef: ViewRef<PageListView<*, *>>? = null
    private var mainTabSelected: Boolean = false
    private val listRefs: MutableMap<Int, ViewRef<WaterfallListView>> = mutableMapOf()
    /** 内部瀑布流偏移量，按 tab index 存储 */
    private val listOffsets: MutableMap<Int, Float> = mutableMapOf()
    internal var outerScrollOffsetY: Float = 0f
    private var inspirationTopViewHeight: Float = 0f
    /** 是否已完成首次全 tab 数据请求 */
    private var firstDataLoaded: Boolean = false
    private fun InspirationSecondaryTabConfig.configureSelectedIcon(attr: ImageAttr) {
        attr.src(ImageUri.commonAssets(selectedIconAsset))
        attr.width(16f)
        attr.height(16f)
        attr.marginRight(4f)
        attr.resizeContain()
    }
    private fun InspirationSecondaryTabConfig.configureTabLabel(selected: Boolean, textView: TextView) = textView.attr {
        this@configureTabLabel.configureTabLabelAttr(selected, this)
    }
    private fun InspirationSecondaryTabConfig.configureTabLabelAttr(
        selected: Boolean,
        attr: TextAttr,
    ) {
        attr.text(label)
        attr.fontSize(13f)
        if (selected) {
            attr.fontWeightMedium()
            attr.color(Color(0xCCFFFFFF))
        } else {
            attr.color(Color(0x99FFFFFF))
        }
    }
    private fun addSecondaryTabContent(
        view: InspirationTabPagerView,
        vif: ConditionView,
    ) {
        vif.View {
            buildTabRow(view, /* div = */ this)
        }
    }
    private fun buildTabRow(
        view: InspirationTabPagerView,
        div: DivView,
    ) {
        div.attr {
            styleTabRow(/* attr = */ this)
        }

        // This condition and the next differ only in isRefreshing, so at most one of the icon and
        // the spinner is shown at a time.
        div.vif({ !view.isRefreshing() && view.isCurrentTabRefreshable() }) {
            addRefreshIcon(view, /* vif = */ this)
        }

        div.vif({ view.isRefreshing() && view.isCurrentTabRefreshable() }) {
            addRefreshSpinner(/* vif = */ this)
        }

        // The filter text and the icon after it open the same filter, so the whole label is
        // clickable.
        div.Text {
            buildFilterText(view, /* text = */ this)
        }

        div.Image {
            buildFilterIcon(view, /* image = */ this)
        }
    }
    private fun styleTabRow(attr: DivAttr) {
        attr.flexDirectionRow()
        attr.alignItemsCenter()
        attr.minHeight(32f)
    }
    private fun addRefreshIcon(
        view: InspirationTabPagerView,
        vif: ConditionView,
    ) {
        vif.Image {
            buildRefreshIcon(view, /* image = */ this)
        }
    }
    private fun buildRefreshIcon(
        view: InspirationTabPagerView,
        image: ImageView,
    ) {
        image.attr {
            styleRefreshIcon(/* attr = */ this)
        }
        image.event {
            bindRefreshClick(view, /* event = */ this)
        }
    }
    private fun styleRefreshIcon(attr: ImageAttr) {
        attr.src(ImageUri.commonAssets("inspiration_ic_refresh.png"))
        attr.width(18f)
        attr.height(18f)
        attr.marginRight(24f)
        attr.resizeContain()
    }
    private fun bindRefreshClick(
        view: InspirationTabPagerView,
        event: ImageEvent,
    ) {
        event.click {
            refreshOnClick(view, /* params = */ it)
        }
    }
    private fun refreshOnClick(
        view: InspirationTabPagerView,
        params: ClickParams,
    ) {
        view.refreshActiveTab()
    }
    private fun addRefreshSpinner(vif: ConditionView) {
        vif.ActivityIndicator {
            buildSpinner(/* indicator = */ this)
        }
    }
    private fun buildSpinner(indicator: ActivityIndicatorView) {
        indicator.attr {
            styleSpinner(/* attr = */ this)
        }
    }
    private fun styleSpinner(attr: ActivityIndicatorAttr) {
        attr.width(16f)
        attr.height(16f)
        attr.marginRight(24f)
    }
    private fun buildFilterText(
        view: InspirationTabPagerView,
        text: TextView,
    ) {
        text.attr {
            styleFilterText(/* attr = */ this)
        }
        text.event {
            bindFilterClick(view, /* event = */ this)
        }
    }
    private fun styleFilterText(attr: TextAttr) {
        attr.text("筛选")
        attr.fontSize(15f)
        attr.color(Color(0xCCFFFFFF))
    }
    private fun bindFilterClick(
        view: InspirationTabPagerView,
        event: TextEvent,
    ) {
        event.click {
            filterOnClick(view, /* params = */ it)
        }
    }
    private fun filterOnClick(
        view: InspirationTabPagerView,
        params: ClickParams,
    ) {
        view.showFilterForCurrentTab()
    }
    private fun buildFilterIcon(
        view: InspirationTabPagerView,
        image: ImageView,
    ) {
        image.attr {
            styleFilterIcon(/* attr = */ this)
        }
        image.event {
            bindFilterIconClick(view, /* event = */ this)
        }
    }
    private fun styleFilterIcon(attr: ImageAttr) {
        attr.src(ImageUri.commonAssets("inspiration_plaza_filter.png"))
        attr.width(18f)
        attr.height(18f)
        attr.marginLeft(4f)
        attr.resizeContain()
    }
    private fun bindFilterIconClick(
        view: InspirationTabPagerView,
        event: ImageEvent,
    ) {
        event.click {
            filterIconOnClick(view, /* params = */ it)
        }
    }
    private fun filterIconOnClick(
        view: InspirationTabPagerView,
        params: ClickParams,
    ) {
        view.showFilterForCurrentTab()
    }
    /**
     * Secondary tab keys are synced before they are read. A missing key for the current primary
     * tab is treated as not video and opens the image filter.
     */
    private fun showFilterForCurrentTab() {
        syncSelectedSecondaryTabs()
        if (isAiSquareTab()) {
            val isVideo = selectedSecondaryTabKeys.getOrNull(currentPrimaryTabIndex) == "video"
            if (isVideo) {
                videoFilterVm.show()
            } else {
                imageFilterVm.show()
            }
        } else {
            val creativeType = creativeTypeForHotFilter(currentDataTabIndex())
            hotMaterialFilterVm.show(creativeType)
        }
    }
    /**
     * Only data tab 3 maps to the image type; every other index, including 2 and 4, opens the hot
     * filter as video.
     */
    private fun creativeTypeForHotFilter(dataTabIndex: Int): String = if (dataTabIndex == 3) {
        "CREATIVE_TYPE_IMAGE"
    } else {
        "CREATIVE_TYPE_VIDEO"
    }
    /**
     * The index and shake state change only when a different tab is clicked, but the page scroll
     * and the exposure check run on every click, including the current tab.
     */
    private fun onPrimaryTabClick(i: Int) {
        if (currentPrimaryTabIndex != i) {
            currentPrimaryTabIndex = i
            if (isAiSquareTab()) {
                startShakeDetection()
            } else {
                stopShakeDetection()
            }
        }
        // 同步 PageListView 切换页面
        pageListRef?.view?.scrollToPageIndex(index = i, animated = true)
        reportPageExposureIfNeeded()
    }
    /**
     * Returns false when currentPrimaryTabIndex is outside the primary tab list.
     */
    fun isAiSquareTab(): Boolean = currentPrimaryTabs().getOrNull(currentPrimaryTabIndex)?.key == "ai_square"
    /**
     * Only data indices 0 through 4 are refreshable; any other index hides both the refresh icon
     * and the spinner.
     */
    private fun isCurrentTabRefreshable(): Boolean {
        val dataIdx = currentDataTabIndex()
        return dataIdx == 0 ||
            dataIdx == 1 ||
            dataIdx == 2 ||
            dataIdx == 3 ||
            dataIdx == 4
    }
    /**
     * Both the outer scroller and the current tab's inner list must be within the threshold. A tab
     * with no recorded inner offset counts as 0. With the default 1f, an outer offset of 0.5 and
     * an inner offset of 3 gives false.
     */
    internal fun isAtAbsoluteTop(threshold: Float = 1f): Boolean {
        val dataIdx = currentDataTabIndex()
        val isOuterTop = outerScrollOffsetY <= threshold
        val isInnerTop = (listOffsets[dataIdx] ?: 0f) <= threshold
        return isOuterTop && isInnerTop
    }
    internal fun scrollToAbsoluteTop(animated: Boolean) {
        val dataIdx = currentDataTabIndex()
        // 同时重置内外层滚动位置
        listRefs[dataIdx]?.view?.setContentOffset(0f, 0f, animated)
        outerScrollerRef?.view?.setContentOffset(0f, 0f, animated)
    }
    /**
     * Leaves the outer scroller at inspirationTopViewHeight, just past the top view. While that
     * height is still 0, this ends up at the same place as scrollToAbsoluteTop.
     */
    internal fun scrollToBelowTopView(animated: Boolean) {
        val dataIdx = currentDataTabIndex()
        val innerRef = listRefs[dataIdx]
        val outerRef = outerScrollerRef
        // 先重置 inner（瀑布流）到顶部
        innerRef?.view?.setContentOffset(0f, 0f, animated)
        // 通过 PagerView 的 outerScroller 滚动，使得布局完整地回到 TopView 之后的位置。
        // TopView 高度 = inspirationTopViewHeight
        outerRef?.view?.setContentOffset(0f, inspirationTopViewHeight, animated)
        println("[InspirationTabPagerView] 📜 平滑滚动到列表位置: tabIndex=$dataIdx, innerRef=${innerRef != null}, outerRef=${outerRef != null}, topViewHeight=${inspirationTopViewHeight}, animated=$animated")
    }
    /** 刷新当前可见 Tab 的 feed。 */
    internal fun refreshCurrentVisibleFeed() {
        val dataIdx = currentDataTabIndex()
        when (dataIdx) {
            0, 1 -> {
                fetchInspirationTabFirstPage(dataIdx)
            }

            2, 3, 4 -> {
                fetchHotTabFirstPage(dataIdx)
            }
        }
    }
    internal fun onMainTabSelected() {
        // Repeated selection is ignored until onMainTabDeselected clears the flag, so exposure
        // reporting, loading and shake start don't run twice for one visit.
        if (mainTabSelected) return
        mainTabSelected = true
        reportPageExposureIfNeeded()
        // 仅首次进入时加载全部 Tab 数据
        if (!firstDataLoaded) {
            // The flag is set before the loading calls, so if any of them fails, the full load is
            // still not retried on later selections.
            firstDataLoaded = true
            // 先恢复持久化的页码
            InspirationSharedDataCache.restorePersistedPageIndex(attr.bridgeModule)
            syncFromSharedCache()
            checkLoginAndLoadIndustry()
            fetchAllTabFirstPages()
        }
        // 每次选中都重新启动摇一摇
        startShakeDetection()
    }
    /**
     * Only the selection flag is cleared; firstDataLoaded stays true, so the next selection
     * reports exposure and restarts shake detection but does not reload every tab.
     */
    internal fun onMainTabDeselected() {
        mainTabSelected = false
        stopShakeDetection()
    }
}
