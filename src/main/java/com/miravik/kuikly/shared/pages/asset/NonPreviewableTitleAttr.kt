/*
 * Styles the placeholder heading as bold white 18-point text, with the wording supplied by the
 * page for this item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.TextAttr

internal class NonPreviewableTitleAttr(
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewAttr<TextAttr>() {
    override fun body(attr: TextAttr) {
        attr.text(ctx.nonPreviewableTitle(item))
        attr.fontSize(18f)
        attr.fontWeightBold()
        attr.color(Color.WHITE)
        // The 18-point top margin sets the heading apart from the reference image or the content
        // above it.
        attr.marginTop(18f)
    }

}
