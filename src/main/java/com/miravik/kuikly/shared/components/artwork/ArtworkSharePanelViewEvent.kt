/*
 * Holds the four optional callbacks the share panel invokes; callers register them through the
 * same-named functions, and an unregistered callback is skipped.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeEvent

class ArtworkSharePanelViewEvent : ComposeEvent() {
    /**
     * Private setters mean handlers can only be assigned through the functions below.
     */
    internal var onClose: (() -> Unit)? = null
        private set
    internal var onShareWechat: (() -> Unit)? = null
        private set
    internal var onShareMoment: (() -> Unit)? = null
        private set
    internal var onCopyLink: (() -> Unit)? = null
        private set

    fun onClose(handler: () -> Unit) {
        onClose = handler
    }

    fun onShareWechat(handler: () -> Unit) {
        onShareWechat = handler
    }

    fun onShareMoment(handler: () -> Unit) {
        onShareMoment = handler
    }

    fun onCopyLink(handler: () -> Unit) {
        onCopyLink = handler
    }
}
