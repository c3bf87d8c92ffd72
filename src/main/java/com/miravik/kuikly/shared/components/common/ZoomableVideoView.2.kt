package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

/**
 * DSL builder that adds a fresh ZoomableVideoView child configured by init.
 */
fun ViewContainer<*, *>.ZoomableVideoView(init: ZoomableVideoView.() -> Unit) {
    addChild(ZoomableVideoView(), init)
}
