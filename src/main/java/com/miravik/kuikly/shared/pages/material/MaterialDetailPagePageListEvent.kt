/*
 * Forwards each completed page change from the pager to MaterialDetailPage.onPageChanged.
 */
package com.miravik.kuikly.shared.pages.material

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

/**
 * 翻页事件：翻页完成后把新的页索引通知给页面。
 */
internal class MaterialDetailPagePageListEvent(
    private val page: MaterialDetailPage
) : (PageListEvent) -> Unit {

    override fun invoke(event: PageListEvent) {
        event.pageIndexDidChanged { params ->
            val p = params as? JSONObject
            // A missing index or params that are not a JSONObject fall back to 0, the first page.
            val newIdx = p?.optInt("index", 0) ?: 0
            page.onPageChanged(newIdx)
        }
    }
}
