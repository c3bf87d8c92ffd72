/*
 * Style block that gives an editor container an opaque, near-black background.
 */
package com.miravik.kuikly.shared.pages.my

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr

internal val AvatarEditorBodyBackgroundAttr: ContainerAttr.() -> Unit = {
    backgroundColor(Color(0x111111L, 1f))
}
