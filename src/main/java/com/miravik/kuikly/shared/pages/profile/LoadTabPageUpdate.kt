/*
 * Applies one finished follow-list request to a tab's state: failures clear loading flags and set
 * an error, while successes replace or append items and then refresh the tab count.
 */
package com.miravik.kuikly.shared.pages.profile

import com.miravik.kuikly.shared.model.ProfileFollowListResult

// 页面状态更新时写回列表状态与 tab 数字。
internal class LoadTabPageUpdate(
    private val result: ProfileFollowListResult,
    private val state: FollowListState,
    private val isLoadMore: Boolean,
    private val page: ProfileFollowListPage,
    private val tab: FollowListTab,
) : () -> Unit {
    override fun invoke() {
        if (!result.success) {
            state.isLoading = false
            state.isLoadingMore = false
            state.errorMessage = result.message.ifBlank { "加载失败，请稍后重试" }
            // A failed first load with no rows skips the toast; only errorMessage records the
            // failure.
            if (!isLoadMore && state.items.isEmpty()) {
                return
            }
            page.bridge.toast(state.errorMessage ?: "")
            return
        }
        state.errorMessage = null
        state.isLoaded = true
        // Both values clamp up: page 0 with totalPages 0 stores loadedPage 1 and totalPages 1.
        state.loadedPage = result.pageInfo.page.coerceAtLeast(1)
        state.totalPages = result.pageInfo.totalPages.coerceAtLeast(state.loadedPage)
        if (!isLoadMore) {
            state.reachBottomContentHeight = -1f
        }
        if (isLoadMore) {
            state.items.addAll(result.items)
        } else {
            state.items.clear()
            state.items.addAll(result.items)
        }
        page.updateTabCount(tab, result.pageInfo)
        // Loading flags drop only after items and the tab count are written.
        state.isLoading = false
        state.isLoadingMore = false
    }
}
