/*
 * Sorts customer entries by customerName; compareValues places null names before non-null ones.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.CustomerDataList

class CustomerNameComparator : Comparator<CustomerDataList> {
    override fun compare(sd1: CustomerDataList, sd2: CustomerDataList) = compareValues(sd1.customerName, sd2.customerName)
}
