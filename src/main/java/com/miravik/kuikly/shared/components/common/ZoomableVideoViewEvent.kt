/*
 * Registers zoom listeners on zoomStateChanged, substituting a default state for untyped payloads.
 * It also stores playing and paused callbacks, which only this class can set.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * ZoomableVideoView 事件注册
 */
class ZoomableVideoViewEvent : ComposeEvent() {

    fun onZoomStateChanged(handler: (ZoomableImageMaterialViewState) -> Unit) {
        register("zoomStateChanged") { params ->
            handler(params as? ZoomableImageMaterialViewState ?: ZoomableImageMaterialViewState())
        }
    }

    fun onPlaying(handler: () -> Unit) {
        onPlaying = handler
    }

    fun onPaused(handler: () -> Unit) {
        onPaused = handler
    }

    var onPlaying: (() -> Unit)? = null
        private set
    var onPaused: (() -> Unit)? = null
        private set
}
