/*
 * Draws the page's nine-grid preview for one item into a ConditionView, using the captured page
 * size.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView

internal class NineGridPreviewRenderer(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val pageWidth: Float,
    private val pageHeight: Float,
) : (ConditionView) -> Unit {
    override fun invoke(view: ConditionView) {
        // with(page) is needed because renderNineGridPreview is a member extension of the page.
        with(page) { view.renderNineGridPreview(item, pageWidth, pageHeight) }
    }
}
