/*
 * Shows salary records as rows reading "<symbol><netPay> salary paid to <name>", or "advance given
 * to" for advance salaries, with a formatted salary date and the employee thumbnail. Tapping a row
 * raises the static PayrollFragment.startTime flag, then replaces the content of R.id.frameLayout
 * with a SalaryDetailsFragment. That fragment's arguments carry the advance flag, salary id and
 * employee id, and the swap is added to the back stack. The context must be a FragmentActivity
 * hosting that container, and each record needs an employee and non-null ids.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.SalaryData
import com.solvotor.extam.fragment.PayrollFragment
import com.solvotor.extam.fragment.SalaryDetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide

class SalariesAdapter(
    val context: Context,
    private val salaryData: SalaryData
) :
    RecyclerView.Adapter<SalariesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context)
                .inflate(R.layout.custom_salary_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list yields zero rows, which keeps the forced list reads in onBindViewHolder from
        // running.
        return if (salaryData.salaryDataList == null) 0 else salaryData.salaryDataList!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // For example, an advance record with netPay 1500 reads "<symbol>1500 advance given to
        // <name>", while a regular record reads "<symbol>1500 salary paid to <name>".
        if (salaryData.salaryDataList!![position].isAdvanceSalary)
            holder.tvTitle.text = MainActivity.currencySymbol + "${salaryData.salaryDataList!![position].netPay}" + " advance given to " + salaryData.salaryDataList!![position].employee!!.name
        else
            holder.tvTitle.text = MainActivity.currencySymbol + "${salaryData.salaryDataList!![position].netPay}" + " salary paid to " + salaryData.salaryDataList!![position].employee!!.name
        holder.tvDateTime.text =
            Utils().getDate("${salaryData.salaryDataList!![position].salaryDate}")

        Glide.with(context)
            .load(salaryData.salaryDataList!![position].employee!!.thumbImageUrl)
            .into(holder.ivLogo)

        // The listener captures the bound position and record list, and runs the navigation below
        // only when tapped.
        holder.itemView.setOnClickListener {

            // The shared static flag is raised before the details screen is opened.
            PayrollFragment.startTime = true
            val salaryDetailsFragment: Fragment = SalaryDetailsFragment()
            // This cast throws ClassCastException if the adapter was built with a context that is
            // not a FragmentActivity.
            val fragmentManager: FragmentManager =
                (context as FragmentActivity).supportFragmentManager
            val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
            val bundle = Bundle()
            // AdvancePay mirrors isAdvanceSalary, so the details screen gets the same mode the row
            // text showed.
            if (salaryData.salaryDataList!![position].isAdvanceSalary)
                bundle.putBoolean("AdvancePay", true)
            else
                bundle.putBoolean("AdvancePay", false)
            // Both ids are forced with !!, so a record missing either one throws on tap.
            bundle.putInt("SalaryId", salaryData.salaryDataList!![position].salaryId!!)
            bundle.putInt("EmployeeId", salaryData.salaryDataList!![position].employeeId!!)
            salaryDetailsFragment.arguments = bundle
            // addToBackStack(null) lets the back button return to the salary list.
            fragmentTransaction.replace(R.id.frameLayout, salaryDetailsFragment).addToBackStack(null)
            fragmentTransaction.commit()
        }

    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivLogo: ImageView = itemView.findViewById(R.id.ivLogo)
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvDateTime: TextView = itemView.findViewById(R.id.tvDateTime)

    }
}
