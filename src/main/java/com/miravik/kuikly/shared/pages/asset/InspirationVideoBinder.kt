/*
 * Sets up an inspiration video view to fill its container, with preload, autoplay and source taken
 * from the page's state for one item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationVideoView
import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class InspirationVideoBinder(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout,
) : (InspirationVideoView) -> Unit {
    override fun invoke(view: InspirationVideoView) {
        view.attr {
            // Absolute position with all four edges at 0 stretches the view over its container.
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            preload = page.shouldPreloadVideoItem(item)
            // Autoplay only for the active item while the page is visible.
            autoPlay = page.isActiveItem(item) && page.pageVisible
            loopPlayback = true
            // Without preloading, the view receives an empty URL, so the media address is handed
            // over only for items the page chooses to preload.
            videoUrl = if (page.shouldPreloadVideoItem(item)) item.mediaUrl else ""
            coverImageUrl = item.thumbnailUrl
            resizeContain = mediaLayout.resizeContain
        }
    }
}
