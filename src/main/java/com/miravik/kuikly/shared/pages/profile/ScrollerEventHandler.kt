/*
 * One handler is built per tab, binding that tab to every scroll callback so the page's single
 * handleScrollerScroll can tell which tab's list moved.
 */
package com.miravik.kuikly.shared.pages.profile

import com.tencent.kuikly.core.views.ScrollerEvent

// 滚动时把偏移量与内容、视图高度交给页面处理。
internal class ScrollerEventHandler(
    private val page: ProfileFollowListPage,
    private val tab: FollowListTab,
) : (ScrollerEvent) -> Unit {
    override fun invoke(event: ScrollerEvent) {
        event.scroll { params ->
            page.handleScrollerScroll(
                tab = tab,
                offsetY = params.offsetY,
                contentHeight = params.contentHeight,
                viewHeight = params.viewHeight,
            )
        }
    }
}
