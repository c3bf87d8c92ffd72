/*
 * Plays one video under a cover image, with a tap layer, a pause overlay and a
 * MaterialVideoControlsView on top. It keeps three states in step: which URL is mounted, whether
 * playback is requested, and mute. Attribute setters call syncEffectiveVideoUrl and
 * syncPlaybackPolicy, which mount a URL based on autoPlay, preload and manualMounted. The native
 * Video reports the first frame and play-state changes; these update isPlaying, and
 * syncControlsState pushes the result to the bar. Mute follows the system volume through an
 * observer, delayed reads and two polls, and is written back to the system only when the user
 * toggles it.
 */
package com.miravik.kuikly.shared.components.material

import com.miravik.kuikly.shared.utils.debugUrl
import com.tencent.kuikly.core.base.ViewContainer
import com.miravik.kuikly.shared.module.SystemVolumeModule
import com.miravik.kuikly.shared.module.VolumeBridge
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.PlayState
import com.tencent.kuikly.core.views.Video
import com.tencent.kuikly.core.views.VideoPlayControl
import com.tencent.kuikly.core.views.View

/**
 * Adds a MaterialVideoView to this container and applies init, for use inside a Kuikly view
 * builder.
 */
fun ViewContainer<*, *>.MaterialVideo(init: MaterialVideoView.() -> Unit) {
    addChild(MaterialVideoView(), init)
}

/**
 * Wraps debugUrl so every log line in this file formats URLs the same way.
 */
internal fun debugMaterialVideoUrl(url: String): String = debugUrl(url)

/**
 * 视频播放组件
 *
 * 布局：
 * - 底层：Video 原生渲染区域（绝对定位铺满）
 * - 覆盖层：封面图，首帧显示后隐藏
 * - 常驻层：MaterialVideoControlsView（播放、拖动条、音量）
 *
 * 播放策略：
 * - autoPlay=true 时自动加载视频地址并播放
 * - preload=true 时先只挂视频源，不自动播放
 * - 都不满足时不挂视频源；点击播放时才挂载视频地址
 * - 点击视频区域：播放/暂停切换
 * - 控制栏铺满视频底部（height=56）
 *
 * 音量策略（双向同步）：
 * 系统→UI：startVolumeObserving 回调、getCurrentVolumeIndex 校验、300ms 轮询 VolumeBridge.latestIndex
 * UI→系统：用户点击静音按钮 → setSystemMuted()
 */
class MaterialVideoView : ComposeView<MaterialVideoViewAttr, MaterialVideoViewEvent>() {

    // ===================== 状态字段 =====================

    private var showCover by observable(true)
    // Requested play state. It drives the Video's playControl and is also set from
    // playStateDidChanged, so it holds both user intent and what the player reports.
    private var isPlaying by observable(false)
    private var videoError by observable(false)
    // URL actually given to the Video; while it is empty no Video exists. requestedVideoUrl holds
    // the attribute's URL, which is mounted only when syncVideoBindingState allows it.
    private var effectiveVideoUrl by observable("")
    private var requestedVideoUrl = ""
    // Set when a tap mounts a URL that autoPlay and preload did not. It keeps the URL mounted on
    // later syncs and is cleared whenever the URL changes.
    private var manualMounted = false
    // Guards initControlsIfNeeded so the module lookup and volume sync run once, on the first
    // first-frame event.
    private var spInitialized = false
    // Set only when togglePlay turns playback off. Together with !isPlaying and !videoError, it
    // shows the centre play overlay.
    private var manuallyPaused by observable(false)
    // Last logged overlay visibility. It is null before the first log, so the first render always
    // prints.
    private var lastPauseIconVisible: Boolean? = null
    // Set by each control-bar callback. The tap layer's next click clears it and skips togglePlay.
    private var ignoreNextVideoClick = false

