/*
 * Styles a DivAttr as a box the size of the page that centers its child on both axes, with side
 * and bottom padding.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

/**
 * 失败占位容器：页面尺寸，内容居中。
 */
internal class AssetPreviewPageEmptyContainerAttr(
    private val pageWidth: Float,
    private val pageHeight: Float,
) : (DivAttr) -> Unit {
    override fun invoke(container: DivAttr) {
        container.width(pageWidth)
        container.height(pageHeight)
        container.alignItemsCenter()
        container.justifyContentCenter()
        // There are 24 units of padding on each side, 40 at the bottom and none at the top, so the
        // centered content sits 20 units above the true middle.
        container.padding(left = 24f, bottom = 40f, right = 24f)
    }
}
