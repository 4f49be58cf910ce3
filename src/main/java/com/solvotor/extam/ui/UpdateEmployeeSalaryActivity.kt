/*
 * Lets the user edit an employee's salary components and deductions, shows live totals, and posts
 * the result to the server. onCreate reads the employee passed in the "data" extra, attaches one
 * TextWatcher per amount field, then prefills the fields through updateData. Each watcher parses
 * its field into a cached Double field and calls updateSalary, which rebuilds the gross, deduction
 * and net labels from those cached values. On the update button, updateProfile sends the raw field
 * texts and the label totals as one JSON POST and closes the screen only when the server reports
 * success.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_update_employee_salary.*
import org.json.JSONObject
import java.util.HashMap

/**
 * Implements View.OnClickListener so the cancel and update buttons share one onClick that branches
 * on the view id.
 */
class UpdateEmployeeSalaryActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private val TAG = "UpdateEmployeeSalaryActivity"

    /**
     * Null when the launching intent has no "data" extra; in that case the fields keep their
     * layout defaults and updateData is skipped, but updateProfile still dereferences it with !!,
     * so it throws on submit.
     */
    private var employeeDataList: EmployeeDataList? = null

    /**
     * Cached numeric values of the ten input fields, starting at 0.0 and written only by the
     * matching TextWatcher; updateSalary reads these and never reads the EditTexts directly.
     */
    private var basicSalary = 0.0
    private var providentFund = 0.0
    private var hra = 0.0
    private var conveyance = 0.0
    private var specialAllowance = 0.0
    private var medicalAllowance = 0.0
    private var tds = 0.0
    private var pf = 0.0
    private var other = 0.0
    private var esic = 0.0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_employee_salary)
        // configure content
        findViewById<Toolbar>(R.id.toolbar).title = "Update Salary"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(R.color.colorText))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v: View? -> finish() }

        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)

        // Only reads the extra when an intent exists; the Parcelable comes back as
        // EmployeeDataList or null.
        if (intent != null) {
            employeeDataList = intent.getParcelableExtra("data")
        }

        etBasicSalary.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                basicSalary = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        etProvidentFund.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Same rule as basic salary: an empty field is zero, and text that does not parse
                // is also zero.
                providentFund = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        // The remaining watchers follow the same pattern, each writing only its own cached field
        // before recomputing all totals.
        etHRA.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                hra = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        etConveyance.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                conveyance = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        etSpecialAllowance.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                specialAllowance = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        etMedicalAllowance.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                medicalAllowance = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        // Deduction watchers feed tds, pf, esic and other, which updateSalary sums into the
        // deduction total rather than the gross.
        etTDS.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                tds = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        etPF.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                pf = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        etESIC.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                esic = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        etOther.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                other = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateSalary()
            }

        })

        // Prefilled after the TextWatchers are attached, so the cached amounts hold every field.
        if (employeeDataList != null) {
            updateData()
        }

        btnCancel.setOnClickListener (this)
        btnUpdateSalary.setOnClickListener (this)
    }

    /**
     * Called only when employeeDataList is non-null. Server strings that are null or empty leave
     * the matching field untouched, so its cached value stays 0.0.
     */
    private fun updateData() {
        if (!employeeDataList!!.basicSalary.isNullOrEmpty())
            // Assigning the text fires the field's watcher, which updates the cached amount and
            // runs updateSalary immediately.
            etBasicSalary.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.basicSalary)
        if (!employeeDataList!!.inLieuOfPF.isNullOrEmpty())
            etProvidentFund.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.inLieuOfPF)
        if (!employeeDataList!!.hra.isNullOrEmpty())
            etHRA.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.hra)
        if (!employeeDataList!!.conveyanceAllowance.isNullOrEmpty())
            etConveyance.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.conveyanceAllowance)
        if (!employeeDataList!!.specialAllowance.isNullOrEmpty())
            etSpecialAllowance.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.specialAllowance)
        if (!employeeDataList!!.medicalAllowance.isNullOrEmpty())
            etMedicalAllowance.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.medicalAllowance)
        // The server gross is written after the earnings fields are filled. When a deduction field
        // is set below, its watcher runs updateSalary again and tvTotal is rebuilt from the cached
        // amounts.
        if (!employeeDataList!!.grossSalary.isNullOrEmpty())
            tvTotal.text = employeeDataList!!.grossSalary
        else
            tvTotal.text = ""

        if (!employeeDataList!!.tds.isNullOrEmpty())
            etTDS.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.tds)
        if (!employeeDataList!!.esic.isNullOrEmpty())
            etESIC.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.esic)
        if (!employeeDataList!!.pf.isNullOrEmpty())
            etPF.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.pf)
        if (!employeeDataList!!.otherDeducation.isNullOrEmpty())
            etOther.text = Editable.Factory.getInstance().newEditable(employeeDataList!!.otherDeducation)

        // Same pattern as the gross total: the server value is shown only until the next
        // watcher-driven updateSalary call.
        if (!employeeDataList!!.totalDeducation.isNullOrEmpty())
            tvDTotal.text = employeeDataList!!.totalDeducation
        else
            tvDTotal.text = ""

        if (!employeeDataList!!.netPay.isNullOrEmpty())
            tvGrandTotal.text = employeeDataList!!.netPay
        else
            tvGrandTotal.text = ""
    }

    /**
     * Worked example: basic 1000 and hra 200 give tvTotal "1200.0"; tds 100 gives tvDTotal
     * "100.0"; the net becomes 1200.0 - 100.0 = "1100.0".
     */
    private fun updateSalary() {
        // Both totals are rebuilt from the cached field values on every keystroke, so the server
        // totals shown by updateData are replaced on the first edit.
        tvTotal.text = (basicSalary + providentFund + hra + conveyance + specialAllowance + medicalAllowance).toString()
        tvDTotal.text = (tds + pf + esic + other).toString()
        if(tvTotal.text.trim().isNotEmpty() && tvDTotal.text.trim().isNotEmpty())
            tvGrandTotal.text = (tvTotal.text.trim().toString().toDouble() - tvDTotal.text.trim().toString().toDouble()).toString()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> {
                cancelPopup()
            }

            R.id.btnUpdateSalary -> {

                // verifyAvailableNetwork decides the branch; the progress dialog is shown before
                // the request starts and dismissed in each response path.
                val utils = Utils()
                val isOnline = utils.verifyAvailableNetwork(applicationContext)
                if (isOnline) {
                    progressDialog.show()
                    updateProfile()
                } else {
                    // Dismissing here keeps the dialog hidden even if it was left showing, and the
                    // request is not sent while offline.
                    progressDialog.dismiss()
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Field values are sent as their trimmed text, not the parsed doubles, so the server receives
     * exactly what was typed, including empty strings for blank fields. The three totals come from
     * the labels that updateSalary or updateData last wrote.
     */
    private fun updateProfile() {
        val params: MutableMap<String, Any?>?
        params = HashMap()
        // Requires employeeDataList; AccountId is read from MainActivity.mainAccountId at the time
        // of the click.
        params["EmployeeId"] = employeeDataList!!.employeeId.toString()
        params["AccountId"] = MainActivity.mainAccountId
        params["BasicSalary"] = etBasicSalary.text!!.toString().trim()
        params["InLieuOfPF"] = etProvidentFund.text!!.toString().trim()
        params["HRA"] = etHRA.text!!.toString().trim()
        params["ConveyanceAllowance"] = etConveyance.text!!.toString().trim()
        params["SpecialAllowance"] = etSpecialAllowance.text!!.toString().trim()
        params["MedicalAllowance"] = etMedicalAllowance.text!!.toString().trim()
        params["GrossSalary"] = tvTotal.text.trim().toString()
        params["TDS"] = etTDS.text!!.toString().trim()
        params["PF"] = etPF.text!!.toString().trim()
        params["ESIC"] = etESIC.text!!.toString().trim()
        params["OtherDeducation"] = etOther.text!!.toString().trim()
        params["TotalDeducation"] = tvDTotal.text.trim().toString()
        params["NetPay"] = tvGrandTotal.text.trim().toString()

        // The map becomes the JSON body, with the keys exactly as written above.
        val obj = JSONObject(params)
        val postRequest = JsonObjectRequest(
            Request.Method.POST, "${VolleyRequestService.BASE_URL}employees/UpdateSalaryInfo",
            obj,
            { response ->
                val result = JSONObject(response.toString())
                // getBoolean throws a JSONException if IsSuccess is missing or not a boolean; on
                // false the screen stays open so the user can correct and resend.
                if (result.getBoolean("IsSuccess")) {
                    finish()
                }
                // The server's Message is shown in both the success and failure cases; the toast
                // uses this activity even after finish has been called.
                Toast.makeText(this, result.getString("Message"), Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            },
            { error ->
                progressDialog.dismiss()
                // Network and HTTP failures show the Volley error text and leave all field values
                // in place for another try.
                Toast.makeText(
                    this,
                    "Volley error: $error",
                    Toast.LENGTH_SHORT
                ).show() //handle errors
            })

        // Each attempt waits 10000 ms, with up to 2 retries, and the timeout grows by Volley's
        // default backoff multiplier after each retry.
        postRequest.retryPolicy = DefaultRetryPolicy(10000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // The request runs asynchronously on the queue from VolleySingleton; the callbacks above
        // run later on the main thread.
        VolleySingleton.getInstance(this).addToRequestQueue(postRequest)
    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing back. Yes closes the screen
     * without saving, and No only closes the dialog, keeping every edited value.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.cancel)
                .setMessage(R.string.cancel_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { _: DialogInterface, _: Int ->
                    finish()
                }
                .setNegativeButton(
                        R.string.no
                ) { dialogInterface: DialogInterface, _: Int ->
                    dialogInterface.dismiss()
                }.show()
    }
}
