/*
 * Suspending action that forwards a save request to the preview page's handleSave, but only for an
 * item whose status is SUCCESS.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class PreviewSaveAction(
    private val overlayItem: AssetItemUiModel,
    private val page: AssetPreviewPage
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // For any other status the action does nothing.
        if (overlayItem.status == AssetItemStatus.SUCCESS) {
            page.handleSave()
        }
    }
}
