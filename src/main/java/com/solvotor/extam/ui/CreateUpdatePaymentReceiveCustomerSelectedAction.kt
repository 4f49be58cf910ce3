/*
 * Handles a pick from the customer dialog: the chosen name goes into the customer field and its id
 * into the activity's customerId, then the dialog closes.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.google.android.material.textfield.TextInputEditText

internal class CreateUpdatePaymentReceiveCustomerSelectedAction(
    private val activity: CreateUpdatePaymentReceiveActivity
) : (com.solvotor.extam.data.CategoriesAllDataModel) -> Unit {
    override fun invoke(it: com.solvotor.extam.data.CategoriesAllDataModel) {
        with(activity) {
            findViewById<TextInputEditText>(R.id.etCustomerName).setText(
                Editable.Factory.getInstance().newEditable(it.name)
            )
            // Only the picked model's name and id are used.
            customerId = it.id
            customerDialog.dismiss()
        }
    }
}
