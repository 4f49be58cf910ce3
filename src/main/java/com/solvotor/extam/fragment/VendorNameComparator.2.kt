package com.solvotor.extam.fragment

import com.solvotor.extam.data.VendorDataList

/**
 * Orders vendors by name, with null names sorting before others.
 */
internal class VendorNameComparator : Comparator<VendorDataList> {
    override fun compare(o1: VendorDataList, o2: VendorDataList): Int {
        // Compares case-sensitively, so "Zeta" sorts before "alpha".
        return compareValues(o1.vendorName, o2.vendorName)
    }
}
