/*
 * Shows a cover image over a video and decides when the video is mounted and when it plays. A
 * caller passes a URL to syncEffectiveVideoUrl, and syncVideoBindingState turns it into
 * effectiveVideoUrl and isPlaying according to the attr flags autoPlay and preload and any manual
 * mount. body reads these observable fields. The Video's callbacks and click handlers write back
 * into the same fields, which re-renders the cover opacity, the Video control and the play
 * overlay. After attr.autoPlay or attr.preload changes, syncPlaybackPolicy must be called, because
 * nothing else derives the state again.
 */
package com.miravik.kuikly.shared.components.inspiration.inspirationDetail

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PlayState
import com.tencent.kuikly.core.views.Video
import com.tencent.kuikly.core.views.VideoPlayControl
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.base.ViewContainer

class InspirationVideoView : ComposeView<InspirationVideoViewAttr, InspirationVideoViewEvent>() {

    /**
     * Cover opacity flag. The first displayed frame clears it, and each new URL sets it again.
     */
    private var showCover: Boolean by observable(true)
    private var isPlaying: Boolean by observable(false)
    private var videoError: Boolean by observable(false)
    private var videoRetryKey: Int by observable(0)
    /**
     * The URL actually given to Video. Empty means the Video is not in the tree at all.
     */
    private var effectiveVideoUrl: String by observable("")
    /**
     * Plain field, not observable, so changing it alone triggers no render. It takes effect only
     * through the sync methods or togglePlay.
     */
    private var requestedVideoUrl: String = ""
    /**
     * True once a tap mounted the video without autoPlay or preload. It lets that video stay
     * mounted and keep its own play state through later policy syncs.
     */
    private var manualMounted: Boolean = false
    /**
     * Drives the play overlay. It is true only when a toggle went from playing to paused, not
     * after an error or playback end.
     */
    private var manuallyPaused: Boolean by observable(false)

    override fun createAttr(): InspirationVideoViewAttr {
        return InspirationVideoViewAttr(this)
    }

    override fun createEvent(): InspirationVideoViewEvent {
        return InspirationVideoViewEvent()
    }

    // 设置新的请求 URL，重置播放相关状态并重新同步视频绑定。
    internal fun syncEffectiveVideoUrl(url: String) {
        requestedVideoUrl = url
        // Clearing this means a tap on the previous URL does not mount the new one. Only autoPlay
        // or preload can mount it.
        manualMounted = false
        manuallyPaused = false
        showCover = true
        videoError = false
        syncVideoBindingState()
    }

    // 播放/预加载策略变化时的显式同步入口。
    internal fun syncPlaybackPolicy() {
        syncVideoBindingState()
    }

    /**
     * The first tap on an unmounted video mounts it and then starts it. Example with autoPlay and
     * preload false and URL "a": effectiveVideoUrl goes "" to "a" and isPlaying becomes true. The
     * next tap gives isPlaying false and manuallyPaused true, which shows the overlay.
     */
    private fun togglePlay() {
        if (!isPlaying && effectiveVideoUrl.isEmpty()) {
            // With no requested URL, a tap does nothing, not even toggle isPlaying.
            if (requestedVideoUrl.isEmpty()) return
            manualMounted = true
            effectiveVideoUrl = requestedVideoUrl
            showCover = true
            videoError = false
        }
        val wasPlaying = isPlaying
        isPlaying = !isPlaying
        manuallyPaused = wasPlaying && !isPlaying
    }

    /**
     * Clearing manuallyPaused keeps the overlay hidden after an error. Resetting videoError to
     * false happens only on a new URL, on a tap that mounts the video, or on a PLAYING state.
     */
    private fun handleVideoError() {
        videoError = true
        isPlaying = false
        manuallyPaused = false
    }

    /**
     * autoPlay forces playing. preload alone mounts the video paused. A manual mount keeps
     * whatever isPlaying already was. Example: preload true, autoPlay false, no manual mount gives
     * effectiveVideoUrl = requested URL and isPlaying false.
     */
    private fun syncVideoBindingState() {
        val shouldMountVideo =
            requestedVideoUrl.isNotEmpty() && (attr.autoPlay || attr.preload || manualMounted)
        val nextEffectiveVideoUrl = if (shouldMountVideo) {
            requestedVideoUrl
        } else {
            ""
        }
        // Writes only on a real change, so an unchanged URL leaves the observable untouched.
        if (effectiveVideoUrl != nextEffectiveVideoUrl) {
            effectiveVideoUrl = nextEffectiveVideoUrl
        }
        if (!shouldMountVideo) {
            isPlaying = false
            return
        }
        if (attr.autoPlay) {
            isPlaying = true
            return
        }
        if (!manualMounted) {
            isPlaying = false
        }
    }

