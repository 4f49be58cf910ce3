/*
 * Shows one employee record's personal fields in editable boxes and posts the edited values to
 * employees/UpdatePersonalInfo. onCreate fills the boxes from the EmployeeDataList in the intent
 * and sends both button clicks to onClick. onClick either confirms discarding the edits or
 * validates the emergency number and then calls updatePersonal. The request carries the employee's
 * id, MainActivity.mainAccountId and the stored USER_ID. A progress dialog blocks the screen from
 * the moment the request starts until its callback runs, and the screen closes only when the
 * server reports success.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.solvotor.extam.R
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

/**
 * Edits an employee's personal info (parents, blood group, emergency contact); the employee comes
 * as the "data" extra from the Personal tab.
 */
class UpdateEmployeePersonalActivity : AppCompatActivity(), View.OnClickListener {

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Assigned in onCreate before either button listener is set, so updatePersonal can always show
     * it.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Stays null when the "data" extra is absent, and then the boxes open empty.
     */
    private var employeeDataList: EmployeeDataList? = null

    /**
     * Looks the box up by id on every call, so reads and writes always see the box's current text.
     */
    private fun field(id: Int) = findViewById<TextInputEditText>(id)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_employee_personal)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.update_personal)
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { finish() }
        // Utils.progressDialog also records this screen as the one whose keyboard and USER_DATA
        // the Utils helpers use.
        progressDialog = Utils.progressDialog(this)

        // The key must match the one the sending screen puts the employee under.
        employeeDataList = intent.getParcelableExtra("data")
        employeeDataList?.let {
            field(R.id.etFatherName).setText(it.fatherName)
            field(R.id.etMotherName).setText(it.motherName)
            field(R.id.etBloodGroup).setText(it.bloodGroup)
            field(R.id.etEmergencyPersonName).setText(it.emergencyContactPerson)
            field(R.id.etEmergencyPersonRelation).setText(it.emergencyContactRelation)
            field(R.id.etEmergencyPersonNumber).setText(it.emergencyContactNo)
        }
        // Both buttons share onClick, which tells them apart by view id.
        findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnUpdateProfile).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            // The dialog cannot be dismissed by tapping outside it or by pressing back. Yes closes
            // the screen and drops the edits, and No keeps editing.
            R.id.btnCancel -> MaterialAlertDialogBuilder(this)
                .setTitle(R.string.cancel)
                .setMessage(R.string.cancel_message)
                .setCancelable(false).setPositiveButton(R.string.yes) { _, _ -> finish() }
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                .show()
            R.id.btnUpdateProfile -> {
                val number = field(R.id.etEmergencyPersonNumber).text.toString().trim()
                // Only the trimmed length is checked. An empty number is allowed, and 10 or more
                // characters pass, while 1 to 9 characters fail: "12345" puts the error on the box
                // and sends nothing. A valid number then still needs a connection, or a toast
                // reports none.
                if (number.isNotEmpty() && number.length < 10)
                    field(R.id.etEmergencyPersonNumber).error = "Enter valid mobile number"
                else if (Utils().verifyAvailableNetwork(this)) updatePersonal()
                else Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun updatePersonal() {
        // The dialog is not cancelable, so it stays up until the callback below dismisses it.
        progressDialog.show()
        val params = JSONObject()
        // The id is sent as text, not as a JSON number.
        params.put("EmployeeId", employeeDataList!!.employeeId.toString())
        params.put("AccountId", MainActivity.mainAccountId)
        params.put("FatherName", field(R.id.etFatherName).text.toString().trim())
        params.put("MotherName", field(R.id.etMotherName).text.toString().trim())
        params.put("BloodGroup", field(R.id.etBloodGroup).text.toString().trim())
        params.put("EmergencyContactPerson", field(R.id.etEmergencyPersonName).text.toString().trim())
        params.put("EmergencyContactRelation", field(R.id.etEmergencyPersonRelation).text.toString().trim())
        params.put("EmergencyContactNo", field(R.id.etEmergencyPersonNumber).text.toString().trim())
        // The signed-in user from the USER_DATA preferences, or "0" when no USER_ID is stored.
        params.put("SubmittedBy", getSharedPreferences("USER_DATA", MODE_PRIVATE).getString("USER_ID", "0"))
        // The callback dismisses the dialog whatever the outcome. A null response does nothing
        // more, so the edits stay on screen for another try. Otherwise the server's Message is
        // toasted, and the screen finishes only when IsSuccess is true.
        apiController.post("employees/UpdatePersonalInfo", this, params) { response ->
            progressDialog.dismiss()
            if (response != null) {
                Toast.makeText(this, response.getString("Message"), Toast.LENGTH_SHORT).show()
                if (response.getBoolean("IsSuccess")) finish()
            }
        }
    }
}
