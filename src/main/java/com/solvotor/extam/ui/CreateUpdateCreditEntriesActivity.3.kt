package com.solvotor.extam.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    internal lateinit var projectDialog: Dialog
    internal lateinit var customerDialog: Dialog
    internal lateinit var bankDialog: Dialog
    private var projectsAdapter: ListItemsAdapter? = null
    private var etSearchProject: EditText? = null
    private var customerAdapter: ListItemsAdapter? = null
    private var etSearchCustomer: EditText? = null
    private var bankData: BankData? = null
    internal var userId: Int = 0
    internal var projectId: Int = 0
    internal var customerId: Int = 0
    internal var bankId: Int = 0
    private var againstTypeId: Int = 0
    private var paymentMode: Int = 0
    private var isDraft: Boolean = false

    override fun onResume() {
        super.onResume()
        val utils = Utils()
        // Network is checked on every resume, so returning to this screen reloads the customer
        // dialog each time a connection is present.
        val verifyAvailableNetwork = utils.verifyAvailableNetwork(applicationContext!!)
        if (verifyAvailableNetwork) {
            // The progress dialog is shown before createCustomerDialog starts loading.
            progressDialog.show()
            createCustomerDialog()
        } else {
            // Without a network the progress dialog is dismissed, so one left open by an earlier
            // resume does not stay on screen.
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }


    override fun onClick(v: View?) {
        if (v!!.id == R.id.etProject) {
            // The search text is cleared and the adapter filter reset to "" so the dialog reopens
            // with the full, unfiltered list.
            etSearchProject!!.text.clear()
            projectsAdapter?.filter?.filter("")
            projectDialog.show()
        } else if (v.id == R.id.etChooseCustomer) {
            etSearchCustomer!!.text.clear()
            customerAdapter?.filter?.filter("")
            customerDialog.show()
        } else if (v.id == R.id.etBank) {
            // The bank dialog has no search box, so it is shown as is.
            bankDialog.show()
        } else if (v.id == R.id.mcvInvoice) {
            // Every against-type and payment-mode tab requires a project first; the wallet tab
            // below has no such check.
            if (projectId != 0){
                findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                againstTypeId = 1
                updateAgainst()
                findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.VISIBLE
                findViewById<TextInputLayout>(R.id.tilInvoiceNumber).hint = getString(R.string.invoice_number)
                findViewById<TextView>(R.id.tvAddInvoice).text = "Add Invoice"
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                findViewById<TextView>(R.id.noBank).visibility = View.GONE
                // The bank text is cleared together with bankId so the visible field and the
                // stored id stay in step when the bank field is hidden.
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                // Throws if USER_ID is missing from preferences or is not a whole number; every
                // tab branch re-reads it this way.
                userId =
                    (sharedPreferences.getString("USER_ID", null)!!).toInt()
            }else{
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            }
        } else if (v.id == R.id.mcvContract) {
            if (projectId != 0){
                findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                againstTypeId = 2
                updateAgainst()
                findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.VISIBLE
                // Contract reuses the invoice number field with a different hint.
                findViewById<TextInputLayout>(R.id.tilInvoiceNumber).hint = "Contract Number"
                findViewById<TextView>(R.id.tvAddInvoice).text = "Add Contract"
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                findViewById<TextView>(R.id.noBank).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                userId =
                    (sharedPreferences.getString("USER_ID", null)!!).toInt()
            }else{
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            }
        } else if (v.id == R.id.mcvCashCredit) {
            if (projectId != 0){
                // Only cash credit shows the payment-mode layout, and it defaults paymentMode to 1
                // so the "select payment mode" check passes without a further tap.
                findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.VISIBLE
                paymentMode = 1
                againstTypeId = 3
                updateAgainst()
                findViewById<TextView>(R.id.tvAddInvoice).text = "Add Voucher"
                // Cash credit and opening balance have no invoice number field, so it is hidden
                // rather than relabelled.
                findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                findViewById<TextView>(R.id.noBank).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                userId =
                    (sharedPreferences.getString("USER_ID", null)!!).toInt()
            }else{
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            }

        } else if (v.id == R.id.mcvOpeningBalance) {
            if (projectId != 0){
                findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                againstTypeId = 4
                updateAgainst()
                findViewById<TextView>(R.id.tvAddInvoice).text = "Add Voucher"
                findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                findViewById<TextView>(R.id.noBank).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                userId =
                    (sharedPreferences.getString("USER_ID", null)!!).toInt()
            }else{
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            }

        } else if (v.id == R.id.mcvCash) {
            if (projectId != 0){
                paymentMode = 1
                updatePaymentMode()
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                findViewById<TextView>(R.id.noBank).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                userId =
                    (sharedPreferences.getString("USER_ID", null)!!).toInt()
            }else{
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            }

        } else if (v.id == R.id.mcvCheque) {
            if (projectId != 0){
                paymentMode = 2
                updatePaymentMode()
                userId =
                    (sharedPreferences.getString("USER_ID", null)!!).toInt()
                // The bank field is shown and emptied, and bankId reset, so a bank picked under an
                // earlier mode is never carried over.
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                // Null bankData and an empty bank list get the same handling: the "no bank" notice
                // is shown and the bank chooser stays hidden, so bankId stays 0 and a mode 2 or 3
                // entry cannot be submitted.
                if (bankData != null) {
                    if (bankData!!.bankDataArrayList.size > 0) {
                        findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                        // projectId is already known to be non-zero inside this branch, so this
                        // always enables the chooser.
                        findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled =
                            projectId != 0
                    } else {
                        findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                }
            }else{
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            }

        } else if (v.id == R.id.mcvOnline) {
            if (projectId != 0){
                paymentMode = 3
                updatePaymentMode()
                userId =
                    (sharedPreferences.getString("USER_ID", null)!!).toInt()
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                if (bankData != null) {
                    if (bankData!!.bankDataArrayList.size > 0) {
                        findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                        findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled =
                            projectId != 0
                    } else {
                        findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                }
            }else{
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT).show()
            }

        } else if (v.id == R.id.mcvWallet) {
            // Wallet only sets the mode and restyles the tabs; bank fields and bankId are left as
            // they were.
            paymentMode = 4
            updatePaymentMode()
        } else if (v.id == R.id.btnAddItem) {
            if (projectId == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select Project",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                openItemListPopup()
            }
        } else if (v.id == R.id.btnAddSchedules) {
            if (projectId == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select Project",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                openScheduleListPopup()
            }
        } else if (v.id == R.id.btnCancel) {
            // With no project or no customer there is nothing worth keeping, so cancelling goes
            // straight to the cancel popup; otherwise the user is offered the draft popup.
            if (projectId == 0 || customerId == 0) {
                cancelPopup()
            } else {
                draftPopup()
            }
        } else if (v.id == R.id.btnCreateEntry) {
            if (projectId == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select project",
                    Toast.LENGTH_SHORT
                ).show()
                // The checks run in order and stop at the first failure: project, customer,
                // amount, against type, payment mode, then bank.
                findViewById<TextInputLayout>(R.id.tilChooseProject).requestFocus()
            } else if (customerId == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select customer",
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<TextInputLayout>(R.id.tilChooseCustomer).requestFocus()
            } else if (findViewById<TextInputEditText>(R.id.etAmount).text!!.trim().isEmpty()) {
                Toast.makeText(
                    applicationContext,
                    "Please enter amount",
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<TextInputEditText>(R.id.etAmount).requestFocus()
            } else if (againstTypeId == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select against type",
                    Toast.LENGTH_SHORT
                ).show()
                // Focus goes to the customer field because there is no separate input for the
                // against type.
                findViewById<TextInputLayout>(R.id.tilChooseCustomer).requestFocus()
            } else if (againstTypeId == 3 && paymentMode == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select payment mode",
                    Toast.LENGTH_SHORT
                ).show()
                findViewById<TextInputLayout>(R.id.tilChooseCustomer).requestFocus()
            } else if (againstTypeId == 3 && (paymentMode == 2 || paymentMode == 3)) {
                if (bankId == 0) {
                    Toast.makeText(
                        applicationContext,
                        "Please choose bank",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextInputLayout>(R.id.tilChooseBank).requestFocus()
                } else {
                    progressDialog.show()
                    // Cleared before createCreditEntry so that a submit from this button is never
                    // sent as a draft.
                    isDraft = false
                    createCreditEntry()
                }
            } else {
                progressDialog.show()
                isDraft = false
                createCreditEntry()
            }
        } else if (v.id == R.id.tvAddInvoice) {
            // The add-invoice label opens attachment after a permission check; its text changes
            // with the against type (invoice, contract or voucher).
            checkPermissions()
        }
    }

    // Highlights the tab of the selected against type and resets the others.
    private fun updateAgainst() {
        if (againstTypeId == 1) {
            // The selected tab uses a background resource while the others get a plain colour;
            // both paths set text and background so no tab keeps stale styling.
            findViewById<TextView>(R.id.tvInvoice).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvInvoice).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvInvoice).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvInvoice).setBackgroundColor(
                ContextCompat.getColor(this, R.color.defaultColor)
            )
        }
        if (againstTypeId == 2) {
            findViewById<TextView>(R.id.tvContract).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvContract).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvContract).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvContract).setBackgroundColor(
                ContextCompat.getColor(this, R.color.defaultColor)
            )
        }
        if (againstTypeId == 3) {
            findViewById<TextView>(R.id.tvCashCredit).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvCashCredit).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvCashCredit).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvCashCredit).setBackgroundColor(
                ContextCompat.getColor(this, R.color.defaultColor)
            )
        }
        if (againstTypeId == 4) {
            findViewById<TextView>(R.id.tvOpeningBalance).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvOpeningBalance).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvOpeningBalance).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvOpeningBalance).setBackgroundColor(
                ContextCompat.getColor(this, R.color.defaultColor)
            )
        }
    }

}
