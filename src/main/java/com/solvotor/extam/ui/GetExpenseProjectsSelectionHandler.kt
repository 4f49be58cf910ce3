/*
 * Handles a project picked on the expense screen: it fills etProject, stores projectId, dismisses
 * projectDialog, then looks for the same project in the shared projectList holder. For the
 * matching entry it sets isAdmin by comparing createdBy with the stored USER_ID and parses
 * startDate. It then either locks the expense date to a future start date or enables that date by
 * allowTransactionDays. The resulting day count goes into the static
 * HomeFragment.allowTransactionDays, where other code reads it.
 */
package com.solvotor.extam.ui

import android.text.Editable
import android.view.View

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.fragment.HomeFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.jvm.internal.Ref

/**
 * projectList is read through the holder each time the handler runs; while element is null, only
 * the first three steps run.
 */
class GetExpenseProjectsSelectionHandler(private val activity: CreateUpdateExpenseActivity, private var projectList: Ref.ObjectRef<ProjectList?>) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(projectDataList: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etProject).text = Editable.Factory.getInstance().newEditable(projectDataList.name)
        activity.projectId = projectDataList.id
        activity.projectDialog.dismiss()
        projectList.element?.let {
            for (i in it.projectDataList.indices) {
                if (it.projectDataList[i].projectId == activity.projectId.toString()) {
                    activity.isAdmin = it.projectDataList[i].createdBy ==
                            activity.sharedPreferences.getString("USER_ID", "null")
                    val entryDateFormat =
                        if (it.projectDataList[i].startDate!!.length < 22)
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        else
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
                    val projectStartDate = entryDateFormat.parse(it.projectDataList[i].startDate)
                    // Formatting and reparsing with dd-MM-yyyy drops the time of day, so the check
                    // below compares calendar days; a start later today does not count as future.
                    val projectStartDateStr = simpleDateFormat.parse(simpleDateFormat.format(projectStartDate!!))!!
                    val todayStr = simpleDateFormat.parse(simpleDateFormat.format(Date()))!!
                    // A project that starts in the future pins the expense date to its start date
                    if (projectStartDateStr.after(todayStr)) {
                        activity.findViewById<TextInputEditText>(R.id.etExpenseDate).text = Editable.Factory.getInstance().newEditable(simpleDateFormat.format(projectStartDate))
                        HomeFragment.allowTransactionDays = 0
                        activity.findViewById<TextInputLayout>(R.id.tilExpenseDate).isEnabled = false
                    }
                    else {
                        // The field stays enabled unless allowTransactionDays is exactly "0"; a
                        // null value throws at the !! below.
                        activity.findViewById<TextInputLayout>(R.id.tilExpenseDate).isEnabled = it.projectDataList[i].allowTransactionDays != "0"
                        HomeFragment.allowTransactionDays = it.projectDataList[i].allowTransactionDays!!.toInt()
                    }
                    break
                }
                else {
                    // Each entry before the match sets tilExpenseDate visible again.
                    activity.findViewById<TextInputLayout>(R.id.tilExpenseDate).visibility = View.VISIBLE
                }
            }
        }
    }
}
