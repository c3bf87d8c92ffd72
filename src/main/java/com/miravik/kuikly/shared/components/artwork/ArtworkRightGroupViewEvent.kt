/*
 * Stores the click callbacks for the artwork action group: callers register one handler per
 * action, and code in the same module reads it back to invoke it.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeEvent

class ArtworkRightGroupViewEvent : ComposeEvent() {
    /**
     * The private setter means handlers can only be assigned through the registration methods, and
     * each stays null until one is registered.
     */
    internal var onAvatarClickHandler: (() -> Unit)? = null
        private set
    internal var onAvatarAddClickHandler: (() -> Unit)? = null
        private set
    internal var onLikeClickHandler: (() -> Unit)? = null
        private set
    internal var onCollectClickHandler: (() -> Unit)? = null
        private set
    internal var onShareClickHandler: (() -> Unit)? = null
        private set

    /**
     * A second call replaces the earlier handler rather than adding another one.
     */
    fun onAvatarClick(handler: () -> Unit) {
        onAvatarClickHandler = handler
    }

    fun onAvatarAddClick(handler: () -> Unit) {
        onAvatarAddClickHandler = handler
    }

    fun onLikeClick(handler: () -> Unit) {
        onLikeClickHandler = handler
    }

    fun onCollectClick(handler: () -> Unit) {
        onCollectClickHandler = handler
    }

    fun onShareClick(handler: () -> Unit) {
        onShareClickHandler = handler
    }
}
