/*
 * On each resume, loads the salaries of the employee whose id EmployeeProfileDetailsFragment
 * holds. They appear in a list, or a no-salary text replaces the list when the request fails.
 */
package com.solvotor.extam.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.SalariesAdapter
import com.solvotor.extam.data.SalaryData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.google.gson.Gson

/**
 * The Payroll page of an employee profile: the salaries and advances paid to the employee.
 * (EmployeeAdapter counts five pages, so this sixth one is not reached yet.)
 */
class EmployeeProfilePayrollFragment : Fragment() {

    private val apiController = VolleyController(VolleyRequestService())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_employee_profile_payroll, container, false)

    override fun onResume() {
        super.onResume()
        val url = "Salaries/GetSalaries/?accountId=" + MainActivity.mainAccountId +
                "&employeeId=" + EmployeeProfileDetailsFragment.employeeId
        // The answer is ignored once the view is gone, so a reply that arrives after leaving does
        // nothing.
        apiController.get(url, requireActivity()) { result ->
            val view = view ?: return@get
            val found = result != null && result.optBoolean("IsSuccess")
            val list = view.findViewById<RecyclerView>(R.id.recyclerViewSalary)
            // The layout manager and adapter are set only on success. A failure hides the list and
            // shows tvNoSalary, keeping any earlier adapter.
            if (found) {
                list.layoutManager = LinearLayoutManager(requireActivity())
                // The whole reply is parsed as SalaryData and handed to the adapter.
                list.adapter = SalariesAdapter(requireActivity(), Gson().fromJson(result.toString(), SalaryData::class.java))
            }
            list.visibility = if (found) View.VISIBLE else View.GONE
            view.findViewById<TextView>(R.id.tvNoSalary).visibility = if (found) View.GONE else View.VISIBLE
        }
    }
}
