package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.directives.ConditionView

internal class ShareButtonBranch(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewBuilder<ConditionView> {
    override fun invoke(root: ConditionView) {
        // The top margin tracks the status bar height plus 17, so the button moves with the device
        // inset.
        PreviewSideActionButton(
            root = root,
            text = "分享",
            iconName = "asset_preview_share.png",
            enabled = !page.isActionLoading(),
            topMargin = root.pager.pageData.statusBarHeight + 17f,
            onClick = ShareClick(page, item),
        )
    }
}
