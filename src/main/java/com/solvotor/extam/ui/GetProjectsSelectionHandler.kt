/*
 * Handles a project picked on the credit entry screen: it fills etProject, stores projectId,
 * dismisses projectDialog, then finds that project in the shared projectList holder. For the
 * match, it parses startDate. If the start day lies after today, it writes that date into
 * etEntryDate, disables tilEntryDate and sets HomeFragment.allowTransactionDays to 0. Otherwise it
 * enables the field unless allowTransactionDays is "0" and copies that count into the static
 * field.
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

class GetProjectsSelectionHandler(private val activity: CreateUpdateCreditEntriesActivity, private var projectList: Ref.ObjectRef<ProjectList?>) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(projectDataList: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etProject).text = Editable.Factory.getInstance().newEditable(projectDataList.name)
        activity.projectId = projectDataList.id
        activity.projectDialog.dismiss()
        projectList.element?.let {
            for (i in it.projectDataList.indices) {
                if (it.projectDataList[i].projectId == activity.projectId.toString()) {
                    // A startDate with 19 characters (no milliseconds) takes the first pattern;
                    // one with .SSS has 23 and takes the second.
                    val entryDateFormat = if (it.projectDataList[i].startDate!!.length < 22) {
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    }
                    else {
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    }
                    val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
                    val projectStartDate = entryDateFormat.parse(it.projectDataList[i].startDate)
                    // Reformatting through dd-MM-yyyy strips the time, so only the calendar days
                    // of the start and today are compared.
                    val projectStartDateStr = simpleDateFormat.parse(simpleDateFormat.format(projectStartDate!!))!!
                    val todayStr = simpleDateFormat.parse(simpleDateFormat.format(Date()))!!
                    // A project that starts in the future pins the entry date to its start date
                    if (projectStartDateStr.after(todayStr)) {
                        activity.findViewById<TextInputEditText>(R.id.etEntryDate).text = Editable.Factory.getInstance().newEditable(simpleDateFormat.format(projectStartDate))
                        HomeFragment.allowTransactionDays = 0
                        activity.findViewById<TextInputLayout>(R.id.tilEntryDate).isEnabled = false
                        break
                    }
                    else {
                        activity.findViewById<TextInputLayout>(R.id.tilEntryDate).isEnabled = it.projectDataList[i].allowTransactionDays != "0"
                        // The value must be non-null and numeric: "5" becomes 5, null throws
                        // NullPointerException, and non-digits throw NumberFormatException.
                        HomeFragment.allowTransactionDays = it.projectDataList[i].allowTransactionDays!!.toInt()
                    }
                    break
                }
                else {
                    // Every non-matching entry checked before the match makes tilEntryDate
                    // visible.
                    activity.findViewById<TextInputLayout>(R.id.tilEntryDate).visibility = View.VISIBLE
                }
            }
        }
    }
}
