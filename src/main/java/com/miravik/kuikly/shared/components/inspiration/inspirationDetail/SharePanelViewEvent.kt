/*
 * Stores optional click callbacks that the host registers through the four functions and that
 * SharePanelView's click handlers read. The private setters keep assignment inside these
 * functions, and registering again replaces the earlier handler.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class SharePanelViewEvent : ComposeEvent() {
    internal var onClose: (() -> Unit)? = null
        private set
    internal var onShareWechat: (() -> Unit)? = null
        private set
    internal var onShareMoment: (() -> Unit)? = null
        private set
    internal var onCopyLink: (() -> Unit)? = null
        private set

    fun onClose(handler: () -> Unit) {
        this.onClose = handler
    }

    fun onShareWechat(handler: () -> Unit) {
        this.onShareWechat = handler
    }

    fun onShareMoment(handler: () -> Unit) {
        this.onShareMoment = handler
    }

    fun onCopyLink(handler: () -> Unit) {
        this.onCopyLink = handler
    }
}
