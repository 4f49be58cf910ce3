/*
 * Handles a pick from the project dialog: it records the project, resets any member choice and
 * rebuilds the member dialog, then looks the project up in the shared project list. The matching
 * entry decides isAdmin and how the date field behaves, comparing its start day with today and
 * setting the global allowTransactionDays in HomeFragment.
 */
package com.solvotor.extam.ui

import android.text.Editable
import android.view.View
import com.solvotor.extam.R
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.fragment.HomeFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

internal class CreateUpdatePaymentReceiveProjectSelectedAction(
    private val activity: CreateUpdatePaymentReceiveActivity,
    private val projectList: Ref.ObjectRef<ProjectList?>
) : (com.solvotor.extam.data.CategoriesAllDataModel) -> Unit {
    override fun invoke(it: com.solvotor.extam.data.CategoriesAllDataModel) {
        with(activity) {
            findViewById<TextInputEditText>(R.id.etProject).setText(
                Editable.Factory.getInstance().newEditable(it.name)
            )
            projectId = it.id
            // Member choice is cleared before createMemberDialog runs, so no member picked for the
            // previous project carries over.
            memberList = null
            findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
            userId = 0
            createMemberDialog()
            projectDialog.dismiss()
            if (projectList.element != null) {
                for (i in 0 until projectList.element!!.projectDataList.size) {
                    // Ids are compared as strings, and the loop stops at the first match.
                    if (projectList.element!!.projectDataList[i].projectId == projectId.toString()) {
                        // isAdmin is true only when the project's creator equals the stored
                        // USER_ID; a missing preference yields the text "null".
                        isAdmin =
                            projectList.element!!.projectDataList[i].createdBy == sharedPreferences.getString(
                                "USER_ID",
                                "null"
                            )

                        // A 19-character timestamp without a fraction takes the plain pattern; a
                        // 23-character one with three millisecond digits takes the .SSS pattern.
                        val parser = if (projectList.element!!.projectDataList[i].startDate!!.length < 22)
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        else
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                        // Formatting to dd-MM-yyyy and parsing back drops the time of day, so only
                        // calendar days are compared and a start later today does not count as
                        // future.
                        val formatter = SimpleDateFormat("dd-MM-yyyy")
                        val startDate: Date? = parser.parse(projectList.element!!.projectDataList[i].startDate)

                        // A project starting in the future pins the date to its start date
                        if (formatter.parse(formatter.format(startDate)).after(formatter.parse(formatter.format(Date())))) {
                            findViewById<TextInputEditText>(R.id.etDate).setText(
                                Editable.Factory.getInstance().newEditable(formatter.format(startDate))
                            )
                            HomeFragment.allowTransactionDays = 0
                            findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilDate).isEnabled =
                                false
                        } else {
                            // Date editing stays enabled unless the project allows zero
                            // transaction days; the value must parse as an integer, or toInt
                            // throws.
                            findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilDate).isEnabled =
                                projectList.element!!.projectDataList[i].allowTransactionDays != "0"

                            HomeFragment.allowTransactionDays =
                                projectList.element!!.projectDataList[i].allowTransactionDays!!.toInt()
                        }
                        break
                    } else {
                        // Each project before the match makes the date layout visible.
                        findViewById<TextInputLayout>(R.id.tilDate).visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
