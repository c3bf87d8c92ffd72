/*
 * Builds the video side of a conditional render: inside the branch it creates a plain View and
 * passes it to AssetPreviewPageInspirationVideoView, with the page, item and media layout handed
 * through unchanged.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.View

/**
 * Inspiration 视频分支渲染：在条件分支中创建容器并渲染视频预览。
 */
internal class AssetPreviewPageInspirationVideoBranch(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val mediaLayout: PreviewMediaLayout,
) : (ConditionView) -> Unit {
    override fun invoke(branch: ConditionView) {
        branch.View { AssetPreviewPageInspirationVideoView(page, item, mediaLayout)(this) }
    }
}
