/*
 * Pager attributes for the media cards: width comes from page.mediaWidth(), and both the pager and
 * each item are 282 high.
 */
package com.miravik.kuikly.shared.pages

import com.tencent.kuikly.core.views.PageListAttr

private class CreateResultPageRenderMediaCardAttr(
    private val page: CreateResultPage
) : (PageListAttr) -> Unit {
    override fun invoke(attr: PageListAttr) {
        attr.width(page.mediaWidth())
        attr.height(282f)
        attr.pageDirection(true)
        attr.pageItemWidth(page.mediaWidth())
        attr.pageItemHeight(282f)
        // Clamps the start page to the last card, or to 0 when cards is empty. For example, index
        // 5 with 3 cards opens page 2.
        attr.defaultPageIndex(page.selectedCardIndex.coerceIn(0, (page.cards.size - 1).coerceAtLeast(0)))
        attr.keepItemAlive(false)
        attr.offscreenPageLimit(1)
        attr.showScrollerIndicator(false)
        attr.scrollEnable(true)
    }
}
