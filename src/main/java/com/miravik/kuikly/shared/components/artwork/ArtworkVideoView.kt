/*
 * Wraps a Kuikly Video with a cover Image and a centred play button, and decides when a URL is
 * really mounted on the player and whether it should play. The host calls syncEffectiveVideoUrl on
 * bind and syncPlaybackPolicy when policy attributes change; both go through
 * syncVideoBindingState, which derives effectiveVideoUrl and isPlaying from requestedVideoUrl,
 * autoPlay, preload and manualMounted. Taps on the cover, the video or the play button all go to
 * togglePlay, while player callbacks update the same observable flags and forward to the event
 * callbacks. Those observables drive body: effectiveVideoUrl decides whether the Video exists,
 * isPlaying feeds playControl and showCover sets the cover opacity.
 */
package com.miravik.kuikly.shared.components.artwork

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PlayState
import com.tencent.kuikly.core.views.Video
import com.tencent.kuikly.core.views.VideoPlayControl
import com.tencent.kuikly.core.views.View

/**
 * 跨平台作品视频播放与首帧控制封装。
 *
 * - 点击视频区域：
 *   - 若当前未播放且视频地址为空（首次播放），则立即挂载视频地址并展示封面，等待首帧渲染；
 *   - 在播放 / 暂停之间切换播放状态；
 *   - 对外暴露播放 / 暂停事件，供图标与外部控制使用；自动循环播放不触发这些事件。
 */
class ArtworkVideoView : ComposeView<ArtworkVideoViewAttr, ArtworkVideoViewEvent>() {

    /**
     * Starts true so the cover hides the player; it is reset to true on every sync and on the
     * first manual mount, and only the first-frame callback clears it.
     */
    private var showCover: Boolean by observable(ObservableThreadSafetyMode.NONE, true)

    /**
     * The desired state pushed into playControl; the PLAYING callback also sets it, so the
     * component and the player converge.
     */
    private var isPlaying: Boolean by observable(ObservableThreadSafetyMode.NONE, false)

    // 视频加载失败标记，失败时隐藏播放按钮
    private var videoError: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    // 当前真正挂载给 Video 组件的地址。自动播放 / 预加载时会立即同步；
    // 否则只有用户主动点击播放时才真正挂载。
    private var effectiveVideoUrl: String by observable(ObservableThreadSafetyMode.NONE, "")
    // 原始请求地址，由外部通过 `syncEffectiveVideoUrl` 更新，用于首次播放及循环播放判定。
    private var requestedVideoUrl: String = ""
    // 用户是否主动暂停播放，用于在暂停时显示播放按钮
    private var manuallyPaused: Boolean by observable(ObservableThreadSafetyMode.NONE, false)
    // 用户是否通过点击主动挂载过当前 URL。
    private var manualMounted: Boolean = false

    override fun createAttr(): ArtworkVideoViewAttr = ArtworkVideoViewAttr(this)

    override fun createEvent(): ArtworkVideoViewEvent = ArtworkVideoViewEvent()

    /**
     * 由上层容器在绑定数据时调用，用于同步最新的 URL。
     * 重新绑定时重置手动播放控制位，并按当前播放策略重新计算视频绑定状态。
     */
    internal fun syncEffectiveVideoUrl(url: String) {
        // Clearing manualMounted means a newly bound URL is not mounted unless autoPlay or preload
        // is set; the user has to tap again.
        requestedVideoUrl = url
        manualMounted = false
        manuallyPaused = false
        println(
            "[ArtworkVideoView] syncEffectiveVideoUrl mounted=${debugArtworkUrl(effectiveVideoUrl)} " +
                "requested=${debugArtworkUrl(url)} cover=${debugArtworkUrl(attr.coverImageUrl)} " +
                "resizeContain=${attr.resizeContain} autoPlay=${attr.autoPlay} preload=${attr.preload}"
        )
        showCover = true
        videoError = false
        syncVideoBindingState()
    }

    /**
     * 按当前播放策略重新同步视频绑定与播放状态。
     */
    internal fun syncPlaybackPolicy() {
        syncVideoBindingState()
    }

    /**
     * Returns early when not playing, so onPaused only fires on a real play-to-pause change;
     * setting manuallyPaused makes the play button appear.
     */
    internal fun pausePlayback() {
        if (!isPlaying) {
            return
        }
        isPlaying = false
        manuallyPaused = true
        event.onPaused?.invoke()
    }

