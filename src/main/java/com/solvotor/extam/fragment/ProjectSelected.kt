/*
 * Selection callback for HistoryFragment's project picker: it puts the chosen name into etProject,
 * stores its name and id on the fragment and dismisses projectDialog; projectId becomes the URL's
 * projectId filter.
 */
package com.solvotor.extam.fragment

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

internal class ProjectSelected(private val fragment: HistoryFragment) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(it: CategoriesAllDataModel) {
        fragment.requireView().findViewById<TextInputEditText>(R.id.etProject)
            .text = Editable.Factory.getInstance().newEditable(it.name)
        fragment.projectName = it.name
        fragment.projectId = it.id
        fragment.projectDialog.dismiss()
    }
}
