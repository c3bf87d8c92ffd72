/*
 * Sizes the body page list to the page width and contentHeight, with each item the same size. It
 * opens at the selected tab's ordinal (CREATION gives 1), keeps items alive and disables user
 * scrolling.
 */
package com.miravik.kuikly.shared.pages.main

import com.tencent.kuikly.core.views.PageListAttr

private class MainTabPageBodyList(
    private val page: MainTabPage,
    private val contentHeight: Float,
) : (PageListAttr) -> Unit {
    override fun invoke(attr: PageListAttr) {
        attr.positionAbsolute()
        attr.left(0f)
        attr.top(0f)
        attr.width(page.pageData.pageViewWidth)
        attr.height(contentHeight)
        attr.pageDirection(true)
        attr.pageItemWidth(page.pageData.pageViewWidth)
        attr.pageItemHeight(contentHeight)
        attr.defaultPageIndex(page.selectedTab.ordinal)
        attr.keepItemAlive(true)
        attr.scrollEnable(false)
        attr.showScrollerIndicator(false)
    }
}
