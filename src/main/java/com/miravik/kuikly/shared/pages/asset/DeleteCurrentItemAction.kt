/*
 * Suspending callback that deletes the page's current item, and does nothing when there is none.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class DeleteCurrentItemAction(
    private val page: AssetPreviewPage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        page.currentItem()?.let { item ->
            page.ensureCurrentItem(item)
            // handleDelete receives no item, so the item is first passed to ensureCurrentItem.
            page.handleDelete()
        }
    }
}
