/*
 * Gives the option grid's scroller a fixed absolute frame from its constructor values, with the
 * scroll indicator and bounce turned off.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.views.ScrollerAttr

internal class FilterBottomSheetGridScrollerAttr(
    private val left: Float,
    private val top: Float,
    private val width: Float,
    private val height: Float,
) : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.positionAbsolute()
        attr.left(left)
        attr.top(top)
        attr.width(width)
        attr.height(height)
        attr.showScrollerIndicator(false)
        attr.bouncesEnable(false)
    }
}
