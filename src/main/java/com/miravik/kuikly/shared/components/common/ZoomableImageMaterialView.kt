/*
 * Shows one image inside a full-size touch surface and supports pinch-zoom, one-finger pan once
 * zoomed, and double-tap to toggle between minimum and initial scale. Touch handlers route every
 * transform write through updateTransform. It clamps scale to the attribute range, then limits
 * translation to half the overflow of the scaled content on each axis. The body's Image reads the
 * observable scale and translation. Layout frames record the viewport size and apply the initial
 * scale once after each source or viewport-config change, tracked by pendingInitialTransform. Most
 * state changes emit zoomStateChanged, and optional load events report resolution, success and
 * failure with time elapsed since the source last changed.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Rotate
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.Skew
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.event.Touch
import com.tencent.kuikly.core.base.event.TouchParams
import com.tencent.kuikly.core.base.event.layoutFrameDidChange
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * DSL entry that adds a [ZoomableImageMaterialView] child to this container.
 */
fun ViewContainer<*, *>.ZoomableImageMaterialView(
    init: ZoomableImageMaterialView.() -> Unit
) {
    // Passes a new view together with the caller's init block to addChild, so attr and event are
    // configured in the DSL block.
    addChild(ZoomableImageMaterialView(), init)
}

/**
 * Zoom and pan values are observable so the Image transform in body tracks them, while gesture
 * bookkeeping lives in plain fields.
 */
class ZoomableImageMaterialView : ComposeView<ZoomableImageMaterialViewAttr, ZoomableImageMaterialViewEvent>() {
    /**
     * Set when imageUrl changes; load events report elapsed time from this mark, or 0 if it was
     * never set.
     */
    private var imageLoadStartedAt: TimeMark? = null
    /**
     * Reset to 0 on a source change and filled by loadResolution, so the later imageLoadSuccess
     * payload can carry the dimensions.
     */
    private var imageResolutionWidth: Int = 0
    private var imageResolutionHeight: Int = 0

    /**
     * After updateTransform or a reset, scale stays within minScale()..maxScale().
     */
    private var scale by observable(1f)
    private var translateX by observable(0f)
    private var translateY by observable(0f)
    /**
     * Zero until the first layout frame; while either side is zero, translation is forced to 0 and
     * the initial transform waits.
     */
    private var viewportWidth by observable(0f)
    private var viewportHeight by observable(0f)

    /**
     * Baseline captured by startPinch; movePinch scales and translates relative to these values
     * rather than accumulating per move.
     */
    private var pinchBaseScale = 1f
    private var pinchBaseTranslateX = 0f
    private var pinchBaseTranslateY = 0f
    private var pinchBaseDistance = 0f
    private var pinchStartCenterX = 0f
    private var pinchStartCenterY = 0f
    /**
     * Last touch count seen; it is reported in the zoom state and only emitted when it changes.
     */
    private var pointerCount = 0
    private var isPinching = false
    private var isDragging = false
    /**
     * Id of the finger driving the pan; activeTouch follows it so a different finger in the list
     * cannot make the pan jump.
     */
    private var dragPointerId: Long? = null
    /**
     * Previous position of the panning finger; each move adds the difference to the translation.
     */
    private var lastDragX = 0f
    private var lastDragY = 0f
    /**
     * Starts true so the first layout with a non-zero size applies the initial scale; it is set
     * again on each source or viewport-config change.
     */
    private var pendingInitialTransform = true

    override fun createAttr(): ZoomableImageMaterialViewAttr = ZoomableImageMaterialViewAttr(this)

    override fun createEvent(): ZoomableImageMaterialViewEvent = ZoomableImageMaterialViewEvent()

    /**
     * Reports the starting state once, so listeners have a value before any gesture or layout.
     */
    override fun created() {
        emitZoomStateChanged()
    }

    /**
     * Never below 1, so content cannot shrink below its base size; for example, attr.minScale 0.5
     * yields 1.
     */
    private fun minScale(): Float = attr.minScale.coerceAtLeast(1f)

