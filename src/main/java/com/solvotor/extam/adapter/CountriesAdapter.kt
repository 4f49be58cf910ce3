/*
 * Lists countries with their currency names in a RecyclerView, narrows them with a substring
 * filter on country name, and reports a tap to CreateUpdateCompanyActivity. The filter builds a
 * new list off the main thread. publishResults swaps that list into filteredList and redraws every
 * row, and an empty query puts the original list back.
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
import com.solvotor.extam.data.CountriesList
import com.solvotor.extam.ui.CreateUpdateCompanyActivity
import java.util.Locale

// A near-copy of TimeZoneAdapter: the countries of the currency popup of CreateUpdateCompanyActivity.
class CountriesAdapter(private val context: Context, private val countriesArrayList: ArrayList<CountriesList>) :
    RecyclerView.Adapter<CountriesAdapter.ViewHolder>(), Filterable  {

    /**
     * Starts as the same list object as countriesArrayList, so an empty query shows every entry
     * without copying.
     */
    private var filteredList: MutableList<CountriesList> = countriesArrayList

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): CountriesAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_popup_countries_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return filteredList.size
    }

    override fun onBindViewHolder(viewHolder: CountriesAdapter.ViewHolder, position: Int) {
        // Each row reads "country (currency)" from the filtered list, so positions refer to
        // filteredList, not countriesArrayList.
        viewHolder.tvTitle.text = filteredList[position].countryName + " (" + filteredList[position].currencyName + ")"

        // The tap sends the entry's own index field, not the row position, so the activity gets
        // the same value whether or not a filter is active. The context must be a
        // CreateUpdateCompanyActivity and index must be non-null.
        viewHolder.itemView.setOnClickListener {
            (context as CreateUpdateCompanyActivity).countryData(filteredList[position].index!!.toInt())
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A null constraint becomes the string "null", not an empty query, so it matches only
             * names containing "null".
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val charString = constraint.toString()
                // An empty query hands back the original list object itself rather than a copy.
                val newList: MutableList<CountriesList> = if (charString.isEmpty()) {
                    countriesArrayList
                } else {
                    // This local list shadows the filteredList field; the field changes only in
                    // publishResults.
                    val filteredList: MutableList<CountriesList> = ArrayList()

                    for (countriesList in countriesArrayList) {
                        // Both sides are lower-cased in the default locale, so "ind" matches
                        // "India". Every countryName must be non-null at this point.
                        if (countriesList.countryName!!.lowercase(Locale.getDefault()).contains(charString.lowercase(Locale.getDefault()))) {
                            filteredList.add(countriesList)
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
                // The list built by performFiltering replaces the field outright, and
                // notifyDataSetChanged redraws all rows because the old and new lists are not
                // compared.
                filteredList = results!!.values as MutableList<CountriesList>
                notifyDataSetChanged()
            }

        }
    }
}
