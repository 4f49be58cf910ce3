/*
 * Shows a searchable list of category names and passes the tapped category to a callback set by
 * the caller. The filter builds a case-insensitive subset of the full list in performFiltering,
 * then publishResults puts it into filteredList and redraws. Every adapter method reads
 * filteredList. A tap reaches the callback only when Utils reports a network connection; otherwise
 * a short toast is shown.
 */
package com.solvotor.extam.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesDataList
import com.solvotor.extam.utils.Utils

class CategoryAdapter(private val context: Context,private val categoriesArrayList: ArrayList<CategoriesDataList>) :
    RecyclerView.Adapter<CategoryAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object as the source, so before any filtering the adapter shows
     * every category; after that it holds whatever the last filter published.
     */
    private var filteredList: List<CategoriesDataList> = categoriesArrayList
    /**
     * The explicit JVM name stops the property's generated setter from clashing with
     * setOnItemClick below, which has the same JVM signature.
     */
    @set:JvmName("setOnItemClickListener")
    var onItemClick : ((CategoriesDataList) -> Unit)? = null
    fun setOnItemClick(listener: ((CategoriesDataList) -> Unit)) { onItemClick = listener }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val bottomView: View = view.findViewById(R.id.bottomView)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_popup_countries_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        viewHolder.tvTitle.text = filteredList[position].categoryName
        // The divider is hidden only under the last row. Both branches set it because recycled
        // holders keep the visibility of the row they showed before.
        if (position == filteredList.size-1) {
            viewHolder.bottomView.visibility = View.GONE
        } else {
            viewHolder.bottomView.visibility = View.VISIBLE
        }
        viewHolder.itemView.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                onItemClick?.invoke(filteredList[position])
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint.toString()
                // An empty query restores the full list. Otherwise both sides are lowercased, so
                // typing "fo" keeps both "Food" and "Comfort". A null categoryName throws here.
                val result: List<CategoriesDataList> = if (charString.isEmpty()) {
                    categoriesArrayList
                } else {
                    val list: MutableList<CategoriesDataList> =
                        ArrayList<CategoriesDataList>()
                    for (row in categoriesArrayList) {
                        if (row.categoryName!!.lowercase()
                                .contains(charString.lowercase())
                        ) {
                            list.add(row)
                        }
                    }
                    list
                }
                val filterResults = FilterResults()
                // The result is only handed over here; filteredList is assigned in publishResults
                // on the main thread.
                filterResults.values = result
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Runs on the main thread, so the list is replaced here rather than in
                // performFiltering. A full refresh follows because the whole set may change.
                filteredList = results!!.values as MutableList<CategoriesDataList>
                notifyDataSetChanged()
            }

        }
    }

}
