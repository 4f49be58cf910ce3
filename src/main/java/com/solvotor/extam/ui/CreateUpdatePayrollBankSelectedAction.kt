/*
 * Handles a pick from the payroll bank dialog: the bank name goes into the bank field and its id
 * into bankId, then the dialog closes.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.google.android.material.textfield.TextInputEditText

internal class CreateUpdatePayrollBankSelectedAction(
    private val activity: CreateUpdatePayrollActivity
) : (com.solvotor.extam.data.CategoriesAllDataModel) -> Unit {
    override fun invoke(it: com.solvotor.extam.data.CategoriesAllDataModel) {
        with(activity) {
            findViewById<TextInputEditText>(R.id.etBank).setText(
                Editable.Factory.getInstance().newEditable(it.name)
            )
            bankId = it.id
            // userId is taken from the model's position field, not from its id.
            userId = it.position
            bankDialog.dismiss()
        }
    }
}
