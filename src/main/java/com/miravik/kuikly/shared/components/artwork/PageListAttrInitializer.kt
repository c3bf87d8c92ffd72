/*
 * Configures the full-screen pager: page-sized items, items kept alive, a clamped start index, and
 * a scroll switch derived from the feed view's state.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.views.PageListAttr

/**
 * PagerView 属性初始化。
 */
internal class PageListAttrInitializer(
    private val pageW: Float,
    private val pageH: Float,
    private val initialIdx: Int,
    private val feedView: ArtworkFeedView
) : ((PageListAttr) -> Unit) {
    override fun invoke(attr: PageListAttr) {
        attr.width(pageW)
        attr.height(pageH)
        attr.pageDirection(false)
        attr.pageItemWidth(pageW)
        attr.pageItemHeight(pageH)
        // Clamps the start index into the list; for example, initialIdx 5 with 3 items gives 2,
        // and an empty list gives 0.
        attr.defaultPageIndex(initialIdx.coerceIn(0, (feedView.feedItems.size - 1).coerceAtLeast(0)))
        attr.keepItemAlive(true)
        attr.showScrollerIndicator(false)
        attr.offscreenPageLimit(1)
        // Scrolling is off in single-share mode and while a drawer is expanded on the current
        // page; a drawer expanded on another page leaves scrolling on.
        val scrollEnabled = !feedView.getViewAttr().isSingleShareMode &&
            if (feedView.drawerExpandedPageIndex != null) {
                feedView.drawerExpandedPageIndex != feedView.currentPageIndex
            } else {
                true
            }
        attr.scrollEnable(scrollEnabled)
    }
}
