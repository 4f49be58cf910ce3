/*
 * Hosts an employee's profile as a five-tab pager and shares the selected employee through
 * companion fields. onViewCreated reads the employee id from the fragment arguments into the
 * companion, where child pages such as EmployeeProfileBasicFragment read it. It then shows the
 * action bar and bottom navigation and builds the tabs. Each tab's position drives the ViewPager2
 * page.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.solvotor.extam.R
import com.solvotor.extam.adapter.EmployeeAdapter
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.UpdateEmployeeProfileActivity
import com.google.android.material.tabs.TabLayout

class EmployeeProfileDetailsFragment : Fragment() {

    private val TAG = "EmployeeProfileDetailsFragment"
    private var root: View? = null
    private var sharedPreferences: SharedPreferences? = null

    companion object {
        /**
         * Static, so the value lives as long as the process, not as long as this fragment
         * instance.
         */
        var employeeDataList: EmployeeDataList? = null
        var employeeId = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Get All views from layout.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_employee_profile_details, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get all passed value from the arguments.
        employeeId = requireArguments().getInt("employeeId")
        UpdateEmployeeProfileActivity.employeeId = 0

        // Get All user preferences using SharedPreferences.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        (requireActivity() as MainActivity).getSupportActionBar()!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        if ((requireActivity() as MainActivity).getSupportActionBar() != null) {
            (requireActivity() as MainActivity).getSupportActionBar()!!.title = resources.getString(R.string.employee_profile)
        }

        val viewPager = requireView().findViewById<ViewPager2>(R.id.viewPager)
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)

        // Create an object for the EmployeeAdapter & set data into the ViewPager.
        viewPager.adapter = EmployeeAdapter(this)
        // Swiping is disabled, so pages change only through tab selection.
        viewPager.isUserInputEnabled = false

        // Set Custom tab into the TabLayout.
        tabLayout.clearOnTabSelectedListeners()
        tabLayout.removeAllTabs()
        // Tab order fixes the page index: Basic is page 0 and Bank Info is page 4.
        tabLayout.addTab(tabLayout.newTab().setText("Basic"))
        tabLayout.addTab(tabLayout.newTab().setText("Personal"))
        tabLayout.addTab(tabLayout.newTab().setText("Salary"))
        tabLayout.addTab(tabLayout.newTab().setText("Documents"))
        tabLayout.addTab(tabLayout.newTab().setText("Bank Info"))
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE

        // Handle Tab & ViewPager item onClick events using the below method.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // The selected tab's position is used directly as the pager page index.
                viewPager.currentItem = tab?.position!!
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }
        })
    }
}
