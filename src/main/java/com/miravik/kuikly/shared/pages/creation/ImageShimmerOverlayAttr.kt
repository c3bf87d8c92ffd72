/*
 * Holds the overlay's size, band width, overscan past each edge and sweep duration in
 * milliseconds.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.ComposeAttr

class ImageShimmerOverlayAttr : ComposeAttr() {
    var viewWidth: Float = 0f
    var viewHeight: Float = 0f
    var bandWidth: Float = 0f
    var overscan: Float = 24f
    var durationMs: Int = 1000
}
