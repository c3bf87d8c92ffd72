/*
 * Suspending callback that ignores its scope and runs the page's delete-confirm handler.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class DeleteConfirmAction(
    private val page: AssetPreviewPage,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        page.handleDeleteConfirm()
    }
}
