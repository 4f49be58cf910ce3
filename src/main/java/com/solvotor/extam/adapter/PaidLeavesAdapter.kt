/*
 * Lists paid-leave totals, one row per summary entry, showing its entityText and paidLeaveDays.
 * When the type given at construction is exactly "Employee", tapping a row checks the network
 * through Utils. If the device is online, the tap opens EmployeeLeavesReportFragment for the
 * entry's entityId; otherwise it shows a no-internet toast. For any other type, taps do nothing.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.LeaveSummaryData
import com.solvotor.extam.fragment.EmployeeLeavesReportFragment
import com.solvotor.extam.utils.Utils

class PaidLeavesAdapter (
    private var context : Context,
    private var leaveSummaryData : LeaveSummaryData,
    private var type: String,

) : RecyclerView.Adapter<PaidLeavesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.custom_paid_leaves_layout, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, so the !! dereferences during binding are not reached
        // without a list.
        return if(leaveSummaryData.leaveSummaryDataList == null) 0
        else  leaveSummaryData.leaveSummaryDataList!!.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // Marking the holder non-recyclable keeps RecyclerView from reusing this row's views for
        // other positions while it is bound.
        viewHolder.setIsRecyclable(false)
        viewHolder.tvTitle.text = leaveSummaryData.leaveSummaryDataList!![position].entityText
        viewHolder.tvValue.text = leaveSummaryData.leaveSummaryDataList!![position].paidLeaveDays.toString()

        viewHolder.itemView.setOnClickListener {
            // The comparison is exact and case-sensitive, so only the literal "Employee" makes
            // rows open a report.
            if (type == "Employee"){
                val utils = Utils()
                if (utils.verifyAvailableNetwork(context)) {
                    val fragment = EmployeeLeavesReportFragment()
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    // entityId is force-unwrapped, so tapping an entry whose id is null throws
                    // instead of opening the report.
                    bundle.putInt("EmployeeId", leaveSummaryData.leaveSummaryDataList!![position].entityId!!)
                    fragment.arguments = bundle
                    // Replacing frameLayout and adding the transaction to the back stack lets Back
                    // return to this summary list.
                    fragmentTransaction.replace(R.id.frameLayout, fragment).addToBackStack(null).commit()
                } else {
                    Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvValue: TextView = view.findViewById(R.id.tvValue)
        val bottomLine: View = view.findViewById(R.id.bottomLine)
    }
}
