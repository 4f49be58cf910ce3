package com.solvotor.extam.fragment

import com.solvotor.extam.data.VendorDataList

/**
 * Orders vendors by name, with null names sorting before others.
 */
class VendorNameComparator : Comparator<VendorDataList> {
    override fun compare(first: VendorDataList, second: VendorDataList): Int {
        // compareValues puts a null name before any non-null name.
        // Compares case-sensitively, so "Zeta" sorts before "alpha".
        return compareValues(first.vendorName, second.vendorName)
    }
}
