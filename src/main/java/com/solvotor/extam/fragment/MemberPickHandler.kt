/*
 * Applies a member chosen in the picker dialog: writes its name into etMember, stores name and id
 * on CategoryReportFragment, then dismisses memberDialog. Requires the fragment's view to exist.
 */
package com.solvotor.extam.fragment

import android.text.Editable

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoriesAllDataModel
import com.google.android.material.textfield.TextInputEditText

class MemberPickHandler(val fragment: CategoryReportFragment) : (CategoriesAllDataModel) -> Unit {
    override fun invoke(it: CategoriesAllDataModel) {
        fragment.requireView().findViewById<TextInputEditText>(R.id.etMember)
            .setText(Editable.Factory.getInstance().newEditable(it.name))
        fragment.memberName = it.name
        fragment.memberId = it.id
        fragment.memberDialog.dismiss()
    }

}