    /**
     * Kept at least minScale so that coerceIn in clampScale always gets a valid range, because
     * coerceIn throws when min exceeds max.
     */
    private fun maxScale(): Float = attr.maxScale.coerceAtLeast(minScale())

    /**
     * A positive initialScale is clamped into range, and zero or a negative value falls back to
     * minScale; with range 1..4, 6 gives 4 and 0 gives 1.
     */
    private fun resolvedInitialScale(): Float =
        attr.initialScale
            .takeIf { it > 0f }
            ?.coerceIn(minScale(), maxScale())
            ?: minScale()

    /**
     * Pan needs scale more than 0.01 away from both the minimum and the initial scale; with min 1
     * and initial 2, scales 1 and 2 block panning while 1.5 or 2.5 allow it.
     */
    private fun isSingleFingerPanAllowed(): Boolean {
        val atMinimumScale = scale <= minScale() + 0.01f
        val atInitialScale = abs(scale - resolvedInitialScale()) <= 0.01f
        return !atMinimumScale && !atInitialScale
    }

    /**
     * Restarts load timing, clears the stored resolution and resets to minScale. The initial scale
     * is left pending until the next applyInitialTransformIfNeeded call, from layout or a
     * viewport-config change.
     */
    internal fun onImageSourceChanged() {
        imageLoadStartedAt = TimeSource.Monotonic.markNow()
        imageResolutionWidth = 0
        imageResolutionHeight = 0
        pendingInitialTransform = true
        resetTransformState(emit = true)
    }

    /**
     * Reapplies at once when the viewport size is known; otherwise the next layout frame does it.
     */
    internal fun onViewportConfigChanged() {
        pendingInitialTransform = true
        if (viewportWidth > 0f && viewportHeight > 0f) {
            applyInitialTransformIfNeeded()
        }
    }

    private fun handleLayoutFrameChanged(frame: Frame) {
        // Negative sizes become 0 and so count as an unknown viewport.
        viewportWidth = frame.width.coerceAtLeast(0f)
        viewportHeight = frame.height.coerceAtLeast(0f)
        applyInitialTransformIfNeeded()
    }

    /**
     * Applies the initial scale centered and clears the pending flag, or else re-clamps the
     * current transform, because new viewport sizes change the translation limits.
     */
    private fun applyInitialTransformIfNeeded() {
        if (viewportWidth <= 0f || viewportHeight <= 0f) {
            return
        }
        if (pendingInitialTransform) {
            pendingInitialTransform = false
            updateTransform(resolvedInitialScale(), 0f, 0f, emit = true)
            return
        }
        updateTransform(scale, translateX, translateY, emit = true)
    }

    /**
     * At minimum scale this zooms to the initial scale; otherwise it resets. When the initial and
     * minimum scales match, a double tap at minimum leaves the view unchanged.
     */
    private fun handleDoubleClick() {
        if (scale <= minScale() + 0.01f) {
            applyNineSixteenFullscreen(emit = true)
        } else {
            resetTransformState(emit = true)
        }
    }

    /**
     * Applies resolvedInitialScale with zero translation.
     */
    private fun applyNineSixteenFullscreen(emit: Boolean) {
        updateTransform(resolvedInitialScale(), 0f, 0f, emit)
    }

    /**
     * Two or more fingers start a pinch. One finger starts a drag only when no pinch is active and
     * panning is allowed; any other case drops a drag in progress.
     */
    private fun handleTouchDown(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)

        if (touches.size >= 2) {
            startPinch(touches)
            return
        }

