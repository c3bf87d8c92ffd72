/*
 * Holds settings for a video playback component; the videoUrl, autoPlay and preload setters ignore
 * unchanged values and notify the owning view, while the other fields are only stored.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.ComposeAttr

/**
 * 视频播放组件属性
 */
class InspirationVideoViewAttr(
    private val view: InspirationVideoView
) : ComposeAttr() {

    var videoUrl: String = ""
        set(value) {
            // Assigning an equal URL returns early, so the view is not re-synced.
            if (field == value) return
            field = value
            view.syncEffectiveVideoUrl(value)
        }


    var coverImageUrl: String = ""

    var autoPlay: Boolean = true
        set(value) {
            if (field == value) return
            // The field is updated before syncPlaybackPolicy runs; preload's setter follows the
            // same order.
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

    var loopPlayback: Boolean = false

    var clickToToggle: Boolean = true
}
