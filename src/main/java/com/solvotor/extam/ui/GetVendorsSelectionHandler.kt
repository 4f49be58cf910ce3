/*
 * Handles a vendor chosen on the expense screen: the name fills etVendorName and
 * activity.vendorName, the id goes to vendorId, and vendorDialog is dismissed last.
 */
package com.solvotor.extam.ui

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

class GetVendorsSelectionHandler(private val activity: CreateUpdateExpenseActivity) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(vendorList: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etVendorName).text = Editable.Factory.getInstance().newEditable(vendorList.name)
        activity.vendorName = vendorList.name
        activity.vendorId = vendorList.id
        activity.vendorDialog.dismiss()
    }
}
