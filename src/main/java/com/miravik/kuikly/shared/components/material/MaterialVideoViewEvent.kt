/*
 * Holds the host-facing callbacks, each with a private setter and replaced by a later
 * registration. onSeekRequest receives the target position in seconds as a Float passed as Any.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * Each handler has a registering method.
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
    /**
     * Fired on every seek from the control bar or seekTo, before the Video receives seekToTime.
     */
    var onSeekRequest: ((Any) -> Unit)? = null
        private set

    fun onPlaying(handler: () -> Unit) {
        onPlaying = handler
    }

    fun onPaused(handler: () -> Unit) {
        onPaused = handler
    }

    fun onPlayStateError(handler: () -> Unit) {
        onPlayStateError = handler
    }

    fun onFirstFrameDisplay(handler: () -> Unit) {
        onFirstFrameDisplay = handler
    }

    fun onSeekRequest(handler: (Any) -> Unit) {
        onSeekRequest = handler
    }
}
