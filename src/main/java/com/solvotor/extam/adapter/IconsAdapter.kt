/*
 * Shows category icons and highlights each entry whose status is true with its own colour,
 * reporting taps through an optional callback. A true status fills the background with the parsed
 * colorCode, and a false status uses colorBG. Callers register the tap handler with
 * setOnItemClick, or with setOnItemClickListener from Java.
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

class IconsAdapter(
    private val context: Context,
    private val iconsArrayList: ArrayList<CategoriesAllDataModel>
) : RecyclerView.Adapter<IconsAdapter.ViewHolder>() {

    /**
     * The setter is renamed so its JVM signature does not clash with the explicit setOnItemClick.
     */
    @set:JvmName("setOnItemClickListener")

    var onItemClick: ((CategoriesAllDataModel) -> Unit)? = null

    fun setOnItemClick(listener: ((CategoriesAllDataModel) -> Unit)) { onItemClick = listener }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.custom_icon_layout, viewGroup, false)
        )
    }

    override fun getItemCount(): Int {
        return iconsArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Marking the holder non-recyclable keeps it out of RecyclerView's reuse pool. Rows
        // therefore do not pick up a background set for another item, at the cost of inflating
        // more views.
        viewHolder.setIsRecyclable(false)

        // icon must hold a drawable resource id, because the !! throws NullPointerException when
        // it is null.
        viewHolder.ivMain.setImageResource(iconsArrayList[position].icon!!)

        // colorCode must be non-null and in a form Color.parseColor accepts, such as "#FF5722" or
        // "#80FF5722". Otherwise the bind throws.
        if (iconsArrayList[position].status) {
            viewHolder.layoutOuter.setBackgroundColor(
                Color.parseColor(
                    iconsArrayList[position].colorCode!!
                )
            )
        } else {
            viewHolder.layoutOuter.background =
                ContextCompat.getDrawable(context, R.color.colorBG)
        }

        // A tap hands the whole data item to the callback, so the listener can read its status and
        // colour directly.
        viewHolder.itemView.setOnClickListener {
            onItemClick?.invoke(iconsArrayList[position])
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layoutOuter: ConstraintLayout = view.findViewById(R.id.layoutOuter)
        val ivMain: ImageView = view.findViewById(R.id.ivMain)
    }

}
