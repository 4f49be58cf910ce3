/*
 * Handles a pick from the bank dialog by writing into the activity's own fields: the bank name and
 * bankId are set and the dialog closes. For a non-zero id it finds the member who handles that
 * bank in the loaded lists, fills the member field and userId, then locks the member chooser.
 */
package com.solvotor.extam.ui

import android.text.Editable
import com.solvotor.extam.R
import com.google.android.material.textfield.TextInputEditText

internal class CreateUpdatePaymentReceiveBankSelectedAction(
    private val activity: CreateUpdatePaymentReceiveActivity
) : (com.solvotor.extam.data.CategoriesAllDataModel) -> Unit {
    override fun invoke(it: com.solvotor.extam.data.CategoriesAllDataModel) {
        with(activity) {
            findViewById<TextInputEditText>(R.id.etBank).setText(
                Editable.Factory.getInstance()
                    .newEditable(it.name)
            )
            bankId = it.id
            bankDialog.dismiss()
            // An id of 0 skips the lookup and leaves the member chooser enabled; otherwise
            // bankData must already be loaded, since the !! throws.
            if (bankId != 0) {
                // Preselect the member who handles the chosen bank
                for (i in 0 until bankData!!.bankDataArrayList.size) {
                    // Ids are matched as strings, so bankId 7 matches an entry whose bankId is
                    // "7".
                    if (bankId.toString() == bankData!!.bankDataArrayList[i].bankId) {
                        for (j in 0 until memberArrayList.size) {
                            if (bankData!!.bankDataArrayList[i].handleByUserId == memberArrayList[j].id.toString()) {
                                findViewById<TextInputEditText>(R.id.etMember).setText(
                                    Editable.Factory.getInstance()
                                        .newEditable(memberArrayList[j].name)
                                )
                                userId = memberArrayList[j].id
                                break
                            } else {
                                // Each non-matching member clears the field until a match breaks
                                // out, so with no handler the field ends empty and userId is 0.
                                findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
                                userId = 0
                            }
                        }
                        break
                    }
                }
                // The chooser is disabled even when no bank entry matched.
                findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilChooseMember).isEnabled =
                    false
            }
        }
    }
}
