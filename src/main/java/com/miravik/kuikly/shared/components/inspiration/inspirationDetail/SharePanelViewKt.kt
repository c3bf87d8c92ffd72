/*
 * Adds a share panel as a child of any Kuikly container, configured through a builder block.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.SharePanel(init: SharePanelView.() -> Unit) {
    addChild(SharePanelView(), init)
}
