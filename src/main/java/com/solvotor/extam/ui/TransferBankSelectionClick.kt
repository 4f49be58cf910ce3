/*
 * Handles a pick in the transfer screen's bank dialog: the chosen name goes into etBank, its id
 * into bankId, and the dialog is dismissed.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class TransferBankSelectionClick(private val activity: CreateUpdateTransferPaymentActivity) :
	Function1<CategoriesAllDataModel, Unit> {

	override fun invoke(it: CategoriesAllDataModel) {
		activity.findViewById<TextInputEditText>(R.id.etBank)
			.setText(Editable.Factory.getInstance().newEditable(it.name))
		activity.bankId = it.id
		activity.bankDialog.dismiss()
	}
}