        if (!isPinching && isSingleFingerPanAllowed() && touches.size == 1) {
            touches.firstOrNull()?.let(::startDrag)
        } else {
            stopDrag()
        }
    }

    /**
     * Two or more fingers continue the pinch. Dropping to one finger ends the pinch and the drag,
     * so the next single-finger move starts a fresh drag.
     */
    private fun handleTouchMove(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)

        if (touches.size >= 2) {
            movePinch(touches)
            return
        }

        if (isPinching) {
            endPinch(continueDrag = false)
        }

        if (touches.size == 1 && isSingleFingerPanAllowed()) {
            // If the tracked finger is missing from the list, the move is ignored.
            val touch = activeTouch(touches) ?: return
            // The first move only records a baseline, so the pan starts from here without jumping
            // by the distance moved before.
            if (!isDragging) {
                startDrag(touch)
                return
            }

            // For example, with lastDragX 100 and touch.x 130, translateX grows by 30 before
            // clamping.
            val deltaX = touch.x - lastDragX
            val deltaY = touch.y - lastDragY
            lastDragX = touch.x
            lastDragY = touch.y

            updateTransform(
                nextScale = scale,
                nextTranslateX = translateX + deltaX,
                nextTranslateY = translateY + deltaY,
                emit = true,
            )
            return
        }

        // Reached with no touches or while panning is not allowed.
        stopDrag()
    }

    /**
     * Shared by touchUp and touchCancel. Two or more touches keep pinching. Leaving a pinch with
     * one finger where panning is allowed keeps the drag and rebases it on that finger. The
     * transform is then settled.
     */
    private fun handleTouchFinished(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)

        if (touches.size >= 2) {
            movePinch(touches)
        } else if (isPinching) {
            endPinch(continueDrag = touches.size == 1 && isSingleFingerPanAllowed())
            touches.firstOrNull()?.takeIf { isSingleFingerPanAllowed() }?.let(::startDrag)
        } else if (touches.size == 1 && isSingleFingerPanAllowed()) {
            touches.firstOrNull()?.let(::startDrag)
        } else {
            stopDrag()
        }
        settleTransform()
    }

    /**
     * Needs two touches; it drops any drag so pan and pinch never both move the transform.
     */
    private fun startPinch(touches: List<Touch>) {
        val first = touches.getOrNull(0) ?: return
        val second = touches.getOrNull(1) ?: return
        isPinching = true
        stopDrag()
        pointerCount = touches.size.coerceAtLeast(2)
        pinchBaseScale = scale
        pinchBaseTranslateX = translateX
        pinchBaseTranslateY = translateY
        // At least 1 so the ratio in movePinch stays finite when the fingers coincide.
        pinchBaseDistance = touchDistance(first, second).coerceAtLeast(1f)
        pinchStartCenterX = (first.x + second.x) / 2f
        pinchStartCenterY = (first.y + second.y) / 2f
        emitZoomStateChanged()
    }

    /**
     * Starts the pinch lazily when a two-finger move arrives without a prior down. Right after
     * that start the distance ratio is 1, so scale is unchanged.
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
        // For example, base 1.5 with base distance 100 and current distance 200 gives 3, then
        // clamped to the allowed range.
        val nextScale = clampScale(pinchBaseScale * (distance / pinchBaseDistance))
        val (nextTranslateX, nextTranslateY) = pinchTranslation(nextScale, centerX, centerY)
        updateTransform(nextScale, nextTranslateX, nextTranslateY, emit = true)
    }

    private fun endPinch(continueDrag: Boolean) {
        isPinching = false
        if (!continueDrag) {
            stopDrag()
        }
        emitZoomStateChanged()
    }

    // Keeps the content point under the initial pinch center following the current pinch center.
    private fun pinchTranslation(
        nextScale: Float,
        localCenterX: Float,
        localCenterY: Float,
    ): Pair<Float, Float> {
        // Without a viewport the base translation is kept unchanged.
        if (viewportWidth <= 0f || viewportHeight <= 0f || pinchBaseScale <= 0.01f) {
            return pinchBaseTranslateX to pinchBaseTranslateY
        }

        // The formula treats scaling as centered on the viewport. With a 200-wide viewport (center
        // 100), start center 150, base translation 0, base scale 1 and next scale 2 at the same
        // center, x becomes 150-100-50*2 = -50, keeping the pinched point under the fingers.
        val viewportCenterX = viewportWidth / 2f
        val viewportCenterY = viewportHeight / 2f
        val scaleRatio = nextScale / pinchBaseScale
        val nextTranslateX = localCenterX - viewportCenterX -
            (pinchStartCenterX - viewportCenterX - pinchBaseTranslateX) * scaleRatio
        val nextTranslateY = localCenterY - viewportCenterY -
            (pinchStartCenterY - viewportCenterY - pinchBaseTranslateY) * scaleRatio
        return nextTranslateX to nextTranslateY
    }

    private fun updateTransform(
        nextScale: Float,
        nextTranslateX: Float,
        nextTranslateY: Float,
        emit: Boolean,
    ) {
        // Scale is clamped first because the translation limits depend on the final scale.
        val clampedScale = clampScale(nextScale)
        val (clampedTranslateX, clampedTranslateY) = clampTranslation(
            x = nextTranslateX,
            y = nextTranslateY,
            targetScale = clampedScale,
        )
        scale = clampedScale
        translateX = clampedTranslateX
        translateY = clampedTranslateY
        if (emit) {
            emitZoomStateChanged()
        }
    }

    /**
     * Follows the tracked pointer when there is one; otherwise it takes the first touch, or null
     * for an empty list.
     */
    private fun activeTouch(touches: List<Touch>): Touch? {
        val pointerId = dragPointerId
        return if (pointerId != null) {
            touches.firstOrNull { it.pointerId == pointerId }
        } else {
            touches.firstOrNull()
        }
    }

    private fun settleTransform() {
        // Within 0.01 of the minimum, this snaps to a full reset, which also clears pointer, pinch
        // and drag bookkeeping; otherwise it re-clamps in place.
        if (scale <= minScale() + 0.01f) {
            resetTransformState(emit = true)
        } else {
            updateTransform(scale, translateX, translateY, emit = true)
        }
    }

    private fun resetTransformState(emit: Boolean) {
        scale = minScale()
        translateX = 0f
        translateY = 0f
        pointerCount = 0
        isPinching = false
        isDragging = false
        dragPointerId = null
        lastDragX = 0f
        lastDragY = 0f
        if (emit) {
            emitZoomStateChanged()
        }
    }

    private fun clampScale(nextScale: Float): Float = nextScale.coerceIn(minScale(), maxScale())

    /**
     * For example, content 300 wide at scale 2 in a 400 viewport allows x from -100 to 100
     * ((600-400)/2). Content no wider than the viewport allows only 0, which keeps it centered.
     */
    private fun clampTranslation(
        x: Float,
        y: Float,
        targetScale: Float,
    ): Pair<Float, Float> {
        if (viewportWidth <= 0f || viewportHeight <= 0f) {
            return 0f to 0f
        }
        val (contentWidth, contentHeight) = baseContentSize()
        val maxTranslateX = ((contentWidth * targetScale) - viewportWidth)
            .coerceAtLeast(0f) / 2f
        val maxTranslateY = ((contentHeight * targetScale) - viewportHeight)
            .coerceAtLeast(0f) / 2f
        return x.coerceIn(-maxTranslateX, maxTranslateX) to
            y.coerceIn(-maxTranslateY, maxTranslateY)
    }

    /**
     * Uses the display size only when both sides are positive; otherwise the content fills the
     * viewport.
     */
    private fun baseContentSize(): Pair<Float, Float> {
        val displayWidth = attr.displayWidth
        val displayHeight = attr.displayHeight
        return if (displayWidth > 0f && displayHeight > 0f) {
            displayWidth to displayHeight
        } else {
            viewportWidth to viewportHeight
        }
    }

    /**
     * Centers the content; for example, a 400 viewport with 300 content gives left 50.
     */
    private fun baseContentLeft(): Float = (viewportWidth - baseContentSize().first) / 2f

    private fun baseContentTop(): Float = (viewportHeight - baseContentSize().second) / 2f

    /**
     * Emits only when the count actually changes, which avoids a duplicate event on each move.
     */
    private fun syncPointerCount(nextCount: Int) {
        val normalizedCount = nextCount.coerceAtLeast(0)
        if (pointerCount == normalizedCount) {
            return
        }
        pointerCount = normalizedCount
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
     * A no-op when nothing is tracked, so repeated calls do not emit again.
     */
    private fun stopDrag() {
        if (!isDragging && dragPointerId == null) {
            return
        }
        isDragging = false
        dragPointerId = null
        emitZoomStateChanged()
    }

    private fun touchDistance(first: Touch, second: Touch): Float =
        hypot((second.x - first.x).toDouble(), (second.y - first.y).toDouble()).toFloat()

    /**
     * The reported pointer count is at least 2 while pinching and 1 while dragging. A scale within
     * 0.01 of the minimum is reported as the minimum, so 1.005 with min 1 reports 1.
     */
    private fun emitZoomStateChanged() {
        val activePointerCount = max(pointerCount, if (isPinching) 2 else if (isDragging) 1 else 0)
        emit(
            "zoomStateChanged",
            ZoomableImageMaterialViewState(
                if (abs(scale - minScale()) <= 0.01f) {
                    minScale()
                } else {
                    scale
                },
                isPinching || isDragging,
                activePointerCount,
            ),
        )
    }

    /**
     * The outer View fills the parent and takes all gestures. The Image inside is sized to
     * baseContentSize, centered, and moved by the observable scale and translation.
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
                event {
                    layoutFrameDidChange { frame ->
                        view.handleLayoutFrameChanged(frame)
                    }
                    doubleClick {
                        view.handleDoubleClick()
                    }
                    touchDown(true) { params ->
                        view.handleTouchDown(params)
                    }
                    touchMove(true) { params ->
                        view.handleTouchMove(params)
                    }
                    touchUp(true) { params ->
                        view.handleTouchFinished(params)
                    }
                    touchCancel(true) { params ->
                        view.handleTouchFinished(params)
                    }
                }

                Image {
                    attr {
                        positionAbsolute()
                        width(view.baseContentSize().first)
                        height(view.baseContentSize().second)
                        left(view.baseContentLeft())
                        top(view.baseContentTop())
                        src(view.attr.imageUrl)
                        placeholderSrc(view.attr.placeholderSrc)
                        if (view.attr.resizeContain) {
                            resizeContain()
                        } else {
                            resizeCover()
                        }
                        transform(
                            Rotate.DEFAULT,
                            Scale(view.scale, view.scale),
                            Translate(0f, 0f, view.translateX, view.translateY),
                            Anchor.DEFAULT,
                            Skew.DEFAULT,
                        )
                    }
                    // Load handlers are registered only when enableLoadEvents is true at the time
                    // body builds.
                    if (view.attr.enableLoadEvents) {
                        event {
                            // Stores the dimensions for the later success payload; this event
                            // reports attr.imageUrl, whereas success and failure report
                            // params.src.
                            loadResolution { resolution ->
                                view.imageResolutionWidth = resolution.width
                                view.imageResolutionHeight = resolution.height
                                view.emit(
                                    "imageLoadResolution",
                                    ZoomableImageMaterialViewLoadResolution(
                                        view.attr.imageUrl,
                                        resolution.width,
                                        resolution.height,
                                    ),
                                )
                            }
                            loadSuccess { params ->
                                view.emit(
                                    "imageLoadSuccess",
                                    ZoomableImageMaterialViewLoadSuccess(
                                        params.src,
                                        view.imageLoadStartedAt?.elapsedNow()?.inWholeMilliseconds ?: 0L,
                                        view.imageResolutionWidth,
                                        view.imageResolutionHeight,
                                    ),
                                )
                            }
                            loadFailure { params ->
                                view.emit(
                                    "imageLoadFailure",
                                    ZoomableImageMaterialViewLoadFailure(
                                        params.src,
                                        view.imageLoadStartedAt?.elapsedNow()?.inWholeMilliseconds ?: 0L,
                                        params.errorCode,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
