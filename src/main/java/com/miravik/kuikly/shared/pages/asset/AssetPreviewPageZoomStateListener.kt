/*
 * Forwards every zoom state change to page.updateActiveImageZoomState, together with the item this
 * listener was built for.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImageState
import com.miravik.kuikly.shared.model.AssetItemUiModel

/**
 * 缩放状态变化时同步到页面。
 */
internal class AssetPreviewPageZoomStateListener(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (ZoomableImageState) -> Unit {
    override fun invoke(state: ZoomableImageState) {
        page.updateActiveImageZoomState(item, state)
    }
}
