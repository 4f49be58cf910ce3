/*
 * Lets the user pinch to zoom an image between 1x and 5x about the pinch's focus point.
 */
package com.solvotor.extam.utils

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/** An ImageView the user can pinch to zoom (BillsActivity's bill); it zooms through imageMatrix once scaleType is MATRIX. */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    private val zoom = Matrix()
    private var scale = 1f

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // The new total scale is clamped, and the matrix is scaled only by the ratio to the
            // old total. From 4x with factor 1.5, the target 6 is clamped to 5, and postScale
            // applies 1.25.
            val next = (scale * d.scaleFactor).coerceIn(1f, 5f)
            zoom.postScale(next / scale, next / scale, d.focusX, d.focusY)
            scale = next
            imageMatrix = zoom
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Other scale types keep the plain ImageView behaviour. Returning true keeps the rest of
        // the gesture's events coming.
        if (scaleType != ScaleType.MATRIX) return super.onTouchEvent(event)
        detector.onTouchEvent(event)
        return true
    }
}
