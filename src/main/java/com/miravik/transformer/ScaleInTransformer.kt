/*
 * Shrinks ViewPager2 pages about their centre as they leave the middle, linearly from full size to
 * MIN_SCALE one page away.
 */
package com.miravik.transformer

import android.view.View

import androidx.viewpager2.widget.ViewPager2

/**
 * 缩放转换器
 */
class ScaleInTransformer : ViewPager2.PageTransformer {
    private val MIN_SCALE = 0.9f

    override fun transformPage(page: View, position: Float) {
        val absPos = Math.abs(position)
        page.pivotX = page.width / 2f
        page.pivotY = page.height / 2f
        // For position 0.5 the scale is 0.5 × 0.1 + 0.9 = 0.95.
        val scale = if (absPos >= 1) {
            MIN_SCALE
        } else {
            (1 - absPos) * (1 - MIN_SCALE) + MIN_SCALE
        }
        //设置缩放比例
        page.scaleX = scale
        page.scaleY = scale
    }
}
