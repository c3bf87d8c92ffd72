/*
 * Renders the centred placeholder for an item that can't be previewed and hasn't failed. It shows
 * an optional reference image, then a title and a status message, then an optional hint, with each
 * text taken from the page for this item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.ReferencePreviewImage
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Text

/**
 * 资产预览页-不可预览（非失败）状态视图
 *
 * @param ctx 资产预览页
 * @param item 当前预览的 item
 * @param pageWidth 页面宽度
 * @param pageHeight 页面高度
 */
internal class GeneratingPreviewView(
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel,
    private val pageWidth: Float,
    private val pageHeight: Float,
) : ViewAttr<DivView>() {
    override fun body(view: DivView) {
        view.attr(PreviewContainerAttr(pageWidth, pageHeight))

        val referImageUrl = ctx.resolveItemReferImageUrl(item)
        // A blank or whitespace-only URL leaves out the 120-point reference image, so the title
        // becomes the first child.
        if (referImageUrl.isNotBlank()) {
            view.ReferencePreviewImage(ReferenceImageContent(referImageUrl, 120f))
        }

        view.Text(NonPreviewableTitleView(ctx, item))
        view.Text(NonPreviewableMessageView(ctx, item))

        // The page returns null when there is no hint for this item.
        val hintText = ctx.nonPreviewableHint(item)
        // The hint row is added only when that value is non-null.
        if (hintText != null) {
            view.Text(NonPreviewableHintView(hintText))
        }
    }
}
