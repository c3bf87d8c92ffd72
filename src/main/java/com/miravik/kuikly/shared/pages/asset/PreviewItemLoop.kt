/*
 * Renders each loop element as one preview item body. The media layout is computed once per item
 * from the page width and height.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.LoopDirectivesView
import com.tencent.kuikly.core.views.View

internal class PreviewItemLoop(
    private val ctx: AssetPreviewPage,
    private val pageWidth: Float,
    private val pageHeight: Float
) : (LoopDirectivesView, Any?, Int, Int) -> Unit {
    override fun invoke(loopView: LoopDirectivesView, rawItem: Any?, index: Int, count: Int) {
        // The cast throws if the loop receives anything other than an AssetItemUiModel.
        val item = rawItem as AssetItemUiModel
        val mediaLayout = ctx.previewMediaLayout(item, pageWidth, pageHeight)
        loopView.View(PreviewItemBody(pageWidth, pageHeight, ctx, item, mediaLayout))
    }
}
