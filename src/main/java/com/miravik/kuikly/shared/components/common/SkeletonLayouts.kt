/*
 * Adds a SkeletonGridView as a child, set up by the init block.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.SkeletonGrid(init: SkeletonGridView.() -> Unit) {
    addChild(SkeletonGridView(), init)
}
