/*
 * On a tap of the drawer text, calls page.ensureCurrentItem for this row's item and then
 * page.openInfoDrawer, in that order.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.base.event.ClickParams

internal class DrawerTextClickHandler(
    private val page: AssetPreviewPage,
    private val item: AssetItemUiModel,
) : (ClickParams) -> Unit {
    override fun invoke(it: ClickParams) {
        page.ensureCurrentItem(item)
        page.openInfoDrawer()
    }
}
