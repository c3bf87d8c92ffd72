package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ViewContainer

/**
 * Adds a new controls view as a child and applies init to it.
 */
fun ViewContainer<*, *>.MaterialVideoControlsView(init: MaterialVideoControlsView.() -> Unit) {
    addChild(MaterialVideoControlsView(), init)
}
