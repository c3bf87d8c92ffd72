/*
 * Fills a conditional branch with the redraw side button, disabled while a page action is loading,
 * whose click goes to RedrawClick.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView

internal class RedrawButtonBranch(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewBuilder<ConditionView> {
    override fun invoke(root: ConditionView) {
        // With a status bar height of 20, top is 20 + 17 + 42 + 32 = 111, while the share button
        // sits at 37.
        root.PreviewSideActionButton(
            label = "局部修改",
            icon = "asset_preview_redraw.png",
            enabled = !page.isActionLoading,
            // Placed below the share button's slot.
            top = root.pager.pageData.statusBarHeight + 17f + 42f + 32f,
            onClick = RedrawClick(page, item),
        )
    }
}
