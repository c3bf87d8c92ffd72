/*
 * Renders the image side of a preview. The container is first sized to the page, and a
 * ZoomableImage is then added and configured by AssetPreviewPageZoomableImageConfig. The image's
 * own display size comes from the media layout, not from the page size.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImage
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.DivView

/**
 * 可缩放图片容器：页面尺寸的容器中渲染 ZoomableImage。
 */
internal class AssetPreviewPageZoomableImageContainer(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout,
    private val pageWidth: Float,
    private val pageHeight: Float,
) : (DivView) -> Unit {
    override fun invoke(container: DivView) {
        container.attr(AssetPreviewPageZoomSizeAttr(pageWidth, pageHeight))
        container.ZoomableImage(AssetPreviewPageZoomableImageConfig(page, item, mediaLayout))
    }
}
