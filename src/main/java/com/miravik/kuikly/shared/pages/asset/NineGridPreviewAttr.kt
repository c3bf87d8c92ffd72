/*
 * Sets up a horizontally paged list that fills a grid-sized band starting at gridTop, with one
 * page per screen width. It opens on the page that the preview page chooses for this item. Paging
 * stays inside this list alone. It is turned off while any drawer, panel, confirmation or zoom
 * lock on the preview page is active.
 */
package com.miravik.kuikly.shared.pages.asset

import com.miravik.kuikly.shared.model.AssetItemUiModel
import com.tencent.kuikly.core.views.KRNestedScrollMode
import com.tencent.kuikly.core.views.PageListAttr

internal class NineGridPreviewAttr(
    private val gridTop: Float,
    private val pageWidth: Float,
    private val gridSize: Float,
    private val ctx: AssetPreviewPage,
    private val item: AssetItemUiModel
) : (PageListAttr) -> Unit {
    override fun invoke(pageListAttr: PageListAttr) {
        pageListAttr.positionAbsolute()
        pageListAttr.left(0f)
        pageListAttr.top(gridTop)
        pageListAttr.width(pageWidth)
        pageListAttr.height(gridSize)
        pageListAttr.pageDirection(true)
        pageListAttr.pageItemWidth(pageWidth)
        pageListAttr.pageItemHeight(gridSize)
        // The starting page is whatever nineGridDisplayIndex returns for this item.
        pageListAttr.defaultPageIndex(ctx.nineGridDisplayIndex(item))
        pageListAttr.keepItemAlive(false)
        pageListAttr.offscreenPageLimit(1)
        pageListAttr.showScrollerIndicator(false)
        pageListAttr.bouncesEnable(false)
        pageListAttr.scrollWithParent(false)
        pageListAttr.nestedScroll(KRNestedScrollMode.SELF_ONLY, KRNestedScrollMode.SELF_ONLY)
        // This is read again on each invoke, and scrolling is on only when none of these four
        // preview-page flags is set.
        pageListAttr.scrollEnable(
            !ctx.isInfoDrawerVisible &&
                !ctx.isSharePanelVisible &&
                !ctx.isDeleteConfirmVisible &&
                !ctx.isActiveImageZoomLocked
        )
    }
}
