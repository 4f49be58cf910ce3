/*
 * Shows one color swatch per CategoriesAllDataModel item, painted from its colorCode. Items whose
 * status is true also fill their outer layout with the same color. A tap reports the item to the
 * listener registered through setOnItemClick.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel

class ColorsAdapter(private val context: Context, private val colorsArrayList: ArrayList<CategoriesAllDataModel>): RecyclerView.Adapter<ColorsAdapter.ViewHolder>() {
    class ViewHolder(parent: View): RecyclerView.ViewHolder(parent) {
        val layoutOuter: ConstraintLayout = parent.findViewById(R.id.layoutOuter)
        val ivMain: ImageView = parent.findViewById(R.id.ivMain)
    }

    /**
     * Renaming the generated Java setter avoids a JVM signature clash with setOnItemClick below;
     * both paths assign the same field.
     */
    @set:JvmName("setOnItemClickListener")
    var onItemClick: ((CategoriesAllDataModel) -> Unit)? = null
    fun setOnItemClick(listener: ((CategoriesAllDataModel) -> Unit)) { onItemClick = listener }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.custom_color_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return colorsArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.setIsRecyclable(false)

        // colorCode must be non-null and in a form Color.parseColor accepts, such as "#FF0000".
        // Null throws NullPointerException, and any other format throws IllegalArgumentException.
        viewHolder.ivMain.setBackgroundColor(Color.parseColor(colorsArrayList[position].colorCode!!))

        // When status is true, the outer layout matches the swatch color; otherwise it reverts to
        // colorBG.
        if (colorsArrayList[position].status) {
            viewHolder.layoutOuter.setBackgroundColor(Color.parseColor(colorsArrayList[position].colorCode!!))
        } else {
            viewHolder.layoutOuter.background = ContextCompat.getDrawable(context, R.color.colorBG)
        }

        // The listener is nullable, so taps made before one is registered are ignored.
        viewHolder.itemView.setOnClickListener {
            onItemClick?.invoke(colorsArrayList[position])
        }
    }
}
