/*
 * Predicate matching members whose mobileNo equals the MOBILE_NO string stored in the activity's
 * shared preferences.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.MembersDataList

internal class MobileNoMatchFilter(private val activity: CreateUpdateTransferPaymentActivity) :
	Function1<MembersDataList, Boolean> {

	override fun invoke(it: MembersDataList): Boolean {
		return it.mobileNo == activity.sharedPreferences.getString("MOBILE_NO", null)
	}
}
