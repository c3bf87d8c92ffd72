// Stand-in for Kuikly (not served by any registry): the scrolling views (Scroller, List, PageList,
// WaterfallList, Refresh, Tabs), written from the project's call sites. Their imperative methods
// go to the native view (CALL_VIEW_METHOD); their events run when fired.
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

enum class KRNestedScrollMode { SELF_ONLY, SELF_FIRST, PARENT_FIRST }

class ScrollParams(
    val offsetX: Float,
    val offsetY: Float,
    val contentWidth: Float,
    val contentHeight: Float,
    val viewWidth: Float,
    val viewHeight: Float,
    val isDragging: Boolean,
) {
    companion object {
        fun from(data: Any?): ScrollParams {
            if (data is ScrollParams) return data
            val j = data as? JSONObject
            fun f(key: String) = j?.optDouble(key, 0.0)?.toFloat() ?: 0f
            return ScrollParams(f("offsetX"), f("offsetY"), f("contentWidth"), f("contentHeight"), f("viewWidth"), f("viewHeight"), j?.optBoolean("isDragging") ?: false)
        }
    }
}

open class ScrollerAttr : ContainerAttr() {
    fun showScrollerIndicator(v: Boolean): Attr = keepProp("showScrollerIndicator", v)
    fun bouncesEnable(v: Boolean): Attr = keepProp("bouncesEnable", v)
    fun bouncesEnable(bounces: Boolean, limitHeaderBounces: Boolean): Attr {
        keepProp("limitHeaderBounces", limitHeaderBounces)
        return bouncesEnable(bounces)
    }
    fun scrollEnable(v: Boolean): Attr = keepProp("scrollEnable", v)
    fun flingEnable(v: Boolean): Attr = keepProp("flingEnable", v)
    fun scrollWithParent(v: Boolean): Attr = keepProp("scrollWithParent", v)
    fun nestedScroll(forward: KRNestedScrollMode, backward: KRNestedScrollMode): Attr = keepProp("nestedScroll", "$forward $backward")
    fun setContentInset(top: Float, left: Float, bottom: Float, right: Float): Attr = keepProp("contentInset", listOf(top, left, bottom, right))
}

open class ScrollerEvent : Event() {
    fun scroll(handler: (ScrollParams) -> Unit) = register("scroll") { handler(ScrollParams.from(it)) }
    fun scrollEnd(handler: (ScrollParams) -> Unit) = register("scrollEnd") { handler(ScrollParams.from(it)) }
    fun dragBegin(handler: (ScrollParams) -> Unit) = register("dragBegin") { handler(ScrollParams.from(it)) }
    fun dragEnd(handler: (ScrollParams) -> Unit) = register("dragEnd") { handler(ScrollParams.from(it)) }
    fun contentSizeChanged(handler: (width: Float, height: Float) -> Unit) = register("contentSizeChanged") {
        val j = it as? JSONObject
        handler(j?.optDouble("width", 0.0)?.toFloat() ?: 0f, j?.optDouble("height", 0.0)?.toFloat() ?: 0f)
    }
}

@Suppress("UNCHECKED_CAST")
open class ScrollerView<A : ScrollerAttr, E : ScrollerEvent> : ViewContainer<A, E>() {
    override fun createAttr(): A = ScrollerAttr() as A
    override fun createEvent(): E = ScrollerEvent() as E
    override fun viewName() = "KRScrollView"

    fun setContentOffset(offsetX: Float, offsetY: Float, animated: Boolean = false) {
        callViewMethod("contentOffset", JSONObject().put("offsetX", offsetX).put("offsetY", offsetY).put("animated", animated).toString())
    }

    fun abortContentOffsetAnimate() {
        callViewMethod("abortContentOffsetAnimate")
    }
}

fun ViewContainer<*, *>.Scroller(init: ScrollerView<ScrollerAttr, ScrollerEvent>.() -> Unit) = addChild(ScrollerView(), init)

// List

open class ListAttr : ScrollerAttr()

open class ListEvent : ScrollerEvent()

@Suppress("UNCHECKED_CAST")
open class ListView<A : ListAttr, E : ListEvent> : ScrollerView<A, E>() {
    override fun createAttr(): A = ListAttr() as A
    override fun createEvent(): E = ListEvent() as E
    override fun viewName() = "KRListView"
}

fun ViewContainer<*, *>.List(init: ListView<ListAttr, ListEvent>.() -> Unit) = addChild(ListView(), init)

// PageList

open class PageListAttr : ScrollerAttr() {
    fun pageDirection(horizontal: Boolean): Attr = keepProp("pageDirection", if (horizontal) "row" else "column")
    fun pageItemWidth(v: Float): Attr = keepProp("pageItemWidth", v)
    fun pageItemHeight(v: Float): Attr = keepProp("pageItemHeight", v)
    fun defaultPageIndex(v: Int): Attr = keepProp("defaultPageIndex", v)
    fun offscreenPageLimit(v: Int): Attr = keepProp("offscreenPageLimit", v)
    fun keepItemAlive(v: Boolean): Attr = keepProp("keepItemAlive", v)
}

