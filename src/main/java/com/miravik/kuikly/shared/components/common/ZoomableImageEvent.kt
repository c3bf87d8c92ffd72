/*
 * Registers handlers for four named events. Each handler casts the incoming params to its own
 * payload type. When the cast fails, the handler gets a default-built payload instead, so it never
 * receives null or a payload of the wrong type.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeEvent

class ZoomableImageEvent : ComposeEvent() {
    fun onZoomStateChanged(handler: (ZoomableImageState) -> Unit) {
        register("zoomStateChanged") { params ->
            handler((params as? ZoomableImageState) ?: ZoomableImageState())
        }
    }

    fun onImageLoadSuccess(handler: (ZoomableImageLoadSuccess) -> Unit) {
        register("imageLoadSuccess") { params ->
            handler((params as? ZoomableImageLoadSuccess) ?: ZoomableImageLoadSuccess())
        }
    }

    fun onImageLoadFailure(handler: (ZoomableImageLoadFailure) -> Unit) {
        register("imageLoadFailure") { params ->
            handler((params as? ZoomableImageLoadFailure) ?: ZoomableImageLoadFailure())
        }
    }

    fun onImageLoadResolution(handler: (ZoomableImageLoadResolution) -> Unit) {
        register("imageLoadResolution") { params ->
            handler((params as? ZoomableImageLoadResolution) ?: ZoomableImageLoadResolution())
        }
    }
}
