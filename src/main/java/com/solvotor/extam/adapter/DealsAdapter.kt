/*
 * Shows a list of strings, one per row, each trimmed before display.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R

import java.util.ArrayList

class DealsAdapter( activity: FragmentActivity, private var stringArrayList : ArrayList<String>) :
    RecyclerView.Adapter<DealsAdapter.ViewHolder>() {

    /**
     * Holds the activity passed in, which is used only to inflate rows.
     */
    private var context: Context

    init {
        this.context = activity
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDeals: TextView = view.findViewById(R.id.tvDeals)

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_deals, viewGroup, false))
    }

    override fun getItemCount(): Int {
        return stringArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Leading and trailing whitespace is removed, so "  10% off " shows as "10% off".
        viewHolder.tvDeals.text = stringArrayList[position].trim()

    }

}
