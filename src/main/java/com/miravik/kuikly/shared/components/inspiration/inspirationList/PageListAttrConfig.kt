/*
 * Configures the horizontal primary-tab PageList so each page is as wide as the pager and as tall
 * as currentViewportHeight computes from the page height, view and hover padding; it opens on the
 * view's current primary tab and does not keep pages alive.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.views.PageListAttr

/**
 * PageList 属性配置
 */
internal class PageListAttrConfig(
    private val view: InspirationTabPagerView,
    private val pageViewHeight: Float,
    private val hoverPaddingTop: Float
) : (PageListAttr) -> Unit {
    override fun invoke(attr: PageListAttr) {
        attr.height(currentViewportHeight(pageViewHeight, view, hoverPaddingTop))
        attr.flexDirectionRow()
        attr.pageItemWidth(view.pagerData.pageViewWidth)
        attr.pageItemHeight(currentViewportHeight(pageViewHeight, view, hoverPaddingTop))
        attr.defaultPageIndex(view.currentPrimaryTabIndex)
        attr.keepItemAlive(false)
        attr.showScrollerIndicator(false) // 隐藏横向轮播的 scroller 指示条
        attr.offscreenPageLimit(1) // 仅保留相邻屏预加载
    }
}
