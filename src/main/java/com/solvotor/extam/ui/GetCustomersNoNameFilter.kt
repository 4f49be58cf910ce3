/*
 * Predicate that is true when a customer's customerName is null or empty.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.data.CustomerDataList

object GetCustomersNoNameFilter : (CustomerDataList) -> Boolean {
    override fun invoke(customerList: CustomerDataList) = customerList.customerName.isNullOrEmpty()
}
