/*
 * Shared scroller attributes that fill free space with flex 1, keep a minimum height of 64, and
 * hide the scroll indicator.
 */
package com.miravik.kuikly.shared.pages.asset

import com.tencent.kuikly.core.views.ScrollerAttr

internal object PreviewScrollerAttr : (ScrollerAttr) -> Unit {
    override fun invoke(scrollerAttr: ScrollerAttr) {
        scrollerAttr.flex(1f)
        scrollerAttr.minHeight(64f)
        scrollerAttr.showScrollerIndicator(false)
    }
}
