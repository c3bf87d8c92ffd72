/*
 * Draws a rectangular placeholder with a gradient band that sweeps across it while the view is
 * loaded. On load a 16 ms timeout turns on the observable shimmerAnimationActive flag, and because
 * body reads that flag, the band's offset and its repeating animation switch on together.
 * Unloading or destruction clears the flag and cancels any pending timeout, which puts the band
 * back at its start offset.
 */
package com.miravik.kuikly.shared.components.common

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Translate
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.global.GlobalFunctions
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.timer.setTimeout
import com.tencent.kuikly.core.views.View
import kotlin.math.max

class SkeletonBlockView : ComposeView<SkeletonBlockAttr, ComposeEvent>() {
    /**
     * Id of the pending timeout callback, or null when none is scheduled or it has already fired;
     * stopShimmerLoop uses it to cancel.
     */
    private var shimmerTimeoutRef: String? = null
    private var shimmerAnimationActive by observable(false)

    override fun createAttr(): SkeletonBlockAttr = SkeletonBlockAttr()

    override fun createEvent(): ComposeEvent = ComposeEvent()

    override fun viewDidLoad() {
        super.viewDidLoad()
        startShimmerLoop()
    }

    override fun viewDidUnload() {
        super.viewDidUnload()
        stopShimmerLoop()
    }

    override fun viewDestroyed() {
        super.viewDestroyed()
        stopShimmerLoop()
    }

    /**
     * The band is a share of the block width but never narrower than 24: width 100 with ratio 0.3
     * gives 30, while width 50 gives 15, which is raised to 24.
     */
    private fun resolvedBandWidth(): Float {
        return (attr.blockWidth * attr.shimmerBandWidthRatio).coerceAtLeast(24f)
    }

    /**
     * Starts wholly left of the block, plus overscan: a band of 30 with overscan 20 gives -50.
     */
    private fun shimmerStartOffset(): Float = -resolvedBandWidth() - attr.shimmerOverscan

    /**
     * Ends past the right edge by the overscan: width 100 with overscan 20 gives 120, so the band
     * clears both edges.
     */
    private fun shimmerEndOffset(): Float = attr.blockWidth + attr.shimmerOverscan

    private fun startShimmerLoop() {
        // Cancels any earlier timeout so repeated loads never leave two callbacks pending.
        stopShimmerLoop()

        // The flag turns on only after the delay, so the band is first rendered at its start
        // offset.
        scheduleNextSweep(16) {
            shimmerAnimationActive = true
        }
    }

    private fun stopShimmerLoop() {
        shimmerAnimationActive = false
        shimmerTimeoutRef?.let {
            GlobalFunctions.destroyGlobalFunction(pagerId, it)
        }
        shimmerTimeoutRef = null
    }

    private fun scheduleNextSweep(delayMs: Int, action: () -> Unit) {
        // Delays below 16 ms are raised to 16, so 0 becomes 16.
        val safeDelayMs = max(delayMs, 16)
        shimmerTimeoutRef = setTimeout(pagerId, safeDelayMs) {
            // Cleared before the action runs, so a later stop never destroys a callback that has
            // already fired.
            shimmerTimeoutRef = null
            action()
        }
    }

    override fun body(): ViewContainer<*, *>.() -> Unit {
        val ctx = this
        return {
            View {
                attr {
                    width(ctx.attr.blockWidth)
                    height(ctx.attr.blockHeight)
                    borderRadius(ctx.attr.cornerRadius)
                    backgroundColor(ctx.attr.baseColor)
                }

                View {
                    attr {
                        positionAbsolute()
                        left(0f)
                        top(0f)
                        width(ctx.resolvedBandWidth())
                        height(ctx.attr.blockHeight)
                        backgroundLinearGradient(
                            Direction.TO_RIGHT,
                            ColorStop(Color(255, 255, 255, 0f), 0f),
                            ColorStop(ctx.attr.shimmerSoftColor, 0.22f),
                            ColorStop(ctx.attr.shimmerHighlightColor, 0.5f),
                            ColorStop(ctx.attr.shimmerSoftColor, 0.78f),
                            ColorStop(Color(255, 255, 255, 0f), 1f)
                        )
                        // The offset follows the flag, moving between the start and end offsets;
                        // the animate call below moves the band between them.
                        transform(
                            Translate(
                                0f,
                                0f,
                                if (ctx.shimmerAnimationActive) ctx.shimmerEndOffset() else ctx.shimmerStartOffset()
                            )
                        )
                        opacity(1f)
                        borderRadius(ctx.attr.cornerRadius)
                        // Converts milliseconds to seconds, so 1200 becomes 1.2; the animation is
                        // keyed on the flag value.
                        animate(
                            Animation.easeInOut(ctx.attr.shimmerDurationMs.toFloat() / 1000f).repeatForever(true),
                            ctx.shimmerAnimationActive
                        )
                    }
                }
            }
        }
    }
}
