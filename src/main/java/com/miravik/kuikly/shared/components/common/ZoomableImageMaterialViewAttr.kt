/*
 * Holds the image view's configuration, and its setters notify the view. A changed imageUrl resets
 * zoom and load timing, while displayWidth, displayHeight and initialScale make the view reapply
 * its initial transform. Those three ignore changes of 0.01 or less. The other fields are read
 * when the view clamps scale or builds its body.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ComposeAttr

class ZoomableImageMaterialViewAttr(
    private val view: ZoomableImageMaterialView
) : ComposeAttr() {

    var imageUrl: String = ""
        set(value) {
            // Assigning the same URL again leaves zoom and timing untouched.
            if (field == value) return
            field = value
            view.onImageSourceChanged()
        }

    private var thumbUrl: String = ""
    var placeholderSrc: String = ""

    var enableLoadEvents: Boolean = false
    
    var minScale: Float = 1f
    var maxScale: Float = 4f

    var resizeContain: Boolean = false

    // Changes below 0.01 are ignored to avoid needless viewport updates.
    var displayWidth: Float = 0f
        set(value) {
            if (kotlin.math.abs(field - value) <= 0.01f) return
            field = value
            view.onViewportConfigChanged()
        }

    var displayHeight: Float = 0f
        set(value) {
            if (kotlin.math.abs(field - value) <= 0.01f) return
            field = value
            view.onViewportConfigChanged()
        }

    var initialScale: Float = 1f
        set(value) {
            if (kotlin.math.abs(field - value) <= 0.01f) return
            field = value
            view.onViewportConfigChanged()
        }
}
