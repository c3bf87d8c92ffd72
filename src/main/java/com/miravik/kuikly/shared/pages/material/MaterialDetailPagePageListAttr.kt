/*
 * Configures the detail page's vertical pager from the page's fields each time it is invoked, so
 * the start index and the scroll lock reflect the page's state at that moment.
 */
package com.miravik.kuikly.shared.pages.material

import com.tencent.kuikly.core.views.PageListAttr

/**
 * 垂直翻页 PageList 样式 attr。
 */
internal class MaterialDetailPagePageListAttr(
    private val pageVWidth: Float,
    private val contentHeight: Float,
    private val page: MaterialDetailPage
) : (PageListAttr) -> Unit {
    override fun invoke(attr: PageListAttr) {
        attr.apply {
            width(pageVWidth)
            height(contentHeight)
            // 垂直翻页
            pageDirection(false)
            // The pager opens on the page's stored index, e.g. 2 shows the third item first.
            defaultPageIndex(page.currentPageIndex)
            // 保持 item 存活，预加载相邻一页
            keepItemAlive(true)
            offscreenPageLimit(1)
            showScrollerIndicator(false)
            // 更多面板、分享面板打开或图片缩放锁定时禁止滚动
            scrollEnable(!page.isMorePanelVisible && !page.isSharePanelVisible && !page.isActiveImageZoomLocked)
            // 页面 item 尺寸与列表一致
            pageItemWidth(pageVWidth)
            pageItemHeight(contentHeight)
        }
    }
}
