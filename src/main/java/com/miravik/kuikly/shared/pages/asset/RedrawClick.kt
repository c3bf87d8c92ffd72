/*
 * Click handler for redraw: makes this item current on the page, then opens the redraw page
 * synchronously.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class RedrawClick(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Unit {
    override fun invoke() {
        page.ensureCurrentItem(item)
        page.openRedrawPage()
    }
}
