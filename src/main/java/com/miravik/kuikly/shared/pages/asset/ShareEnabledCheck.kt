/*
 * Returns true only when the page can open the share panel for this item and neither the info
 * drawer nor the share panel is already visible.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class ShareEnabledCheck(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Boolean {
    override fun invoke(): Boolean = page.canOpenSharePanel(item) &&
            !page.isInfoDrawerVisible() &&
            !page.isSharePanelVisible
}
