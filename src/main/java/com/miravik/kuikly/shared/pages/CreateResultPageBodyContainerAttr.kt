/*
 * A reusable container attribute block that sets a near-black background and stacks children
 * vertically.
 */
package com.miravik.kuikly.shared.pages

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr

private object CreateResultPageBodyContainerAttr : (ContainerAttr) -> Unit {
    override fun invoke(attr: ContainerAttr) {
        attr.backgroundColor(Color(0xFF111111))
        attr.flexDirectionColumn()
    }
}
