/*
 * Wires four listeners onto a ZoomableImage's events, each built for the same page and item. Zoom
 * changes are passed to the page, while resolution, success and failure events only produce debug
 * logs.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ZoomableImageEvent
import com.miravik.kuikly.shared.model.AssetItemUiModel

/**
 * 注册可缩放图片的缩放状态与加载事件监听。
 */
internal class AssetPreviewPageZoomableImageEvents(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (ZoomableImageEvent) -> Unit {
    override fun invoke(events: ZoomableImageEvent) {
        events.onZoomStateChanged(AssetPreviewPageZoomStateListener(page, item))
        events.onImageLoadResolution(AssetPreviewPageResolutionListener(page, item))
        events.onImageLoadSuccess(AssetPreviewPageLoadSuccessListener(page, item))
        events.onImageLoadFailure(AssetPreviewPageLoadFailureListener(page, item))
    }
}
