/*
 * Wraps a MaterialResourceView in a box that can be scaled and moved, with a transparent gesture
 * layer above it. A tap toggles play and pause, a double tap switches between the minimum scale
 * and the initial scale, one finger pans and two fingers pinch-zoom. Layout frame changes record
 * the viewport size and apply any pending initial transform. The touch handlers track the pointer
 * count, the pinch baseline and the drag anchor, and every change goes through updateTransform,
 * which clamps scale and offsets. Each state change is sent as a zoomStateChanged event, and
 * playback calls reach the material view through a ref captured in body.
 */
package com.miravik.kuikly.shared.components.common

import com.miravik.kuikly.shared.components.material.MaterialResourceView
import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Skew
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.base.event.Touch
import com.tencent.kuikly.core.base.event.TouchParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import com.tencent.kuikly.core.base.ViewContainer

// ==================== 视频视图 ====================

/**
 * 可缩放视频视图。
 *
 * 视频播放始终委托给 [MaterialResourceView]；这里只负责屏幕比例下的容器变换与手势层。
 */
class ZoomableVideoView : ComposeView<ZoomableVideoViewAttr, ZoomableVideoViewEvent>() {

    /** 缩放比例 */
    private var scale: Float by observable(1f)
    /** Translation X */
    private var translateX: Float by observable(0f)
    /** Translation Y */
    private var translateY: Float by observable(0f)

    /**
     * Filled from the outer container's layout frame and zero until the first layout; while either
     * side is zero, the initial transform and translation clamping are skipped.
     */
    private var viewportWidth: Float by observable(0f)
    private var viewportHeight: Float by observable(0f)
    /**
     * Stays true until the initial scale has been applied against a nonzero viewport;
     * onViewportConfigChanged sets it again to re-apply that scale.
     */
    private var pendingInitialTransform: Boolean = true

    /** 底层素材视图引用，用于桥接暂停/继续等手势收口行为。 */
    private var materialResourceRef: ViewRef<MaterialResourceView>? = null

    /** 双指缩放开始时的基础比例 */
    private var pinchBaseScale: Float = 1f
    /** 双指缩放开始时的基础 X 偏移 */
    private var pinchBaseTranslateX: Float = 0f
    /** 双指缩放开始时的基础 Y 偏移 */
    private var pinchBaseTranslateY: Float = 0f
    /** 双指缩放开始时的两指距离 */
    private var pinchBaseDistance: Float = 0f
    /** 双指缩放开始时的中心点位置 */
    private var pinchStartCenterX: Float = 0f
    /**
     * Together with pinchStartCenterX, this is the screen point whose content pinchTranslation
     * keeps under the moving finger center.
     */
    private var pinchStartCenterY: Float = 0f
    /** 双指缩放当前是否激活 */
    private var isPinching: Boolean = false
    /** 当前触点数量 */
    private var pointerCount: Int = 0
    /** 单指拖拽当前是否激活 */
    private var isDragging: Boolean = false
    /** 单指拖拽上一帧位置 */
    private var lastDragX: Float = 0f
    /**
     * Pointer position from the previous drag step, so each move adds only the delta since then.
     */
    private var lastDragY: Float = 0f
    /** 双击后紧随的 click 只消费一次，不切换播放/暂停 */
    private var skipNextClickToggle: Boolean = false

    override fun createAttr(): ZoomableVideoViewAttr = ZoomableVideoViewAttr(this)

    override fun createEvent(): ZoomableVideoViewEvent = ZoomableVideoViewEvent()

    override fun created() {
        // Sends the starting state (scale 1, no pointers, not interacting) before any layout or
        // touch arrives.
        emitZoomStateChanged()
    }

    /**
     * Does nothing until body has captured the material view ref; the same holds for seekTo and
     * togglePlayPause.
     */
    internal fun updateVideoAutoPlay(autoPlay: Boolean) {
        materialResourceRef?.view?.updateVideoAutoPlay(autoPlay)
    }

    internal fun seekTo(positionSeconds: Float) {
        materialResourceRef?.view?.seekTo(positionSeconds)
    }

    internal fun togglePlayPause() {
        println("[ZoomableVideoView] togglePlayPause hasMaterialRef=${materialResourceRef != null} scale=$scale pointerCount=$pointerCount skipNextClickToggle=$skipNextClickToggle videoUrl=${attr.videoUrl.take(60)}")
        materialResourceRef?.view?.togglePlayPause()
    }

