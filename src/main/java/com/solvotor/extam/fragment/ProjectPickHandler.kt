/*
 * Applies a project chosen in the picker dialog: writes its name into etProject, stores name and
 * id on CategoryReportFragment, then dismisses projectDialog. Requires the fragment's view to
 * exist.
 */
package com.solvotor.extam.fragment

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

class ProjectPickHandler(val fragment: CategoryReportFragment) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(it: CategoriesAllDataModel) {
        fragment.requireView().findViewById<TextInputEditText>(R.id.etProject)
            .setText(Editable.Factory.getInstance().newEditable(it.name))
        fragment.projectName = it.name
        fragment.projectId = it.id
        fragment.projectDialog.dismiss()
    }
}
