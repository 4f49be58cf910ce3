/*
 * Shows search results as titled groups, one row per entry in searchList.searchDataList. Each row
 * sets its title from groupBy and fills a nested vertical RecyclerView with a SearchItemsAdapter
 * built for that group. getItemCount counts groups and returns zero when the list is null.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.SearchList

class SearchAdapter(val context: Context, private val searchList: SearchList) :
    RecyclerView.Adapter<SearchAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val recyclerViewSearchList: RecyclerView = view.findViewById(R.id.recyclerViewSearchList)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.custom_search_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return searchList.searchDataList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTitle.text = searchList.searchDataList[position].groupBy
        // A fresh LinearLayoutManager and adapter are attached on every bind, so a recycled row
        // shows the current group's items and not those of the group it showed before.
        viewHolder.recyclerViewSearchList.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )

        val searchItemsAdapter = SearchItemsAdapter(context, searchList.searchDataList[position])
        viewHolder.recyclerViewSearchList.adapter = searchItemsAdapter
    }
}
