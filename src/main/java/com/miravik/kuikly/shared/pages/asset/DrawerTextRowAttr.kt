/*
 * Styles the text container to fill the remaining width, shrink to zero if needed, stay at least
 * 48 tall and center its content.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

internal object DrawerTextRowAttr : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.flex(1f)
        attr.minWidth(0f)
        attr.minHeight(48f)
        attr.justifyContentCenter()
    }
}
