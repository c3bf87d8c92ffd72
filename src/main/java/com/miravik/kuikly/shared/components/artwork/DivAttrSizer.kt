/*
 * Sizes a placeholder Div to exactly one pager page, using the width and height given at
 * construction.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.views.DivAttr

/**
 * 占位 Div 节点的尺寸初始化器。
 */
internal class DivAttrSizer(
    private val pageW: Float,
    private val pageH: Float
) : ((DivAttr) -> Unit) {
    override fun invoke(attr: DivAttr) {
        attr.width(pageW)
        attr.height(pageH)
    }
}
