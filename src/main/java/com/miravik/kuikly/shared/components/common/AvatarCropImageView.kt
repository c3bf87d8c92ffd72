/*
 * Lets the user pan and zoom an avatar image inside a crop box. The image is laid out at a base
 * size that just covers the crop box, and a scale and translation are then applied to it. Touch,
 * pinch and double-tap handlers all route their changes through updateTransform, which keeps scale
 * within [minScale, maxScale] and keeps the content covering the crop box. Each change of
 * transform or gesture state is reported as an "avatarCropStateChanged" event. The body draws the
 * image twice with the same transform: once across the whole view under a black mask, and once
 * clipped inside the crop window.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Anchor
import com.tencent.kuikly.core.base.Color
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

class AvatarCropImageView : ComposeView<AvatarCropImageAttr, AvatarCropImageEvent>() {
    /**
     * The viewport size comes from layoutFrameDidChange and stays zero until the first layout,
     * which makes the base content size zero as well. These are observable properties that body
     * reads.
     */
    private var viewportWidth by observable(0f)
    private var viewportHeight by observable(0f)
    /**
     * Multiplier on the base content size. It is kept at or above minScale, which is never below
     * 1.
     */
    private var scale by observable(1f)
    /**
     * Offset of the content centre from the viewport centre, in pixels. clampTranslation limits it
     * to ±(content − crop)/2 on each axis.
     */
    private var translateX by observable(0f)
    private var translateY by observable(0f)
    /**
     * Identifies the pointer that drives the drag. lastDragX and lastDragY hold its previous
     * position so each move applies only the delta.
     */
    private var dragPointerId: Long? = null
    private var lastDragX = 0f
    private var lastDragY = 0f
    private var isDragging = false
    private var isPinching = false
    /**
     * Last pointer count that was reported. A change in this count triggers an event.
     */
    private var pointerCount = 0
    /**
     * Snapshot taken in startPinch. movePinch computes each frame from these base values rather
     * than adding up per-move changes.
     */
    private var pinchBaseDistance = 0f
    private var pinchBaseScale = 1f
    private var pinchBaseTranslateX = 0f
    private var pinchBaseTranslateY = 0f
    private var pinchStartCenterX = 0f
    private var pinchStartCenterY = 0f

    override fun createAttr(): AvatarCropImageAttr = AvatarCropImageAttr(this)

    override fun createEvent(): AvatarCropImageEvent = AvatarCropImageEvent()

    override fun created() {
        // Reports the initial state before any layout or gesture happens.
        emitTransformChanged()
    }

    internal fun onImageSourceChanged() {
        // A new image makes the old transform meaningless, so the view returns to minimum scale,
        // centred.
        resetTransformState(emitChanged = true)
    }

    internal fun onImageMetricsChanged() {
        resetTransformState(emitChanged = true)
    }

    /**
     * A non-positive crop size in attr falls back to the full viewport. cropHeight does the same.
     */
    private fun cropWidth(): Float = attr.cropWidth.takeIf { it > 0f } ?: viewportWidth

    private fun cropHeight(): Float = attr.cropHeight.takeIf { it > 0f } ?: viewportHeight

    /**
     * fitScale is the factor that makes the base content cover the crop box. Because
     * baseContentSize already covers it, fitScale is about 1. For example, with a 200x200 crop and
     * 400x200 base, max(0.5, 1) = 1. The result is at least 1 and at least attr.minScale.
     */
    private fun minScale(): Float {
        val baseWidth = baseContentWidth()
        val baseHeight = baseContentHeight()
        val cropW = cropWidth()
        val cropH = cropHeight()
        val fitScale = if (baseWidth <= 0.01f || baseHeight <= 0.01f) {
            1f
        } else {
            maxOf(cropW / baseWidth, cropH / baseHeight)
        }
        return maxOf(attr.minScale.coerceAtLeast(1f), fitScale.coerceAtLeast(1f))
    }

    /**
     * Never below minScale, so the coerceIn calls in clampScale and doubleTapScale always get a
     * valid range.
     */
    private fun maxScale(): Float = attr.maxScale.coerceAtLeast(minScale())

    private fun doubleTapScale(): Float =
        attr.doubleTapScale.coerceIn(minScale(), maxScale())

    private fun hasImageMetrics(): Boolean = attr.imageWidth > 0.01f && attr.imageHeight > 0.01f

    /**
     * Aspect-fills the crop box. For an image of 400x200 (aspect 2) and a crop of 200x200 (aspect
     * 1), 2 ≥ 1 gives 400x200. Without layout, image metrics or a crop size, it returns 0x0.
     */
    private fun baseContentSize(): Pair<Float, Float> {
        if (viewportWidth <= 0f || viewportHeight <= 0f || !hasImageMetrics()) return 0f to 0f
        val imageAspect = attr.imageWidth / attr.imageHeight
        val cropW = cropWidth()
        val cropH = cropHeight()
        if (cropW <= 0.01f || cropH <= 0.01f) return 0f to 0f
        // An image wider than the crop matches the crop height. A narrower one matches the crop
        // width.
        return if (imageAspect >= cropW / cropH) {
            (cropH * imageAspect) to cropH
        } else {
            cropW to (cropW / imageAspect)
        }
    }

    private fun baseContentWidth(): Float = baseContentSize().first

    private fun baseContentHeight(): Float = baseContentSize().second

    /**
     * Centres the base content in the viewport. The value is negative when the content is wider
     * than the viewport.
     */
    private fun baseContentLeft(): Float = (viewportWidth - baseContentWidth()) / 2f

    private fun baseContentTop(): Float = (viewportHeight - baseContentHeight()) / 2f

    private fun contentSize(scale: Float): Pair<Float, Float> {
        val (baseWidth, baseHeight) = baseContentSize()
        return (baseWidth * scale) to (baseHeight * scale)
    }

    /**
     * Dragging is allowed only when the scaled content overhangs the crop on some axis. A 400x200
     * base over a 200x200 crop can still be dragged horizontally at scale 1.
     */
    private fun canDragAtScale(scale: Float): Boolean {
        val (contentWidth, contentHeight) = contentSize(scale)
        return contentWidth > cropWidth() + 0.01f || contentHeight > cropHeight() + 0.01f
    }

    /**
     * Re-clamps the current transform against the new viewport size, because the translation
     * bounds depend on it.
     */
    private fun handleLayoutFrameChanged(frame: Frame) {
        viewportWidth
        viewportHeight
        viewportWidth = frame.width.coerceAtLeast(0f)
        viewportHeight = frame.height.coerceAtLeast(0f)
        updateTransform(scale, translateX, translateY, emitChanged = true)
    }

    /**
     * Toggles zoom. At minimum scale it zooms to doubleTapScale around the tapped point; at any
     * other scale it resets.
     */
    private fun handleDoubleClick(params: ClickParams) {
        if (scale <= minScale() + 0.01f) {
            applyScaleAroundPoint(doubleTapScale(), params.x, params.y)
        } else {
            resetTransformState(emitChanged = true)
        }
    }

    private fun handleTouchDown(params: TouchParams) {
        // Two or more touches start a pinch. A single touch starts a drag only if the content can
        // move.
        val touches = params.touches
        syncPointerCount(touches.size)
        if (touches.size >= 2) {
            startPinch(touches)
            return
        }
        if (!isPinching && canDragAtScale(scale) && touches.size == 1) {
            touches.firstOrNull()?.let(::startDrag)
        } else {
            stopDrag()
        }
    }

    private fun handleTouchMove(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)
        if (touches.size >= 2) {
            movePinch(touches)
            return
        }
        // When the gesture drops from two touches to one, the pinch ends and the remaining finger
        // may take over as a drag.
        if (isPinching) {
            endPinch(activeRemaining = false)
        }
        if (touches.size == 1 && canDragAtScale(scale)) {
            // If the tracked pointer is not in the list, the move is ignored.
            val touch = activeTouch(touches) ?: return
            if (!isDragging) {
                startDrag(touch)
            } else {
                // Deltas are taken from the last raw position even when clamping stops the
                // content. Reversing direction therefore moves the content again right away.
                val dx = touch.x - lastDragX
                val dy = touch.y - lastDragY
                lastDragX = touch.x
                lastDragY = touch.y
                updateTransform(scale, translateX + dx, translateY + dy, emitChanged = true)
            }
        } else {
            stopDrag()
        }
    }

    /**
     * Shared by touch up and touch cancel. The list is handled as the touches still down.
     */
    private fun handleTouchFinished(params: TouchParams) {
        val touches = params.touches
        syncPointerCount(touches.size)
        if (touches.size >= 2) {
            movePinch(touches)
        } else {
            if (isPinching) {
                endPinch(activeRemaining = touches.size == 1 && canDragAtScale(scale))
                // Restarts the drag from the remaining finger's current position, so the content
                // does not jump by the distance that finger moved during the pinch.
                touches.firstOrNull()?.takeIf { canDragAtScale(scale) }?.let(::startDrag)
            } else if (touches.size == 1 && canDragAtScale(scale)) {
                touches.firstOrNull()?.let(::startDrag)
            } else {
                stopDrag()
            }
        }
        // Runs after every release, either to snap back to the rest state or to re-clamp.
        settleTransform()
    }

    private fun startPinch(touches: List<Touch>) {
        val first = touches.getOrNull(0) ?: return
        val second = touches.getOrNull(1) ?: return
        isPinching = true
        stopDrag()
        // The count is at least 2 while pinching, even if fewer touches were counted before.
        pointerCount = touches.size.coerceAtLeast(2)
        pinchBaseScale = scale
        pinchBaseTranslateX = translateX
        pinchBaseTranslateY = translateY
        // The minimum of 1 keeps movePinch from dividing by zero when both fingers land on the
        // same spot.
        pinchBaseDistance = touchDistance(first, second).coerceAtLeast(1f)
        pinchStartCenterX = (first.x + second.x) / 2f
        pinchStartCenterY = (first.y + second.y) / 2f
        emitTransformChanged()
    }

    private fun movePinch(touches: List<Touch>) {
        val first = touches.getOrNull(0) ?: return
        val second = touches.getOrNull(1) ?: return
        // A two-finger move with no pinch in progress starts one here, so that first move yields a
        // ratio of 1.
        if (!isPinching) startPinch(touches)
        val distance = touchDistance(first, second).coerceAtLeast(1f)
        val centerX = (first.x + second.x) / 2f
        val centerY = (first.y + second.y) / 2f
        // Scale follows the ratio of finger distances to the start. For example, base 1.5 with a
        // distance change from 100 to 150 gives 2.25 before clamping.
        val nextScale = clampScale(pinchBaseScale * (distance / pinchBaseDistance))
        val (nx, ny) = pinchTranslation(nextScale, centerX, centerY)
        updateTransform(nextScale, nx, ny, emitChanged = true)
    }

    private fun endPinch(activeRemaining: Boolean) {
        isPinching = false
        // When one finger remains and can drag, its drag state is kept so the gesture continues
        // smoothly.
        if (!activeRemaining) {
            stopDrag()
        }
        emitTransformChanged()
    }

    private fun applyScaleAroundPoint(nextScale: Float, pointX: Float, pointY: Float) {
        val clamped = clampScale(nextScale)
        // Without a viewport there is no centre to scale around, so only the scale is changed.
        if (viewportWidth <= 0f || viewportHeight <= 0f) {
            updateTransform(clamped, translateX, translateY, emitChanged = true)
            return
        }
        val centerX = viewportWidth / 2f
        val centerY = viewportHeight / 2f
        // Shifts the content so the tapped point stays roughly under the finger. For example,
        // going from scale 1 to 2 at a point 50 px right of centre gives tx = 2 * translateX - 50,
        // before clamping.
        val tx = pointX - centerX - (pointX - centerX - translateX) * (clamped / scale)
        val ty = pointY - centerY - (pointY - centerY - translateY) * (clamped / scale)
        updateTransform(clamped, tx, ty, emitChanged = true)
    }

    // Keeps the content point under the initial pinch center following the current pinch center.
    private fun pinchTranslation(nextScale: Float, centerX: Float, centerY: Float): Pair<Float, Float> {
        // Without layout, or with a degenerate base scale, the translation stays where the pinch
        // started.
        if (viewportWidth <= 0f || viewportHeight <= 0f || pinchBaseScale <= 0.01f) {
            return pinchBaseTranslateX to pinchBaseTranslateY
        }
        val centerPointX = viewportWidth / 2f
        val centerPointY = viewportHeight / 2f
        val startOffsetX = pinchStartCenterX - centerPointX - pinchBaseTranslateX
        val startOffsetY = pinchStartCenterY - centerPointY - pinchBaseTranslateY
        // For example, base scale 1, translation 0, pinch starting 60 px right of centre, next
        // scale 2, fingers not moved: startOffset is 60 and the new translation is 60 − 120 = −60.
        val scaleRatio = nextScale / pinchBaseScale
        val nextTranslateX =
            centerX - centerPointX - startOffsetX * scaleRatio
        val nextTranslateY =
            centerY - centerPointY - startOffsetY * scaleRatio
        return nextTranslateX to nextTranslateY
    }

    /**
     * Prefers the touch that owns the drag, and falls back to the first touch only when no drag
     * pointer is set.
     */
    private fun activeTouch(touches: List<Touch>): Touch? {
        val activeId = dragPointerId
        return if (activeId != null) {
            touches.firstOrNull { it.pointerId == activeId }
        } else {
            touches.firstOrNull()
        }
    }

    private fun updateTransform(nextScale: Float, nextTranslateX: Float, nextTranslateY: Float, emitChanged: Boolean) {
        // Scale is clamped first because the translation bounds are computed from the clamped
        // scale.
        val clampedScale = clampScale(nextScale)
        val (translationX, translationY) = clampTranslation(nextTranslateX, nextTranslateY, clampedScale)
        scale = clampedScale
        translateX = translationX
        translateY = translationY
        if (emitChanged) {
            emitTransformChanged()
        }
    }

    private fun settleTransform() {
        // At minimum scale with nothing to pan even at that scale, it snaps to the centred rest
        // state. Otherwise it only re-clamps the current values.
        if (scale <= minScale() + 0.01f && !canDragAtScale(minScale())) {
            resetTransformState(emitChanged = true)
        } else {
            updateTransform(scale, translateX, translateY, emitChanged = true)
        }
    }

    private fun resetTransformState(emitChanged: Boolean) {
        // Also clears all gesture bookkeeping, so the next touch starts from scratch.
        scale = minScale()
        translateX = 0f
        translateY = 0f
        pointerCount = 0
        isPinching = false
        isDragging = false
        dragPointerId = null
        lastDragX = 0f
        lastDragY = 0f
        if (emitChanged) {
            emitTransformChanged()
        }
    }

    private fun clampScale(value: Float): Float = value.coerceIn(minScale(), maxScale())

    /**
     * Example: content 400 wide in a 200-wide crop gives a maximum X offset of 100, so the
     * translation stays within [−100, 100]. Without layout or image metrics it returns 0,0.
     */
    private fun clampTranslation(nextTranslateX: Float, nextTranslateY: Float, nextScale: Float): Pair<Float, Float> {
        if (viewportWidth <= 0f || viewportHeight <= 0f || !hasImageMetrics()) return 0f to 0f
        val (contentWidth, contentHeight) = contentSize(nextScale)
        val maxXOffset = (contentWidth - cropWidth()).coerceAtLeast(0f) / 2f
        val maxYOffset = (contentHeight - cropHeight()).coerceAtLeast(0f) / 2f
        return nextTranslateX.coerceIn(-maxXOffset, maxXOffset) to nextTranslateY.coerceIn(-maxYOffset, maxYOffset)
    }

    private fun syncPointerCount(next: Int) {
        // Emits only when the count actually changes.
        val safeCount = next.coerceAtLeast(0)
        if (pointerCount != safeCount) {
            pointerCount = safeCount
            emitTransformChanged()
        }
    }

    private fun startDrag(touch: Touch) {
        dragPointerId = touch.pointerId
        lastDragX = touch.x
        lastDragY = touch.y
        isDragging = true
        emitTransformChanged()
    }

    private fun stopDrag() {
        // Emits only when a drag was active, so repeated stops do not send duplicate events.
        if (isDragging || dragPointerId != null) {
            isDragging = false
            dragPointerId = null
            emitTransformChanged()
        }
    }

    private fun touchDistance(a: Touch, b: Touch): Float =
        hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat()

    private fun emitTransformChanged() {
        emit(
            "avatarCropStateChanged",
            AvatarCropTransformState(
                scale = if (abs(scale - minScale()) <= 0.01f) minScale() else scale,
                translateX = translateX,
                translateY = translateY,
                viewportWidth = viewportWidth,
                viewportHeight = viewportHeight,
                cropWidth = cropWidth(),
                cropHeight = cropHeight(),
                imageWidth = attr.imageWidth,
                imageHeight = attr.imageHeight,
                isInteracting = isPinching || isDragging,
                pointerCount = maxOf(pointerCount, if (isPinching) 2 else if (isDragging) 1 else 0),
            ),
        )
    }

    override fun body(): ViewBuilder {
        // Keeps a reference to the component, because inside the builder lambdas `this` refers to
        // the builder receivers.
        val ctx = this
        return {
            View {
                attr {
                    positionAbsolute()
                    top(0f)
                    left(0f)
                    right(0f)
                    bottom(0f)
                    backgroundColor(Color(0xFF222222))
                }
                event {
                    layoutFrameDidChange { frame: Frame ->
                        ctx.handleLayoutFrameChanged(frame)
                    }
                    doubleClick { params ->
                        ctx.handleDoubleClick(params)
                    }
                    touchDown(true) { params -> ctx.handleTouchDown(params) }
                    touchMove(true) { params -> ctx.handleTouchMove(params) }
                    touchUp(true) { params -> ctx.handleTouchFinished(params) }
                    touchCancel(true) { params -> ctx.handleTouchFinished(params) }
                }
                // The image layers appear only when there is a non-blank URL and image metrics are
                // known. Otherwise only the dark background shows.
                if (ctx.attr.imageUrl.isNotBlank() && ctx.hasImageMetrics()) {
                    // Full-view copy, centred in the viewport and overflowing it, which the mask
                    // then darkens.
                    Image {
                        attr {
                            positionAbsolute()
                            width(ctx.baseContentWidth())
                            height(ctx.baseContentHeight())
                            left(ctx.baseContentLeft())
                            top(ctx.baseContentTop())
                            src(ctx.attr.imageUrl)
                            resizeContain()
                            overflow(true)
                            transform(
                                Rotate.DEFAULT,
                                Scale(ctx.scale, ctx.scale),
                                Translate(0f, 0f, ctx.translateX, ctx.translateY),
                                Anchor.DEFAULT,
                                Skew.DEFAULT,
                            )
                        }
                    }
                    // Darkens everything outside the crop window by maskOpacity.
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            left(0f)
                            right(0f)
                            bottom(0f)
                            backgroundColor(Color.BLACK)
                            opacity(ctx.attr.maskOpacity)
                        }
                    }
                    // Crop window centred in the viewport that clips its contents. When
                    // circularMask is set, the radius is half the shorter side, which gives a
                    // circle for a square crop.
                    View {
                        attr {
                            positionAbsolute()
                            width(ctx.cropWidth())
                            height(ctx.cropHeight())
                            left((ctx.viewportWidth - ctx.cropWidth()) / 2f)
                            top((ctx.viewportHeight - ctx.cropHeight()) / 2f)
                            if (ctx.attr.circularMask) {
                                borderRadius(minOf(ctx.cropWidth(), ctx.cropHeight()) / 2f)
                            } else {
                                borderRadius(0f)
                            }
                            overflow(true)
                        }
                        // Absolute left = (vw − cw)/2 + (cw − bw)/2 = (vw − bw)/2, the same as the
                        // background copy. With the same transform, the two copies line up
                        // exactly.
                        Image {
                            attr {
                                positionAbsolute()
                                width(ctx.baseContentWidth())
                                height(ctx.baseContentHeight())
                                left((ctx.cropWidth() - ctx.baseContentWidth()) / 2f)
                                top((ctx.cropHeight() - ctx.baseContentHeight()) / 2f)
                                src(ctx.attr.imageUrl)
                                resizeContain()
                                transform(
                                    Rotate.DEFAULT,
                                    Scale(ctx.scale, ctx.scale),
                                    Translate(0f, 0f, ctx.translateX, ctx.translateY),
                                    Anchor.DEFAULT,
                                    Skew.DEFAULT,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
