/*
 * Lays out one video preview. The container takes its attributes from the PreviewMediaLayout
 * through MediaLayoutAttr. An InspirationVideo child is then added and configured by
 * InspirationVideoBinder with the same page, item and layout.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.inspiration.inspirationDetail.InspirationVideo
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.DivView

/**
 * Inspiration 视频预览渲染：按媒体布局设置容器属性，并在其中渲染 InspirationVideo。
 */
internal class AssetPreviewPageInspirationVideoView(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout,
) : (DivView) -> Unit {
    override fun invoke(container: DivView) {
        container.attr(MediaLayoutAttr(mediaLayout))

        container.InspirationVideo(InspirationVideoBinder(page, item, mediaLayout))
    }
}
