/*
 * Fixes the placeholder at 80 by 80 and loads it from a bundled image through
 * ImageUri.commonAssets, not from a remote URL.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.ImageAttr

/**
 * 加载失败占位图的尺寸与图片资源。
 */
internal object AssetPreviewPageFailedImageAttr : (ImageAttr) -> Unit {
    override fun invoke(image: ImageAttr) {
        image.width(80f)
        image.height(80f)
        image.src(ImageUri.commonAssets("asset_home_failed.png"))
    }
}
