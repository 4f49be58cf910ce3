/*
 * Click handler for the task screen's member picker: it toggles one member's selection and keeps
 * the OK button and member field in step with whether anything is selected.
 */
package com.solvotor.extam.ui

import android.view.View
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class TaskMemberSelectionClick(private val activity: CreateUpdateTaskActivity) :
	Function1<CategoriesAllDataModel, Unit> {

	override fun invoke(it: CategoriesAllDataModel) {
		// it.position must be a valid index into memberArrayList.
		activity.memberArrayList[it.position].isSelected = !activity.memberArrayList[it.position].isSelected
		activity.memberAdapter!!.notifyDataSetChanged()
		if (activity.memberArrayList.any { member -> member.isSelected }) {
			activity.btnOK!!.visibility = View.VISIBLE
		} else {
			activity.btnOK!!.visibility = View.GONE
			activity.findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
		}
	}
}
