package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer

/**
 * All skeleton colours are translucent white. Soft and highlight step the alpha up to 0.11 and
 * 0.14.
 */
val SKELETON_BASE_COLOR = Color(255, 255, 255, 0.08f)

val SKELETON_SHIMMER_SOFT_COLOR = Color(255, 255, 255, 0.11f)

val SKELETON_SHIMMER_HIGHLIGHT_COLOR = Color(255, 255, 255, 0.14f)

fun ViewContainer<*, *>.SkeletonBlock(init: SkeletonBlockView.() -> Unit) {
    addChild(SkeletonBlockView(), init)
}

/** A placeholder for one line of text: a block of the given size. */
fun ViewContainer<*, *>.SkeletonTextLine(width: Float, height: Float) {
    SkeletonBlock {
        attr {
            blockWidth = width
            blockHeight = height
        }
    }
}
