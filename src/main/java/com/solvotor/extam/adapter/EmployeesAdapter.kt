/*
 * Lists employees with name, mobile number, designation and a thumbnail loaded through Glide, and
 * opens EmployeeProfileDetailsFragment for the tapped employee. getItemCount returns zero for a
 * null list, so the !! dereferences in onBindViewHolder only run once the list exists. A tap
 * passes the row's employeeId as the fragment's argument and replaces the frameLayout content,
 * keeping this list on the back stack.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.EmployeeData
import com.solvotor.extam.fragment.EmployeeProfileDetailsFragment
import com.bumptech.glide.Glide

class EmployeesAdapter(val context: Context, private val employeeData: EmployeeData) :
    RecyclerView.Adapter<EmployeesAdapter.ViewHolder>() {
    class ViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        var ivLogo: ImageView = itemview.findViewById(R.id.ivLogo)
        val tvTitle: TextView = itemview.findViewById(R.id.tvTitle)
        val tvMobile: TextView = itemview.findViewById(R.id.tvMobile)
        val tvDeg: TextView = itemview.findViewById(R.id.tvDeg)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.custom_employee_layout, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return employeeData.employeeDataList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.tvTitle.text = employeeData.employeeDataList!![position].name
        holder.tvMobile.text = employeeData.employeeDataList!![position].mobileNo
        holder.tvDeg.text = employeeData.employeeDataList!![position].designation
        // Glide loads the thumbnail URL asynchronously into ivLogo, so the image may appear after
        // the text fields.
        Glide.with(context)
            .load(employeeData.employeeDataList!![position].thumbImageUrl)
            .into(holder.ivLogo)

        holder.itemView.setOnClickListener {
            val employeeDetailsFragment = EmployeeProfileDetailsFragment()
            // The context given to the adapter must be a FragmentActivity, or this cast throws
            // when a row is tapped.
            val fragmentTransaction =
                (context as FragmentActivity).supportFragmentManager.beginTransaction()
            val bundle = Bundle()
            // The key here is "employeeId" in lowercase, unlike the "EmployeeId" key the ledger
            // adapter sends; a null employeeId throws on tap.
            bundle.putInt("employeeId", employeeData.employeeDataList!![position].employeeId!!)
            employeeDetailsFragment.arguments = bundle
            fragmentTransaction.replace(R.id.frameLayout, employeeDetailsFragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

}
