/*
 * Handles a pick in the transfer screen's project dialog and reconfigures the form for that
 * project. Payment mode is shown only when the item's position matches the stored USER_ID, and any
 * member choice is reset. The project is then looked up in the projectList holder to decide
 * whether the date can be edited, and for how many days. That day count is kept in
 * HomeFragment.allowTransactionDays.
 */
package com.solvotor.extam.ui

import android.text.Editable
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.fragment.HomeFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.jvm.internal.Ref

internal class TransferProjectSelectionClick(
	private val activity: CreateUpdateTransferPaymentActivity,
	private val projectList: Ref.ObjectRef<ProjectList>
) : Function1<CategoriesAllDataModel, Unit> {

	override fun invoke(it: CategoriesAllDataModel) {
		activity.findViewById<TextInputEditText>(R.id.etProject)
			.setText(Editable.Factory.getInstance().newEditable(it.name))
		activity.projectId = it.id
		activity.createdBy = it.position
		if (it.position == activity.sharedPreferences.getString("USER_ID", "null")!!.toInt()) {
			activity.findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.VISIBLE
		} else {
			activity.findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
			// With payment mode hidden, the mcvCash card's click handler is fired so that its
			// choice is applied.
			activity.findViewById<View>(R.id.mcvCash).performClick()
		}
		activity.memberList = null
		activity.findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
		activity.memberId = 0
		activity.createMemberDialog()
		activity.projectDialog.dismiss()

		if (projectList.element != null) {
			// Non-matching entries only make tilDate visible; the first match configures the date
			// and returns.
			for (i in 0 until projectList.element!!.projectDataList.size) {
				if (projectList.element!!.projectDataList[i].projectId == activity.projectId.toString()) {

					//Check if date is selectable or not and also pass the allowTransactionDays
					val startDate = projectList.element!!.projectDataList[i].startDate!!
					// Timestamps shorter than 22 characters, such as a 19-character value without
					// fractions, use the seconds pattern; longer ones include milliseconds.
					val startDateFormat: SimpleDateFormat =
						if (startDate.length < 22) {
							SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
						} else {
							SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
						}
					val transactionDateFormat = SimpleDateFormat("dd-MM-yyyy")
					val date = startDateFormat.parse(startDate)
					// Formatting and then parsing with the day-only pattern drops the time, so the
					// comparison below is by calendar day.
					val transactionDate = transactionDateFormat.parse(transactionDateFormat.format(date))
					val todayDate = transactionDateFormat.parse(transactionDateFormat.format(Date()))
					// A project that starts after today gets its start day preset and the date
					// field locked, with zero allowed days.
					if (transactionDate.after(todayDate)) {
						activity.findViewById<TextInputEditText>(R.id.etDate)
							.setText(Editable.Factory.getInstance()
								.newEditable(transactionDateFormat.format(date)))
						HomeFragment.allowTransactionDays = 0
						activity.findViewById<TextInputLayout>(R.id.tilDate).isEnabled = false
						return
					} else {
						activity.findViewById<TextInputLayout>(R.id.tilDate).isEnabled =
							projectList.element!!.projectDataList[i].allowTransactionDays != "0"
						HomeFragment.allowTransactionDays = projectList.element!!.projectDataList[i].allowTransactionDays!!
							.toInt()
						return
					}
				} else {
					activity.findViewById<TextInputLayout>(R.id.tilDate).visibility = View.VISIBLE
				}
			}
		}
	}
}