    private var isMuted by observable(false)
    // Mirrors enableControls through its setter and decides whether the control bar is built.
    internal var controlsEnabled by observable(true)
    private var videoCurrentTime by observable(0f)
    // Pending seek in milliseconds, or -1 for none. While it is non-negative the Video receives it
    // as seekToTime; handleControlsSeek resets it on the next tick.
    private var seekTargetMs by observable(-1L)
    // Centre icon size: 15% of the view width clamped to 32..72, so width 400 gives 60 and width
    // 100 gives 32.
    private var playIconSize by observable(56f)
    private var controlsRef: ViewRef<MaterialVideoControlsView>? = null

    // ===================== 音量状态（用 lastKnownVolumeIndex 追踪是否静音）=====================

    private var systemVolumeModule: SystemVolumeModule? = null
    private var volumeObservingStarted = false
    /** 记录上一次已知的音量索引，用于检测系统音量键变化（0 = 静音，>0 = 有声） */
    private var lastKnownVolumeIndex: Int = -1

    /** 音量面板轮询的周期和最大次数 */
    private val VOLUME_POLL_INTERVAL_MS = 500
    // With 500 ms spacing, six polls cover about three seconds after the volume panel appears.
    private val VOLUME_POLL_MAX_RETRIES = 6
    // Keeps the 300 ms VolumeBridge poll chain alive. initVolumeSync sets it, and it is cleared
    // when the view leaves its parent.
    private var bridgePollActive = false

    override fun createAttr() = MaterialVideoViewAttr(this)
    override fun createEvent() = MaterialVideoViewEvent()

    // Called by the videoUrl setter only on a real change. The new URL starts with no manual mount
    // and no manual pause; the cover returns and any error clears. syncVideoBindingState then
    // decides whether to mount and play it.
    internal fun syncEffectiveVideoUrl(url: String) {
        requestedVideoUrl = url
        manualMounted = false
        manuallyPaused = false
        println(
            "[MaterialVideoView] syncEffectiveVideoUrl mounted=${debugMaterialVideoUrl(effectiveVideoUrl)} requested=${debugMaterialVideoUrl(url)} cover=${debugMaterialVideoUrl((attr as MaterialVideoViewAttr).coverImageUrl)} resizeContain=${(attr as MaterialVideoViewAttr).resizeContain} autoPlay=${(attr as MaterialVideoViewAttr).autoPlay} preload=${(attr as MaterialVideoViewAttr).preload}"
        )
        showCover = true
        videoError = false
        syncVideoBindingState()
    }

    // Called when autoPlay or preload changes, to re-run the mount and play decision for the
    // current URL.
    internal fun syncPlaybackPolicy() {
        syncVideoBindingState()
    }

    // ===================== 播放控制 =====================

    private fun togglePlay() {
        // If nothing is mounted yet, mounts requestedVideoUrl as a manual mount so later syncs
        // keep it; with no URL at all the tap does nothing. It then flips isPlaying and fires
        // onPlaying or onPaused at once, without waiting for the player.
        println("[MaterialVideoView] 👆 togglePlay: isPlaying=$isPlaying → ${!isPlaying}")
        if (!isPlaying && effectiveVideoUrl.isEmpty()) {
            if (requestedVideoUrl.isEmpty()) {
                return
            }
            manualMounted = true
            effectiveVideoUrl = requestedVideoUrl
            showCover = true
            videoError = false
        }
        val wasPlaying = isPlaying
        isPlaying = !isPlaying
        // Only a playing-to-paused toggle counts as a manual pause: true to false sets it, and
        // false to true clears it.
        manuallyPaused = wasPlaying && !isPlaying
        if (isPlaying) {
            println("[MaterialVideoView] ▶️ togglePlay → 直接调用 event.onPlaying")
            event.onPlaying?.invoke()
        } else {
            println("[MaterialVideoView] ⏸️ togglePlay → 直接调用 event.onPaused")
            event.onPaused?.invoke()
        }
        logPauseIconState("togglePlay")
        syncControlsState()
    }

    // Clears manuallyPaused so the centre overlay stays hidden on error. syncControlsState also
    // masks isPlaying with videoError.
    private fun handleVideoError() {
        println("[MaterialVideoView] 视频播放失败, videoUrl=${debugMaterialVideoUrl(effectiveVideoUrl)}")
        videoError = true
        isPlaying = false
        manuallyPaused = false
        logPauseIconState("handleVideoError")
        syncControlsState()
    }

