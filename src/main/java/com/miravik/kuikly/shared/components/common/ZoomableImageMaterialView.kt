package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

/**
 * DSL entry that adds a [ZoomableImageMaterialView] child to this container.
 */
fun ViewContainer<*, *>.ZoomableImageMaterialView(
    init: ZoomableImageMaterialView.() -> Unit
) {
    // A fresh child is constructed on each call and never reused.
    addChild(ZoomableImageMaterialView(), init)
}
