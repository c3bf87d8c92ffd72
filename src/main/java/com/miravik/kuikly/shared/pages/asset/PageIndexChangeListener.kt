/*
 * Listens for the page list's index change, logs the raw event, then forwards the new index to the
 * page.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

internal class PageIndexChangeListener(
    private val page: AssetPreviewPage,
) : (PageListEvent) -> Unit {
    override fun invoke(event: PageListEvent) {
        event.pageIndexDidChanged { params ->
            val payload = params as? JSONObject
            // A missing or non-JSON payload, or an absent index key, falls back to index 0.
            val index = payload?.optInt("index", 0) ?: 0
            previewDebugLog(
                "pageIndexDidChanged raw=${params.toString()} resolvedIndex=$index",
            )
            page.changePage(index)
        }
    }
}