    // Logs from the render source are skipped when visibility is unchanged, because the overlay
    // block can rerun. Every other source always logs.
    private fun logPauseIconState(source: String) {
        val shouldShow = manuallyPaused && !isPlaying && !videoError
        if (lastPauseIconVisible == shouldShow && source == "render") {
            return
        }
        lastPauseIconVisible = shouldShow
        println(
            "[MaterialVideoView][pauseIcon] source=$source visible=$shouldShow manuallyPaused=$manuallyPaused isPlaying=$isPlaying videoError=$videoError disableVideoClick=${(attr as MaterialVideoViewAttr).disableVideoClick} showCover=$showCover effectiveUrl=${debugMaterialVideoUrl(effectiveVideoUrl)} requestedUrl=${debugMaterialVideoUrl(requestedVideoUrl)}"
        )
    }

    // Mounts the requested URL only when autoPlay, preload or a manual mount allows it; otherwise
    // it unmounts and stops. Among mounted cases, autoPlay forces play, a manual mount keeps the
    // current isPlaying, and preload alone pauses. For example, preload=true with autoPlay=false
    // mounts the URL paused.
    private fun syncVideoBindingState() {
        val shouldMount = requestedVideoUrl.isNotEmpty() && (
            (attr as MaterialVideoViewAttr).autoPlay ||
                (attr as MaterialVideoViewAttr).preload ||
                manualMounted
            )
        val targetUrl = if (shouldMount) requestedVideoUrl else ""
        if (effectiveVideoUrl != targetUrl) {
            effectiveVideoUrl = targetUrl
        }
        if (!shouldMount) {
            isPlaying = false
            return
        }
        when {
            (attr as MaterialVideoViewAttr).autoPlay -> isPlaying = true
            manualMounted -> Unit
            else -> isPlaying = false
        }
    }

    // On PLAY_END, restarts playback as a loop when autoPlay or a manual mount still wants the
    // URL, and returns true when it does so. isPlaying goes false now and true on the next tick,
    // so playControl passes through PAUSE before PLAY. The timeout rechecks the conditions because
    // the URL or policy may change in between.
    private fun restartLoopPlayback(): Boolean {
        if (requestedVideoUrl.isEmpty()) {
            return false
        }
        if (!(attr as MaterialVideoViewAttr).autoPlay && !manualMounted) {
            return false
        }
        isPlaying = false
        manuallyPaused = false
        videoCurrentTime = 0f
        // Resets the bar's clock to 0 at once, so the bar does not sit at the end during the
        // restart.
        controlsRef?.view?.syncTime(0f, (attr as MaterialVideoViewAttr).durationSec.coerceAtLeast(0f))
        setTimeout(pagerId, 0) {
            if (requestedVideoUrl.isEmpty()) {
                return@setTimeout
            }
            if (!(attr as MaterialVideoViewAttr).autoPlay && !manualMounted) {
                return@setTimeout
            }
            if (effectiveVideoUrl.isEmpty()) {
                return@setTimeout
            }
            isPlaying = true
            event.onPlaying?.invoke()
        }
        return true
    }

    // ===================== 静音（双向同步）=====================

    private fun handleMuteToggle() {
        // A user toggle flips the current state and, unlike a system-driven change, writes it back
        // through setSystemMuted.
        val newMuted = !isMuted
        println("[MaterialVideoView] 🔊 [handleMuteToggle] IN 当前 isMuted=$isMuted lastKnownVolumeIndex=$lastKnownVolumeIndex → 即将切换为 $newMuted")
        // UI 触发：同步音量 UI + 设系统静音
        syncMuteState(newMuted, source = "controls", syncSystem = true)
        println("[MaterialVideoView] 🔊 [handleMuteToggle] OUT isMuted=$isMuted lastKnownVolumeIndex=$lastKnownVolumeIndex")
    }

