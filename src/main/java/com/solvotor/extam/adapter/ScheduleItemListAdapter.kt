/*
 * Lists schedule entries read-only, each row with a formatted date, the amount and a "Notified"
 * label for entries already notified. Tapping a notified entry that has a notifiedDate shows a
 * short toast. The toast joins the date and time, both formatted by Utils from that one string.
 * Taps on other entries do nothing.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ScheduleItemList
import com.solvotor.extam.utils.Utils

class ScheduleItemListAdapter (
    val context: Context,
    private val scheduleArrayList: java.util.ArrayList <ScheduleItemList>
) :
    RecyclerView.Adapter<ScheduleItemListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context)
                .inflate(R.layout.custom_schedule_item_list_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return scheduleArrayList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvDate.text= Utils().getExpenseDate("${scheduleArrayList[position].scheduleDate}")
        holder.tvAmount.text="${scheduleArrayList[position].scheduleAmount}"

        // Both branches set visibility because recycled rows keep the label state of the entry
        // they showed before.
        if (scheduleArrayList[position].isNotified){

            holder.tvNotify.visibility = View.VISIBLE
            holder.tvNotify.text = "Notified"
        }
        else{

            // INVISIBLE keeps the label's space, so date and amount keep their positions whether
            // or not the label shows.
            holder.tvNotify.visibility = View.INVISIBLE
        }

        // Tapping a notified item shows when the notification was sent
        holder.itemView.setOnClickListener {

            // The entry is read at tap time through the position captured when the row was bound.
            if (scheduleArrayList[position].isNotified){

                // A null or empty notifiedDate skips the toast, so the formatters are never given
                // a missing date.
                if(!scheduleArrayList[position].notifiedDate.isNullOrEmpty()) {

                    // For example, one notifiedDate string yields "<short date>, <time>", with the
                    // first part from getShortDate and the second from getTime.
                    Toast.makeText(
                        context,
                        Utils().getShortDate("${scheduleArrayList[position].notifiedDate}") + ", " + Utils().getTime(
                            "${scheduleArrayList[position].notifiedDate}"
                        ), Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        val tvNotify: TextView = itemView.findViewById(R.id.tvNotify)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)

    }
}
