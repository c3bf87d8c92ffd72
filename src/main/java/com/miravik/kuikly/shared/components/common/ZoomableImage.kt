package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

/**
 * DSL extension that adds a ZoomableImage component
 */
fun ViewContainer<*, *>.ZoomableImage(init: ZoomableImageView.() -> Unit) {
    // The init block sets attributes and event handlers on the new view.
    addChild(ZoomableImageView(), init)
}
