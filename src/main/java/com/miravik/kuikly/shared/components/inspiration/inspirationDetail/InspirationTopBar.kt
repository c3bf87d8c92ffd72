/*
 * DSL builder that adds a new InspirationTopBarView, configured by init, to the receiving
 * container.
 */
@file:JvmName("InspirationTopBarViewKt")

package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.InspirationTopBar(init: InspirationTopBarView.() -> Unit) {
    addChild(InspirationTopBarView(), init)
}
