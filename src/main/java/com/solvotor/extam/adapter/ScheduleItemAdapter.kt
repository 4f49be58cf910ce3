/*
 * Lists schedule entries as date and amount rows, with behaviour chosen by the mode string s. In
 * "Credit" mode the remove icon is shown, and both clicks call back into
 * CreateUpdateCreditEntriesActivity by position. In "Details" mode the icon is hidden and no
 * clicks are wired, while any other value leaves the row's views as inflated. The list is the
 * caller's ArrayList, so when the activity changes it through these callbacks, the adapter must be
 * told to refresh its rows.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ScheduleItemList
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.utils.Utils

class ScheduleItemAdapter (
    val context: Context,
    private val scheduleArrayList: java.util.ArrayList <ScheduleItemList>,
    // Display mode: "Credit" allows editing and removing items, "Details" is read-only
    val s:String
) :
    RecyclerView.Adapter<ScheduleItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context)
                .inflate(R.layout.custom_schedule_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return scheduleArrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvDate.text=Utils().getExpenseDate("${scheduleArrayList[position].scheduleDate}")
        // The amount is shown in its plain string form, without a currency symbol.
        holder.tvAmount.text="${scheduleArrayList[position].scheduleAmount}"

        if(s=="Credit"){

            holder.ivRemove.visibility = View.VISIBLE
            // Both handlers cast the context, so in Credit mode it must be a
            // CreateUpdateCreditEntriesActivity or the tap throws; the position passed is the one
            // captured at bind time.
            holder.ivRemove.setOnClickListener{
                (context as (CreateUpdateCreditEntriesActivity)).removeScheduleItem(position)
            }
            holder.layout.setOnClickListener {
                (context as (CreateUpdateCreditEntriesActivity)).editScheduleItem(position)
            }

        }
        else if(s=="Details"){

            // INVISIBLE, unlike GONE, keeps the icon's space in the row layout.
            holder.ivRemove.visibility = View.INVISIBLE
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivRemove: ImageView = itemView.findViewById(R.id.ivRemove)
        val layout: ConstraintLayout = itemView.findViewById(R.id.layout)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)

    }
}