    /**
     * 容器视口配置发生变化时，标记重新落地默认 9:16 容器态。
     */
    internal fun onViewportConfigChanged() {
        pendingInitialTransform = true
        // If the viewport is already known, the initial scale is applied now; otherwise the next
        // layout frame change applies it.
        if (viewportWidth > 0f && viewportHeight > 0f) {
            applyInitialTransformIfNeeded()
        }
    }

    /**
     * The scale floor is never below 1, so an attr.minScale of 0.5 gives 1.
     */
    private fun minScale(): Float = attr.minScale.coerceAtLeast(1f)

    /**
     * The maximum never drops below the minimum, so min 1 and max 0.8 give 1, which leaves no zoom
     * range.
     */
    private fun maxScale(): Float = attr.maxScale.coerceAtLeast(minScale())

    private fun resolvedInitialScale(): Float {
        // A non-positive initialScale falls back to the minimum, and the result is clamped;
        // initialScale 5 with max 3 gives 3.
        return (attr.initialScale.takeIf { it > 0f } ?: minScale())
            .coerceIn(minScale(), maxScale())
    }

    private fun isSingleFingerPanAllowed(): Boolean {
        // 最小态与初始 9:16 态都禁止单指拖动容器。
        val isMinimumScale = scale <= minScale() + 0.01f
        val isAtInitialScale = abs(scale - resolvedInitialScale()) <= 0.01f
        // Panning needs the scale to differ from both the minimum and the initial scale by more
        // than 0.01; with min 1 and initial 1.5, scale 2 can pan but 1.5 cannot.
        return !isMinimumScale && !isAtInitialScale
    }

    private fun baseContentSize(): Pair<Float, Float> {
        val fitWidth = attr.displayWidth
        val fitHeight = attr.displayHeight
        // The display size from attrs is used only when both sides are positive; otherwise the
        // content box matches the viewport. This untransformed size drives both layout and
        // clamping.
        if (fitWidth > 0f && fitHeight > 0f) {
            return fitWidth to fitHeight
        }
        return viewportWidth to viewportHeight
    }

    /**
     * Centers the content box; when it is wider than the viewport the left is negative, so a
     * 400-wide box in a 360 viewport gets -20.
     */
    private fun baseContentLeft(): Float = (viewportWidth - baseContentSize().first) / 2f

    private fun baseContentTop(): Float = (viewportHeight - baseContentSize().second) / 2f

    private fun handleLayoutFrameChanged(frame: Frame) {
        // Negative frame sizes are clamped to zero, which keeps the viewport guards in the other
        // methods meaningful.
        viewportWidth = frame.width.coerceAtLeast(0f)
        viewportHeight = frame.height.coerceAtLeast(0f)
        applyInitialTransformIfNeeded()
    }

    private fun applyInitialTransformIfNeeded() {
        if (viewportWidth <= 0f || viewportHeight <= 0f) {
            return
        }
        if (pendingInitialTransform) {
            pendingInitialTransform = false
            // The first time the scale is set to the initial scale with the content centered.
            updateTransform(scale = resolvedInitialScale(), x = 0f, y = 0f, emitState = true)
            return
        }
        // On later frames the current transform is clamped again against the new viewport size.
        updateTransform(scale = scale, x = translateX, y = translateY, emitState = true)
    }

    private fun handleDoubleClick() {
        // For 250 ms the next click is swallowed, so the tap that belongs to the double tap does
        // not toggle playback; the timer clears the flag if no click arrives.
        skipNextClickToggle = true
        setTimeout(pagerId, 250) { skipNextClickToggle = false }
        // Within 0.01 of the minimum the view jumps to the initial scale; otherwise it resets to
        // the minimum.
        if (scale <= minScale() + 0.01f) {
            applyNineSixteenFullscreen(emitState = true)
        } else {
            resetTransformState(emitState = true)
        }
    }

    private fun applyNineSixteenFullscreen(emitState: Boolean) {
        updateTransform(
            scale = resolvedInitialScale(),
            x = 0f,
            y = 0f,
            emitState = emitState
        )
    }

    private fun handleTouchDown(params: TouchParams) {
        val pointers = params.touches
        syncPointerCount(pointers.size)
        // Any down with two or more pointers takes a fresh pinch baseline from the first two
        // touches.
        if (pointers.size >= 2) {
            startPinch(pointers)
            return
        }
        // A single finger cannot drag while a pinch is active or while the scale is at the minimum
        // or the initial scale.
        if (isPinching || !isSingleFingerPanAllowed()) {
            stopDrag()
            return
        }
        if (pointers.size == 1) {
            pointers.firstOrNull()?.let(::startDrag)
        } else {
            // Reached when the touch list is empty.
            stopDrag()
        }
    }

