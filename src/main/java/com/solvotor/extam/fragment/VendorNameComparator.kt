package com.solvotor.extam.fragment

import com.solvotor.extam.data.VendorDataList

class VendorNameComparator : Comparator<VendorDataList> {
    override fun compare(first: VendorDataList, second: VendorDataList): Int {
        // compareValues puts a null name before any non-null name.
        return compareValues(first.vendorName, second.vendorName)
    }
}
