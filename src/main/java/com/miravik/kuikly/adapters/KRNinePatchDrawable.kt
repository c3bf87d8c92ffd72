/*
 * Draws a bitmap split into nine slices by four cap insets, given in bitmap pixels, and stretched
 * to the drawable bounds. The caps scale by the same ratio as the whole bitmap, so corners grow or
 * shrink with the bounds. When the caps meet or overlap, in the bitmap or after scaling, the whole
 * bitmap is stretched instead. Alpha and color filter go to the one paint used for every slice.
 */
package com.miravik.kuikly.adapters

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import kotlin.math.roundToInt

class KRNinePatchDrawable(
    private val bitmap: Bitmap,
    private val capLeftPx: Int,
    private val capTopPx: Int,
    private val capRightPx: Int,
    private val capBottomPx: Int
) : Drawable() {

    /**
     * Bitmap filtering smooths the scaled slices.
     */
    private val drawPaint = Paint().apply {
        isAntiAlias = false
        isFilterBitmap = true
        isDither = true
    }

    /**
     * Reused on every draw to avoid allocation; slot order is row-major, with 0 top-left, 4 center
     * and 8 bottom-right.
     */
    private val srcRects = Array(9) { Rect() }
    private val dstRects = Array(9) { Rect() }

    override fun draw(canvas: Canvas) {
        val targetWidth = bounds.width()
        val targetHeight = bounds.height()
        if (targetWidth <= 0 || targetHeight <= 0) return

        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        if (bitmapWidth <= 0 || bitmapHeight <= 0) return

        val left = capLeftPx.coerceAtLeast(0)
        val top = capTopPx.coerceAtLeast(0)
        val right = capRightPx.coerceAtLeast(0)
        val bottom = capBottomPx.coerceAtLeast(0)
        // Example: a 20 px wide bitmap with left and right caps of 10 leaves no middle column.
        if (left + right >= bitmapWidth || top + bottom >= bitmapHeight) {
            canvas.drawBitmap(bitmap, null, bounds, drawPaint)
            return
        }

        // Example: a 40x40 bitmap with caps of 10 in 120x80 bounds gives scales 3 and 2, scaled
        // caps of 30 and 20, and a center slice from (30, 20) to (90, 60).
        val scaleX = targetWidth.toFloat() / bitmapWidth.toFloat()
        val scaleY = targetHeight.toFloat() / bitmapHeight.toFloat()
        val targetLeft = (left * scaleX).roundToInt()
        val targetTop = (top * scaleY).roundToInt()
        val targetRight = (right * scaleX).roundToInt()
        val targetBottom = (bottom * scaleY).roundToInt()
        // Rounding can make the scaled caps meet even when the source caps do not.
        if (targetLeft + targetRight >= targetWidth || targetTop + targetBottom >= targetHeight) {
            canvas.drawBitmap(bitmap, null, bounds, drawPaint)
            return
        }

        val sourceRight = bitmapWidth - right
        val sourceBottom = bitmapHeight - bottom
        val targetContentRight = targetWidth - targetRight
        val targetContentBottom = targetHeight - targetBottom

        // Destination rects are built from the origin and shifted by the bounds offset while
        // drawing.
        srcRects[0].set(0, 0, left, top)
        dstRects[0].set(0, 0, targetLeft, targetTop)
        srcRects[1].set(left, 0, sourceRight, top)
        dstRects[1].set(targetLeft, 0, targetContentRight, targetTop)
        srcRects[2].set(sourceRight, 0, bitmapWidth, top)
        dstRects[2].set(targetContentRight, 0, targetWidth, targetTop)
        srcRects[3].set(0, top, left, sourceBottom)
        dstRects[3].set(0, targetTop, targetLeft, targetContentBottom)
        srcRects[4].set(left, top, sourceRight, sourceBottom)
        dstRects[4].set(targetLeft, targetTop, targetContentRight, targetContentBottom)
        srcRects[5].set(sourceRight, top, bitmapWidth, sourceBottom)
        dstRects[5].set(targetContentRight, targetTop, targetWidth, targetContentBottom)
        srcRects[6].set(0, sourceBottom, left, bitmapHeight)
        dstRects[6].set(0, targetContentBottom, targetLeft, targetHeight)
        srcRects[7].set(left, sourceBottom, sourceRight, bitmapHeight)
        dstRects[7].set(targetLeft, targetContentBottom, targetContentRight, targetHeight)
        srcRects[8].set(sourceRight, sourceBottom, bitmapWidth, bitmapHeight)
        dstRects[8].set(targetContentRight, targetContentBottom, targetWidth, targetHeight)

        // set rebuilds each rect on every draw, so the offset never piles up across calls.
        repeat(9) { index ->
            dstRects[index].offset(bounds.left, bounds.top)
            canvas.drawBitmap(bitmap, srcRects[index], dstRects[index], drawPaint)
        }
    }

    override fun setAlpha(alpha: Int) {
        drawPaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always reported translucent, whatever bitmap or alpha is set.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = bitmap.width

    override fun getIntrinsicHeight(): Int = bitmap.height
}
