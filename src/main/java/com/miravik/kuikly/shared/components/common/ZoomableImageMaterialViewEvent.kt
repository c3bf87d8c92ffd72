package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent

class ZoomableImageMaterialViewEvent : ComposeEvent() {

    // Falls back to a default state when the payload is not a typed state.
    fun onZoomStateChanged(handler: (ZoomableImageMaterialViewState) -> Unit) {
        // A null payload also falls back, so the handler never gets null.
        register("zoomStateChanged") { params ->
            handler(params as? ZoomableImageMaterialViewState ?: ZoomableImageMaterialViewState())
        }
    }
}
