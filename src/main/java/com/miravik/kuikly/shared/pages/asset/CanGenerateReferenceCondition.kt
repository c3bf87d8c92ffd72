/*
 * True only when the page allows reference generation for this item and neither the info drawer
 * nor the share panel is open.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class CanGenerateReferenceCondition(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return page.canReferenceGenerateItem(item) &&
            !page.isInfoDrawerVisible() &&
            !page.isSharePanelVisible
    }
}