    /**
     * VolumeBridge 轮询（300ms），检测系统音量变化。
     */
    private fun scheduleBridgePoll() {
        if (!bridgePollActive) return
        setTimeout(pagerId, 300) {
            if (!bridgePollActive) return@setTimeout
            val liveIndex = VolumeBridge.INSTANCE.latestIndex
            // Negative indices are ignored and only a differing index is forwarded, so a steady
            // volume costs one read per tick.
            if (liveIndex >= 0 && liveIndex != lastKnownVolumeIndex) {
                println("[MaterialVideoView] 🔊 [bridgePoll] VolumeBridge idx=$liveIndex")
                onSystemVolumeChanged(liveIndex, "bridge")
            }
            // Reschedules every time until didRemoveFromParentView clears bridgePollActive.
            scheduleBridgePoll()
        }
    }

    /**
     * 初始化音量双向同步：
     * - 通道1：startVolumeObserving 回调接收系统音量变化
     * - getCurrentVolumeIndex 即时校验，并在 100/500/1500/3000ms 后兜底校验
     * - 300ms 间隔轮询 VolumeBridge.latestIndex
     */
    private fun initVolumeSync() {
        val module = systemVolumeModule ?: run {
            println("[MaterialVideoView] ❌ initVolumeSync: systemVolumeModule 为空，跳过")
            return
        }
        // volumeObservingStarted is never reset, so observing and the bridge poll start at most
        // once per instance.
        if (volumeObservingStarted) {
            println("[MaterialVideoView] ⚠ initVolumeSync: 监听已启动，跳过重复初始化")
            return
        }
        volumeObservingStarted = true
        println("[MaterialVideoView] 🔊 [initVolumeSync] START 启动音量双向同步")

        // ===== 通道1：startVolumeObserving =====
        println("[MaterialVideoView] 🔊 [initVolumeSync] 通道1: 注册 startVolumeObserving")
        module.startVolumeObserving { volumeIndex ->
            println("[MaterialVideoView] 🔊 [initVolumeSync/observer] 收到监听回调 volumeIndex=$volumeIndex")
            onSystemVolumeChanged(volumeIndex, "observer")
        }

        // ===== getCurrentVolumeIndex 即时校验 =====
        println("[MaterialVideoView] 🔊 [initVolumeSync] 即时校验 getCurrentVolumeIndex")
        // The instant read sets isMuted directly rather than through syncMuteState, so it never
        // writes to the system. Index 0 means muted.
        module.getCurrentVolumeIndex { volumeIndex ->
            val old = isMuted
            val oldIdx = lastKnownVolumeIndex
            lastKnownVolumeIndex = volumeIndex
            val shouldBeMuted = volumeIndex == 0
            isMuted = shouldBeMuted
            println("[MaterialVideoView] 🔊 [initVolumeSync/instant] volumeIndex=$volumeIndex, 系统静音=$shouldBeMuted, isMuted: $old → $isMuted, lastKnownVolumeIndex: $oldIdx → $lastKnownVolumeIndex")
            controlsRef?.view?.syncMuteState(isMuted)
        }

        // ===== 延迟多次兜底校验 =====
        listOf("100ms" to 100, "500ms" to 500, "1500ms" to 1500, "3000ms" to 3000).forEach { (label, delay) ->
            println("[MaterialVideoView] 🔊 [initVolumeSync/$label] 排队 ${delay}ms 兜底校验")
            // The four delayed reads at 100, 500, 1500 and 3000 ms each overwrite isMuted and
            // lastKnownVolumeIndex with the module's answer and refresh the bar, whether or not
            // anything changed.
            setTimeout(pagerId, delay) {
                println("[MaterialVideoView] 🔊 [initVolumeSync/$label] 开始执行兜底校验")
                module.getCurrentVolumeIndex { volumeIndex ->
                    val shouldBeMuted = volumeIndex == 0
                    val old = isMuted
                    val oldIdx = lastKnownVolumeIndex
                    isMuted = shouldBeMuted
                    lastKnownVolumeIndex = volumeIndex
                    println("[MaterialVideoView] 🔊 [initVolumeSync/$label] volumeIndex=$volumeIndex, isMuted: $old → $isMuted, lastKnownVolumeIndex: $oldIdx → $lastKnownVolumeIndex")
                    controlsRef?.view?.syncMuteState(isMuted)
                }
            }
        }

        // ===== VolumeBridge 轮询 =====
        bridgePollActive = true
        scheduleBridgePoll()
        println("[MaterialVideoView] 🔊 [initVolumeSync] END 音量双向同步启动完成")
    }

