/*
 * Pins the bar 16 from each side and 42 from the bottom, at z-index 15, with children in a row.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

internal val PreviewBottomBarAttr: DivAttr.() -> Unit = {
    positionAbsolute()
    left(16f)
    right(16f)
    bottom(42f)
    zIndex(15)
    flexDirectionRow()
}
