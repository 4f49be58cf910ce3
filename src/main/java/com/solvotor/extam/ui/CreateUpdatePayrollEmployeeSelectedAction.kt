/*
 * Handles a pick from the employee dialog: the name goes into the employee field, and the id and
 * the employee's user id are stored. The employee record is kept and passed to updateData before
 * the dialog closes.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.google.android.material.textfield.TextInputEditText

internal class CreateUpdatePayrollEmployeeSelectedAction(
    private val activity: CreateUpdatePayrollActivity
) : (com.solvotor.extam.data.CategoriesAllDataModel) -> Unit {
    override fun invoke(it: com.solvotor.extam.data.CategoriesAllDataModel) {
        with(activity) {
            findViewById<TextInputEditText>(R.id.etEmployee).setText(
                Editable.Factory.getInstance().newEditable(it.name)
            )
            employeeId = it.id

            // Both !! throw when the record or its userId is null, so the let below always runs
            // once this line passes.
            employeeUserId = it.employeeDataList!!.userId!!

            it.employeeDataList?.let {
                employeeDataList = it
                updateData(it)
            }
            employeeDialog.dismiss()
        }
    }
}
