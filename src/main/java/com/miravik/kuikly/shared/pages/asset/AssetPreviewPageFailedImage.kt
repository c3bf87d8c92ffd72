/*
 * Applies the failure placeholder attributes to an ImageView as a stateless object that can be
 * reused on every render.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.ImageView

/**
 * 加载失败占位图。
 */
internal object AssetPreviewPageFailedImage : (ImageView) -> Unit {
    override fun invoke(image: ImageView) {
        image.attr(AssetPreviewPageFailedImageAttr)
    }
}
