/*
 * Sorts vendors by vendorName; compareValues places null names before non-null ones.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.VendorDataList

class VendorNameComparator : Comparator<VendorDataList> {
    override fun compare(sd1: VendorDataList, sd2: VendorDataList) = compareValues(sd1.vendorName, sd2.vendorName)
}
