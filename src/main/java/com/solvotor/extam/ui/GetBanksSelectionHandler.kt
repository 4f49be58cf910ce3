/*
 * Callback for a bank picked in the dialog: it shows the bank name in etBank, stores the item's id
 * as bankId and its position as userId, then dismisses bankDialog.
 */
package com.solvotor.extam.ui

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

class GetBanksSelectionHandler(private val activity: CreateUpdateCreditEntriesActivity) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(bankList: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etBank).text = (Editable.Factory.getInstance().newEditable(bankList.name))
        activity.bankId = bankList.id
        activity.userId = bankList.position
        activity.bankDialog.dismiss()
    }
}
