/*
 * Extension lambda that gives a container an opaque near-black background.
 */
package com.miravik.kuikly.shared.pages.artwork

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr

val ArtworkDetailBackgroundAttr: ContainerAttr.() -> Unit = {
    backgroundColor(Color(0xFF111111))
}