    /**
     * 系统音量面板弹出后启动轮询捕获变化，
     * 最多轮询 VOLUME_POLL_MAX_RETRIES 次。
     */
    private fun startVolumePoll() {
        // Returns early while a panel poll is running, so repeated panel events neither stack
        // chains nor reset the count.
        if (volumePollActive || systemVolumeModule == null) return
        volumePollActive = true
        volumePollRetryCount = 0
        println("[MaterialVideoView] 🔊 [startVolumePoll] START isMuted=$isMuted")
        scheduleVolumePoll()
    }

    private var volumePollActive = false
    private var volumePollRetryCount = 0

    // Each pass increments the count before queuing, so polls 1 to 6 run 500 ms apart and the
    // seventh pass stops. The next poll is queued only from the previous read's callback, so reads
    // never overlap.
    private fun scheduleVolumePoll() {
        if (!volumePollActive) return
        // If the module is gone, the poll stops instead of queuing another read.
        val module = systemVolumeModule ?: run { stopVolumePoll(); return }
        if (volumePollRetryCount >= VOLUME_POLL_MAX_RETRIES) {
            println("[MaterialVideoView] 🔊 [scheduleVolumePoll] 已达最大重试次数 $VOLUME_POLL_MAX_RETRIES，停止轮询")
            stopVolumePoll()
            return
        }
        val attempt = ++volumePollRetryCount
        println("[MaterialVideoView] 🔊 [scheduleVolumePoll] 排队第 ${attempt} 次轮询 (延迟 ${VOLUME_POLL_INTERVAL_MS}ms)")
        setTimeout(pagerId, VOLUME_POLL_INTERVAL_MS) {
            if (!volumePollActive) return@setTimeout
            println("[MaterialVideoView] 🔊 [scheduleVolumePoll/poll#$attempt] 开始 getCurrentVolumeIndex")
            module.getCurrentVolumeIndex { volumeIndex ->
                println("[MaterialVideoView] 🔊 [scheduleVolumePoll/poll#$attempt] idx=$volumeIndex isMuted=$isMuted")
                onSystemVolumeChanged(volumeIndex, "poll#$attempt")
                if (volumePollActive) scheduleVolumePoll()
            }
        }
    }

    // Clearing the flag makes any pending timeout return early. Resetting the count lets the next
    // panel event poll six more times.
    private fun stopVolumePoll() {
        volumePollActive = false
        volumePollRetryCount = 0
    }

    // Stops both poll chains when the view leaves its parent.
    override fun didRemoveFromParentView() {
        super.didRemoveFromParentView()
        bridgePollActive = false
        stopVolumePoll()
    }

    /**
     * 系统音量变化回调（来自 SystemVolumeModule 或 VolumeBridge 轮询）。
     * 音量索引未变且静音状态一致时跳过；否则记录新索引并同步 isMuted + UI（不回写系统）。
     */
    private fun onSystemVolumeChanged(volumeIndex: Int, source: String) {
        val shouldBeMuted = volumeIndex == 0
        // This flag is true when volumeIndex equals lastKnownVolumeIndex, and it is logged as
        // unchanged. Example: index 5 after 5 with isMuted false returns early, while index 5
        // after 5 with isMuted true unmutes.
        val hasIndexChanged = lastKnownVolumeIndex == volumeIndex

        println("[MaterialVideoView] 🔊 [onSystemVolumeChanged/$source] idx=$volumeIndex shouldBeMuted=$shouldBeMuted isMuted=$isMuted unchanged=$hasIndexChanged")

        if (hasIndexChanged && isMuted == shouldBeMuted) {
            return
        }

        // Recorded before syncing, so later sources that report the same index are skipped.
        lastKnownVolumeIndex = volumeIndex
        syncMuteState(shouldBeMuted, source = "system:$source", syncSystem = false)

        println("[MaterialVideoView] 🔊 [onSystemVolumeChanged/$source] RESULT isMuted=$isMuted")
    }

