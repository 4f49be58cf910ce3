/*
 * Handles a pick from the member dialog: the name goes into the member field and the id into
 * userId, then the dialog closes. A later bank pick can overwrite both through its own member
 * lookup.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.google.android.material.textfield.TextInputEditText

internal class CreateUpdatePaymentReceiveMemberSelectedAction(
    private val activity: CreateUpdatePaymentReceiveActivity
) : (com.solvotor.extam.data.CategoriesAllDataModel) -> Unit {
    override fun invoke(it: com.solvotor.extam.data.CategoriesAllDataModel) {
        with(activity) {
            findViewById<TextInputEditText>(R.id.etMember).setText(
                Editable.Factory.getInstance().newEditable(it.name)
            )
            userId = it.id
            memberDialog.dismiss()
        }
    }
}
