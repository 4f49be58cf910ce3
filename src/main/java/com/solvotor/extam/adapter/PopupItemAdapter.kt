/*
 * Shows a list of strings and, on a tap, hands the tapped string to the host activity's
 * selectedItem. The s value picks the activity type the context is cast to, so the context must be
 * that activity or the cast throws.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.ui.CreateUpdateExpenseActivity

class PopupItemAdapter(
    val context: Context,
    private val popupItemsArrayList: ArrayList<String>,
    val s: String
) : RecyclerView.Adapter<PopupItemAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.spinner_layout, viewGroup, false))
    }

    override fun getItemCount(): Int {
        return popupItemsArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvTitle.text = popupItemsArrayList[position]

        viewHolder.itemView.setOnClickListener {
            // Any s other than "Expense" or "Credit" makes the tap do nothing.
            if (s == "Expense") {
                (context as CreateUpdateExpenseActivity).selectedItem(popupItemsArrayList[position])
            } else if (s == "Credit") {
                (context as CreateUpdateCreditEntriesActivity).selectedItem(popupItemsArrayList[position])
            }
        }
    }
}
