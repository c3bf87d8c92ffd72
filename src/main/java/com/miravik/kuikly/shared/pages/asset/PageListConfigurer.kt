/*
 * Sets up the paging list so that each page matches the page size and the list starts at the
 * page's current index.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.PageListAttr

internal class PageListConfigurer(
    private val pageWidth: Float,
    private val pageHeight: Float,
    private val page: AssetPreviewPage,
) : (PageListAttr) -> Unit {
    /**
     * Every value below is read from page state when this block runs, so the start index and
     * scroll lock reflect the page at that moment.
     */
    override fun invoke(attr: PageListAttr) {
        with(attr) {
            width(pageWidth)
            height(pageHeight)
            pageDirection(false)
            pageItemWidth(pageWidth)
            pageItemHeight(pageHeight)
            defaultPageIndex(page.currentIndex)
            keepItemAlive(false)
            // 只预加载相邻一页。
            offscreenPageLimit(1)
            showScrollerIndicator(false)
            // 信息抽屉、分享面板、删除确认打开或九宫格横向拖动、图片放大时禁止分页滑动。
            scrollEnable(
                !page.isInfoDrawerVisible() &&
                    !page.isSharePanelVisible &&
                    !page.isDeleteConfirmVisible &&
                    !page.nineGridHorizontalDragging &&
                    // 当前活动页图片放大时锁住外层分页。
                    !page.isActiveImageZoomLocked()
            )
        }
    }
}
