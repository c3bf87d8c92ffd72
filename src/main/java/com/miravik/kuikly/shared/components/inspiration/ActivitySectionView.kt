package com.miravik.kuikly.shared.components.inspiration

import com.tencent.kuikly.core.base.ViewContainer

/**
 * Builder named like the model type, but it adds an ActivitySectionView.
 */
fun ViewContainer<*, *>.ActivitySection(init: ActivitySectionView.() -> Unit) {
    addChild(ActivitySectionView(), init)
}
