/*
 * Sorts customers by customerName with compareValues, which puts a null name first; elements that
 * are not CustomerDataList fail the cast.
 */
package com.solvotor.extam.ui

import kotlin.comparisons.compareValues

class CreateUpdatePaymentReceiveCustomerNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (a as com.solvotor.extam.data.CustomerDataList).customerName,
            (b as com.solvotor.extam.data.CustomerDataList).customerName
        )
}
