/*
 * Handles a pick in the transfer screen's member dialog: it shows the name in etMember, stores its
 * id as memberId and dismisses the dialog.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class TransferMemberSelectionClick(private val activity: CreateUpdateTransferPaymentActivity) :
	Function1<CategoriesAllDataModel, Unit> {

	override fun invoke(it: CategoriesAllDataModel) {
		activity.findViewById<TextInputEditText>(R.id.etMember)
			.setText(Editable.Factory.getInstance().newEditable(it.name))
		activity.memberId = it.id
		activity.memberDialog.dismiss()
	}
}