open class PageListEvent : ScrollerEvent() {
    /** The payload is a JSONObject with "index". */
    fun pageIndexDidChanged(handler: (Any?) -> Unit) = register("pageIndexDidChanged", handler)
}

@Suppress("UNCHECKED_CAST")
open class PageListView<A : PageListAttr, E : PageListEvent> : ScrollerView<A, E>() {
    override fun createAttr(): A = PageListAttr() as A
    override fun createEvent(): E = PageListEvent() as E
    override fun viewName() = "KRPageListView"

    /** Asks the native page list to show page [index]; false for a negative index. */
    fun scrollToPageIndex(index: Int, animated: Boolean = false): Boolean {
        if (index < 0) return false
        callViewMethod("scrollToPageIndex", JSONObject().put("index", index).put("animated", animated).toString())
        return true
    }
}

fun ViewContainer<*, *>.PageList(init: PageListView<PageListAttr, PageListEvent>.() -> Unit) = addChild(PageListView(), init)

// WaterfallList

class WaterfallListAttr : ListAttr() {
    fun columnCount(n: Int): Attr = keepProp("columnCount", n)
    fun listWidth(v: Float): Attr = keepProp("listWidth", v)
    fun lineSpacing(v: Float): Attr = keepProp("lineSpacing", v)
    fun itemSpacing(v: Float): Attr = keepProp("itemSpacing", v)
    fun contentPadding(top: Float, left: Float, bottom: Float, right: Float): Attr = keepProp("contentPadding", listOf(top, left, bottom, right))
    fun preloadViewDistance(v: Float): Attr = keepProp("preloadViewDistance", v)
    fun firstContentLoadMaxIndex(n: Int): Attr = keepProp("firstContentLoadMaxIndex", n)
}

class WaterfallListEvent : ListEvent()

class WaterfallListView : ListView<WaterfallListAttr, WaterfallListEvent>() {
    override fun createAttr() = WaterfallListAttr()
    override fun createEvent() = WaterfallListEvent()
    override fun viewName() = "KRWaterfallListView"
}

fun ViewContainer<*, *>.WaterfallList(init: WaterfallListView.() -> Unit) = addChild(WaterfallListView(), init)

// Refresh

enum class RefreshViewState { IDLE, PULLING, REFRESHING }

class RefreshAttr : ContainerAttr()

class RefreshEvent : Event() {
    fun refreshStateDidChange(handler: (RefreshViewState) -> Unit) = register("refreshStateDidChange") {
        val name = (it as? JSONObject)?.optString("state") ?: it?.toString() ?: ""
        handler(RefreshViewState.values().firstOrNull { s -> s.name.equals(name, ignoreCase = true) } ?: RefreshViewState.IDLE)
    }
    fun pullingPercentageChanged(handler: (Float) -> Unit) = register("pullingPercentageChanged") {
        handler((it as? JSONObject)?.optDouble("percentage", 0.0)?.toFloat() ?: (it as? Number)?.toFloat() ?: 0f)
    }
}

class RefreshView : ViewContainer<RefreshAttr, RefreshEvent>() {
    override fun createAttr() = RefreshAttr()
    override fun createEvent() = RefreshEvent()
    override fun viewName() = "KRRefreshView"

    fun beginRefresh(animated: Boolean) {
        callViewMethod("beginRefresh", JSONObject().put("animated", animated).toString())
    }

    /** Ends the refresh: the view reports IDLE (refreshStateDidChange). */
    fun endRefresh() {
        callViewMethod("endRefresh")
        event.fireEvent("refreshStateDidChange", RefreshViewState.IDLE.name)
    }
}

fun ViewContainer<*, *>.Refresh(init: RefreshView.() -> Unit) = addChild(RefreshView(), init)

// Tabs

class TabsAttr : ScrollerAttr() {
    internal var indicator: ViewBuilder? = null
    internal var initIndex = 0

    fun scrollParams(p: ScrollParams?): Attr = keepProp("scrollParams", p)
    fun defaultInitIndex(index: Int): Attr {
        initIndex = index
        return keepProp("defaultInitIndex", index)
    }

    /** The indicator built into each tab item. */
    fun indicatorInTabItem(builder: ViewBuilder) {
        indicator = builder
    }
}

class TabsView : ScrollerView<TabsAttr, ScrollerEvent>() {
    override fun createAttr() = TabsAttr()
    override fun createEvent() = ScrollerEvent()
    override fun viewName() = "KRTabsView"
    internal var itemCount = 0
}

fun ViewContainer<*, *>.Tabs(init: TabsView.() -> Unit) = addChild(TabsView(), init)

class TabItemState(val selected: Boolean)

class TabItemView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName() = "KRView"
}

fun TabsView.TabItem(init: TabItemView.(state: TabItemState) -> Unit) {
    val index = itemCount++
    val state = TabItemState(index == attr.initIndex)
    val indicator = attr.indicator
    addChild(TabItemView()) {
        init(state)
        if (state.selected && indicator != null) indicator()
    }
}
