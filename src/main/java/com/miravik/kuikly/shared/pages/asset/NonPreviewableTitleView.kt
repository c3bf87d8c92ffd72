/*
 * Applies the heading styling to a text view and passes page and item through so the heading is
 * resolved per item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.TextView

internal class NonPreviewableTitleView(
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewAttr<TextView>() {
    override fun body(view: TextView) {
        view.attr(NonPreviewableTitleAttr(ctx, item))
    }
}
