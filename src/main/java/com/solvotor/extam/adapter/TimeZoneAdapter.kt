/*
 * Lists time zones in a searchable list and reports the picked one to CreateUpdateCompanyActivity.
 * Rows bind to filteredList, while getFilter builds a subset of the full list off the UI thread
 * and publishResults swaps it in and redraws. A tap passes the entry's own index field rather than
 * the row position, so the choice names the same entry whether or not the list is filtered.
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
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.TimeZoneList
import com.solvotor.extam.ui.CreateUpdateCompanyActivity
import java.util.Locale

class TimeZoneAdapter(private val context: Context, private val timeZoneArrayList: ArrayList<TimeZoneList>) :
    RecyclerView.Adapter<TimeZoneAdapter.ViewHolder>(), Filterable  {

    /**
     * Starts as the same list object as the constructor argument, not a copy, so every zone shows
     * before any filtering.
     */
    private var filteredList: MutableList<TimeZoneList> = timeZoneArrayList

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TimeZoneAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_popup_countries_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    override fun onBindViewHolder(viewHolder: TimeZoneAdapter.ViewHolder, position: Int) {
        viewHolder.tvTitle.text = filteredList[position].timeZone

        // The context must be a CreateUpdateCompanyActivity, or the cast throws on tap.
        viewHolder.itemView.setOnClickListener {
            (context as CreateUpdateCompanyActivity).timeZoneData(filteredList[position].index!!.toInt())
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                // A null constraint becomes the text "null" here, so only an empty constraint
                // brings back the full list.
                val charString = constraint.toString()
                val newList: MutableList<TimeZoneList> = if (charString.isEmpty()) {
                    timeZoneArrayList
                } else {
                    val filteredList: MutableList<TimeZoneList> = ArrayList()

                    for (timeZoneList in timeZoneArrayList) {
                        // Matches substrings without regard to case in the default locale and
                        // keeps the source order, so for example "kol" keeps "Asia/Kolkata".
                        if (timeZoneList.timeZone!!.lowercase(Locale.getDefault()).contains(charString.lowercase(Locale.getDefault()))) {
                            filteredList.add(timeZoneList)
                        }
                    }
                    filteredList
                }
                val filterResults = FilterResults()
                filterResults.values = newList
                return filterResults
            }

            @SuppressLint("NotifyDataSetChanged")
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Reassigned only here on the UI thread, so the list the rows bind to is
                // the one delivered with the results.
                filteredList = results!!.values as MutableList<TimeZoneList>
                // Any number of rows may appear or vanish between filters, so the whole list is
                // redrawn.
                notifyDataSetChanged()
            }

        }
    }
}
