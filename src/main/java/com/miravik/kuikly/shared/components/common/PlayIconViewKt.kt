/*
 * Builder extension that adds a new PlayIconView as a child and applies init to it.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.PlayIcon(init: PlayIconView.() -> Unit) {
    addChild(PlayIconView(), init)
}
