/*
 * Draws a bottom video control bar with a play/pause button, elapsed time, a draggable progress
 * track and total time, and keeps its own progress clock. The host feeds it state through
 * syncPlaybackState and syncTime. While playing, a self-rescheduling 33 ms timer advances
 * currentTime between host updates. Touches on the track move a separate seekPosition, and
 * currentTime is set and onSeekHandler invoked only on touch-up. The play button never changes
 * state itself; it only fires onPlayPauseToggleHandler, so the host decides and syncs the result
 * back.
 */
package com.miravik.kuikly.shared.components.material

import com.tencent.kuikly.core.base.ViewContainer
import com.miravik.kuikly.shared.module.SystemVolumeModule
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * Adds a new MaterialVideoControlsView to this container and runs init on it, so the bar can be
 * declared inside a Kuikly view builder.
 */
fun ViewContainer<*, *>.MaterialVideoControlsView(init: MaterialVideoControlsView.() -> Unit) {
    addChild(MaterialVideoControlsView(), init)
}

/**
 * 素材视频底部控制条：播放/暂停按钮、当前时间、可拖动进度条与总时长
 *
 * 从播放器回调调用 [syncPlaybackState] / [syncTime] 推进进度
 */
class MaterialVideoControlsView : ComposeView<MaterialVideoControlsViewAttr, MaterialVideoControlsViewEvent>() {

    /**
     * currentTime is the bar's playback clock in seconds and totalTime the duration, both fed by
     * syncTime. Because they are observable, the labels, fill and thumb that read them re-render.
     */
    private var currentTime by observable(0f)
    private var totalTime by observable(0f)
    private var isPlaying by observable(false)
    /**
     * While isSeeking is true, syncTime and the poll timer leave currentTime alone, and the UI
     * shows seekPosition instead.
     */
    private var isSeeking by observable(false)

    private var seekPosition by observable(0f)
    private var isVisible by observable(true)
    /**
     * Track width in layout units, taken from layoutFrameDidChange. It stays 0 until the first
     * layout, so the fill width is 0 until then.
     */
    private var trackWidthPx by observable(0f)
    /**
     * Touch x and position in seconds at touch-down. onSeekMove measures each drag relative to
     * these, not from the absolute touch point.
     */
    private var dragStartX by observable(0f)
    private var dragStartPosition by observable(0f)
    private var isMuted by observable(false)
    /**
     * Set only through setVolumeModule. As a lateinit property, reading it before that call
     * throws.
     */
    private lateinit var volumeModule: SystemVolumeModule

    override fun createAttr(): MaterialVideoControlsViewAttr = MaterialVideoControlsViewAttr()
    override fun createEvent(): MaterialVideoControlsViewEvent = MaterialVideoControlsViewEvent()
    /**
     * MaterialVideoView reads this back in syncControlsState, so the interpolated time is carried
     * into each resync instead of being overwritten.
     */
    fun currentPlayTime(): Float = currentTime

