/*
 * Orders customers alphabetically by customerName, ignoring case by lowercasing in the default
 * locale; a null name throws NullPointerException.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.data.CustomerDataList
import java.util.Comparator
import java.util.Locale

class ProjectCustomerNameComparator : Comparator<CustomerDataList> {
    override fun compare(o1: CustomerDataList, o2: CustomerDataList): Int {
        return compareValues(
            o1.customerName!!.lowercase(Locale.getDefault()),
            o2.customerName!!.lowercase(Locale.getDefault())
        )

    }
}
