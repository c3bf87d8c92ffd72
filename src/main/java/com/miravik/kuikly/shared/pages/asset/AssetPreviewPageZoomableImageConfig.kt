/*
 * Sets up a ZoomableImageView in two steps: attributes come from AssetPreviewPageZoomableImageAttr
 * and event handlers from AssetPreviewPageZoomableImageEvents, both built for the same item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImageView
import com.miravik.kuikly.shared.model.AssetItemUiModel

/**
 * 可缩放图片的配置：属性与事件。
 */
internal class AssetPreviewPageZoomableImageConfig(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout,
) : (ZoomableImageView) -> Unit {
    override fun invoke(image: ZoomableImageView) {
        image.attr(AssetPreviewPageZoomableImageAttr(page, item, mediaLayout))
        image.event(AssetPreviewPageZoomableImageEvents(page, item))
    }
}
