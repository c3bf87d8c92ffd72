/*
 * Whenever the page list's layout frame changes, asks the page to scroll the list back to the
 * selected tab, passing false as the second argument.
 */
package com.miravik.kuikly.shared.pages.main

import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.views.PageListEvent

private class MainTabPageBodyScrollListener(
    private val page: MainTabPage,
) : (PageListEvent) -> Unit {
    override fun invoke(event: PageListEvent) {
        event.layoutFrameDidChange {
            page.requestPageListScroll(page.selectedTab, false)
        }
    }
}
