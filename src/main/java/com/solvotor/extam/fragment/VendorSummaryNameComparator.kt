/*
 * Orders vendors alphabetically by vendorName, ignoring case through default-locale lowercasing; a
 * null name throws NullPointerException.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.data.VendorDataList
import java.util.Comparator
import java.util.Locale

class VendorSummaryNameComparator : Comparator<VendorDataList> {
    override fun compare(o1: VendorDataList, o2: VendorDataList): Int {
        return compareValues(
            o1.vendorName!!.lowercase(Locale.getDefault()),
            o2.vendorName!!.lowercase(Locale.getDefault())
        )
    }
}
