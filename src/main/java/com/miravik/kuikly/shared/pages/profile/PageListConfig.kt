/*
 * Lays pages out in a row, each pageWidth by contentHeight, opening on the current tab and keeping
 * off-screen pages alive.
 */
package com.miravik.kuikly.shared.pages.profile

import com.tencent.kuikly.core.views.PageListAttr

// PageList 的主轴使用当前 Tab 内容区高度。
internal class PageListConfig(
    private val contentHeight: Float,
    private val pageWidth: Float,
    private val page: ProfileFollowListPage,
) : PageListAttr.() -> Unit {
    override fun invoke(attr: PageListAttr) {
        attr.height(contentHeight)
        attr.flexDirectionRow()
        attr.pageItemWidth(pageWidth)
        attr.pageItemHeight(contentHeight)
        // Page positions follow FollowListTab.entries order, matching how index changes map back
        // to tabs.
        attr.defaultPageIndex(FollowListTab.entries.indexOf(page.currentTab))
        attr.keepItemAlive(true)
        attr.showScrollerIndicator(false)
    }
}