    private fun handleTouchMove(params: TouchParams) {
        val pointers = params.touches
        syncPointerCount(pointers.size)
        if (pointers.size >= 2) {
            movePinch(pointers)
            return
        }
        // When the touch count drops from two to one in a move, the pinch and any drag end; the
        // next one-finger move anchors a new drag instead of jumping.
        if (isPinching) {
            endPinch(dragContinues = false)
        }
        if (pointers.size != 1 || !isSingleFingerPanAllowed()) {
            stopDrag()
            return
        }
        // The move is ignored if the finger bound to the drag is not in the list.
        val pointer = activeTouch(pointers) ?: return
        // The first move without an active drag only records the anchor and does not translate.
        if (!isDragging) {
            startDrag(pointer)
            return
        }
        // Screen deltas are added to the translation as they are, without dividing by the scale.
        val deltaX = pointer.x - lastDragX
        val deltaY = pointer.y - lastDragY
        lastDragX = pointer.x
        lastDragY = pointer.y
        updateTransform(
            scale = scale,
            x = translateX + deltaX,
            y = translateY + deltaY,
            emitState = true
        )
    }

    /**
     * Shared by touchUp and touchCancel; params.touches is treated as the pointers still down.
     */
    private fun handleTouchFinished(params: TouchParams) {
        val pointers = params.touches
        syncPointerCount(pointers.size)
        if (pointers.size >= 2) {
            movePinch(pointers)
        } else if (isPinching) {
            // If one finger remains and panning is allowed, the drag restarts from that finger's
            // current position, so it does not use stale coordinates from before the pinch.
            endPinch(dragContinues = pointers.size == 1 && isSingleFingerPanAllowed())
            if (pointers.size == 1 && isSingleFingerPanAllowed()) {
                pointers.firstOrNull()?.let(::startDrag)
            }
        } else if (pointers.size == 1 && isSingleFingerPanAllowed()) {
            pointers.firstOrNull()?.let(::startDrag)
        } else {
            stopDrag()
        }
        // After every lift the transform is settled; near the minimum this snaps back and clears
        // all gesture state.
        settleTransform()
    }

    private fun startPinch(pointers: List<Touch>) {
        // Does nothing with fewer than two touches.
        val first = pointers.getOrNull(0) ?: return
        val second = pointers.getOrNull(1) ?: return
        isPinching = true
        stopDrag()
        pointerCount = maxOf(pointers.size, 2)
        pinchBaseScale = scale
        pinchBaseTranslateX = translateX
        pinchBaseTranslateY = translateY
        // The distance is floored at 1 so that movePinch never divides by zero.
        pinchBaseDistance = touchDistance(first, second).coerceAtLeast(1f)
        pinchStartCenterX = (first.x + second.x) / 2f
        pinchStartCenterY = (first.y + second.y) / 2f
        emitZoomStateChanged()
    }

    private fun movePinch(pointers: List<Touch>) {
        val first = pointers.getOrNull(0) ?: return
        val second = pointers.getOrNull(1) ?: return
        // A two-finger move without a started pinch sets the baseline here, so the first scale
        // ratio is 1.
        if (!isPinching) {
            startPinch(pointers)
        }
        val currentDistance = touchDistance(first, second).coerceAtLeast(1f)
        val currentCenterX = (first.x + second.x) / 2f
        val currentCenterY = (first.y + second.y) / 2f
        // The scale follows the distance ratio; a base of 1.5 with the distance going from 100 to
        // 200 gives 3, which is then clamped to maxScale.
        val newScale = clampScale(pinchBaseScale * (currentDistance / pinchBaseDistance))
        val translation = pinchTranslation(
            newScale = newScale,
            centerX = currentCenterX,
            centerY = currentCenterY
        )
        updateTransform(scale = newScale, x = translation.first, y = translation.second, emitState = true)
    }

    private fun endPinch(dragContinues: Boolean) {
        isPinching = false
        if (!dragContinues) {
            stopDrag()
        }
        emitZoomStateChanged()
    }

    private fun activeTouch(pointers: List<Touch>): Touch? {
        val pointerId = dragPointerId
        return if (pointerId != null) {
            pointers.firstOrNull { it.pointerId == pointerId }
        } else {
            pointers.firstOrNull()
        }
    }

    /** drag 当前绑定的触点 id。 */
    private var dragPointerId: Long? = null

