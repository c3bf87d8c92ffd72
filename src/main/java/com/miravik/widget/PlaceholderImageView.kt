/*
 * Shows a placeholder image over a ShapeableImageView with adjustable corners until an image
 * loads, then swaps which of the two is visible. init binds both children and applies an optional
 * scale type and corner radius from XML. Each loadImage call resets radius and visibility, sizes
 * the placeholder once the content view is laid out, and lets the success or error callback of
 * loadWithListener choose the final visibility.
 */
package com.miravik.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.teldano.R
import com.obvodor.ext.util.loadWithListener
import com.google.android.material.imageview.ShapeableImageView

class PlaceholderImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val placeholderView: ImageView
    private val contentImageView: ShapeableImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_placeholder_image, this, true)
        placeholderView = findViewById(R.id.iv_placeholder)
        contentImageView = findViewById(R.id.iv_content)

        attrs?.let { a: AttributeSet ->
            val ta = context.obtainStyledAttributes(a, R.styleable.PlaceholderImageView)
            // A missing attribute defaults to 1, and any value besides 0 or 2 also ends up as
            // CENTER_CROP.
            val scaleType = ta.getInt(R.styleable.PlaceholderImageView_contentScaleType, 1)
            contentImageView.scaleType = when (scaleType) {
                0 -> ImageView.ScaleType.FIT_CENTER
                2 -> ImageView.ScaleType.CENTER_INSIDE
                1 -> ImageView.ScaleType.CENTER_CROP
                else -> ImageView.ScaleType.CENTER_CROP
            }

            // Without the attribute the layout's own corner shape is left as it is; getDimension
            // already returns pixels.
            if (ta.hasValue(R.styleable.PlaceholderImageView_cornerRadius)) {
                val radiusPx = ta.getDimension(R.styleable.PlaceholderImageView_cornerRadius, 0f)
                applyCornerRadiusPx(radiusPx)
            }
            ta.recycle()
        }
    }

    fun setPlaceholder(placeholderRes: Int) {
        placeholderView.setImageResource(placeholderRes)
    }

    fun loadImage(
        url: Any?,
        radiusDp: Int = 8,
        placeholderRes: Int? = null,
        targetWidth: Int? = null,
        targetHeight: Int? = null
    ) {
        placeholderRes?.let { placeholderView.setImageResource(it) }
        // The radius is reapplied on every load, so the 8dp default replaces any XML cornerRadius;
        // at density 2.75 that is 22px.
        applyCornerRadiusPx(radiusDp * resources.displayMetrics.density)
        placeholderView.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the content view in layout, so the listener below sees
        // its real size.
        contentImageView.visibility = View.INVISIBLE

        contentImageView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing itself on the first callback sizes the placeholder once per loadImage
                // call; each call registers a fresh listener.
                contentImageView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val imageWidth = contentImageView.width
                val imageHeight = contentImageView.height
                // Size the placeholder relative to the laid-out content area
                if (imageWidth > 0 && imageHeight > 0) {
                    val params = placeholderView.layoutParams
                    // Example: a 300x600 content area gives a 100x100 placeholder; integer
                    // division drops any remainder, and a zero dimension skips resizing.
                    params.width = imageWidth / 3
                    params.height = imageHeight / 6
                    placeholderView.layoutParams = params
                }
            }
        })

        contentImageView.loadWithListener(
            url = url,
            width = targetWidth,
            height = targetHeight,
            onSuccess = {
                placeholderView.visibility = View.INVISIBLE
                contentImageView.visibility = View.VISIBLE
            },
            onError = {
                placeholderView.visibility = View.VISIBLE
                contentImageView.visibility = View.INVISIBLE
            }
        )
    }

    private fun applyCornerRadiusPx(radiusPx: Float) {
        // Negative radii clamp to 0, and toBuilder keeps the model's other shape settings while
        // all four corners get the new size.
        val r = radiusPx.coerceAtLeast(0f)
        contentImageView.shapeAppearanceModel =
            contentImageView.shapeAppearanceModel
                .toBuilder()
                .setAllCornerSizes(r)
                .build()
    }
}
