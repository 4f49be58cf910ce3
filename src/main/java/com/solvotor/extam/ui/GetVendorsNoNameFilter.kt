/*
 * Predicate that is true when a vendor's vendorName is null or empty.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.VendorDataList

object GetVendorsNoNameFilter : (VendorDataList) -> Boolean {
    override fun invoke(vendorList: VendorDataList) = vendorList.vendorName.isNullOrEmpty()
}
