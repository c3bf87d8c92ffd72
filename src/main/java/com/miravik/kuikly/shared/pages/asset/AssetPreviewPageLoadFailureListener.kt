/*
 * Turns each image load failure for one item into a single previewDebugLog line with timing, error
 * code, active flag and ids.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImageLoadFailure
import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class AssetPreviewPageLoadFailureListener(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (ZoomableImageLoadFailure) -> Unit {
    override fun invoke(failure: ZoomableImageLoadFailure) {
        // Logs only whether a query string exists; the URL itself is reduced by page.debugUrlKey.
        val hasQuery = failure.src.contains('?')
        previewDebugLog(
            "imageLoadFailure elapsedMs=${failure.elapsedMs} errorCode=${failure.errorCode} " +
                "active=${page.isActiveItem(item)} id=${item.id} assetId=${item.assetId.orEmpty()} " +
                "hasQuery=$hasQuery urlKey=${page.debugUrlKey(failure.src)}",
        )
    }
}
