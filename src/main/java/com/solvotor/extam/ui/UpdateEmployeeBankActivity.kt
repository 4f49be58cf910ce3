/*
 * Edits an employee's bank details and sends them to the server. onCreate reads an
 * EmployeeDataList parcel from the "data" extra and fills the four fields with any values it has.
 * Pressing update checks the fields in a fixed order and checks the network, then shows
 * progressDialog and calls createBank, which posts JSON through the VolleySingleton queue. Every
 * response path closes the dialog. On success the server's message is shown and the screen closes;
 * on failure the user stays to retry. Cancel asks for confirmation before closing.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_update_employee_bank.*
import org.json.JSONObject

class UpdateEmployeeBankActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "UpdateEmployeeBankActivity"
    private var employeeDataList: EmployeeDataList? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * It is shown just before the request is sent and dismissed in each response listener.
     */
    private lateinit var progressDialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_employee_bank)

        toolbar.title = getString(R.string.update_bank)
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)


        toolbar.setNavigationOnClickListener { finish() }


        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this)

        if (intent != null) {
            employeeDataList = intent.getParcelableExtra("data")
        }

        // The fields are filled only when a parcel arrived; otherwise they start as the layout
        // defines them.
        if (employeeDataList != null) {
            updateData()
        }

        btnCancel.setOnClickListener(this)
        btnUpdateBank.setOnClickListener(this)

    }

    override fun onClick(v: View?) {

        val isNetworkAvailable: Boolean

        when (v!!.id) {

            R.id.btnCancel -> cancelBank()

            R.id.btnUpdateBank -> {

                // Each check stops at the first failure, so only one field shows an error at a
                // time. In the length check, an account number of 7 characters sets the error and
                // one of exactly 8 passes.
                if (etAccountHolder.text!!.isEmpty()) {
                    etAccountHolder.error = "Enter Account Holder Name"
                } else if (etBankName.text!!.isEmpty()) {
                    etBankName.error = "Enter Bank Name"
                } else if (etAccountNumber.text!!.isEmpty()) {
                    etAccountNumber.error = "Enter Account Number"
                } else if (etAccountNumber.text!!.length < 8) {
                    etAccountNumber.error = "Account Number must be more then 8 characters"
                } else if (etIFSC.text!!.isEmpty()) {
                    etIFSC.error = "Enter IFSCCode"
                } else {
                    isNetworkAvailable = Utils().verifyAvailableNetwork(applicationContext)
                    if (isNetworkAvailable) {
                        progressDialog.show()
                        createBank()
                    } else {
                        // No request is sent here, so the user can press update again once the
                        // network is back.
                        progressDialog.dismiss()
                        Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }

            }
        }
    }

    private fun updateData() {

        // A null or empty value leaves its field untouched rather than clearing it.
        employeeDataList!!.accountHolderName?.let {
            if (it.isNotEmpty()) {
                etAccountHolder.setText(Editable.Factory.getInstance().newEditable(it))
            }
        }

        employeeDataList!!.bankName?.let {
            if (it.isNotEmpty()) {
                etBankName.setText(Editable.Factory.getInstance().newEditable(it))
            }
        }

        employeeDataList!!.accountNo?.let {
            if (it.isNotEmpty()) {
                etAccountNumber.setText(Editable.Factory.getInstance().newEditable(it))
            }
        }

        employeeDataList!!.IFSCCode?.let {
            if (it.isNotEmpty()) {
                etIFSC.setText(Editable.Factory.getInstance().newEditable(it))
            }
        }

    }

    private fun createBank() {

        val params = HashMap<String, Any?>()
        // The employee id comes from the parcel, and the account id comes from the shared
        // MainActivity.mainAccountId rather than from this screen.
        params["EmployeeId"] = employeeDataList!!.employeeId.toString()
        params["AccountId"] = MainActivity.mainAccountId
        params["BankName"] = etBankName.text.toString()
        params["AccountHolderName"] = etAccountHolder.text.toString()
        params["AccountNo"] = etAccountNumber.text.toString()
        params["IFSCCode"] = etIFSC.text.toString()

        val parameters = JSONObject(params)
        // The request posts to BASE_URL + "employees/UpdateBankInfo".
        val request = JsonObjectRequest(
                Request.Method.POST, "${VolleyRequestService.BASE_URL}employees/UpdateBankInfo", parameters,
                Response.Listener { jsonObject ->
                    val obj = JSONObject(jsonObject.toString())
                    // The response must contain the "IsSuccess" and "Message" keys; getBoolean and
                    // getString throw JSONException if a key is missing.
                    val isSuccess = obj.getBoolean("IsSuccess")
                    if (isSuccess) {
                        progressDialog.dismiss()
                        Toast.makeText(this@UpdateEmployeeBankActivity, obj.getString("Message"), Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(this@UpdateEmployeeBankActivity, obj.getString("Message"), Toast.LENGTH_SHORT).show()
                    }
                },
                Response.ErrorListener { volleyError ->
                    progressDialog.dismiss()
                    // If volleyError.message is null, the toast reads "Volley error: null".
                    Toast.makeText(this@UpdateEmployeeBankActivity, "Volley error: " + volleyError.message, Toast.LENGTH_SHORT).show()
                }
        )
        // Volley waits 6000 ms for the first attempt and then retries up to 3 times. With the
        // default multiplier of 1, each retry doubles the previous timeout: 6 s, 12 s, 24 s, then
        // 48 s.
        request.retryPolicy = DefaultRetryPolicy(6000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap, so the user must choose Yes
     * (which closes the screen) or No (which only closes the dialog).
     */
    private fun cancelBank() {
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.cancel)
                .setMessage(R.string.cancel_message)
                .setCancelable(false).setPositiveButton(R.string.yes) { _, _ -> finish() }
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                .show()
    }
}
