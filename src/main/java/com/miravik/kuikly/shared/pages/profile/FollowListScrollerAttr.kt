/*
 * Makes a scroller fill remaining space, bounce at edges, and hide its indicator.
 */
package com.miravik.kuikly.shared.pages.profile

import com.tencent.kuikly.core.views.ScrollerAttr

internal object FollowListScrollerAttr : ScrollerAttr.() -> Unit {
    override fun invoke(attr: ScrollerAttr) {
        attr.flex(1f)
        attr.bouncesEnable(true)
        attr.showScrollerIndicator(false)
    }
}
