/*
 * Stores the button group's tap callbacks. Each setter replaces any earlier handler, and an unset
 * handler stays null so the view's ?.invoke skips it.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class InspirationBtnGroupViewEvent : ComposeEvent() {
    internal var onAvatarClickHandler: (() -> Unit)? = null
    internal var onLikeClickHandler: (() -> Unit)? = null
    internal var onShareClickHandler: (() -> Unit)? = null

    fun onAvatarClick(handler: () -> Unit) {
        onAvatarClickHandler = handler
    }

    fun onLikeClick(handler: () -> Unit) {
        onLikeClickHandler = handler
    }

    fun onShareClick(handler: () -> Unit) {
        onShareClickHandler = handler
    }
}
