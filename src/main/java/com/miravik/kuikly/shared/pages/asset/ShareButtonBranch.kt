/*
 * Fills a conditional branch with the share side button, disabled while a page action is loading,
 * whose click goes to ShareClick.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView

internal class ShareButtonBranch(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewBuilder<ConditionView> {
    override fun invoke(root: ConditionView) {
        // With a status bar height of 20, top is 20 + 17 = 37, just under the status bar.
        root.PreviewSideActionButton(
            label = "分享",
            icon = "asset_preview_share.png",
            enabled = !page.isActionLoading,
            top = root.pager.pageData.statusBarHeight + 17f,
            onClick = ShareClick(page, item),
        )
    }
}
