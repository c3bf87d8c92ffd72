/*
 * Holds optional like and share click callbacks. Each setter replaces any earlier handler, and the
 * view invokes a callback only when it is non-null.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeEvent

class MaterialBottomActionBarViewEvent : ComposeEvent() {
    internal var onLikeClick: (() -> Unit)? = null
    internal var onShareClick: (() -> Unit)? = null

    fun onLikeClick(handler: () -> Unit) {
        onLikeClick = handler
    }

    fun onShareClick(handler: () -> Unit) {
        onShareClick = handler
    }
}
