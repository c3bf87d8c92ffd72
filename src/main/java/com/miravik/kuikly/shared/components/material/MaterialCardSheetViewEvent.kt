/*
 * Keeps one optional close callback; each onClose(handler) call replaces the previous one.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeEvent

class MaterialCardSheetViewEvent : ComposeEvent() {
    internal var onClose: (() -> Unit)? = null

    fun onClose(handler: () -> Unit) {
        onClose = handler
    }
}
