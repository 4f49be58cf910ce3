/*
 * Matches vendors whose name is null or empty; a name of only spaces does not match.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.data.VendorDataList

object VendorNameFilter : (VendorDataList) -> Boolean {
    override fun invoke(it: VendorDataList): Boolean {
        return it.vendorName == null || it.vendorName!!.isEmpty()
    }

}
