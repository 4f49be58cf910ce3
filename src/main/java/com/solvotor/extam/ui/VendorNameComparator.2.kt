package com.solvotor.extam.ui

import com.solvotor.extam.data.VendorDataList

/**
 * Orders vendors by name, with null names sorting first.
 */
private class VendorNameComparator : Comparator<VendorDataList> {
    override fun compare(p1: VendorDataList, p2: VendorDataList): Int {
        return compareValues(p1.vendorName, p2.vendorName)
    }

}
