/*
 * Applies a picked bank entry to the payment screen: its name goes into the bank field, its id
 * becomes bankId, and the dialog is closed.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class BankSelectHandler(private val activity: CreateUpdateVendorPaymentActivity) : Function1<CategoriesAllDataModel, Unit> {
    override fun invoke(p1: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etBank).setText(Editable.Factory.getInstance().newEditable(p1.name))
        activity.bankId = p1.id
        // userId takes the entry's position field here, while the project handler reloads it from
        // the saved USER_ID preference.
        activity.userId = p1.position
        activity.bankDialog.dismiss()
    }

}
