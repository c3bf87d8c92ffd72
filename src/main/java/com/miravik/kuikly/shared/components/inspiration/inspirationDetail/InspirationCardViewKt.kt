/*
 * Attaches an InspirationCardView to any container and runs init on it to configure it.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.InspirationCard(init: InspirationCardView.() -> Unit) {
    addChild(InspirationCardView()) { init() }
}
