/*
 * Applies a picked vendor to the payment screen: its name goes into the vendor field, the name and
 * id are stored on the activity, and the vendor dialog is closed.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class VendorSelectHandler(private val activity: CreateUpdateVendorPaymentActivity) : Function1<CategoriesAllDataModel, Unit> {
    override fun invoke(p1: CategoriesAllDataModel) {
        // Showing the delete and save-draft menu items needs the options menu to exist already,
        // because both items are dereferenced with !!.
        activity.actionType = 0
        activity.actionDelete!!.isVisible = true
        activity.actionSaveDraft!!.isVisible = true
        activity.findViewById<TextInputEditText>(R.id.etVendor).setText(Editable.Factory.getInstance().newEditable(p1.name))
        activity.vendorName = p1.name
        activity.vendorId = p1.id
        activity.vendorDialog.dismiss()
    }

}
