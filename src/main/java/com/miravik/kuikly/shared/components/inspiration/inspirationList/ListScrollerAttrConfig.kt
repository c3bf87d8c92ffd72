/*
 * Styles the main vertical scroller to fill the remaining space as a column, with bounce and the
 * scroll indicator both turned off.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.views.ScrollerAttr

/**
 * 主列表 Scroller 属性配置
 */
internal object ListScrollerAttrConfig : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.flex(1f)
        attr.flexDirectionColumn()
        // 禁用回弹
        attr.bouncesEnable(false)
        attr.showScrollerIndicator(false)
    }
}
