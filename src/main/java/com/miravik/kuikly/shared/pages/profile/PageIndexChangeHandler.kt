/*
 * Watches page-list swipes; when the landed index maps to a different tab, it switches the current
 * tab, resets pull-refresh UI, then loads that tab in a coroutine.
 */
package com.miravik.kuikly.shared.pages.profile

import com.tencent.kuikly.core.coroutines.launch
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

// 分页切换时同步当前 Tab，并懒加载目标页数据。
internal class PageIndexChangeHandler(
    private val page: ProfileFollowListPage,
) : PageListEvent.() -> Unit {
    override fun invoke(event: PageListEvent) {
        event.pageIndexDidChanged { data ->
            val index = (data as? JSONObject)?.optInt("index", 0) ?: 0
            // Indexes outside FollowListTab.entries fall back to FOLLOWING; data without an index
            // reads as 0.
            val tab = FollowListTab.entries.getOrElse(index) { FollowListTab.FOLLOWING }
            if (page.currentTab != tab) {
                page.updateCurrentTab(tab)
                page.resetPullRefreshUi()
                page.lifecycleScope.launch {
                    page.ensureCurrentTabLoaded()
                }
            }
        }
    }
}
