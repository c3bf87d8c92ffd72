package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ComposeAttr

/**
 * Setter-backed values are private so every change goes through the view sync.
 */
class MaterialVideoViewAttr(private val view: MaterialVideoView) : ComposeAttr() {
    private var videoUrl: String = ""
    fun setVideoUrl(value: String) {
        // Equal values return early, so the view resyncs only on real changes.
        if (videoUrl == value) return
        videoUrl = value
        view.syncEffectiveVideoUrl(value)
    }
    private var enableControls: Boolean = true
    fun setEnableControls(value: Boolean) {
        if (enableControls == value) return
        enableControls = value
        view.setControlsEnabled(value)
    }
    var coverImageUrl: String = ""
    var resizeContain: Boolean = false
    var disableVideoClick: Boolean = false
    private var autoPlay: Boolean = true
    fun getAutoPlay(): Boolean = autoPlay
    /**
     * Autoplay and preload share one sync; changing either re-evaluates the whole playback policy.
     */
    fun setAutoPlay(value: Boolean) {
        if (autoPlay == value) return
        autoPlay = value
        view.syncPlaybackPolicy()
    }
    private var preload: Boolean = false
    fun getPreload(): Boolean = preload
    fun setPreload(value: Boolean) {
        if (preload == value) return
        preload = value
        view.syncPlaybackPolicy()
    }
    var durationSec: Float = 0f
}
