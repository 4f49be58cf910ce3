/*
 * Predicate that returns true for banks whose isActive flag is false.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.BankDataList

object GetBanksActiveFilter : (BankDataList) -> Boolean {
    override fun invoke(bankList: BankDataList) = !bankList.isActive
}
