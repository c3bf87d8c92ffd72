/*
 * Adds a new ArtworkFeedView to this container, configured by init.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ViewContainer

/**
 * 扩展方法：创建 ArtworkFeedView
 */
fun ViewContainer<*, *>.ArtworkFeed(init: ArtworkFeedView.() -> Unit) {
    addChild(ArtworkFeedView(), init)
}
