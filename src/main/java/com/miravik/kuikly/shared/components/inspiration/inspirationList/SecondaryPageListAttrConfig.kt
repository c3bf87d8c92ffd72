/*
 * Configures the secondary horizontal PageList nested in one primary tab, with the same page width
 * and viewport height as the primary list. It opens on the page the view reports for this primary
 * index and, unlike the primary list, also disables bounce.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.views.PageListAttr

/**
 * 每个主tab内嵌的二级横滑 PageList 属性
 */
internal class SecondaryPageListAttrConfig(
    private val view: InspirationTabPagerView,
    private val primaryIndex: Int,
    private val pageViewHeight: Float,
    private val hoverPaddingTop: Float
) : (PageListAttr) -> Unit {
    override fun invoke(attr: PageListAttr) {
        attr.height(currentViewportHeight(pageViewHeight, view, hoverPaddingTop))
        attr.flexDirectionRow()
        attr.pageItemWidth(view.pagerData.pageViewWidth)
        attr.pageItemHeight(currentViewportHeight(pageViewHeight, view, hoverPaddingTop))
        attr.defaultPageIndex(view.secondaryTabIndexForKey(primaryIndex))
        attr.keepItemAlive(false)
        attr.showScrollerIndicator(false)
        attr.offscreenPageLimit(1)
        attr.bouncesEnable(false)
    }
}
