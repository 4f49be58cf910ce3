package com.solvotor.extam.ui

import com.solvotor.extam.data.VendorDataList

/**
 * Predicate that is true when a vendor entry has a null or empty name.
 */
internal object VendorNameEmptyFilter : Function1<VendorDataList, Boolean> {
    override fun invoke(p1: VendorDataList) = p1.vendorName.isNullOrEmpty()
}
