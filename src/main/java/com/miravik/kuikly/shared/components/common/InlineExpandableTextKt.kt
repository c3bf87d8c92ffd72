/*
 * Adds an InlineExpandableTextView to any container as a child, configured by init.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.InlineExpandableText(init: InlineExpandableTextView.() -> Unit) {
    addChild(InlineExpandableTextView(), init)
}
