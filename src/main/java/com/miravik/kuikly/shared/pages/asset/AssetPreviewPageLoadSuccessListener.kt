/*
 * Reports slow image loads for one item as a previewDebugLog line with timing, active flag, ids,
 * decoded size and URL key.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImageLoadSuccess
import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class AssetPreviewPageLoadSuccessListener(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (ZoomableImageLoadSuccess) -> Unit {
    override fun invoke(success: ZoomableImageLoadSuccess) {
        // Loads under 800 ms are not logged; for example, 799 returns here while 800 is logged.
        if (success.elapsedMs < 800L) {
            return
        }
        val hasQuery = success.src.contains('?')
        previewDebugLog(
            "imageLoadSlow elapsedMs=${success.elapsedMs} " +
                "active=${page.isActiveItem(item)} id=${item.id} assetId=${item.assetId.orEmpty()} " +
                "res=${success.width}x${success.height} hasQuery=$hasQuery urlKey=${page.debugUrlKey(success.src)}",
        )
    }
}
