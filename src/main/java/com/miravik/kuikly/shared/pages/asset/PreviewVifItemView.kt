/*
 * Styles the root DivView with PreviewVifItemAttr, then delegates the inner content to
 * PreviewVifItemContent with the same page and item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class PreviewVifItemView(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewBuilder<DivView> {
    override fun invoke(root: DivView) {
        root.attr(PreviewVifItemAttr)
        root.View(PreviewVifItemContent(page, item))
    }
}
