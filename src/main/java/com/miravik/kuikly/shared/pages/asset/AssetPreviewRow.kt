/*
 * Builds one asset row from the page and item: a reference thumbnail of size 44 when the page
 * resolves an image URL, then the drawer text row.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

internal class AssetPreviewRow(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(AssetPreviewRowAttr)
        val referImageUrl = page.resolveItemReferImageUrl(item)
        // A blank URL skips the thumbnail, so only the text row is added.
        if (referImageUrl.isNotBlank()) {
            view.View(ReferenceImageSection(44f, referImageUrl))
        }
        view.View(DrawerTextRow(page, item))
    }
}
