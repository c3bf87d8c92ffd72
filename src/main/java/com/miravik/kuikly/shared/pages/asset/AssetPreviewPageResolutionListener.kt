/*
 * Flags very large images for one item by logging their dimensions, pixel count, active flag, ids
 * and URL key through previewDebugLog.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImageLoadResolution
import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class AssetPreviewPageResolutionListener(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (ZoomableImageLoadResolution) -> Unit {
    override fun invoke(resolution: ZoomableImageLoadResolution) {
        // Width is converted to Long before multiplying, so the product is held as a Long.
        val pixelCount = resolution.width.toLong() * resolution.height
        // The cutoff is 12,000,000 pixels: 4000x3000 gives exactly 12,000,000 and is logged, while
        // 3999x3000 gives 11,997,000 and is skipped.
        if (pixelCount < 12_000_000L) {
            return
        }
        val hasQuery = resolution.src.contains('?')
        val isActive = page.isActiveItem(item)
        previewDebugLog(
            "imageResolutionHuge active=$isActive " +
                "id=${item.id} assetId=${item.assetId.orEmpty()} " +
                "res=${resolution.width}x${resolution.height} px=$pixelCount " +
                "hasQuery=$hasQuery urlKey=${page.debugUrlKey(resolution.src)}",
        )
    }
}
