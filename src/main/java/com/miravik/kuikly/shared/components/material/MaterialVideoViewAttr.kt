/*
 * Holds MaterialVideoView's attributes. The setters for videoUrl, enableControls, autoPlay and
 * preload return early on equal values and otherwise call back into the view, so only real changes
 * remount or re-decide playback. The other fields are read when the view renders or syncs.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeAttr

class MaterialVideoViewAttr(private val view: MaterialVideoView) : ComposeAttr() {
    var videoUrl: String = ""
        set(value) {
            if (field == value) return
            field = value
            view.syncEffectiveVideoUrl(value)
        }
    var enableControls: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            view.controlsEnabled = value
        }
    var coverImageUrl: String = ""
    var resizeContain: Boolean = false
    var disableVideoClick: Boolean = false
    var autoPlay: Boolean = true
        set(value) {
            if (field == value) return
            field = value
            view.syncPlaybackPolicy()
        }
    var preload: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            view.syncPlaybackPolicy()
        }
    /**
     * Duration in seconds shown by the control bar; the view sends negative values as 0.
     */
    var durationSec: Float = 0f
}
