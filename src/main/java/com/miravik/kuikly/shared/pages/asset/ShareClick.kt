/*
 * Click handler for share: makes this item current on the page, then opens the share panel
 * synchronously.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class ShareClick(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : () -> Unit {
    override fun invoke() {
        page.ensureCurrentItem(item)
        page.openSharePanel()
    }
}