    /**
     * Offsets are measured from the viewport center. With viewport width 400, start center 300,
     * base offset 0, base scale 1 and new scale 2 at the same center, tx = 300-200-(300-200-0)*2 =
     * -100. The content point 100 from center lands at 200 and is shifted back to 100, under the
     * fingers.
     */
    private fun pinchTranslation(newScale: Float, centerX: Float, centerY: Float): Pair<Float, Float> {
        // With no viewport or a base scale near zero, the baseline offsets are kept.
        if (viewportWidth <= 0f || viewportHeight <= 0f || pinchBaseScale <= 0.01f) {
            return pinchBaseTranslateX to pinchBaseTranslateY
        }
        val halfViewportWidth = viewportWidth / 2f
        val halfViewportHeight = viewportHeight / 2f
        val scaleRatio = newScale / pinchBaseScale
        // 保持缩放起始时两指中心下的内容点跟随当前两指中心
        val resolvedTranslateX = centerX - halfViewportWidth - (pinchStartCenterX - halfViewportWidth - pinchBaseTranslateX) * scaleRatio
        val resolvedTranslateY = centerY - halfViewportHeight - scaleRatio * (pinchStartCenterY - halfViewportHeight - pinchBaseTranslateY)
        return resolvedTranslateX to resolvedTranslateY
    }

    private fun updateTransform(scale: Float, x: Float, y: Float, emitState: Boolean) {
        // The scale is clamped first because the offset limits depend on the final scale.
        val clampedScale = clampScale(scale)
        val clampedTranslation = clampTranslation(x, y, clampedScale)
        this.scale = clampedScale
        this.translateX = clampedTranslation.first
        this.translateY = clampedTranslation.second
        if (emitState) {
            emitZoomStateChanged()
        }
    }

    private fun settleTransform() {
        // Uses the same 0.01 tolerance as emitZoomStateChanged, so a pinch released just above the
        // minimum still snaps back fully.
        if (scale <= minScale() + 0.01f) {
            resetTransformState(emitState = true)
            return
        }
        updateTransform(scale = scale, x = translateX, y = translateY, emitState = true)
    }

    /**
     * Also clears the pointer, pinch and drag flags, so any later move has to re-anchor a drag.
     */
    private fun resetTransformState(emitState: Boolean) {
        scale = minScale()
        translateX = 0f
        translateY = 0f
        pointerCount = 0
        isPinching = false
        isDragging = false
        dragPointerId = null
        lastDragX = 0f
        lastDragY = 0f
        if (emitState) {
            emitZoomStateChanged()
        }
    }

    private fun clampScale(value: Float): Float = value.coerceIn(minScale(), maxScale())

    private fun clampTranslation(x: Float, y: Float, scale: Float): Pair<Float, Float> {
        if (viewportWidth <= 0f || viewportHeight <= 0f) {
            return 0f to 0f
        }
        val (contentWidth, contentHeight) = baseContentSize()
        // Offsets are allowed only as far as the scaled content overflows the viewport, split over
        // both sides. Content 360x640 at scale 1.5 in a 360x640 viewport gives X ±90 and Y ±160;
        // content that fits gets 0.
        val maxOffsetX = ((contentWidth * scale - viewportWidth).coerceAtLeast(0f)) / 2f
        val maxOffsetY = ((contentHeight * scale - viewportHeight).coerceAtLeast(0f)) / 2f
        return x.coerceIn(-maxOffsetX, maxOffsetX) to y.coerceIn(-maxOffsetY, maxOffsetY)
    }

    private fun syncPointerCount(pointerCount: Int) {
        // Negative counts become zero, and an event is emitted only when the count really changes.
        val safeCount = pointerCount.coerceAtLeast(0)
        if (this.pointerCount == safeCount) {
            return
        }
        this.pointerCount = safeCount
        emitZoomStateChanged()
    }

    private fun startDrag(pointer: Touch) {
        dragPointerId = pointer.pointerId
        lastDragX = pointer.x
        lastDragY = pointer.y
        isDragging = true
        emitZoomStateChanged()
    }

    private fun stopDrag() {
        // Returns early when already stopped, which avoids emitting a duplicate state.
        if (!isDragging && dragPointerId == null) {
            return
        }
        isDragging = false
        dragPointerId = null
        emitZoomStateChanged()
    }

    private fun touchDistance(first: Touch, second: Touch): Float {
        return hypot((second.x - first.x).toDouble(), (second.y - first.y).toDouble()).toFloat()
    }

