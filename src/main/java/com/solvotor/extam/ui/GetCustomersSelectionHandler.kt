/*
 * Handles a customer chosen from the picker dialog: the name goes into etChooseCustomer, its id
 * into activity.customerId, and customerDialog is dismissed last.
 */
package com.solvotor.extam.ui

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

class GetCustomersSelectionHandler(private val activity: CreateUpdateCreditEntriesActivity) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(customerList: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etChooseCustomer).text = Editable.Factory.getInstance().newEditable(customerList.name)
        activity.customerId = customerList.id
        activity.customerDialog.dismiss()
    }
}
