/*
 * Sizes a DivAttr to the given page width and height and adds no other styling.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

/**
 * 可缩放图片容器的尺寸：与页面宽高一致。
 */
internal class AssetPreviewPageZoomSizeAttr(
    private val pageWidth: Float,
    private val pageHeight: Float,
) : (DivAttr) -> Unit {
    override fun invoke(container: DivAttr) {
        container.width(pageWidth)
        container.height(pageHeight)
    }
}
