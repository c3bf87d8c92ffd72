/*
 * Sizes a div to the width and height held in the given PreviewMediaLayout.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.DivAttr

internal class MediaLayoutAttr(
    private val mediaLayout: PreviewMediaLayout,
) : (DivAttr) -> Unit {
    override fun invoke(attr: DivAttr) {
        attr.width(mediaLayout.width)
        attr.height(mediaLayout.height)
    }
}