    /**
     * Returns false when the video neither auto-plays nor was mounted by a tap. The PLAY_END
     * handler then marks it paused instead.
     */
    private fun restartLoopPlayback(): Boolean {
        if (requestedVideoUrl.isEmpty()) return false
        if (!attr.autoPlay && !manualMounted) return false

        // Pausing now and resuming in a later timer callback gives the Video a PAUSE control
        // followed by a separate PLAY, not one unchanged PLAY value.
        isPlaying = false
        manuallyPaused = false

        // 下一帧再恢复播放，期间状态可能已变化，需重新校验。
        setTimeout(pagerId, 0) {
            if (requestedVideoUrl.isEmpty()) return@setTimeout
            if (!attr.loopPlayback) return@setTimeout
            if (!attr.autoPlay && !manualMounted) return@setTimeout
            if (effectiveVideoUrl.isEmpty()) return@setTimeout
            isPlaying = true
        }

        return true
    }

    /**
     * Layers by zIndex: video 1, cover 2, overlay 3, all stretched to fill the parent.
     */
    override fun body(): ViewBuilder {
        val view = this

        return {
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                }

                Image {
                    attr {
                        src(view.attr.coverImageUrl)
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        // The cover is hidden by opacity only, so it stays in the layout above the
                        // video.
                        opacity(if (view.showCover) 1f else 0f)
                        zIndex(2)
                        if (view.attr.resizeContain) resizeContain() else resizeCover()
                    }

                    event {
                        if (view.attr.clickToToggle) {
                            click {
                                view.togglePlay()
                            }
                        }
                    }
                }

                // Clearing effectiveVideoUrl removes the Video from the tree. Setting it again
                // mounts a fresh one.
                vif({ view.effectiveVideoUrl.isNotEmpty() }) {
                    Video {
                        attr {
                            src(view.effectiveVideoUrl)
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            // isPlaying is the only channel that tells the player to play or
                            // pause.
                            playControl(if (view.isPlaying) VideoPlayControl.PLAY else VideoPlayControl.PAUSE)
                            if (view.attr.resizeContain) resizeModeToContain() else resizeModeToCover()
                            muted(false)
                            zIndex(1)
                        }

                        event {
                            firstFrameDidDisplay {
                                view.showCover = false
                                view.event.onFirstFrameDisplay?.invoke()
                            }

                            playStateDidChanged { state, _ ->
                                when (state) {
                                    PlayState.ERROR -> {
                                        view.handleVideoError()
                                        view.event.onPlayStateError?.invoke()
                                    }

                                    // Syncs the fields even when playback was not started by this
                                    // view's own toggle.
                                    PlayState.PLAYING -> {
                                        view.videoError = false
                                        view.isPlaying = true
                                        view.manuallyPaused = false
                                        view.event.onPlaying?.invoke()
                                    }

                                    // When a loop restart is scheduled, the handler returns early,
                                    // so onPaused is not fired and isPlaying is restored by the
                                    // timer.
                                    PlayState.PLAY_END -> {
                                        view.manuallyPaused = false
                                        if (view.attr.loopPlayback && view.restartLoopPlayback()) {
                                            return@playStateDidChanged
                                        }
                                        view.isPlaying = false
                                        view.event.onPaused?.invoke()
                                    }

                                    // Only forwards the event. isPlaying is left to togglePlay and
                                    // the other states.
                                    PlayState.PAUSED -> {
                                        view.event.onPaused?.invoke()
                                    }

                                    else -> {}
                                }
                            }

                            if (view.attr.clickToToggle) {
                                click {
                                    view.togglePlay()
                                }
                            }
                        }
                    }
                }

                // The overlay appears only after a user pause, and never over an error or a
                // finished video.
                vif({ view.attr.clickToToggle && view.manuallyPaused && !view.isPlaying && !view.videoError }) {
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            zIndex(3)
                            justifyContentCenter()
                            alignItemsCenter()
                        }

                        event {
                            click {
                                view.togglePlay()
                            }
                        }

                        View {
                            attr {
                                justifyContentCenter()
                                alignItemsCenter()
                                boxShadow(BoxShadow(0f, 0f, 8f, Color(0, 0, 0, 0.2f)))
                            }

                            event {
                                click {
                                    view.togglePlay()
                                }
                            }

                            Image {
                                attr {
                                    // Fixed 56×56 play icon, centred by the outer full-size layer.
                                    src(ImageUri.commonAssets("play-x2.png"))
                                    width(56f)
                                    height(56f)
                                    resizeContain()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 灵感详情：视频播放组件 DSL 入口。
 */
fun ViewContainer<*, *>.InspirationVideo(init: InspirationVideoView.() -> Unit) {
    // Creates the view, adds it as a child and runs init on it, so attributes and events are set
    // there.
    addChild(InspirationVideoView(), init)
}