    /** 从播放器回调同步进度 */
    fun syncTime(current: Float, total: Float) {
        // During a drag the incoming time is ignored, so the thumb does not jump away from the
        // finger. The upper bound is at least 0.1: current=5 with total=0 is clamped to 0.1.
        if (!isSeeking) {
            currentTime = current.coerceIn(0f, total.coerceAtLeast(0.1f))
        }
        val prevTotal = totalTime
        // Negative totals become 0. That hides the thumb and makes displayProgress return 0.
        totalTime = total.coerceAtLeast(0f)
        // Logs only when the duration changes, labelling a change from a non-positive total as
        // initialization.
        if (total != prevTotal) {
            System.out.println(
                "[MaterialVideoControlsView] syncTime totalTime ${
                    if (prevTotal <= 0f) "初始化" else "更新"
                } prevTotal=${formatTime(prevTotal)} newTotal=${formatTime(totalTime)} " +
                    "current=${formatTime(current)}"
            )
        }
    }

    /**
     * Applies the host's play state and time, then starts or stops the interpolation timer to
     * match. Repeated calls with playing=true do not start a second chain, because startPolling
     * returns early.
     */
    fun syncPlaybackState(playing: Boolean, current: Float, total: Float) {
        isPlaying = playing
        syncTime(current, total)
        if (playing) {
            // 记录播放开始，强制从未打印状态开始
            lastLoggedSecond = current.toInt() - 1
            System.out.println(
                "[MaterialVideoControlsView] ▶ 开始播放 current=${formatTime(current)} total=${formatTime(total)}"
            )
            startPolling()
        } else {
            lastLoggedSecond = -1
            System.out.println(
                "[MaterialVideoControlsView] ⏸ 暂停 current=${formatTime(currentTime)} total=${formatTime(totalTime)}"
            )
            // Stopping bumps pollGeneration, so any timeout already queued exits without advancing
            // time.
            stopPolling()
        }
    }

    /** 注入 SystemVolumeModule */
    fun setVolumeModule(module: SystemVolumeModule) {
        volumeModule = module
    }

    /** 同步静音状态 */
    fun syncMuteState(muted: Boolean) {
        if (isMuted != muted) {
            System.out.println(
                "[MaterialVideoControlsView] syncMuteState ${if (muted) "🔇 已静音" else "🔊 已取消静音"}"
            )
        }
        isMuted = muted
    }

    // ── 进度插值 Timer ─────────────────────────────────────
    private var pollTimerRunning = false
    // Bumped on each stop so a timeout from an earlier chain does not continue after a restart.
    private var pollGeneration = 0
    // 上次 currentTime 的整数秒，用于 1s 节流打印
    private var lastLoggedSecond = -1

    /**
     * pollTimerRunning stays true while a chain should keep rescheduling itself. Checking it first
     * stops a second call from launching a parallel chain.
     */
    private fun startPolling() {
        if (pollTimerRunning) return
        pollTimerRunning = true
        scheduleNextPoll()
    }

    private fun stopPolling() {
        pollTimerRunning = false
        pollGeneration++
    }

    /**
     * Queues one 33 ms tick that queues the next, so the chain runs until stopPolling. The
     * captured generation lets a stale tick exit. Example: after a stop and a restart within 33
     * ms, the old tick sees generation 0 against 1 and returns, leaving only the new chain.
     */
    private fun scheduleNextPoll() {
        if (!pollTimerRunning) return
        val generation = pollGeneration
        setTimeout(pagerId, 33) {
            if (!pollTimerRunning || generation != pollGeneration) return@setTimeout
            // 只有在 isPlaying && !isSeeking 时才插值推进进度条
            if (isPlaying && !isSeeking) {
                // Adds one tick's worth of seconds, capped at the duration: 9.99 with total 10
                // becomes 10, not 10.023.
                val next = (currentTime + 0.033f).coerceAtMost(totalTime.coerceAtLeast(0f))
                currentTime = next
                val sec = next.toInt()
                if (sec != lastLoggedSecond) {
                    lastLoggedSecond = sec
                    System.out.println(
                        "[MaterialVideoControlsView] ▶ 播放中 ${formatTime(currentTime)} / ${formatTime(totalTime)}"
                    )
                }
            }
            // Rescheduled even during a drag, so advancing resumes as soon as the drag ends.
            scheduleNextPoll()
        }
    }

    /**
     * Formats whole seconds as mm:ss, truncating fractions and treating negatives as 0. For
     * example, 125.9 gives 02:05. Minutes are padded but not capped, so 6000 gives 100:00.
     */
    private fun formatTime(seconds: Float): String {
        val totalSeconds = seconds.toInt().coerceAtLeast(0)
        val minutes = totalSeconds / 60
        val remainder = totalSeconds % 60
        val minutesText = minutes.toString().padStart(2, '0')
        val secondsText = remainder.toString().padStart(2, '0')
        return "$minutesText:$secondsText"
    }

    // ── 进度条逻辑 ──────────────────────────────────────────

    /** 当前显示位置（seek 中显示拖动位置，否则显示实际播放位置） */
    private fun displayedPosition(): Float = if (isSeeking) seekPosition else currentTime

    /** 播放进度 0~1 */
    private fun displayProgress(): Float {
        // Progress is 0 until a positive duration arrives, and is clamped to 0..1 so a position
        // past the end never overfills. For example, 30 of 60 gives 0.5.
        if (totalTime <= 0f) return 0f
        return (displayedPosition() / totalTime).coerceIn(0f, 1f)
    }

    /**
     * Filled width in layout units: a 200-wide track at progress 0.25 gives 50.
     */
    private fun playedTrackWidth(): Float {
        return (trackWidthPx.coerceAtLeast(0f)) * displayProgress()
    }

    /**
     * Centres the 12-unit thumb on the end of the fill by subtracting 6, clamped so it stays
     * inside the track. With width 200: fill 50 gives 44, fill 200 gives 188 rather than 194, and
     * fill 0 gives 0.
     */
    private fun thumbLeft(): Float {
        val maxLeft = (trackWidthPx - 12f).coerceAtLeast(0f)
        return (playedTrackWidth() - 6f).coerceIn(0f, maxLeft)
    }

    /** 将触摸 X 坐标转换为视频播放位置（秒） */
    private fun positionForTouchX(x: Float): Float {
        // The minimums of 1 avoid dividing by zero before layout or before a duration arrives.
        // With totalTime 0, a tap maps into 0..1 seconds.
        val total = totalTime.coerceAtLeast(1f)
        val width = trackWidthPx.coerceAtLeast(1f)
        val progress = (x / width).coerceIn(0f, 1f)
        return progress * total
    }

    /** touchDown：开始 seek，计算目标位置 */
    private fun onSeekStart(x: Float) {
        // A touch-down jumps the seek position to the tapped point at once, before any move.
        isSeeking = true
        dragStartX = x
        dragStartPosition = positionForTouchX(x)
        seekPosition = dragStartPosition
    }

    /** touchMove：根据拖动距离计算实时位置 */
    private fun onSeekMove(x: Float) {
        // Moves are relative to the touch-down point. Example: width 200, total 60 and a start at
        // 15 s; dragging 50 to the right gives 15 + 0.25*60 = 30 s, clamped to 0..total.
        if (!isSeeking) return
        val width = trackWidthPx.coerceAtLeast(1f)
        val deltaX = x - dragStartX
        val deltaProgress = deltaX / width
        val total = totalTime.coerceAtLeast(1f)
        val newPosition = (dragStartPosition + deltaProgress * total).coerceIn(0f, total)
        seekPosition = newPosition
    }

    /** touchUp：结束 seek，应用目标位置并通过 onSeek 回调通知外部 */
    private fun onSeekEnd() {
        // A touch-up without a matching touch-down is ignored.
        if (!isSeeking) return
        isSeeking = false
        // Clamped again because totalTime may have changed during the drag. currentTime is set
        // locally so the bar stays at the target until the host's next sync.
        val target = seekPosition.coerceIn(0f, totalTime.coerceAtLeast(0f))
        currentTime = target
        // seek 后同步 lastLoggedSecond，避免下次插值立即触发打印
        lastLoggedSecond = target.toInt() - 1
        System.out.println(
            "[MaterialVideoControlsView] ⏩ seek 到 ${formatTime(target)} / ${formatTime(totalTime)}"
        )
        // The target is passed as Any, and MaterialVideoView's handler casts it back to Float.
        event.onSeekHandler?.invoke(target)
    }

    /**
     * ctx captures this component, because inside the nested attr and event blocks this refers to
     * the inner view.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            // 控制条最外层：底部对齐
            View {
                attr {
                    positionAbsolute()
                    left(0f)
                    right(0f)
                    bottom(0f)
                    height(56f)
                    flexDirectionColumn()
                    justifyContentFlexEnd()
                }
                event {
                    // 空点击处理
                    click {
                    }
                }
                vif({ ctx.isVisible }) {
                    // 渐变遮罩（控制条上方渐变）
                    View {
                        attr {
                            positionAbsolute()
                            left(0f)
                            right(0f)
                            bottom(0f)
                            height(40f)
                            zIndex(0)
                            backgroundLinearGradient(
                                Direction.TO_TOP,
                                ColorStop(Color(0, 0, 0, 0.35f), 0f),
                                ColorStop(Color(0, 0, 0, 0f), 1f)
                            )
                        }
                    }

                    // 控制条主体
                    View {
                        attr {
                            flexDirectionRow()
                            alignItemsCenter()
                            paddingLeft(12f)
                            paddingRight(12f)
                            paddingBottom(8f)
                            height(44f)
                            zIndex(2)
                        }

                        // ── 播放/暂停按钮 ──
                        View {
                            attr {
                                size(28f, 28f)
                                justifyContentCenter()
                                alignItemsCenter()
                            }
                            event {
                                click {
                                    // toggle 由外部处理，组件只调用回调
                                    ctx.event.onPlayPauseToggleHandler?.invoke()
                                }
                            }
                            // 播放/暂停图标
                            Image {
                                attr {
                                    size(16f, 16f)
                                    // Reads isPlaying inside attr, so the icon swaps whenever
                                    // syncPlaybackState changes it.
                                    src(if (isPlaying) ImageUri.commonAssets("material_video_pause.png") else ImageUri.commonAssets("play-x2.png"))
                                    resizeContain()
                                }
                            }
                        }

                        // ── 当前时间 ──
                        Text {
                            attr {
                                width(40f)
                                marginLeft(6f)
                                // Shows the drag position while seeking, so the label follows the
                                // finger before the seek is committed.
                                text(formatTime(displayedPosition()))
                                fontSize(11f)
                                color(Color(0xCCFFFFFF))
                                textAlignCenter()
                            }
                        }

                        // ── 进度条轨道 ──
                        View {
                            attr {
                                flex(1f)
                                height(44f)
                                marginLeft(4f)
                                marginRight(4f)
                                justifyContentCenter()
                            }
                            // The measured width feeds both the fill and thumb math and the
                            // touch-to-seconds conversion. Touches before the first layout fall
                            // back to a width of 1.
                            event {
                                // 获取进度条宽度
                                layoutFrameDidChange { frame ->
                                    ctx.trackWidthPx = frame.width
                                }
                                // 拖动事件
                                touchDown { params ->
                                    ctx.onSeekStart(params.x)
                                }
                                touchMove { params ->
                                    ctx.onSeekMove(params.x)
                                }
                                // Only touch-up commits the seek; touch-down and touch-move change
                                // only seekPosition.
                                touchUp {
                                    ctx.onSeekEnd()
                                }
                            }

                            // 轨道背景
                            View {
                                attr {
                                    positionAbsolute()
                                    left(0f)
                                    right(0f)
                                    top(19f)
                                    height(6f)
                                    borderRadius(3f)
                                    backgroundColor(Color(0x33FFFFFF))
                                }
                            }

                            // 已播放部分（固定白色）
                            View {
                                attr {
                                    positionAbsolute()
                                    left(0f)
                                    top(19f)
                                    // Bound through playedTrackWidth, so the fill follows both
                                    // playback and the drag position.
                                    width(ctx.playedTrackWidth())
                                    height(6f)
                                    borderRadius(3f)
                                    backgroundColor(Color(0xFFFFFFFF.toLong()))
                                }
                            }

                            // ── 拖拽小球指示器（仅 totalTime > 0 时显示）──
                            vif({ ctx.totalTime > 0f }) {
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(ctx.thumbLeft())
                                        top(16f)
                                        size(12f, 12f)
                                        borderRadius(6f)
                                        backgroundColor(Color(0xFFFFFFFF.toLong()))
                                        // The thumb is fully opaque only during a drag.
                                        opacity(if (ctx.isSeeking) 1f else 0.6f)
                                    }
                                }
                            }
                        }

                        // ── 总时长 ──
                        Text {
                            attr {
                                width(40f)
                                text(formatTime(ctx.totalTime))
                                fontSize(11f)
                                color(Color(0x99FFFFFF.toLong()))
                                textAlignCenter()
                            }
                        }
                    }
                }
            }
        }
    }
}
