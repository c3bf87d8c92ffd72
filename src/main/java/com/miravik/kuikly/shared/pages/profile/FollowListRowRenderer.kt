/*
 * Builds one ProfileFollowListRow per loop item, routing row taps and follow-button taps back to
 * the page with that item.
 */
package com.miravik.kuikly.shared.pages.profile

import com.miravik.kuikly.shared.model.ProfileFollowUserUiModel
import com.tencent.kuikly.core.directives.LoopDirectivesView

// 单行 loop 渲染统一委托给独立组件，列表本身只负责传入当前 tab 和交互回调。
internal class FollowListRowRenderer(
    private val tab: FollowListTab,
    private val page: ProfileFollowListPage,
) : LoopDirectivesView.(Any?, Int, Int) -> Unit {
    override fun invoke(view: LoopDirectivesView, item: Any?, index: Int, count: Int) {
        // Items are cast to ProfileFollowUserUiModel so both callbacks capture the same typed row.
        val row = item as ProfileFollowUserUiModel
        ProfileFollowListRow(
            loopView = view,
            item = row,
            tab = tab,
            onClick = { page.onRowClick(row) },
            onActionClick = { page.onFollowActionClick(row) },
        )
    }
}