    /**
     * 统一同步入口，确保各场景同步逻辑完全一致：
     * @param newMuted  目标静音状态
     * @param source    触发源标识（用于日志追踪）
     * @param syncSystem true = UI 触发，需回写系统静音；false = 系统触发，只需同步 UI
     */
    private fun syncMuteState(newMuted: Boolean, source: String, syncSystem: Boolean) {
        if (isMuted != newMuted) {
            val prev = isMuted
            isMuted = newMuted
            println("[MaterialVideoView] 🔊 [syncMuteState] source=$source ${if (newMuted) "🔇 静音" else "🔊 取消静音"} (isMuted: $prev → $newMuted)")
        } else {
            println("[MaterialVideoView] 🔊 [syncMuteState] source=$source 无变化 isMuted=$isMuted (仅同步 UI)")
        }
        // The bar is refreshed even when nothing changed, so every sync overwrites the bar's mute
        // state.
        controlsRef?.view?.syncMuteState(newMuted)
        if (syncSystem) {
            println("[MaterialVideoView] 🔊 [syncMuteState] source=$source 同步系统音量 setSystemMuted($newMuted)")
            // Only the UI path writes to the system, so a system-driven change is not echoed back
            // through setSystemMuted.
            systemVolumeModule?.setSystemMuted(newMuted)
        }
    }

    // ===================== 拖动条控制 =====================

    internal fun seekTo(positionSec: Float) {
        // Takes the same path as a drag on the control bar.
        println("[MaterialVideoView] seekTo positionSec=$positionSec")
        handleControlsSeek(positionSec)
    }

    internal fun togglePlayPause() {
        togglePlay()
    }

    // Records the target, notifies the host through onSeekRequest, and sets seekTargetMs so the
    // Video's attr block passes seekToTime; 12.5 s becomes 12500 ms. The next-tick reset to -1
    // means later renders no longer pass the seek.
    private fun handleControlsSeek(positionSec: Float) {
        videoCurrentTime = positionSec
        seekTargetMs = (positionSec * 1000).toLong()
        event.onSeekRequest?.invoke(positionSec)
        // 延迟清除 seekTargetMs
        setTimeout(pagerId, 0) { seekTargetMs = -1L }
    }

    // ===================== 播放状态同步 =====================

    private fun syncControlsState() {
        // Pulls the bar's interpolated time into videoCurrentTime before pushing state back, so a
        // resync does not rewind the bar to an older time.
        controlsRef?.view?.let { cv ->
            // 有错误时绝不同步 isPlaying=true
            val effectiveIsPlaying = isPlaying && !videoError
            videoCurrentTime = cv.currentPlayTime()
            // Negative durations are sent as 0, which hides the thumb and keeps progress at 0.
            val safeDuration = attr.durationSec.coerceAtLeast(0f)
            println("[MaterialVideoView] syncControlsState playing=$effectiveIsPlaying current=$videoCurrentTime total=$safeDuration durationSec=${attr.durationSec}")
            cv.syncPlaybackState(effectiveIsPlaying, videoCurrentTime, safeDuration)
        }
    }

    // ===================== 初始化 =====================

    /**
     * 首帧显示后完成一次性初始化：获取音量模块、启动音量同步、同步控制栏状态。
     */
    private fun initControlsIfNeeded() {
        if (spInitialized) return
        spInitialized = true
        val durationSec = attr.durationSec
        println("[MaterialVideoView] initControlsIfNeeded durationSec=$durationSec isPlaying=$isPlaying isMuted=$isMuted videoUrl=${debugMaterialVideoUrl(effectiveVideoUrl)}")
        // 获取 SystemVolumeModule 引用，稍后传递给控制栏
        try {
            // If acquiring the module throws, systemVolumeModule stays null. Volume sync is then
            // skipped and the bar gets no module, while playback continues.
            systemVolumeModule = pager.acquireModule<SystemVolumeModule>("SystemVolumeModule")
            // 同步初始音量 UI + 启动监听
            initVolumeSync()
        } catch (e: Exception) { }
        controlsRef?.view?.let { cv ->
            // 传入模块引用
            systemVolumeModule?.let { cv.setVolumeModule(it) }
            cv.syncMuteState(isMuted)
            // Sends time 0 here. syncControlsState, called next in firstFrameDidDisplay, resends
            // with the bar's own clock.
            cv.syncPlaybackState(isPlaying, 0f, durationSec.coerceAtLeast(0f))
        }
    }

