/*
 * Shrinks, recentres and fades ViewPager2 pages by their distance from the centre, and hides pages
 * more than one page away.
 */
package com.miravik.transformer

import android.view.View

import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs
import kotlin.math.max

class ZoomOutPageTransformer : ViewPager2.PageTransformer {
    private val MIN_SCALE = 0.85f
    private val MIN_ALPHA = 0.5f

    override fun transformPage(page: View, position: Float) {
        val pageWidth = page.width
        val pageHeight = page.height

        if (position < -1) { // 远左侧
            page.alpha = 0f
        } else if (position <= 1) { // [-1, 1] 可见范围
            // The scale is clamped, so positions from 0.15 to 1 all get scale 0.85.
            val scaleFactor = max(MIN_SCALE, 1 - abs(position))
            val vertMargin = pageHeight * (1 - scaleFactor) / 2
            val horzMargin = pageWidth * (1 - scaleFactor) / 2
            // Pulls the shrunken page toward the centre by its horizontal margin minus half the
            // vertical one.
            page.translationX = when {
                position < 0 -> horzMargin - vertMargin / 2
                else -> -horzMargin + vertMargin / 2
            }
            // 应用缩放
            page.scaleX = scaleFactor
            page.scaleY = scaleFactor
            // 应用透明度
            page.alpha = MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA)
        } else { // 远右侧
            page.alpha = 0f
        }
    }
}