    /**
     * 处理点击视频区域的逻辑：
     * - 如果当前没有视频URL，则用请求的URL并开始播放
     * - 否则在播放/暂停之间切换
     */
    private fun togglePlay() {
        // A URL that is already mounted only toggles. Otherwise the requested URL is mounted first
        // and control falls through to the toggle. Example: autoPlay and preload false, requested
        // "a", mounted "" gives mounted "a", isPlaying true and manuallyPaused false.
        if (isPlaying || effectiveVideoUrl.isNotEmpty()) {
            // 已有视频在播放或暂停，正常切换播放/暂停
        } else if (requestedVideoUrl.isNotEmpty()) {
            // 首次播放，使用请求里的URL
            manualMounted = true
            effectiveVideoUrl = requestedVideoUrl
            showCover = true
            videoError = false
        } else {
            // 没有可用的URL
            return
        }

        // manuallyPaused becomes true only on a play-to-pause tap; a pause-to-play tap clears it
        // and hides the play button.
        val wasPlaying = isPlaying
        isPlaying = !isPlaying
        // 如果从播放切为暂停，标记为用户主动暂停
        manuallyPaused = wasPlaying && !isPlaying
    }

    /**
     * 处理视频加载失败
     */
    private fun handleVideoError() {
        // 视频加载失败，标记错误状态
        println("[ArtworkVideoView] 视频播放失败, videoUrl=${debugArtworkUrl(effectiveVideoUrl)}")
        // The error flag hides the play button; it is cleared again by a PLAYING callback, a sync
        // or a first manual mount.
        videoError = true
        isPlaying = false
        manuallyPaused = false
    }

    private fun syncVideoBindingState() {
        // 区分“绑定到真实播放器”和“只缓存 URL”：
        // - autoPlay / preload / manualMounted 任一为真时才挂载真实视频；
        // - 其余场景只缓存 URL，不挂真实视频。
        val shouldBindVideo = requestedVideoUrl.isNotEmpty() &&
            (attr.autoPlay || attr.preload || manualMounted)
        // Example: requested "a", autoPlay false, preload true and manualMounted false give
        // mounted "a" and isPlaying false, so the video is preloaded but paused.
        val nextEffectiveVideoUrl = if (shouldBindVideo) requestedVideoUrl else ""
        // Writes the observable only when the mounted URL actually differs.
        if (effectiveVideoUrl != nextEffectiveVideoUrl) {
            effectiveVideoUrl = nextEffectiveVideoUrl
        }
        // With no binding, vif removes the Video, so the playing flag is cleared to match.
        if (!shouldBindVideo) {
            isPlaying = false
            return
        }
        // autoPlay forces playing on every sync, whatever the previous state was.
        if (attr.autoPlay) {
            isPlaying = true
            return
        }
        // After a manual mount, isPlaying is left unchanged so the user's current play or pause
        // choice survives a policy sync.
        if (!manualMounted) {
            isPlaying = false
        }
    }

    /**
     * Returns true when a restart has been scheduled; on false, the PLAY_END handler reports a
     * final pause instead.
     */
    private fun restartLoopPlayback(): Boolean {
        if (requestedVideoUrl.isEmpty()) {
            return false
        }
        if (!attr.autoPlay && !manualMounted) {
            return false
        }

        // 清空当前状态，并在下一个定时器回调中重新开始播放
        isPlaying = false
        manuallyPaused = false

        // The callback rechecks every condition because a sync can change the URL or the policy
        // before it runs.
        setTimeout(pagerId, 0) {
            if (requestedVideoUrl.isEmpty()) {
                return@setTimeout
            }

            // 只有自动播放或用户手动挂载过 URL，结束时才允许继续自动拉起播放。
            if (!attr.autoPlay && !manualMounted) {
                return@setTimeout
            }

            // syncVideoBindingState may have unmounted the player in the meantime, so there is
            // nothing to restart.
            if (effectiveVideoUrl.isEmpty()) {
                return@setTimeout
            }

            isPlaying = true
        }

        return true
    }

