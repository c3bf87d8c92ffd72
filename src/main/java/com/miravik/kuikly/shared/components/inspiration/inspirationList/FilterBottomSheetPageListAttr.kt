/*
 * Configures the sheet's pager: absolutely placed at the panel origin, each page as wide as the
 * panel, opening on the view's active tab.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.views.PageListAttr

internal class FilterBottomSheetPageListAttr(
    private val panelWidth: Float,
    private val ctx: FilterBottomSheetView,
) : (PageListAttr) -> Unit {
    override fun invoke(attr: PageListAttr) {
        attr.positionAbsolute()
        attr.left(0f)
        attr.top(0f)
        attr.width(panelWidth)
        // The height 323 must match pageItemHeight below; change both together.
        attr.height(323f)
        attr.pageDirection(true)
        attr.pageItemWidth(panelWidth)
        attr.pageItemHeight(323f)
        attr.defaultPageIndex(ctx.activeTabIndex())
        attr.keepItemAlive(false)
        attr.showScrollerIndicator(false)
        attr.offscreenPageLimit(1)
        attr.bouncesEnable(false)
        // A zIndex of 1 draws the pager above siblings with a lower zIndex.
        attr.zIndex(1)
    }
}
