/*
 * Holds the settings for ZoomableImageView; only imageUrl reacts to assignment, telling the view
 * when its value really changes.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeAttr

class ZoomableImageAttr(private val view: ZoomableImageView) : ComposeAttr() {
    var thumbUrl: String = ""
    var placeholderSrc: String = ""
    var displayWidth: Float = 0f
    var displayHeight: Float = 0f
    var resizeContain: Boolean = false
    var enableLoadEvents: Boolean = false
    var imageUrl: String = ""
        set(value) {
            // Assigning the same URL again is ignored, so the view is not told twice.
            if (field == value) return
            field = value
            view.onImageSourceChanged()
        }
    var minScale: Float = 1f
    var maxScale: Float = 4f
    var doubleTapScale: Float = 2f
}
