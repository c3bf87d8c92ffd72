/*
 * Suspending action that forwards a publish request to the preview page's handlePublish.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.coroutines.CoroutineScope

internal class PreviewPublishAction(
    private val page: AssetPreviewPage
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        page.handlePublish()
    }
}
