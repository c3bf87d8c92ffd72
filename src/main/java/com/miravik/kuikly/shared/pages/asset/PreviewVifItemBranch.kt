/*
 * Fills a conditional branch: when the ConditionView shows it, it renders one PreviewVifItemView,
 * passing the same page and item down.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.views.View

internal class PreviewVifItemBranch(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewBuilder<ConditionView> {
    override fun invoke(root: ConditionView) {
        root.View(PreviewVifItemView(page, item))
    }
}
