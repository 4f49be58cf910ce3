/*
 * Predicate that is true when a VendorDataList's vendorName is null or empty.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.data.VendorDataList

internal object VendorNameEmpty : (VendorDataList) -> Boolean {
    override fun invoke(it: VendorDataList) = it.vendorName.isNullOrEmpty()

}
