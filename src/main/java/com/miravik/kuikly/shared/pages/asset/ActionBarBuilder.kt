/*
 * Builds the preview's bottom action row in a DivView: an optional edit button, a save button and
 * a primary publish button, left to right. The page supplies each button's label and enabled
 * state, and each click handler gets the page and item so it can make the item current first.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemStatus
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.DivView

internal class ActionBarBuilder(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : ViewBuilder<DivView> {
    override fun invoke(root: DivView) {
        root.attr(PreviewBottomBarAttr)
        // The edit button is added only when the page allows editing; otherwise the row starts
        // with the save button.
        if (page.canShowEditAction(item)) {
            root.PreviewDrawerActionButton(
                iconSrc = "asset_preview_edit.png",
                enabled = !page.isActionLoading,
                transparentAppearance = page.useFallbackBlurStyle(item),
                showBorder = true,
                rightMargin = 8f,
                onClick = EditActionClick(page, item),
            )
        }
        // While the item is GENERATING the icon is null, so this button shows only its text.
        root.PreviewDrawerActionButton(
            text = page.primaryActionText(item),
            iconSrc = if (item.status == AssetItemStatus.GENERATING) null else "asset_preview_download.png",
            enabled = page.primaryActionEnabled(item),
            rightMargin = 8f,
            onClick = SaveActionClick(page, item),
        )
        root.PreviewDrawerActionButton(
            text = "发布",
            iconSrc = "asset_preview_publish.png",
            primary = true,
            enabled = page.publishActionEnabled(item),
            onClick = PublishActionClick(page, item),
        )
    }
}
