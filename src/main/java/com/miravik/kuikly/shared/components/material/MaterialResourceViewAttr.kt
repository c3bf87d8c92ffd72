/*
 * Holds the settings a MaterialResourceView is configured with. Most fields are plain values;
 * videoUrl and videoAutoPlay also push each new value into the owning view from their setters.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeAttr

class MaterialResourceViewAttr(private val view: MaterialResourceView) : ComposeAttr() {
    var assetType: String = "image"
    var mediaUrl: String = ""
    var thumbUrl: String = ""
    var videoUrl: String = ""
        set(value) {
            // Equal assignments return early, so view.syncVideoUrl runs only on a real change:
            // setting the same URL twice calls it once.
            if (field == value) return
            field = value
            view.syncVideoUrl(value)
        }
    var mediaWidth: Int = 0
    var mediaHeight: Int = 0
    var ratioType: String = ""
    var pageWidth: Float = 0f
    var screenHeight: Float = 0f
    var durationSec: Float = 0f
    var isFullScreen: Boolean = false
    var disableVideoClick: Boolean = false
    var videoPreload: Boolean = false

    /**
     * Unlike videoUrl, this forwards to the view on every assignment, even when unchanged.
     */
    var videoAutoPlay: Boolean = true
        set(value) {
            field = value
            view.videoAutoPlayInternal = value
        }
}
