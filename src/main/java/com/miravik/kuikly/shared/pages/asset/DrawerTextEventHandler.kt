/*
 * Registers the click callback for the drawer text, creating a DrawerTextClickHandler bound to
 * this page and item so a tap acts on this row.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.components.common.InlineExpandableTextEvent
import com.miravik.kuikly.shared.model.AssetItemUiModel

internal class DrawerTextEventHandler(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (InlineExpandableTextEvent) -> Unit {
    override fun invoke(event: InlineExpandableTextEvent) {
        event.click(DrawerTextClickHandler(page, item))
    }
}
