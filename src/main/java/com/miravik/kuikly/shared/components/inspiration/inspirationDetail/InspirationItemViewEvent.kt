package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * Each handler stays null until it is registered, and a later registration replaces the earlier
 * one. The getters are internal, so only this module reads them.
 */
class InspirationItemViewEvent : ComposeEvent() {
    private var onAvatarClick: (() -> Unit)? = null
    private var onLikeClick: (() -> Unit)? = null
    private var onShareClick: (() -> Unit)? = null
    private var onExpandToggle: ((Boolean) -> Unit)? = null

    internal fun getOnAvatarClick(): (() -> Unit)? = onAvatarClick
    internal fun getOnLikeClick(): (() -> Unit)? = onLikeClick
    internal fun getOnShareClick(): (() -> Unit)? = onShareClick
    internal fun getOnExpandToggle(): ((Boolean) -> Unit)? = onExpandToggle

    fun onAvatarClick(handler: () -> Unit) { onAvatarClick = handler }
    fun onLikeClick(handler: () -> Unit) { onLikeClick = handler }
    fun onShareClick(handler: () -> Unit) { onShareClick = handler }
    fun onExpandToggle(handler: (Boolean) -> Unit) { onExpandToggle = handler }
}
