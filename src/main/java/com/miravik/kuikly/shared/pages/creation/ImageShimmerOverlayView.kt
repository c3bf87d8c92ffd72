/*
 * Draws a faint white gradient band that sweeps left to right across an area of the given size.
 * body places the band just off the left edge and keeps a ref to it. After the first layout,
 * startShimmer animates the band's left to just past the right edge, easing in and out and
 * repeating.
 */
package com.miravik.kuikly.shared.pages.creation

import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View

class ImageShimmerOverlayView : ComposeView<ImageShimmerOverlayAttr, ComposeEvent>() {
    private var bandViewRef: ViewRef<DivView>? = null
    /**
     * Set on the first layout so that later layouts don't start a second animation.
     */
    private var animationStarted = false

    override fun createAttr(): ImageShimmerOverlayAttr = ImageShimmerOverlayAttr()

    override fun createEvent(): ComposeEvent = ComposeEvent()

    override fun viewDidLayout() {
        super.viewDidLayout()
        if (!animationStarted) {
            animationStarted = true
            startShimmer()
        }
    }

    private fun startShimmer() {
        // The band ends overscan past the right edge: width 300 and overscan 24 give 324, so the
        // band has fully left the view.
        val endLeft = attr.viewWidth + attr.overscan
        // The animation takes seconds, so the default 1000 ms becomes 1.0.
        val durationSeconds = attr.durationMs / 1000f
        bandViewRef?.view?.animateToAttr(
            Animation.easeInOut(durationSeconds).repeatForever(true),
            completion = null,
        ) {
            left(endLeft)
        }
    }

    override fun body(): ViewBuilder {
        val view = this
        // Starts wholly left of the view: band 80 and overscan 24 give left -104.
        val startLeft = -attr.bandWidth - attr.overscan
        return {
            View {
                ref { view.bandViewRef = it }
                attr {
                    positionAbsolute()
                    left(startLeft)
                    // The band is inset 2 from the top and bottom.
                    top(2f)
                    width(view.attr.bandWidth)
                    height(view.attr.viewHeight - 4f)
                    backgroundLinearGradient(
                        Direction.TO_RIGHT,
                        ColorStop(Color(255, 255, 255, 0.0f), 0f),
                        ColorStop(Color(255, 255, 255, 0.02f), 0.15f),
                        ColorStop(Color(255, 255, 255, 0.06f), 0.38f),
                        ColorStop(Color(255, 255, 255, 0.02f), 0.65f),
                        ColorStop(Color(255, 255, 255, 0.0f), 1f),
                    )
                }
            }
        }
    }
}
