/*
 * Stores three optional callbacks. Their setters are private, so callers register each one through
 * the function of the same name, and a later registration replaces the earlier handler.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeEvent

class MaterialResourceViewEvent : ComposeEvent() {
    var onPlaying: (() -> Unit)? = null
        private set
    var onPaused: (() -> Unit)? = null
        private set
    var onPreviewClick: (() -> Unit)? = null
        private set

    fun onPlaying(handler: () -> Unit) {
        onPlaying = handler
    }

    fun onPaused(handler: () -> Unit) {
        onPaused = handler
    }

    fun onPreviewClick(handler: () -> Unit) {
        onPreviewClick = handler
    }
}
