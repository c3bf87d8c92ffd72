/*
 * Styles a preview row as horizontal and vertically centered, flexing to fill, at least 44 tall to
 * match the thumbnail.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

internal object AssetPreviewRowAttr : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.flex(1f)
        attr.minHeight(44f)
        attr.flexDirectionRow()
        attr.alignItemsCenter()
    }
}
