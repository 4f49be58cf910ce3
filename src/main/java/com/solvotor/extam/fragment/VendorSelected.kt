/*
 * Selection callback for HistoryFragment's vendor picker: it puts the chosen name into etVendor,
 * stores its name and id on the fragment and dismisses vendorDialog; vendorId becomes the URL's
 * vendorId filter.
 */
package com.solvotor.extam.fragment

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class VendorSelected(private val fragment: HistoryFragment) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(it: CategoriesAllDataModel) {
        fragment.requireView().findViewById<TextInputEditText>(R.id.etVendor)
            .text = Editable.Factory.getInstance().newEditable(it.name)
        fragment.vendorName = it.name
        fragment.vendorId = it.id
        fragment.vendorDialog.dismiss()
    }
}
