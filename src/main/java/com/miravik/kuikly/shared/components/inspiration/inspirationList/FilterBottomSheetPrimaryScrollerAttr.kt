/*
 * Places the primary option scroller absolutely at the left edge with the given top, width and
 * height, with the indicator and bounce turned off.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.views.ScrollerAttr

internal class FilterBottomSheetPrimaryScrollerAttr(
    private val top: Float,
    private val width: Float,
    private val height: Float,
    private val showContainerBackground: Boolean,
) : (ScrollerAttr) -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.positionAbsolute()
        attr.left(0f)
        attr.top(top)
        attr.width(width)
        attr.height(height)
        attr.showScrollerIndicator(false)
        attr.bouncesEnable(false)
        // The background is optional. When the flag is false, no backgroundColor is set and the
        // scroller keeps its default. When it is true, the scroller gets white at 7% opacity.
        if (showContainerBackground) {
            attr.backgroundColor(Color.WHITE.opacity(0.07f))
        }
    }
}
