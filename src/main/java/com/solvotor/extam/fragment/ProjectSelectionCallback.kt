/*
 * Handles a project picked in ReportsFragment's dialog: it writes the name into etProject, stores
 * the name and id in ReportsFragment's shared fields, then closes projectDialog.
 */
package com.solvotor.extam.fragment

import android.text.Editable
import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class ProjectSelectionCallback(private val fragment: ReportsFragment) :
    (CategoriesAllDataModel) -> Unit {
    override fun invoke(it: CategoriesAllDataModel) {
        fragment.requireView().findViewById<TextInputEditText>(R.id.etProject).setText(
            Editable.Factory.getInstance().newEditable(it.name)
        )
        // A null name throws here, after the field text is already set but before projectId
        // changes.
        ReportsFragment.projectName = it.name!!
        ReportsFragment.projectId = it.id.toString()

        fragment.projectDialog.dismiss()
    }
}
