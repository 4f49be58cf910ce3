/*
 * Handles a category chosen on the expense screen: the name fills etChooseCategory and
 * strExpanseHead, the id goes to categoryId, and categoryDialog is dismissed.
 */
package com.solvotor.extam.ui

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

class GetExpenseCategoriesSelectionHandler(private val activity: CreateUpdateExpenseActivity) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(categoryList: CategoriesAllDataModel) {
        activity.findViewById<TextInputEditText>(R.id.etChooseCategory).text = (Editable.Factory.getInstance().newEditable(categoryList.name))
        activity.strExpanseHead = categoryList.name
        activity.categoryId = categoryList.id
        activity.categoryDialog.dismiss()
        // The save-draft action is shown only when booking an expense or updating a draft; if
        // actionSaveDraft is null, nothing changes.
        if (activity.bookExpense || activity.updateDraft) {
            activity.actionSaveDraft?.isVisible = true
        }
    }
}
