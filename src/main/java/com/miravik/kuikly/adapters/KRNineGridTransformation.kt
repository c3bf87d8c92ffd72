/*
 * Composes the bitmap Glide loaded and the extra bitmaps into one square grid image with gaps,
 * rounded corners and a background color. transform takes the shorter target side as the edge,
 * splits it into equal cells and center-crops each non-null image into its cell in row-major
 * order, inside a rounded clip. The disk key, equals and hashCode use the URLs and layout values
 * but not the extra bitmaps.
 */
package com.miravik.kuikly.adapters

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.obvodor.util.LogUtil
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.nio.ByteBuffer
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * cacheKeyUrls feed only the cache key, equality and logs; a null in additionalBitmaps leaves its
 * cell showing the background.
 */
@Suppress("DEPRECATION")
class KRNineGridTransformation(
    private val cacheKeyUrls: List<String>,
    private val additionalBitmaps: List<Bitmap?>,
    private val gridSize: Int,
    private val cellGapPx: Float,
    private val targetWidthPx: Int,
    private val targetHeightPx: Int,
    private val cornerRadiusPx: Float,
    private val backgroundColor: Int,
) : BitmapTransformation() {

    /**
     * Example: target 300x200, grid 3, gap 4 gives edge 200 and cell (200 - 8) / 3 = 64; image 4
     * sits at row 1, column 1, with left = top = 68. outWidth and outHeight are only logged.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // Clamping the grid to at least 1 keeps the cell division from dividing by zero.
        val width = targetWidthPx.coerceAtLeast(1)
        val height = targetHeightPx.coerceAtLeast(1)
        val size = min(width, height)
        val grid = gridSize.coerceAtLeast(1)
        val gap = cellGapPx.coerceAtLeast(0f)
        val radius = cornerRadiusPx.coerceAtLeast(0f)
        val cellSize = (size - gap * (grid - 1)) / grid
        
        LogUtil.d(TAG, "transformStart urls=${cacheKeyUrls.size} additional=${additionalBitmaps.count { it != null }} source=${toTransform.width}x${toTransform.height} out=${outWidth}x$outHeight target=${width}x$height grid=$grid gap=$gap edge=$size radius=$radius cell=$cellSize firstUrl=${cacheKeyUrls.firstOrNull()?.urlLogKey()}")
        
        // Gaps that eat the whole edge, such as grid 3 with gap 150 on edge 200, return the source
        // unchanged.
        if (cellSize <= 0f) {
            LogUtil.w(TAG, "transformInvalidCell target=${width}x$height grid=$grid gap=$gap")
            return toTransform
        }
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888)
        result.setHasAlpha(true)
        // Clearing keeps the corners outside the rounded clip transparent.
        result.eraseColor(Color.TRANSPARENT)
        
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val sourceMatrix = Matrix()
        val path = Path().apply {
            val bounds = RectF(0f, 0f, size.toFloat(), size.toFloat())
            addRoundRect(bounds, radius, radius, Path.Direction.CW)
        }
        // The loaded bitmap takes cell 0, extras follow in order, and take drops anything past
        // grid * grid.
        val images = buildList {
            add(toTransform)
            addAll(additionalBitmaps)
        }.take(grid * grid)
        
        LogUtil.d(TAG, "transformImages count=${images.count { it != null }} sizes=${images.joinToString { it?.let { img -> "${img.width}x${img.height}" } ?: "empty" }}")
        
        // The rounded clip covers the background and all cells until restoreToCount.
        val save = canvas.save()
        canvas.clipPath(path)
        canvas.drawColor(backgroundColor)
        images.forEachIndexed { index, image ->
            if (image == null) return@forEachIndexed
            val row = index / grid
            val col = index % grid
            val left = col * (cellSize + gap)
            val top = row * (cellSize + gap)
            val dst = RectF(left, top, left + cellSize, top + cellSize)
            drawCenterCrop(canvas, image, dst, paint, sourceMatrix)
        }
        canvas.restoreToCount(save)
        
        LogUtil.d(TAG, "transformDone result=${result.width}x${result.height} drawn=${images.size}")
        
        return result
    }

    /**
     * The key is the ID, then the six layout values as 24 bytes, then each URL; the extra bitmaps
     * never enter it.
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID_BYTES)
        messageDigest.update(
            ByteBuffer.allocate(INT_BYTES * 6)
                .putInt(gridSize)
                .putFloat(cellGapPx)
                .putInt(targetWidthPx)
                .putInt(targetHeightPx)
                .putFloat(cornerRadiusPx)
                .putInt(backgroundColor)
                .array(),
        )
        // The zero byte keeps ["ab", "c"] and ["a", "bc"] from producing the same key.
        cacheKeyUrls.forEach { url ->
            messageDigest.update(url.toByteArray(Key.CHARSET))
            messageDigest.update(URL_SEPARATOR)
        }
    }

    /**
     * Compares the same fields as the disk key, so equal instances stand for the same output.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KRNineGridTransformation) return false
        return cacheKeyUrls == other.cacheKeyUrls &&
            gridSize == other.gridSize &&
            cellGapPx == other.cellGapPx &&
            targetWidthPx == other.targetWidthPx &&
            targetHeightPx == other.targetHeightPx &&
            cornerRadiusPx == other.cornerRadiusPx &&
            backgroundColor == other.backgroundColor
    }

    override fun hashCode(): Int {
        var result = cacheKeyUrls.hashCode()
        result = 31 * result + gridSize
        result = 31 * result + cellGapPx.hashCode()
        result = 31 * result + targetWidthPx
        result = 31 * result + targetHeightPx
        result = 31 * result + cornerRadiusPx.hashCode()
        result = 31 * result + backgroundColor
        return result
    }

    /**
     * Scales by the larger ratio so the bitmap covers dst, then clips the overflow. Example:
     * 200x100 into a 96 px cell gives scale 0.96, width 192 and dx = left - 48. The offset is
     * kept exact, not rounded to whole pixels.
     */
    private fun drawCenterCrop(
        canvas: Canvas,
        bitmap: Bitmap,
        dst: RectF,
        paint: Paint,
        matrix: Matrix,
    ) {
        // An empty bitmap or cell would give a zero or infinite scale.
        if (bitmap.width <= 0 || bitmap.height <= 0 || dst.width() <= 0f || dst.height() <= 0f) {
            LogUtil.w(TAG, "drawSkip bitmap=${bitmap.width}x${bitmap.height} dst=${dst.width()}x${dst.height()}")
            return
        }
        val scale = max(dst.width() / bitmap.width.toFloat(), dst.height() / bitmap.height.toFloat())
        val dx = dst.left.toFloat() + (dst.width() - bitmap.width * scale) / 2f
        val dy = dst.top.toFloat() + (dst.height() - bitmap.height * scale) / 2f
        // The matrix is shared across cells, so the previous cell's transform must be cleared.
        matrix.reset()
        matrix.setScale(scale, scale)
        matrix.postTranslate(dx, dy)
        // Clipping to dst keeps the cropped overflow out of the gaps and neighbouring cells.
        val checkPoint = canvas.save()
        canvas.clipRect(dst)
        canvas.drawBitmap(bitmap, matrix, paint)
        canvas.restoreToCount(checkPoint)
    }

    companion object {
        private const val TAG = "KRNineGridTransformation"
        /**
         * Hashed first into the disk key; changing it leaves earlier cached results unreachable.
         */
        private const val ID = "com.miravik.kuikly.adapters.KRNineGridTransformation.v3"
        private val ID_BYTES = ID.toByteArray(Key.CHARSET)
        private val URL_SEPARATOR = byteArrayOf(0)
        private const val INT_BYTES = Int.SIZE_BYTES
        private const val FLOAT_BYTES = Float.SIZE_BYTES
    }
}
