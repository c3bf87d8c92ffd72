package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

/**
 * The init block is applied when the panel is added as a child of this container.
 */
fun ViewContainer<*, *>.NineGridPreviewPanel(init: NineGridPreviewPanel.() -> Unit) {
    addChild(NineGridPreviewPanel(), init)
}
