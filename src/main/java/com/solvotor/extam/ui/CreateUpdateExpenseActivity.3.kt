package com.solvotor.extam.ui

import android.app.Dialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.extam.R
import com.solvotor.extam.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private var isDraft: Boolean = false

    private var vendorName: String? = null
    private var updateDraft = false

    private var bookExpense = false
    private var strExpanseHead: String? = null
    private var strDescription: String? = null
    private var strAmount: String? = null

    private var isAdmin = false

    private var actionSaveDraft: MenuItem? = null

    private var actionDelete: MenuItem? = null

    private lateinit var progressDialog: Dialog

    override fun onResume() {
        super.onResume()
        // Both dialogs are rebuilt on every resume, not just on first creation.
        createCategoriesDialog()
        createVendorDialog()
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.expense_menu, menu)

        // The menu is assumed non-null; the items are kept so their visibility can be changed
        // later.
        actionDelete = menu!!.findItem(R.id.action_delete) as MenuItem
        // Delete shows only when updateDraft is already true at the time the menu is built.
        actionDelete!!.isVisible = updateDraft
        actionSaveDraft = menu.findItem(R.id.action_save_draft) as MenuItem
        actionSaveDraft!!.isVisible = false

        return true
    }

    /**
     * Handle action bar item clicks here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Delete the draft
            R.id.action_delete -> {
                deleteDraftPopup()
                true
            }
            R.id.action_save_draft -> {
                val checkNetwork = Utils()
                // Fields are read only when a network is available; otherwise a toast is shown and
                // no state changes.
                if (checkNetwork.verifyAvailableNetwork(applicationContext)) {
                    isDraft = true
                    strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
                    strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
                    vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
                    strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()
                    // Category is the only required field checked here; when it is empty the error
                    // shows on that field and nothing is saved.
                    if (strExpanseHead.isNullOrEmpty()) {
                        findViewById<TextInputEditText>(R.id.etChooseCategory).error = "Please enter Category"
                    } else {

                        // The date must pass checkDate before anything is booked; a failing date
                        // only opens a dialog whose sole button dismisses it.
                        if (Utils().checkDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString())) {
                            // These flags are set before addBusinessExpense runs, so it sees a new
                            // booked draft rather than an update.
                            updateDraft = false
                            bookExpense = true
                            isDraft = true
                            // progressDialog is lateinit, so it must be assigned before this menu
                            // item can be tapped, or this line throws
                            // UninitializedPropertyAccessException.
                            progressDialog.show()

                            addBusinessExpense()

                                }   else {
                            // The message text depends on isAdmin.
                            val alertMsg = if (isAdmin) "Expense can't be booked for this date, please contact your admin." else "Do you want to book this transaction in old date?"
                            MaterialAlertDialogBuilder(this)
                                .setTitle("Expense Date Issue")
                                .setMessage(alertMsg)
                                .setNegativeButton("Dismiss") { dialog, which ->
                                    dialog.dismiss()
                                }
                                .setCancelable(false)
                                .show()
                        }
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The click is reported as handled whether or not anything was saved.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
