package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class InspirationFeedViewEvent : ComposeEvent() {
    /**
     * Null until a handler is registered; registering again replaces the previous handler.
     */
    internal var onShareClick: (() -> Unit)? = null

    fun onShareClick(handler: () -> Unit) {
        onShareClick = handler
    }
}
