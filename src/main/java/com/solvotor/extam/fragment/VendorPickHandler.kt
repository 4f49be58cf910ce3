/*
 * Applies a vendor chosen in the picker dialog: writes its name into etVendor, stores name and id
 * on CategoryReportFragment, then dismisses vendorDialog. Requires the fragment's view to exist.
 */
package com.solvotor.extam.fragment

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

class VendorPickHandler(val fragment: CategoryReportFragment) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(it: CategoriesAllDataModel) {
        fragment.requireView().findViewById<TextInputEditText>(R.id.etVendor)
            .setText(Editable.Factory.getInstance().newEditable(it.name))
        fragment.vendorName = it.name
        fragment.vendorId = it.id
        fragment.vendorDialog.dismiss()
    }

}