    // ===================== UI 渲染 =====================

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    positionAbsolute()
                    top(0f); left(0f); right(0f); bottom(0f)
                }
                event {
                    layoutFrameDidChange {
                        playIconSize = (it.width * 0.15f).coerceIn(32f, 72f)
                    }
                }

                // ── 封面图：首帧显示后隐藏 ──
                Image {
                    attr {
                        src(this@MaterialVideoView.attr.coverImageUrl)
                        positionAbsolute()
                        top(0f); left(0f); right(0f); bottom(0f)
                        // The cover stays in the tree and fades to 0 once the first frame shows;
                        // zIndex 2 keeps it above the Video.
                        opacity(if (showCover) 1f else 0f)
                        zIndex(2)
                        if (this@MaterialVideoView.attr.resizeContain) {
                            resizeContain()
                        } else {
                            resizeCover()
                        }
                    }
                }

                // ── 层1（底）：Video 原生渲染 ──
                vif({ effectiveVideoUrl.isNotEmpty() }) {
                    Video {
                        attr {
                            src(effectiveVideoUrl)
                            positionAbsolute()
                            top(0f); left(0f); right(0f); bottom(0f)
                            playControl(if (isPlaying) VideoPlayControl.PLAY else VideoPlayControl.PAUSE)
                            if (this@MaterialVideoView.attr.resizeContain) {
                                resizeModeToContain()
                            } else {
                                resizeModeToCover()
                            }
                            // Audio is muted while paused, as well as whenever isMuted is on.
                            muted(isMuted || !isPlaying)
                            zIndex(1)
                            // seekToTime is passed only while seekTargetMs is non-negative.
                            if (seekTargetMs >= 0) {
                                with("seekToTime", seekTargetMs)
                            }
                        }
                        event {
                            // The first frame hides the cover and runs the one-time setup. Setup
                            // runs before syncControlsState, so the bar already has the module and
                            // mute state when playback state arrives.
                            firstFrameDidDisplay {
                                println("[MaterialVideoView] firstFrameDidDisplay videoUrl=${debugMaterialVideoUrl(effectiveVideoUrl)}")
                                showCover = false
                                initControlsIfNeeded()
                                syncControlsState()
                                this@MaterialVideoView.event.onFirstFrameDisplay?.invoke()
                            }
                            playStateDidChanged { state, _ ->
                                println("[MaterialVideoView] 🔔 playStateDidChanged state=$state")
                                when (state) {
                                    // A player-reported PLAYING clears any error and the
                                    // manual-pause overlay before resyncing and firing onPlaying.
                                    PlayState.PLAYING -> {
                                        println("[MaterialVideoView] ▶️ PLAYING → 调用 event.onPlaying")
                                        videoError = false
                                        isPlaying = true
                                        manuallyPaused = false
                                        logPauseIconState("playState=PLAYING")
                                        syncControlsState()
                                        this@MaterialVideoView.event.onPlaying?.invoke()
                                    }
                                    // PAUSED leaves isPlaying untouched and only resyncs and
                                    // notifies the host.
                                    PlayState.PAUSED -> {
                                        println("[MaterialVideoView] ⏸️ PAUSED → 调用 event.onPaused")
                                        logPauseIconState("playState=PAUSED")
                                        syncControlsState()
                                        this@MaterialVideoView.event.onPaused?.invoke()
                                    }
                                    // When restartLoopPlayback takes over, onPaused is not fired,
                                    // so the host sees no pause between loops.
                                    PlayState.PLAY_END -> {
                                        manuallyPaused = false
                                        logPauseIconState("playState=PLAY_END")
                                        if (restartLoopPlayback()) {
                                            syncControlsState()
                                            return@playStateDidChanged
                                        }
                                        println("[MaterialVideoView] ⏹️ PLAY_END → 调用 event.onPaused")
                                        isPlaying = false
                                        syncControlsState()
                                        this@MaterialVideoView.event.onPaused?.invoke()
                                    }
                                    PlayState.ERROR -> {
                                        handleVideoError()
                                        this@MaterialVideoView.event.onPlayStateError?.invoke()
                                    }
                                    else -> {}
                                }
                            }
                        }
                    }
                }

                // ── 点击层 ──
                // 点击封面图/视频区域：播放/暂停切换
                vif({ !this@MaterialVideoView.attr.disableVideoClick }) {
                    // Full-area tap layer at zIndex 5, above the cover, Video and overlay but
                    // below the control bar at 10.
                    View {
                        attr {
                            positionAbsolute()
                            top(0f); left(0f); right(0f); bottom(0f)
                            zIndex(5)
                        }
                        event {
                            click {
                                // The skip flag is consumed on every click, so it suppresses at
                                // most one toggle.
                                val shouldIgnore = ignoreNextVideoClick
                                ignoreNextVideoClick = false
                                println("[MaterialVideoView] ClickLayer click skip=$shouldIgnore disableVideoClick=${this@MaterialVideoView.attr.disableVideoClick} isPlaying=$isPlaying")
                                if (!shouldIgnore) {
                                    togglePlay()
                                }
                            }
                        }
                    }
                }

                // ── 层2（中）：播放按钮（封面图上方居中）──
                // 显示时机：用户手动暂停（manuallyPaused=true）且不在播放（!isPlaying）且无错误
                // 点击遮罩和图标都响应播放/暂停切换；disableVideoClick 时两者都不响应
                vif({ manuallyPaused && !isPlaying && !videoError }) {
                    // Runs on each rerun of this block; logPauseIconState drops repeats from the
                    // render source.
                    logPauseIconState("render")
                    println("[MaterialVideoView][pauseIcon] rendering overlay src=artwork_detail_play.png disableVideoClick=${this@MaterialVideoView.attr.disableVideoClick}")
                    View {
                        attr {
                            positionAbsolute()
                            top(0f); left(0f); right(0f); bottom(0f)
                            zIndex(3)
                            justifyContentCenter(); alignItemsCenter()
                        }
                        event {
                            // The overlay and its inner icon wrapper register the same toggle, and
                            // each checks disableVideoClick itself.
                            click { if (!this@MaterialVideoView.attr.disableVideoClick) togglePlay() }
                        }
                        View {
                            attr {
                                justifyContentCenter(); alignItemsCenter()
                                boxShadow(BoxShadow(0f, 0f, 8f, Color(0, 0, 0, 0.2f)))
                            }
                            event {
                                click { if (!this@MaterialVideoView.attr.disableVideoClick) togglePlay() }
                            }
                            Image {
                                attr {
                                    src(ImageUri.commonAssets("artwork_detail_play.png"))
                                    width(playIconSize)
                                    height(playIconSize)
                                    resizeContain()
                                }
                            }
                        }
                    }
                }

                // ── 层3（顶）：控制栏（常驻底部）──
                vif({ controlsEnabled }) {
                    MaterialVideoControlsView {
                        // Every controlsRef?.view call in this class reaches the bar through this
                        // reference; before it is set, those calls do nothing.
                        ref { controlsRef = it }
                        attr {
                            positionAbsolute()
                            left(0f); right(0f); bottom(0f)
                            height(56f)
                            zIndex(10)
                        }
                        event {
                            onSeek { positionSec ->
                                ignoreNextVideoClick = true
                                // The control bar passes its seek target as a Float typed Any,
                                // which this cast restores.
                                handleControlsSeek(positionSec as Float)
                            }
                            onPlayPauseToggle {
                                ignoreNextVideoClick = true
                                togglePlay()
                            }
                            onMuteToggle {
                                ignoreNextVideoClick = true
                                handleMuteToggle()
                            }
                            // 系统音量面板弹出时，启动轮询捕获音量变化
                            onSystemVolumePanelShown { startVolumePoll() }
                        }
                    }
                }
            }
        }
    }
}
