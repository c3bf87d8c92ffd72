/*
 * DSL builder that creates a new InspirationFeedView and adds it to the receiving container, with
 * init as its configuration block.
 */
@file:JvmName("InspirationFeedViewKt")

package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.InspirationFeed(init: InspirationFeedView.() -> Unit) {
    addChild(InspirationFeedView(), init)
}
