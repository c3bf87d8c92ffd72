/*
 * Returns true only when the page allows redrawing this item and neither the info drawer nor the
 * share panel is visible.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class RedrawEnabledCheck(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Boolean {
    override fun invoke(): Boolean = page.canRedrawItem(item) &&
            !page.isInfoDrawerVisible() &&
            !page.isSharePanelVisible
}
