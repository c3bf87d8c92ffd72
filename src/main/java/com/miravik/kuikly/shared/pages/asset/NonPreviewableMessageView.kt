/*
 * Applies the status message styling to a text view, forwarding page and item so text and colour
 * follow that item's status.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.TextView

internal class NonPreviewableMessageView(
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewAttr<TextView>() {
    override fun body(view: TextView) {
        view.attr(NonPreviewableMessageAttr(ctx, item))
    }
}
