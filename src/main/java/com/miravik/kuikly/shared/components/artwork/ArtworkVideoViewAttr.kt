/*
 * Stores the attributes of an ArtworkVideoView and pushes changes back to it. A new videoUrl goes
 * to syncEffectiveVideoUrl, and a new autoPlay or preload goes to syncPlaybackPolicy.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.ComposeAttr

class ArtworkVideoViewAttr(private val view: ArtworkVideoView) : ComposeAttr() {
    var videoUrl: String = ""
        set(value) {
            // An equal value returns before it is stored, so setting the same URL again triggers
            // no sync.
            if (field == value) return
            field = value
            view.syncEffectiveVideoUrl(value)
        }
    var coverImageUrl: String = ""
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
    var resizeContain: Boolean = false
}
