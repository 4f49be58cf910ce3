/*
 * Applies a picked project to the payment screen: it fills the project field, records projectId,
 * reloads userId from the USER_ID preference and closes the dialog. It then finds the matching
 * project in projectList and sets up the date field from that project's start date and allowed
 * transaction days, which are also written to HomeFragment.allowTransactionDays.
 */
package com.solvotor.extam.ui

import android.text.Editable
import android.view.View
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.fragment.HomeFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date

internal class ProjectSelectHandler(private val activity: CreateUpdateVendorPaymentActivity) : Function1<CategoriesAllDataModel, Unit> {
    override fun invoke(p1: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etProject).setText(Editable.Factory.getInstance().newEditable(p1.name))
        activity.projectId = p1.id
        activity.userId = activity.sharedPreferences.getString("USER_ID", null)!!.toInt()
        activity.projectDialog.dismiss()
        // Without a loaded project list, only the field and the ids change.
        if (activity.projectList != null) {
            for (i in 0 until activity.projectList!!.projectDataList.size){
                // Ids are compared as strings, so the numeric projectId is converted with
                // toString.
                if (activity.projectList!!.projectDataList[i].projectId == activity.projectId.toString()) {
                    val format = activity.projectList!!.projectDataList[i].startDate?.let {
                        // A timestamp without fractional seconds, such as the 19-character
                        // yyyy-MM-ddTHH:mm:ss form, is under 22 characters and uses this pattern;
                        // one with a three-digit .SSS part has 23 and uses the next.
                        if (it.length < 22) SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                        else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                    }
                    val sdf = SimpleDateFormat("dd-MM-yyyy")
                    // Both the start date and today are formatted as dd-MM-yyyy and parsed back,
                    // which drops the time of day, so a project starting later today does not
                    // count as future.
                    val currentDate =  format!!.parse(activity.projectList!!.projectDataList[i].startDate)
                    // A project starting in the future fixes the date to its start date
                    if (sdf.parse(sdf.format(currentDate).toString()).after(sdf.parse(sdf.format(
                            Date()
                        )))) {
                        activity.findViewById<TextInputEditText>(R.id.etDate).setText(
                            Editable.Factory.getInstance()
                                .newEditable(sdf.format(currentDate).toString()))
                        // A zero day allowance together with the disabled field keeps the date
                        // fixed at the start date.
                        HomeFragment.allowTransactionDays = 0
                        activity.findViewById<TextInputLayout>(R.id.tilDate).isEnabled = false
                    } else {
                        // The date stays editable unless the allowance is the text 0; the
                        // allowance must be a non-null number for the conversion to Int below.
                        activity.findViewById<TextInputLayout>(R.id.tilDate).isEnabled =  activity.projectList!!.projectDataList[i].allowTransactionDays != "0"
                        HomeFragment.allowTransactionDays = activity.projectList!!.projectDataList[i].allowTransactionDays!!.toInt()
                    }
                    // Only the first matching project is applied.
                    break
                }
                else
                    activity.findViewById<TextInputLayout>(R.id.tilDate).visibility = View.VISIBLE
            }
        }
    }

}
