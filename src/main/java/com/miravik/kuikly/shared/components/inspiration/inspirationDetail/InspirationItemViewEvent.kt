package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * Each handler stays null until it is registered, and a later registration replaces the earlier
 * one. The handlers are internal, so only this module reads them.
 */
class InspirationItemViewEvent : ComposeEvent() {
    internal var onAvatarClick: (() -> Unit)? = null
    internal var onLikeClick: (() -> Unit)? = null
    internal var onShareClick: (() -> Unit)? = null
    internal var onExpandToggle: ((Boolean) -> Unit)? = null

    fun onAvatarClick(handler: () -> Unit) { onAvatarClick = handler }
    fun onLikeClick(handler: () -> Unit) { onLikeClick = handler }
    fun onShareClick(handler: () -> Unit) { onShareClick = handler }
    fun onExpandToggle(handler: (Boolean) -> Unit) { onExpandToggle = handler }
}
