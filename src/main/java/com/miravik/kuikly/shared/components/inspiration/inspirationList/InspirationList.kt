/*
 * Adds an InspirationListView child to the container, configured by init.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationList

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.InspirationList(init: InspirationListView.() -> Unit) {
    addChild(InspirationListView(), init)
}
