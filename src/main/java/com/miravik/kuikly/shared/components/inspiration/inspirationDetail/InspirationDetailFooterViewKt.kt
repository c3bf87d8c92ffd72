/*
 * Adds a new footer child to this container and runs init to configure it.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.InspirationDetailFooter(init: InspirationDetailFooterView.() -> Unit) {
    addChild(InspirationDetailFooterView(), init)
}
