/*
 * Wraps the drawer text in a flex-filling, vertically centered container and places one inline
 * expandable text inside it, passing the page and item to its content builder.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.InlineExpandableText
import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.DivView

internal class DrawerTextRow(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (DivView) -> Unit {
    override fun invoke(view: DivView) {
        view.attr(DrawerTextRowAttr)
        view.InlineExpandableText(DrawerTextContent(page, item))
    }
}
