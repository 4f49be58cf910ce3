/*
 * Lists category strings as rows of spinner_layout, and tapping a row hands that string to
 * CreateUpdateExpenseActivity.setText.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.ui.CreateUpdateExpenseActivity

class ChooseCatAdapter(val context: Context, private val catList: ArrayList<String>): RecyclerView.Adapter<ChooseCatAdapter.ViewHolder>() {

    class ViewHolder(parent: View): RecyclerView.ViewHolder(parent) {
        val tvTitle: TextView = parent.findViewById(R.id.tvTitle)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.spinner_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return catList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTitle.text = catList[position]

        // The cast requires the adapter's context to be a CreateUpdateExpenseActivity; any other
        // context throws ClassCastException on tap.
        viewHolder.itemView.setOnClickListener {
            (context as CreateUpdateExpenseActivity).setText(catList[position])
        }
    }
}
