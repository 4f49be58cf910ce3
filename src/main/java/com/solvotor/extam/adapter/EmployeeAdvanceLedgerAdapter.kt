/*
 * Shows an employee's advance ledger as rows of date, entry number, advance, deduction and
 * remaining balance, and opens a salary details screen when a row is tapped. Rows come from the
 * list inside the EmployeeAdvanceLedgerData passed in. A tap first checks connectivity. It then
 * builds arguments from the row and from the employee id held in EmployeesAdvanceLedgerFragment,
 * and swaps SalaryDetailsFragment into frameLayout with the ledger kept on the back stack.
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
import com.solvotor.extam.data.EmployeeAdvanceLedgerData
import com.solvotor.extam.fragment.EmployeesAdvanceLedgerFragment
import com.solvotor.extam.fragment.SalaryDetailsFragment
import com.solvotor.extam.utils.Utils

class EmployeeAdvanceLedgerAdapter(
    private var context: Context,
    private var employeeAdvanceLedgerData: EmployeeAdvanceLedgerData
) :
    RecyclerView.Adapter<EmployeeAdvanceLedgerAdapter.ViewHolder>() {

    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        val tvDate: TextView = itemview.findViewById(R.id.tvDate)
        val tvDesc: TextView = itemview.findViewById(R.id.tvDesc)
        val tvAdvance: TextView = itemview.findViewById(R.id.tvAdvance)
        val tvDeducation: TextView = itemview.findViewById(R.id.tvDeducation)
        val tvRemaining: TextView = itemview.findViewById(R.id.tvRemaining)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.custom_employee_advance_layout, parent, false)
        )
    }

    override fun getItemCount(): Int {

        // A null list yields zero rows, so onBindViewHolder is never called without a list, which
        // is why it can dereference the list with !!.
        return employeeAdvanceLedgerData.employeeAdvanceLedgerDataList?.size ?: 0

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Disabling recycling keeps RecyclerView from reusing this holder for another position, so
        // the position captured by the click listener below stays tied to the row shown.
        holder.setIsRecyclable(false)
        holder.tvDate.text =
            Utils().getShortDate(
                employeeAdvanceLedgerData
                    .employeeAdvanceLedgerDataList!![position].entityDate.toString()
            )
        holder.tvDesc.text =
            employeeAdvanceLedgerData.employeeAdvanceLedgerDataList!![position].entityNo
        holder.tvAdvance.text =
            employeeAdvanceLedgerData.employeeAdvanceLedgerDataList!![position].advance.toString()
        holder.tvDeducation.text =
            employeeAdvanceLedgerData.employeeAdvanceLedgerDataList!![position].deducation.toString()
        holder.tvRemaining.text =
            employeeAdvanceLedgerData.employeeAdvanceLedgerDataList!![position].entityRemaining.toString()

        holder.itemView.setOnClickListener {
            // Navigation happens only when a network is available; otherwise a short toast is
            // shown and the screen stays as it is.
            if (Utils().verifyAvailableNetwork(context)) {
                val salaryDetailsFragment = SalaryDetailsFragment()
                val fragmentTransaction =
                    (context as FragmentActivity).supportFragmentManager.beginTransaction()
                val bundle = Bundle()

                // Only the exact type "Advance" sets AdvancePay to true; any other value,
                // including null, sends false.
                if (employeeAdvanceLedgerData.employeeAdvanceLedgerDataList!![position].entityType == "Advance") {
                    bundle.putBoolean("AdvancePay", true)
                }else{
                    bundle.putBoolean("AdvancePay", false)
                }
                // A null entityId throws here when the row is tapped. EmployeeId is read from
                // EmployeesAdvanceLedgerFragment at tap time, not at bind time.
                bundle.putInt("SalaryId", employeeAdvanceLedgerData.employeeAdvanceLedgerDataList!![position].entityId!!)
                bundle.putInt("EmployeeId", EmployeesAdvanceLedgerFragment.employeeId)
                salaryDetailsFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, salaryDetailsFragment)
                // Adding to the back stack lets Back return to this ledger list.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

}
