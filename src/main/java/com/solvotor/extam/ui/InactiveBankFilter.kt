/*
 * Predicate that matches bank entries whose isActive flag is false.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.BankDataList

internal object InactiveBankFilter : Function1<BankDataList, Boolean> {

	override fun invoke(it: BankDataList): Boolean {
		return !it.isActive
	}
}
