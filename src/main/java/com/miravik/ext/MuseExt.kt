/*
 * Scrolls a ViewPager2 to a page smoothly, with a duration and interpolator chosen by the caller.
 * It does this by driving the pager's inner RecyclerView with a custom LinearSmoothScroller. The
 * speed per pixel comes from the duration and the RecyclerView width. The deceleration time
 * derived from that speed is then passed to the scroll action together with the interpolator.
 */
package com.miravik.ext

import android.util.DisplayMetrics
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.Interpolator
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

fun ViewPager2.setCurrentItemWithSpeed(
    item: Int,
    duration: Int = 800,
    interpolator: Interpolator = DecelerateInterpolator(),
) {
    val pagerView = this
    // ViewPager2 keeps its RecyclerView as its first child, and the cast throws if the child is
    // anything else.
    val recyclerView = pagerView.getChildAt(0) as RecyclerView
    val layoutManager = recyclerView.layoutManager
    // With no layout manager there is nothing to scroll, so the call returns silently.
    if (layoutManager == null) {
        return
    }
    val smoothScroller =
        object : LinearSmoothScroller(pagerView.context) {
            // Example: a duration of 800 and a width of 1080 give 800 / 1080 * 0.8 ≈ 0.59 ms per
            // pixel.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                // Speed is derived from the requested duration and the pager width
                return duration.toFloat() / recyclerView.width * 0.8f
            }

            override fun onTargetFound(
                targetView: View,
                state: RecyclerView.State,
                action: Action,
            ) {
                val dx = calculateDxToMakeVisible(targetView, horizontalSnapPreference)
                val dy = calculateDyToMakeVisible(targetView, verticalSnapPreference)
                val distance = max(abs(dx), abs(dy))
                val time = calculateTimeForDeceleration(distance)
                // A distance of 0 gives a time of 0, meaning the target is already in place, so no
                // update is issued.
                if (time > 0) {
                    // Same target handling as the default, but with the given interpolator
                    action.update(-dx, -dy, time, interpolator)
                }
            }
        }
    // The target position must be set before starting, because the scroller searches toward it and
    // calls onTargetFound once that view is laid out.
    smoothScroller.targetPosition = item
    layoutManager.startSmoothScroll(smoothScroller)
}
