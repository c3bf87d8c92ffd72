/*
 * Holds the settings for FullScreenMaterialResourceView. It defaults to an image asset with
 * autoplay on and all sizes at zero.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeAttr

class FullScreenMaterialResourceViewAttr(private val view: FullScreenMaterialResourceView) : ComposeAttr() {
    var assetType: String = "image"
    var mediaUrl: String = ""
    var thumbUrl: String = ""
    var videoUrl: String = ""
        set(value) {
            // An equal value returns early. A new value is stored and then forwarded so the view's
            // observable copy follows it.
            if (field == value) return
            field = value
            view.syncVideoUrl(value)
        }
    var videoPreload: Boolean = false
    var videoAutoPlay: Boolean = true
    var ratioType: String = ""
    var mediaWidth: Int = 0
    var mediaHeight: Int = 0
    var screenWidth: Float = 0f
    var screenHeight: Float = 0f
    var durationSec: Float = 0f
}
