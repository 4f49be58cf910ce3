/*
 * Creates a new bank record or edits and deletes an existing one, choosing the mode by whether the
 * launching intent carries a parcelable "bank" extra. onCreate fills the form from that record in
 * edit mode and wires the checkboxes into the isDefault and isActive fields, which createBank
 * later sends as strings. Saving runs from onClick validation through a network check to
 * createBank, which posts one JSON body to Banks/AddUpdateBank. Deleting runs from the options
 * menu through a confirmation dialog to deleteBank, which posts to Banks/MoveToTrashBank. Both
 * requests close the screen when the response reports IsSuccess, and otherwise leave it open with
 * a toast.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.BankDataList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_create_update_bank.*
import org.json.JSONObject

/**
 * Acts as its own click listener, so both form buttons arrive in onClick and are told apart by
 * view id.
 */
class CreateUpdateBankActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var sharedPreferences: SharedPreferences
    private val TAG = "CreateUpdateBankActivity"
    private lateinit var progressDialog: Dialog
    /**
     * Mirrors the default-account checkbox and starts false; it changes only through the listener
     * set in onCreate.
     */
    private var isDefault: Boolean = false
    /**
     * Mirrors the active checkbox in the same way and is sent by createBank as "true" or "false".
     */
    private var isActive: Boolean = false
    /**
     * Non-null only when the screen is opened for editing; every later !! on it relies on isEdit,
     * which onCreate sets from this same null check.
     */
    private var bankDataList: BankDataList? = null
    private var isEdit: Boolean = false
    /**
     * Holds the logged-in user's current account and is sent only by deleteBank.
     */
    private var accountId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_bank)
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Needs MainActivity.loginUser and its loginUserData to be set before this screen starts;
        // the !! throws otherwise.
        accountId = MainActivity.loginUser!!.loginUserData!!.currentAccountId.toString()
        bankDataList = intent.getParcelableExtra("bank")
        if (bankDataList != null) {
            toolbar.title = getString(R.string.update_bank)
            btnCreateBank.text = getString(R.string.update_bank)
            isEdit = true
        } else {
            toolbar.title = getString(R.string.create_bank)
            btnCreateBank.text = getString(R.string.create_bank)
            isEdit = false
        }




        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))

        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // Asks for confirmation only when the bank name has non-blank text. A form with other
            // fields filled but no bank name closes at once.
            if (!TextUtils.isEmpty(etBankName.text!!.trim().toString())) cancelBank()
            else finish()
        }

        // Shown in onClick just before createBank and dismissed in the request listeners.
        progressDialog = Utils.progressDialog(this)
        cbDefaultAccount.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    isDefault = isChecked
                }
            })

        cbIsActive.setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    isActive = isChecked
                }
            })
        // Runs after both checkbox listeners are attached, so setting isChecked from the record
        // also updates isDefault and isActive. If the order were reversed, a checked box would
        // still be sent as false unless the user toggled it.
        if (isEdit) {
            etAccountHolder.setText(Editable.Factory.getInstance().newEditable(bankDataList!!.accountHolderName))
            etBankName.setText(Editable.Factory.getInstance().newEditable(bankDataList!!.bankName))
            etAccountNumber.setText(Editable.Factory.getInstance().newEditable(bankDataList!!.accountNo))
            etIFSC.setText(Editable.Factory.getInstance().newEditable(bankDataList!!.IFSCCode))
            etOpeningBalance.setText(Editable.Factory.getInstance().newEditable(bankDataList!!.openingBalance))
            etRemarks.setText(Editable.Factory.getInstance().newEditable(bankDataList!!.remarks))
            cbDefaultAccount.isChecked = bankDataList!!.isDefaultBank
            cbIsActive.isChecked = bankDataList!!.isActive
        }
        btnCancel.setOnClickListener(this)
        btnCreateBank.setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.delete_menu, menu)
        // Returning false keeps the inflated menu from being shown, so the delete action appears
        // only in edit mode.
        return isEdit
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete -> {
                askForDelete()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun askForDelete() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete)
            .setMessage(R.string.delete_bank_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                val util = Utils()
                // Connectivity is checked only after the user confirms. Without a network the
                // record is left as it is and only a toast appears.
                if (util.verifyAvailableNetwork(applicationContext)) {
                    deleteBank()
                } else {
                    Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.no) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    override fun onClick(p0: View?) {
        // The two buttons registered in onCreate are the only views that reach this method, so p0
        // is taken as non-null.
        if (p0!!.id == R.id.btnCancel) {
            cancelBank()
        } else if (p0.id == R.id.btnCreateBank) {
            // Checks run top to bottom and stop at the first failure, so each tap marks only one
            // field. For example, a 7-character account number with an empty IFSC shows only the
            // account-number error, while 8 characters passes. isEmpty looks at raw text, so
            // spaces count, and Remarks is never checked.
            when {
                etAccountHolder.text!!.isEmpty() -> {
                    etAccountHolder.error = "Enter Account Holder Name"
                }
                etBankName.text!!.isEmpty() -> {
                    etBankName.error = "Enter Bank Name"
                }
                etAccountNumber.text!!.isEmpty() -> {
                    etAccountNumber.error = "Enter Account Number"
                }
                etAccountNumber.text!!.length < 8 -> {
                    etAccountNumber.error = "Account Number must be more then 8 characters"
                }
                etIFSC.text!!.isEmpty() -> {
                    etIFSC.error = "Enter IFSCCode"
                }
                etOpeningBalance.text!!.isEmpty() -> {
                    etOpeningBalance.error = "Enter Opening Balance"
                }
                else -> {
                    val util = Utils()
                    if (util.verifyAvailableNetwork(applicationContext)) {
                        // The dialog is shown before the request is queued, and each of
                        // createBank's listeners dismisses it.
                        progressDialog.show()
                        createBank()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun cancelBank() {
        // Yes finishes the activity without saving; No only closes the dialog and keeps the form.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, which ->
                finish()
            }
            .setNegativeButton(R.string.no) { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Handles both create and update. BankId is "0" for a new bank and the record's id when
     * editing. Every other value is a string taken from the form, the checkbox flags, the
     * USER_DATA preferences or the current time.
     */
    private fun createBank() {
        val jsonObject: JSONObject
        val map: HashMap<String, Any?> = HashMap()
        if (isEdit)
            map["BankId"] = bankDataList!!.bankId.toString()
        else
            map["BankId"] = "0"
        map["AccountId"] = MainActivity.mainAccountId
        map["ProjectId"] = "0"
        map["IsActive"] = isActive.toString()
        map["BankName"] = etBankName.text.toString()
        map["AccountHolderName"] = etAccountHolder.text.toString()
        map["AccountNo"] = etAccountNumber.text.toString()
        map["IFSCCode"] = etIFSC.text.toString()
        map["OpeningBalance"] = etOpeningBalance.text.toString()
        // USER_ID is read from the preferences opened in onCreate, and "0" is used when it is
        // absent.
        map["HandleByUserId"] = sharedPreferences.getString("USER_ID", "0").toString()
        map["IsDefaultBank"] = isDefault.toString()
        map["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        map["SubmittedOn"] = Utils().currentDateTime
        map["CreatedBy"] = sharedPreferences.getString("USER_ID", null).toString()
        map["ModifiedBy"] = sharedPreferences.getString("USER_ID", null).toString()
        map["Remarks"] = etRemarks.text.toString()

        // The map keys become the JSON field names of the request body unchanged.
        jsonObject = JSONObject(map)
        val url = "${VolleyRequestService.BASE_URL}Banks/AddUpdateBank"
        val jsonObjectRequest: JsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            jsonObject,
            Response.Listener { response ->
                val obj = JSONObject(response.toString())
                // Both branches dismiss the progress dialog, but only success finishes. On failure
                // the filled form stays open for another try, with the server's Message shown.
                if (obj.getBoolean("IsSuccess")) {
                    progressDialog.dismiss()
                    Toast.makeText(this, obj.getString("Message"), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(this, obj.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error -> // error occurred
                progressDialog.dismiss()
                // Network failures and timeouts end here, and the form stays open.
                Toast.makeText(this, "Volley error: " + error.message, Toast.LENGTH_SHORT)
                    .show()
            }
        )
        // The request waits 6000 ms and is sent only once, so a POST that reached the server
        // but timed out is not sent again.
        val retry = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjectRequest.retryPolicy = retry

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Sends only the identifiers and submitter details needed by the trash endpoint. It is reached
     * only from the edit-mode menu, so bankDataList is set.
     */
    private fun deleteBank() {
        val map: HashMap<String, Any?> = HashMap()
        map["BankId"] = bankDataList!!.bankId.toString()
        map["AccountId"] = accountId.toString()
        map["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        map["SubmittedOn"] = Utils().currentDateTime

        val jsonObject = JSONObject(map)

        val url = "${VolleyRequestService.BASE_URL}Banks/MoveToTrashBank"

        val jsonObjectRequest: JsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            jsonObject,
            Response.Listener { response ->
                val responseStr = response.toString()
                val obj = JSONObject(responseStr)
                if (obj.getBoolean("IsSuccess")) {
                    // Success closes the screen without a toast; the server's Message is shown
                    // only on failure.
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(this, obj.getString("Message"), Toast.LENGTH_SHORT).show()

                }
            },
            Response.ErrorListener { error -> // error occurred
                progressDialog.dismiss()
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
            }
        )
        // Unlike createBank, this allows up to 3 retries after the first attempt, starting from a
        // 6000 ms timeout with the default backoff multiplier.
        val retry = DefaultRetryPolicy(6000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        jsonObjectRequest.retryPolicy = retry

        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Follows the same rule as the toolbar arrow: confirm when the bank name has text, otherwise
     * go back as usual.
     */
    override fun onBackPressed() {
        if (!TextUtils.isEmpty(etBankName.text!!.trim().toString())) cancelBank()
        else super.onBackPressed()
    }
}
