package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * Only onPlaying and onPaused have registering methods; the other handlers are assignable only
 * inside this class.
 */
class MaterialVideoViewEvent : ComposeEvent() {
    var onPlaying: (() -> Unit)? = null
        private set
    var onPaused: (() -> Unit)? = null
        private set
    var onPlayStateError: (() -> Unit)? = null
        private set
    var onFirstFrameDisplay: (() -> Unit)? = null
        private set
    var onSeekRequest: ((Any) -> Unit)? = null
        private set

    fun onPlaying(handler: () -> Unit) {
        onPlaying = handler
    }

    fun onPaused(handler: () -> Unit) {
        onPaused = handler
    }
}
