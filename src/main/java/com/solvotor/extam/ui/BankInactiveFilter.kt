/*
 * Predicate that is true exactly when a bank entry is inactive.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.BankDataList

internal object BankInactiveFilter : Function1<BankDataList, Boolean> {
    override fun invoke(p1: BankDataList) = !p1.isActive
}
