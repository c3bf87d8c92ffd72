/*
 * Suspending action that forwards an edit request to the preview page's handleEdit.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class PreviewEditAction(
    private val page: AssetPreviewPage
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        page.handleEdit()
    }
}
