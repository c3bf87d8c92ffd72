/*
 * Click handler for save: makes this item current, then, in a lifecycle-scope coroutine, saves
 * only when the item has finished successfully.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.coroutines.launch

internal class SaveActionClick(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Unit {
    override fun invoke() {
        page.ensureCurrentItem(item)
        page.lifecycleScope.launch {
            // The status check runs inside the coroutine, so clicking a non-SUCCESS item still
            // makes it current but saves nothing.
            if (item.status == AssetItemStatus.SUCCESS) {
                page.handleSave()
            }
        }
    }
}
