/*
 * Renders each vertical-pager loop entry through the detail page's renderPageItem, using sizes
 * fixed at construction so all items share one layout.
 */
package com.miravik.kuikly.shared.pages.material

import com.tencent.kuikly.core.directives.LoopDirectivesView

/**
 * vfor 中为每个数据项渲染对应的页面。
 */
class MaterialDetailPageItemRenderer(
    private val page: MaterialDetailPage,
    private val pageVWidth: Float,
    private val cardWidth: Float,
    private val contentHeight: Float,
    private val sbHeight: Float
) : (LoopDirectivesView, Any?, Int, Int) -> Unit {

    override fun invoke(params: LoopDirectivesView, data: Any?, index: Int, totalSize: Int) {
        // A non-MaterialPageItemData entry throws ClassCastException here.
        val item = data as MaterialPageItemData
        // renderPageItem returns a builder that is applied at once to the loop view; the media
        // height is taken from cardWidth.
        page.renderPageItem(
            data = item,
            screenWidth = pageVWidth,
            mediaHeight = cardWidth,
            screenHeight = contentHeight,
            bottomPadding = sbHeight
        ).invoke(params)
    }
}
