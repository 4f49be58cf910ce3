/*
 * Handles a pick in the task screen's project dialog: it shows the name, stores the id, resets the
 * member choice and closes the dialog.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class TaskProjectSelectionClick(private val activity: CreateUpdateTaskActivity) :
	Function1<CategoriesAllDataModel, Unit> {

	override fun invoke(it: CategoriesAllDataModel) {
		activity.findViewById<TextInputEditText>(R.id.etProject)
			.setText(Editable.Factory.getInstance().newEditable(it.name))
		activity.projectId = it.id
		activity.memberList = null
		// Member state is cleared before createMemberDialog, so no earlier project's member stays
		// selected.
		activity.findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
		activity.createMemberDialog()
		activity.projectDialog.dismiss()
	}
}
