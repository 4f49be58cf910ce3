/*
 * Supplies the employee profile pages to a ViewPager2 from the given fragment. Each position maps
 * to a new profile fragment, created each time the pager asks for one.
 */
package com.solvotor.extam.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.solvotor.extam.fragment.EmployeeProfileBankFragment
import com.solvotor.extam.fragment.EmployeeProfileBasicFragment
import com.solvotor.extam.fragment.EmployeeProfileDocumentsFragment
import com.solvotor.extam.fragment.EmployeeProfilePayrollFragment
import com.solvotor.extam.fragment.EmployeeProfilePersonalFragment
import com.solvotor.extam.fragment.EmployeeProfileSalaryFragment

class EmployeeAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        // Pages 0 to 4 are basic, personal, salary, documents and bank, in that order.
        return 5
    }

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> EmployeeProfileBasicFragment()
            1 -> EmployeeProfilePersonalFragment()
            2 -> EmployeeProfileSalaryFragment()
            3 -> EmployeeProfileDocumentsFragment()
            4 -> EmployeeProfileBankFragment()
            5 -> EmployeeProfilePayrollFragment()

            else -> EmployeeProfileBasicFragment()
        }
    }
}
