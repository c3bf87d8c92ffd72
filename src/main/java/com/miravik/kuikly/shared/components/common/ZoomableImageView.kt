/*
 * Shows an image that can be pinch-zoomed, double-tap-zoomed and dragged while zoomed, and reports
 * zoom state and, optionally, image load events to the host through emit. Touch down, move, up and
 * cancel events go into pinch or drag handling. Each path ends in updateTransform, which clamps
 * scale to the min/max range. It also limits translation to half of how far the scaled content
 * exceeds the viewport on each axis. Scale and translation are observable, and the Image transform
 * in body reads them. Until a layout frame supplies a nonzero viewport, every translation clamps
 * to zero, so only scale changes.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Skew
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.base.event.Touch
import com.tencent.kuikly.core.base.event.TouchParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.time.TimeMark
import kotlin.time.TimeSource

class ZoomableImageView : ComposeView<ZoomableImageAttr, ZoomableImageEvent>() {

    /**
     * Current zoom and pan. Translation is applied in view units after scaling about the content
     * center.
     */
    private var scale by observable(1f)
    private var translateX by observable(0f)
    private var translateY by observable(0f)

    /**
     * Viewport size from the last layout frame, never negative. Zero means the size is unknown and
     * turns off translation.
     */
    private var viewportWidth by observable(0f)
    private var viewportHeight by observable(0f)

    /**
     * The pointer count is the touches size last seen. startPinch clears drag state, so a pinch
     * does not run alongside a drag.
     */
    private var pointerCount = 0
    private var isPinching = false
    private var isDragging = false

    /**
     * dragPointerId picks which touch drives the drag. lastDragX and lastDragY hold its previous
     * position, and each move's delta is taken from them.
     */
    private var dragPointerId: Long? = null
    private var lastDragX = 0f
    private var lastDragY = 0f

    /**
     * Snapshot taken when a pinch starts. movePinch derives every step from it rather than from
     * the previous move, so each move is measured from the gesture's start.
     */
    private var pinchBaseDistance = 0f
    private var pinchBaseScale = 1f
    private var pinchBaseTranslateX = 0f
    private var pinchBaseTranslateY = 0f
    private var pinchStartCenterX = 0f
    private var pinchStartCenterY = 0f

    /**
     * Start of the current image load and the resolution from loadResolution, which loadSuccess
     * reports. A new source resets all three.
     */
    private var imageLoadStartedAt: TimeMark? = null
    private var imageResolutionWidth = 0
    private var imageResolutionHeight = 0

    override fun createAttr(): ZoomableImageAttr = ZoomableImageAttr(this)

    override fun createEvent(): ZoomableImageEvent = ZoomableImageEvent()

    /**
     * Sends the initial state so the host sees the starting values before any touch.
     */
    override fun created() {
        emitZoomStateChanged()
    }

    /**
     * A new image starts a new load timer, clears the stored resolution and returns to the
     * unzoomed, idle state.
     */
    internal fun onImageSourceChanged() {
        imageLoadStartedAt = TimeSource.Monotonic.markNow()
        imageResolutionWidth = 0
        imageResolutionHeight = 0
        resetTransformState(true)
    }

    /**
     * The lower bound is at least 1, and the upper bound is never below it, which keeps every
     * coerceIn range valid. With attr minScale 0.5 and maxScale 0.8, both become 1.
     */
    private fun minScale(): Float = attr.minScale.coerceAtLeast(1f)

    private fun maxScale(): Float = attr.maxScale.coerceAtLeast(minScale())

    private fun doubleTapScale(): Float = attr.doubleTapScale.coerceIn(minScale(), maxScale())

    /**
     * Re-runs updateTransform with the current values so translation is clamped again against the
     * new viewport size.
     */
    private fun handleLayoutFrameChanged(frame: Frame) {
        viewportWidth = frame.width.coerceAtLeast(0f)
        viewportHeight = frame.height.coerceAtLeast(0f)
        updateTransform(scale, translateX, translateY, notify = true)
    }

    /**
     * Within 0.01 of the minimum scale counts as unzoomed, so a double tap zooms to doubleTapScale
     * around the tap point. Any larger scale resets to the minimum.
     */
    private fun handleDoubleClick(params: ClickParams) {
        if (scale <= minScale() + 0.01f) {
            applyScaleAroundPoint(doubleTapScale(), params.x, params.y)
        } else {
            resetTransformState(true)
        }
    }

    /**
     * Two or more touches start a pinch. One touch starts a drag only when zoomed and not
     * pinching. Every other case drops any drag.
     */
    private fun handleTouchDown(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)
        if (touches.size >= 2) {
            startPinch(touches)
            return
        }
        if (!isPinching && scale > minScale() + 0.01f && touches.size == 1) {
            touches.firstOrNull()?.let(::startDrag)
            return
        }
        stopDrag()
    }

    private fun handleTouchMove(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)
        if (touches.size >= 2) {
            movePinch(touches)
            return
        }

        // Going from two fingers to one ends the pinch and also drops the drag. The next move then
        // starts a fresh drag from the remaining finger.
        if (isPinching) {
            endPinch(keepDragging = false)
        }

        // Dragging needs exactly one touch and a scale above the minimum by more than 0.01.
        if (touches.size != 1 || scale <= minScale() + 0.01f) {
            stopDrag()
            return
        }

        // If the pointer that started the drag is no longer in the list, the move is ignored.
        val touch = activeTouch(touches) ?: return
        // The first single-finger move only records the position, so the image does not jump by
        // the distance moved since the pinch.
        if (!isDragging) {
            startDrag(touch)
            return
        }

        val dx = touch.x - lastDragX
        val dy = touch.y - lastDragY
        lastDragX = touch.x
        lastDragY = touch.y
        updateTransform(scale, translateX + dx, translateY + dy, notify = true)
    }

    /**
     * Up and cancel share this path. What follows depends on the size of params.touches: a
     * continuing pinch, a pinch handing over to a one-finger drag, a new drag, or no gesture.
     */
    private fun handleTouchFinished(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)

        if (touches.size >= 2) {
            movePinch(touches)
        } else if (isPinching) {
            endPinch(keepDragging = touches.size == 1 && scale > minScale() + 0.01f)
            if (touches.size == 1 && scale > minScale() + 0.01f) {
                touches.firstOrNull()?.let(::startDrag)
            }
        } else if (touches.size == 1 && scale > minScale() + 0.01f) {
            touches.firstOrNull()?.let(::startDrag)
        } else {
            stopDrag()
        }

        // Runs after every branch, so a gesture that ends near the minimum scale snaps back to the
        // reset state.
        settleTransform()
    }

    /**
     * Needs two touches. The base distance is at least 1, so movePinch never divides by zero.
     */
    private fun startPinch(touches: List<Touch>) {
        val first = touches.getOrNull(0) ?: return
        val second = touches.getOrNull(1) ?: return
        isPinching = true
        stopDrag()
        pointerCount = maxOf(touches.size, 2)
        pinchBaseScale = scale
        pinchBaseTranslateX = translateX
        pinchBaseTranslateY = translateY
        pinchBaseDistance = touchDistance(first, second).coerceAtLeast(1f)
        pinchStartCenterX = (first.x + second.x) / 2f
        pinchStartCenterY = (first.y + second.y) / 2f
        emitZoomStateChanged()
    }

    /**
     * A move that arrives before the pinch was started begins it here, using the same touches as
     * the base.
     */
    private fun movePinch(touches: List<Touch>) {
        val first = touches.getOrNull(0) ?: return
        val second = touches.getOrNull(1) ?: return
        if (!isPinching) {
            startPinch(touches)
        }

        val distance = touchDistance(first, second).coerceAtLeast(1f)
        val centerX = (first.x + second.x) / 2f
        val centerY = (first.y + second.y) / 2f
        // Scale follows the distance ratio. Example: base scale 1, start distance 100, current
        // distance 250 gives 2.5, then clamped to maxScale.
        val nextScale = clampScale(pinchBaseScale * (distance / pinchBaseDistance))
        val nextTranslate = pinchTranslation(nextScale, centerX, centerY)
        updateTransform(nextScale, nextTranslate.first, nextTranslate.second, notify = true)
    }

    /**
     * keepDragging only skips stopDrag; the caller starts the drag.
     */
    private fun endPinch(keepDragging: Boolean) {
        isPinching = false
        if (!keepDragging) {
            stopDrag()
        }
        emitZoomStateChanged()
    }

    /**
     * Scale is at least minScale, which is at least 1, so the ratio below never divides by zero.
     * Without a viewport only the scale changes.
     */
    private fun applyScaleAroundPoint(targetScale: Float, pointX: Float, pointY: Float) {
        val nextScale = clampScale(targetScale)
        if (viewportWidth <= 0f || viewportHeight <= 0f) {
            updateTransform(nextScale, translateX, translateY, notify = true)
            return
        }
        val centerX = viewportWidth / 2f
        val centerY = viewportHeight / 2f
        // Example: scale 1 to 2, tap at x 300, viewport center 200, translate 0: 300 - 200 - 2 *
        // (300 - 200 - 0) = -100, so the tapped point stays under the finger.
        val ratio = nextScale / scale
        val nextTranslateX = pointX - centerX - ratio * (pointX - centerX - translateX)
        val nextTranslateY = pointY - centerY - ratio * (pointY - centerY - translateY)
        updateTransform(nextScale, nextTranslateX, nextTranslateY, notify = true)
    }

    // Keeps the content point under the initial pinch center beneath the current pinch center.
    private fun pinchTranslation(targetScale: Float, pointX: Float, pointY: Float): Pair<Float, Float> {
        // Example: base scale 1, translate 0, viewport center 200, pinch started at 300 and now
        // centered at 320 with scale 2 gives 320 - 200 - 2 * (300 - 200 - 0) = -80.
        if (viewportWidth <= 0f || viewportHeight <= 0f || pinchBaseScale <= 0.01f) {
            return pinchBaseTranslateX to pinchBaseTranslateY
        }
        val centerX = viewportWidth / 2f
        val centerY = viewportHeight / 2f
        val ratio = targetScale / pinchBaseScale
        val translateXValue = pointX - centerX - ratio * (pinchStartCenterX - centerX - pinchBaseTranslateX)
        val translateYValue = pointY - centerY - ratio * (pinchStartCenterY - centerY - pinchBaseTranslateY)
        return translateXValue to translateYValue
    }

    /**
     * Scale is clamped first because the translation bounds depend on it. Every transform change
     * in this class goes through here or through resetTransformState.
     */
    private fun updateTransform(
        targetScale: Float,
        targetTranslateX: Float,
        targetTranslateY: Float,
        notify: Boolean
    ) {
        val nextScale = clampScale(targetScale)
        val nextTranslate = clampTranslation(targetTranslateX, targetTranslateY, nextScale)
        scale = nextScale
        translateX = nextTranslate.first
        translateY = nextTranslate.second
        if (notify) {
            emitZoomStateChanged()
        }
    }

    private fun settleTransform() {
        if (scale <= minScale() + 0.01f) {
            resetTransformState(true)
        } else {
            updateTransform(scale, translateX, translateY, notify = true)
        }
    }

    /**
     * Clears gesture state as well as the transform, so the next touch starts from scratch.
     */
    private fun resetTransformState(notify: Boolean) {
        scale = minScale()
        translateX = 0f
        translateY = 0f
        pointerCount = 0
        isPinching = false
        isDragging = false
        dragPointerId = null
        lastDragX = 0f
        lastDragY = 0f
        if (notify) {
            emitZoomStateChanged()
        }
    }

    /**
     * Before a drag has claimed a pointer, the first touch is used.
     */
    private fun activeTouch(touches: List<Touch>): Touch? {
        val targetId = dragPointerId
        return if (targetId == null) {
            touches.firstOrNull()
        } else {
            touches.firstOrNull { it.pointerId == targetId }
        }
    }

    private fun clampScale(value: Float): Float = value.coerceIn(minScale(), maxScale())

    /**
     * Example: base width 400, viewport 400, scale 2 gives a scaled width of 800, so maxTranslateX
     * is 200 and a target of 300 becomes 200. At scale 1 the bound is 0.
     */
    private fun clampTranslation(
        targetTranslateX: Float,
        targetTranslateY: Float,
        targetScale: Float
    ): Pair<Float, Float> {
        if (viewportWidth <= 0f || viewportHeight <= 0f) {
            return 0f to 0f
        }
        val base = baseContentSize()
        val scaledWidth = base.first * targetScale
        val scaledHeight = base.second * targetScale
        val maxTranslateX = (scaledWidth - viewportWidth).coerceAtLeast(0f) / 2f
        val maxTranslateY = (scaledHeight - viewportHeight).coerceAtLeast(0f) / 2f
        return targetTranslateX.coerceIn(-maxTranslateX, maxTranslateX) to
            targetTranslateY.coerceIn(-maxTranslateY, maxTranslateY)
    }

    /**
     * The explicit display size is used only when both sides are positive. Otherwise the content
     * fills the viewport.
     */
    private fun baseContentSize(): Pair<Float, Float> {
        val explicitWidth = attr.displayWidth
        val explicitHeight = attr.displayHeight
        return if (explicitWidth > 0f && explicitHeight > 0f) {
            explicitWidth to explicitHeight
        } else {
            viewportWidth to viewportHeight
        }
    }

    /**
     * These offsets center the base content. They are negative when the explicit size is larger
     * than the viewport.
     */
    private fun baseContentLeft(): Float = (viewportWidth - baseContentSize().first) / 2f

    private fun baseContentTop(): Float = (viewportHeight - baseContentSize().second) / 2f

    /**
     * Emits only when the count actually changes.
     */
    private fun syncPointerCount(count: Int) {
        val nextCount = count.coerceAtLeast(0)
        if (pointerCount == nextCount) {
            return
        }
        pointerCount = nextCount
        emitZoomStateChanged()
    }

    private fun startDrag(touch: Touch) {
        dragPointerId = touch.pointerId
        lastDragX = touch.x
        lastDragY = touch.y
        isDragging = true
        emitZoomStateChanged()
    }

    /**
     * Returns early when no drag is active, which avoids an extra state event.
     */
    private fun stopDrag() {
        if (!isDragging && dragPointerId == null) {
            return
        }
        isDragging = false
        dragPointerId = null
        emitZoomStateChanged()
    }

    private fun touchDistance(first: Touch, second: Touch): Float {
        return hypot(second.x - first.x, second.y - first.y)
    }

    /**
     * A scale within 0.01 of the minimum is reported as exactly the minimum. The reported pointer
     * count is at least 2 while pinching and at least 1 while dragging.
     */
    private fun emitZoomStateChanged() {
        emit(
            "zoomStateChanged",
            ZoomableImageState(
                scale = if (abs(scale - minScale()) <= 0.01f) minScale() else scale,
                isInteracting = isPinching || isDragging,
                pointerCount = maxOf(pointerCount, if (isPinching) 2 else if (isDragging) 1 else 0)
            )
        )
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            // A full-size layer that receives layout, double-click and touch events for the whole
            // viewport.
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
                        ctx.handleLayoutFrameChanged(frame)
                    }
                    doubleClick { params ->
                        ctx.handleDoubleClick(params)
                    }
                    touchDown(true) {
                        ctx.handleTouchDown(it)
                    }
                    touchMove(true) {
                        ctx.handleTouchMove(it)
                    }
                    touchUp(true) {
                        ctx.handleTouchFinished(it)
                    }
                    touchCancel(true) {
                        ctx.handleTouchFinished(it)
                    }
                }
                // Size and position come from the base content size. Scale and translation come
                // from the observable fields, so changes to them reach this transform.
                Image {
                    attr {
                        positionAbsolute()
                        width(ctx.baseContentSize().first)
                        height(ctx.baseContentSize().second)
                        left(ctx.baseContentLeft())
                        top(ctx.baseContentTop())
                        src(ctx.attr.imageUrl)
                        placeholderSrc(ctx.attr.placeholderSrc)
                        if (ctx.attr.resizeContain) {
                            resizeContain()
                        } else {
                            resizeCover()
                        }
                        transform(
                            Rotate.DEFAULT,
                            Scale(ctx.scale, ctx.scale),
                            Translate(0f, 0f, ctx.translateX, ctx.translateY),
                            Anchor.DEFAULT,
                            Skew.DEFAULT
                        )
                    }
                    // Load listeners are registered only when the attribute enables them.
                    if (ctx.attr.enableLoadEvents) {
                        event {
                            // Stored so a later loadSuccess can report the size. If success comes
                            // first, width and height are reported as 0.
                            loadResolution { resolution ->
                                ctx.imageResolutionWidth = resolution.width
                                ctx.imageResolutionHeight = resolution.height
                                ctx.emit(
                                    "imageLoadResolution",
                                    ZoomableImageLoadResolution(
                                        src = ctx.attr.imageUrl,
                                        width = resolution.width,
                                        height = resolution.height
                                    )
                                )
                            }
                            loadSuccess { params ->
                                ctx.emit(
                                    "imageLoadSuccess",
                                    ZoomableImageLoadSuccess(
                                        src = params.src,
                                        elapsedMs = ctx.imageLoadStartedAt?.elapsedNow()?.inWholeMilliseconds ?: 0L,
                                        width = ctx.imageResolutionWidth,
                                        height = ctx.imageResolutionHeight
                                    )
                                )
                            }
                            loadFailure { params ->
                                ctx.emit(
                                    "imageLoadFailure",
                                    ZoomableImageLoadFailure(
                                        src = params.src,
                                        elapsedMs = ctx.imageLoadStartedAt?.elapsedNow()?.inWholeMilliseconds ?: 0L,
                                        errorCode = params.errorCode
                                    )
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
