// Stand-in for PhotoView (com.github.chrisbanes.photoview, served by no registry): an image view
// that shows the whole picture centred; a double tap zooms it 2x around the tapped point and back.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var zoomed = false
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomed = !zoomed
            if (zoomed) {
                val base = Matrix(imageMatrix)
                base.postScale(2f, 2f, e.x, e.y)
                scaleType = ScaleType.MATRIX
                imageMatrix = base
            } else {
                scaleType = ScaleType.FIT_CENTER
            }
            return true
        }
    })

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event) || super.onTouchEvent(event)
}