    private fun emitZoomStateChanged() {
        emit(
            "zoomStateChanged",
            ZoomableImageMaterialViewState(
                scale = if (abs(scale - minScale()) <= 0.01f) minScale() else scale,
                isInteracting = isPinching || isDragging,
                pointerCount = max(
                    pointerCount,
                    when {
                        isPinching -> 2
                        isDragging -> 1
                        else -> 0
                    }
                )
            )
        )
    }

    /**
     * There are three layers. The outer one fills the parent and reports its frame; the middle one
     * is the centered content box carrying the scale and offsets; the top one catches all
     * gestures.
     */
    override fun body(): ViewBuilder {
        // Captures this view, because inside the builder lambdas the receiver is the child view.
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

                event {
                    layoutFrameDidChange { frame ->
                        view.handleLayoutFrameChanged(frame)
                    }
                }

                View {
                    attr {
                        positionAbsolute()
                        width(view.baseContentSize().first)
                        height(view.baseContentSize().second)
                        left(view.baseContentLeft())
                        top(view.baseContentTop())
                        // Scale and offsets are read from observable fields, so every
                        // updateTransform call re-renders the transform.
                        transform(
                            Rotate.DEFAULT,
                            Scale(view.scale, view.scale),
                            Translate(0f, 0f, view.translateX, view.translateY),
                            Anchor.DEFAULT,
                            Skew.DEFAULT
                        )
                    }

                    MaterialResourceView {
                        // The ref is stored so that autoplay, seek and play/pause calls can reach
                        // the material view.
                        ref { ref ->
                            view.materialResourceRef = ref
                        }

                        attr {
                            // 视频线路：直接透传 MaterialResourceView 所需输入。
                            assetType = view.attr.assetType
                            mediaUrl = view.attr.mediaUrl
                            thumbUrl = view.attr.thumbUrl
                            videoUrl = view.attr.videoUrl
                            videoAutoPlay = view.attr.videoAutoPlay
                            videoPreload = view.attr.videoPreload
                            mediaWidth = view.attr.mediaWidth
                            mediaHeight = view.attr.mediaHeight
                            ratioType = view.attr.ratioType
                            // 以基础内容尺寸作为页面宽高。
                            pageWidth = view.baseContentSize().first
                            screenHeight = view.baseContentSize().second
                            durationSec = view.attr.durationSec
                            isFullScreen = false
                            // Video clicks are turned off on the material view; playback toggling
                            // on tap comes from the gesture layer's click handler instead.
                            disableVideoClick = true
                        }

                        event {
                            onPlaying {
                                println("[ZoomableVideoView] onPlaying forwarded from MaterialResourceView")
                                // If no onPlaying handler is set, the forwarded event is dropped.
                                view.event.onPlaying?.invoke()
                            }
                            onPaused {
                                println("[ZoomableVideoView] onPaused forwarded from MaterialResourceView")
                                view.event.onPaused?.invoke()
                            }
                        }
                    }
                }

                View {
                    attr {
                        positionAbsolute()
                        top(0f)
                        left(0f)
                        right(0f)
                        bottom(0f)
                        // Sits above the content box so that every tap and touch reaches these
                        // handlers.
                        zIndex(20)
                    }
                    event {
                        click {
                            println("[ZoomableVideoView] gesture-layer click skipNextClickToggle=${view.skipNextClickToggle} scale=${view.scale} pointerCount=${view.pointerCount}")
                            if (view.skipNextClickToggle) {
                                // 双击后的 click 不切换播放状态。
                                view.skipNextClickToggle = false
                                return@click
                            }
                            view.togglePlayPause()
                        }
                        doubleClick {
                            // 非最小态双击回最小；最小态双击重新覆盖为 9:16 容器态。
                            view.handleDoubleClick()
                        }
                        touchDown(true) { event ->
                            // 单指/双指统一走容器手势；最小态与初始态不允许单指拖动。
                            view.handleTouchDown(event)
                        }
                        touchMove(true) { event ->
                            view.handleTouchMove(event)
                        }
                        touchUp(true) { event ->
                            view.handleTouchFinished(event)
                        }
                        touchCancel(true) { event ->
                            view.handleTouchFinished(event)
                        }
                    }
                }
            }
        }
    }
}

/**
 * DSL entry point that adds a new instance as a child and runs init on it.
 */
fun ViewContainer<*, *>.ZoomableVideoView(init: ZoomableVideoView.() -> Unit) {
    addChild(ZoomableVideoView(), init)
}
