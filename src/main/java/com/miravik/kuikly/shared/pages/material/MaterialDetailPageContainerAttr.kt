/*
 * Styles the material detail page's root container whenever it is invoked with that container's
 * attributes; it keeps no state, so the one shared object can be reused.
 */
package com.miravik.kuikly.shared.pages.material

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr

/**
 * 素材详情页容器样式：竖向纵列 + 深色背景 #111111
 */
internal object MaterialDetailPageContainerAttr : (ContainerAttr) -> Unit {
    override fun invoke(root: ContainerAttr) {
        root.apply {
            flexDirectionColumn()
            backgroundColor(Color(0xFF111111))
        }
    }
}
