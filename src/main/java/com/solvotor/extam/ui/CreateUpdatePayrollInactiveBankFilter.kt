package com.solvotor.extam.ui

import com.solvotor.extam.data.BankDataList

/**
 * Predicate that is true for a bank whose isActive flag is false.
 */
internal object CreateUpdatePayrollInactiveBankFilter : (BankDataList) -> Boolean {
    override fun invoke(item: BankDataList): Boolean {
        return !item.isActive
    }
}
