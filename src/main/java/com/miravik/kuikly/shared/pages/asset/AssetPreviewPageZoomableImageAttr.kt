/*
 * Configures one ZoomableImage for one item. It is pinned to all four edges of its parent and gets
 * the item's thumbnail plus the preview URL chosen by the page. Its fit and display size come from
 * the PreviewMediaLayout.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImageAttr
import com.miravik.kuikly.shared.model.AssetItemUiModel

/**
 * 可缩放图片的属性：铺满容器，设置缩略图/预览图地址、显示尺寸与缩放范围。
 */
internal class AssetPreviewPageZoomableImageAttr(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout,
) : (ZoomableImageAttr) -> Unit {
    override fun invoke(image: ZoomableImageAttr) {
        image.positionAbsolute()
        image.top(0f)
        image.left(0f)
        image.right(0f)
        image.bottom(0f)
        image.thumbUrl = item.thumbnailUrl
        image.imageUrl = page.previewImageUrl(item)
        image.resizeContain = mediaLayout.resizeContain
        image.displayWidth = mediaLayout.width
        image.displayHeight = mediaLayout.height
        // Zoom ranges from 1x to 4x, and a double tap targets 2x.
        image.minScale = 1f
        image.maxScale = 4f
        image.doubleTapScale = 2f
        // This flag is set so that the image raises the load events that the resolution, success
        // and failure listeners handle.
        image.enableLoadEvents = true
    }
}
