/*
 * Sets up the inline expandable text for one item, with attributes from DrawerTextAttr and events
 * from DrawerTextEventHandler, both built from the same page and item.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.InlineExpandableTextView
import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class DrawerTextContent(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (InlineExpandableTextView) -> Unit {
    override fun invoke(inlineText: InlineExpandableTextView) {
        inlineText.attr(DrawerTextAttr(page, item))
        inlineText.event(DrawerTextEventHandler(page, item))
    }
}
