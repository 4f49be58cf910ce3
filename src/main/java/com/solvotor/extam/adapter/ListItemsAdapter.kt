/*
 * Displays a list of CategoriesAllDataModel items, laid out according to the type string given at
 * construction, and can narrow the list by a case-insensitive name search. The full list and the
 * currently shown subset are kept separately. getFilter computes the subset off the main thread,
 * and publishResults swaps it in and redraws. Taps hand the tapped item to onItemClick.
 */
package com.solvotor.extam.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.bumptech.glide.Glide

class ListItemsAdapter(
    private val context: Context,
    list: ArrayList<CategoriesAllDataModel>,
    private val type: String
) : RecyclerView.Adapter<ListItemsAdapter.ViewHolder>(), Filterable {
    /**
     * list keeps every item for filtering, while listFiltered is what the RecyclerView shows. The
     * init block at the end sets both to the constructor list.
     */
    private val list: List<CategoriesAllDataModel>
    private var listFiltered: List<CategoriesAllDataModel>
    /**
     * The JVM setter is renamed because the default name would clash with setOnItemClick below,
     * which has the same JVM signature.
     */
    @set:JvmName("setOnItemClickListener")
    var onItemClick: ((CategoriesAllDataModel) -> Unit)? = null
    fun setOnItemClick(listener: ((CategoriesAllDataModel) -> Unit)) { onItemClick = listener }
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.custom_list_items_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listFiltered.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTitle.text = listFiltered[position].name
        // These four types draw a white-tinted drawable icon with 16-pixel padding on the item's
        // colorCode background.
        if (type == "Categories" || type == "Transaction" || type == "Invoice" || type == "Bank") {
            viewHolder.ivLogo.setPadding(16, 16, 16, 16)
            viewHolder.ivLogo.setColorFilter(
                ContextCompat.getColor(context, R.color.white),
                PorterDuff.Mode.SRC_IN
            )
            // colorCode goes through Color.parseColor, which throws IllegalArgumentException on
            // text it cannot read as a color.
            if (listFiltered[position].colorCode?.isNotEmpty() == true) {
                viewHolder.ivLogo.setBackgroundColor(Color.parseColor(listFiltered[position].colorCode))
            }
            if (listFiltered[position].iconName?.isNotEmpty() == true) {
                // Icon names of three characters or fewer are skipped. A longer name must match an
                // existing drawable, since getIdentifier returns 0 when none is found.
                if (listFiltered[position].iconName!!.length > 3) {
                    // Icon names map to drawable resources of the app package
                    @SuppressLint("DiscouragedApi") val id = context.resources
                        .getIdentifier(
                            "@drawable/" + listFiltered[position].iconName,
                            null,
                            context.packageName
                        )
                    val drawable = context.resources.getDrawable(id)
                    viewHolder.ivLogo.setImageDrawable(drawable)
                }
            }
            // A selected "Transaction" item shows a white check mark in place of its category
            // icon.
            if (type == "Transaction") {
                if (listFiltered[position].isSelected) {
                    viewHolder.ivLogo.imageTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.ivLogo.setImageResource(R.drawable.ic_check)
                }
            }
            if (type == "ChooseMember") {
                if (listFiltered[position].isSelected) {
                    viewHolder.ivLogo.imageTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(
                            context,
                            R.color.white
                        )
                    )
                    viewHolder.ivLogo.setImageResource(R.drawable.ic_check)
                }
            }
        } else if (type == "ChooseMember") {
            if (listFiltered[position].isSelected) {
                viewHolder.ivLogo.setPadding(16, 16, 16, 16)
                viewHolder.ivLogo.setImageResource(R.drawable.ic_check)
            } else {
                viewHolder.ivLogo.setPadding(0, 0, 0, 0)
                Glide.with(this.context).load(listFiltered[position].imageUrl)
                    .into(viewHolder.ivLogo)
            }
        } else if (type == "Employee") {
            // An employee without a name falls back to the mobile number, so employeeDataList must
            // be non-null in that case.
            if (listFiltered[position].name.isNullOrEmpty()) {
                viewHolder.tvTitle.text = listFiltered[position].employeeDataList!!.mobileNo
            } else {
                viewHolder.tvTitle.text = listFiltered[position].name
            }
            Glide.with(context).load(listFiltered[position].imageUrl).into(viewHolder.ivLogo)
        } else {
            Glide.with(context).load(listFiltered[position].imageUrl).into(viewHolder.ivLogo)
        }
        // A first row whose name contains "All" (case-sensitive) gets the white project icon,
        // overriding whatever the type branch set. The first item's name must be non-null.
        if (position == 0) {
            if (listFiltered[0].name!!.contains("All")) {
                viewHolder.ivLogo.setPadding(16, 16, 16, 16)
                viewHolder.ivLogo.setColorFilter(
                    ContextCompat.getColor(context, R.color.white),
                    PorterDuff.Mode.SRC_IN
                )
                val drawable = context.resources.getDrawable(R.drawable.ic_project)
                viewHolder.ivLogo.setImageDrawable(drawable)
            }
        }
        // The item is read from listFiltered at the position captured during this bind.
        viewHolder.itemView.setOnClickListener { v: View? ->
            onItemClick?.invoke(
                listFiltered[position]
            )
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this on a worker thread, so it only reads list and builds a new result.
             * An empty query returns the full list. Otherwise names are matched as lowercase
             * substrings, so "ca" keeps both "Car" and "Local". A null query becomes the text
             * "null" via Kotlin's nullable toString.
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val charString = charSequence.toString()
                val filtered = if (charString.isEmpty()) {
                    list
                } else {
                    val filteredList: MutableList<CategoriesAllDataModel> = ArrayList()
                    for (row in list) {
                        if (row.name!!.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                // listFiltered is set only by publishResults on the main thread.
                filterResults.values = filtered
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                // The result replaces listFiltered on the main thread, and notifyDataSetChanged
                // rebinds every visible row.
                listFiltered = filterResults!!.values as MutableList<CategoriesAllDataModel>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Holds the row's title and icon views, looked up once per inflated row.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView
        val ivLogo: ImageView

        init {
            tvTitle = itemView.findViewById(R.id.tvTitle)
            ivLogo = itemView.findViewById(R.id.ivLogo)
        }
    }

    /**
     * Runs after the property initializers above, so listFiltered starts with the same list and no
     * filter applied.
     */
    init {
        this.list = list
        listFiltered = list
    }
}
