package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeEvent

class InspirationFeedViewEvent : ComposeEvent() {
    private var onShareClick: (() -> Unit)? = null

    /**
     * Returns null until a handler is registered; registering again replaces the previous handler.
     */
    internal fun getOnShareClick(): (() -> Unit)? = onShareClick

    fun onShareClick(handler: () -> Unit) {
        onShareClick = handler
    }
}
