/*
 * Predicate that is true for a bank whose isActive flag is false.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.BankDataList

internal object CreateUpdatePaymentReceiveInactiveBankFilter : (BankDataList) -> Boolean {
    override fun invoke(item: BankDataList): Boolean {
        return !item.isActive
    }
}
