/*
 * Keeps page.selectedCardIndex in step with the pager by listening for page-index changes.
 */
package com.miravik.kuikly.shared.pages

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.PageListEvent

private class CreateResultPageRenderMediaCardEvent(
    private val page: CreateResultPage
) : (PageListEvent) -> Unit {
    override fun invoke(event: PageListEvent) {
        event.pageIndexDidChanged { value ->
            val data = value as? JSONObject
            // A missing payload or "index" key falls back to the current selection, and the result
            // is clamped like the initial index. The write happens only on a real change.
            val next = (data?.optInt("index", page.selectedCardIndex) ?: page.selectedCardIndex)
                .coerceIn(0, (page.cards.size - 1).coerceAtLeast(0))
            if (page.selectedCardIndex != next) {
                page.selectedCardIndex = next
            }
        }
    }
}
