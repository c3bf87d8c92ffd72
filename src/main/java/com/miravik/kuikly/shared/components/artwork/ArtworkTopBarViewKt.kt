/*
 * Adds an ArtworkTopBarView to a container, configured by init.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.ArtworkTopBar(init: ArtworkTopBarView.() -> Unit) {
    addChild(ArtworkTopBarView(), init)
}
