package com.solvotor.extam.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import com.solvotor.extam.R
import com.solvotor.extam.data.ChartList

/**
 * This is a donut chart. Each entry's graphValue is a sweep in degrees and its color is a resource
 * ID, and both must be non-null.
 */
class GraphView(context: Context, private var chartArrayList: ArrayList<ChartList>, width: Int) : View(context) {

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The bounding box runs from 2w to 8w horizontally and 0 to 6w vertically, a 6w square. With
     * w=10 that is 20..80 by 0..60.
     */
    private var rectF = RectF(
        2 * width.toFloat(),
        0f,
        10 * width.toFloat() - 2 * width.toFloat(),
        6 * width.toFloat()
    )
    private var temp = 0f

    // this method is to draw graphView.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The running start angle must be reset on each draw, or slices would drift on every
        // redraw.
        temp = 0f
        for (i in 0 until chartArrayList.size) {
            // it is very important to check condition if its our first part or not.
            if (i == 0) {
                // if it is our first index then simply draw that part.
                paint.setColor(ContextCompat.getColor(context, chartArrayList.get(i).color!!))
                canvas.drawArc(rectF, 0f, chartArrayList.get(i).graphValue!!, true, paint)
            } else {
                // if its not the first index then we will get sum of all arc angles.
                temp = temp + chartArrayList.get(i - 1).graphValue!!
                paint.setColor(ContextCompat.getColor(context, chartArrayList.get(i).color!!))
                canvas.drawArc(rectF, temp, chartArrayList.get(i).graphValue!!, true, paint)
            }
        }
        // after drawing we will simply draw an inner circle in the background colour.
        paint.setColor(ContextCompat.getColor(context, R.color.colorBG))
        // The centre hole is drawn at the view's centre with radius width/4, which is separate
        // from the arc box that is based on the constructor width.
        canvas.drawCircle(
            (width / 2).toFloat(),
            height / 2.toFloat(),
            width / 4.toFloat(),
            paint
        )
    }
}