    override fun body(): ViewBuilder {
        // ctx keeps a reference to the component, so the nested DSL lambdas reach its fields, attr
        // and event rather than those of the inner views.
        val ctx = this
        return {
            // 外层 View 铺满父容器，封面 Image 叠在 Video 之上，直到首帧展示
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                }

                // 封面 Image，用于首帧到达前展示。
                Image {
                    attr {
                        src(ctx.attr.coverImageUrl)
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        // 封面图层逻辑：首帧展示后立即 alpha 归零，隐藏原始封面
                        opacity(if (ctx.showCover) 1f else 0f)
                        zIndex(2)
                        if (ctx.attr.resizeContain) {
                            resizeContain()
                        } else {
                            resizeCover()
                        }
                    }
                    event {
                        click {
                            // The cover sits above the video, so the first tap on an unmounted URL
                            // lands here and mounts it.
                            ctx.togglePlay()
                        }
                    }
                }

                // 仅在有挂载地址时创建视频播放器，铺满父容器。
                vif({ ctx.effectiveVideoUrl.isNotEmpty() }) {
                    // Created only while a URL is mounted; clearing effectiveVideoUrl removes the
                    // player.
                    Video {
                        attr {
                            src(ctx.effectiveVideoUrl)
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            // Playback is driven purely by isPlaying; each change to it is pushed
                            // to the player as PLAY or PAUSE.
                            playControl(if (ctx.isPlaying) VideoPlayControl.PLAY else VideoPlayControl.PAUSE)
                            if (ctx.attr.resizeContain) {
                                resizeModeToContain()
                            } else {
                                resizeModeToCover()
                            }
                            muted(false)
                            zIndex(1)
                        }
                        event {
                            // 首帧返回后隐藏封面
                            firstFrameDidDisplay {
                                println("[ArtworkVideoView] firstFrameDidDisplay videoUrl=${debugArtworkUrl(ctx.effectiveVideoUrl)}")
                                // This is the only place the cover is hidden.
                                ctx.showCover = false
                                ctx.event.onFirstFrameDisplay?.invoke()
                            }
                            playStateDidChanged { state, _ ->
                                when (state) {
                                    // PLAYING clears the error and manual-pause flags and aligns
                                    // isPlaying with the player.
                                    PlayState.PLAYING -> {
                                        ctx.videoError = false
                                        ctx.isPlaying = true
                                        ctx.manuallyPaused = false
                                        ctx.event.onPlaying?.invoke()
                                    }
                                    PlayState.PAUSED -> {
                                        // PAUSED only forwards the event; it leaves isPlaying and
                                        // manuallyPaused untouched.
                                        ctx.event.onPaused?.invoke()
                                    }
                                    PlayState.PLAY_END -> {
                                        ctx.manuallyPaused = false
                                        // When a loop restart is scheduled, no onPaused is sent,
                                        // so automatic looping stays silent to listeners.
                                        if (!ctx.restartLoopPlayback()) {
                                            ctx.isPlaying = false
                                            ctx.event.onPaused?.invoke()
                                        }
                                    }
                                    PlayState.ERROR -> {
                                        // 视频加载失败，标记错误状态
                                        ctx.handleVideoError()
                                        // handleVideoError runs before the callback, so listeners
                                        // already see the error state.
                                        ctx.event.onPlayStateError?.invoke()
                                    }
                                    else -> {}
                                }
                            }
                            // 用户点击视频：暂停或播放
                            click {
                                ctx.togglePlay()
                            }
                        }
                    }
                }

                // 仅当视频被用户主动暂停且非错误状态时，才显示播放按钮
                vif({ ctx.manuallyPaused && !ctx.isPlaying && !ctx.videoError }) {
                    // 点击区域：透明遮罩，接收点击事件
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            // zIndex 3 puts this transparent overlay above the cover, so it
                            // catches taps while the button is shown.
                            zIndex(3)
                            justifyContentCenter()
                            alignItemsCenter()
                        }
                        event {
                            click {
                                ctx.togglePlay()
                            }
                        }

                        // 播放按钮：显示在中央，带阴影
                        View {
                            attr {
                                justifyContentCenter()
                                alignItemsCenter()
                                // The shadow has zero offset and an 8-point blur, so it spreads
                                // evenly around the button.
                                boxShadow(BoxShadow(
                                    0f,
                                    0f,
                                    8f,
                                    Color(0, 0, 0, 0.2f) // 黑色，20% 不透明度
                                ))
                            }
                            event {
                                click {
                                    ctx.togglePlay()
                                }
                            }

                            // 播放图标：使用共享资源中的 artwork_detail_play.png
                            Image {
                                attr {
                                    // A fixed 56 by 56 icon loaded from the common assets.
                                    src(ImageUri.commonAssets("artwork_detail_play.png"))
                                    width(56f)
                                    height(56f)
                                    // 等比缩放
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
