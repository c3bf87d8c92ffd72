/*
 * Applies one fixed background color to a container attribute block; it holds no state.
 */
package com.miravik.kuikly.shared.pages.profile

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr

internal object FollowListBackgroundAttr : ContainerAttr.() -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.backgroundColor(Color(0xFF111111L))
    }
}
