/*
 * Fills the fallback branch of the preview chain with either the failure placeholder or the
 * not-yet-previewable placeholder, chosen by the item's status.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.View

internal class PreviewStatusBranch(
    private val item: AssetItemUiModel,
    private val pageWidth: Float,
    private val pageHeight: Float,
    private val ctx: AssetPreviewPage,
) : ViewAttr<ConditionView>() {
    override fun body(view: ConditionView) {
        // Every status except FAILED, not only GENERATING, gets the generating view, and the early
        // return keeps the failure view from also being added.
        if (item.status != AssetItemStatus.FAILED) {
            view.View(GeneratingPreviewView(ctx, item, pageWidth, pageHeight))
            return
        }

        view.View(FailedPreviewView(pageWidth, pageHeight))
    }

}
