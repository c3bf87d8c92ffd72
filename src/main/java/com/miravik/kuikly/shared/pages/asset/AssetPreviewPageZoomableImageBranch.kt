/*
 * Builds the image side of a conditional render by creating a plain View and passing it to
 * AssetPreviewPageZoomableImageContainer along with the page, item, media layout and page size.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.View

/**
 * 图片预览分支渲染：在条件分支中创建可缩放图片容器。
 */
internal class AssetPreviewPageZoomableImageBranch(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout,
    private val pageWidth: Float,
    private val pageHeight: Float,
) : (ConditionView) -> Unit {
    override fun invoke(branch: ConditionView) {
        branch.View {
            AssetPreviewPageZoomableImageContainer(page, item, mediaLayout, pageWidth, pageHeight)(this)
        }
    }
}
