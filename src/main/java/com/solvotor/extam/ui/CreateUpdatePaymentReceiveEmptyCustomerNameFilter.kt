/*
 * Predicate that is true when a customer's name is null or empty; a name of only spaces gives
 * false.
 */
package com.solvotor.extam.ui

internal object CreateUpdatePaymentReceiveEmptyCustomerNameFilter :
    (com.solvotor.extam.data.CustomerDataList) -> Boolean {
    override fun invoke(list: com.solvotor.extam.data.CustomerDataList): Boolean {
        return list.customerName.isNullOrEmpty()
    }
}
