/*
 * Styles the status message under the title, taking its text from the page and its colour from the
 * item's status.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.TextAttr

internal class NonPreviewableMessageAttr(
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewAttr<TextAttr>() {
    override fun body(attr: TextAttr) {
        attr.text(ctx.nonPreviewableMessage(item))
        attr.fontSize(14f)
        // GENERATING and FAILED each get their own colour, and every other status falls through to
        // the shared default colour.
        attr.color(
            when (item.status) {
                AssetItemStatus.GENERATING -> Color(0xFFFFC94D)
                AssetItemStatus.FAILED -> Color(0xFFFF8F8F)
                else -> Color(0xB3FFFFFF)
            }
        )
        attr.marginTop(8f)
    }

}
