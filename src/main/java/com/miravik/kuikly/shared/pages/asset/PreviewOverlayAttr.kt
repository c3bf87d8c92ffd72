package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

/**
 * Stretches over the whole parent and centers its content on both axes.
 */
internal object PreviewOverlayAttr : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.positionAbsolute()
        attr.top(0f)
        attr.left(0f)
        attr.right(0f)
        attr.bottom(0f)
        attr.alignItemsCenter()
        attr.justifyContentCenter()
    }
}
