/*
 * Drives one screen that creates a new employee or edits an existing one, depending on whether an
 * employee record arrived in the launching intent. onCreate fills the form from that record, then
 * wires the date pickers, country picker, gender radios, resigned checkbox, contact picker and
 * text watchers. Every edit sets a shared confirmChanges flag, and the back arrow and back button
 * use it to decide whether to ask before closing. Pressing the create/update button validates the
 * phone number against per-country length limits from a bundled JSON asset, then posts every field
 * as a JSON body through Volley and closes the screen when the server reports success.
 */
package com.solvotor.extam.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.RadioButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.CountryNumbers
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_update_employee_profile.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

/**
 * Implements View.OnClickListener so one onClick handles both the cancel and create/update
 * buttons; all other views get inline listeners in onCreate.
 */
class UpdateEmployeeProfileActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    /**
     * Read from the "data" extra; when non-null the screen is in edit mode, which decides the
     * title, the prefill in getProfile, the EmployeeId sent and the endpoint used.
     */
    private var employeeDataList: EmployeeDataList? = null
    /**
     * Parsed from assets in onCreate; onClick and onActivityResult dereference it with !! and look
     * up a sheet1 entry by country code to get minimumNumbers and maximumNumbers.
     */
    private var countryNumbersList: CountryNumbers? = null
    /**
     * Day, month and year shared by both date pickers, so each picker opens on the date last
     * chosen in either one; the month is 0-based, as Calendar and DatePicker use it.
     */
    private var uDay = 0
    private var uMonth = 0
    private var uYear = 0
    /**
     * Text of the checked radio button; while it stays null, onClick refuses to submit.
     */
    private var gender: String? = null
    private var isResigned = false
    /**
     * Holds the year-month-day string sent as DateOfBirth; it is only sent when non-empty.
     */
    private var dob: String? = null
    /**
     * Resigned date in the same year-month-day form, required by updateProfile whenever isResigned
     * is true.
     */
    private var resigned: String? = null
    /**
     * Set by any user edit and read by the back arrow and onBackPressed to decide whether to show
     * saveChangesPopup before closing.
     */
    private var confirmChanges = false
    private val TAG = UpdateEmployeeProfileActivity::class.java.simpleName
    private val service = VolleyRequestService()
    private val apiController = VolleyController(
        service
    )
    /**
     * Sent as CountryCode; stays "+91" until the country picker reports a change.
     */
    private var countryCode = "+91"
    /**
     * Ties the contact-picker launch to its result in onActivityResult.
     */
    private val REQUEST_CODE = 101

    companion object {
        /**
         * After a successful create, updateProfile stores the id returned by the server here;
         * being in the companion object, it outlives this activity.
         */
        var employeeId = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_employee_profile)

        // The USER_ID stored in these preferences becomes SubmittedBy in updateProfile.
        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this)

        if (intent != null) {
            employeeDataList = intent.getParcelableExtra("data")
        }

        // One check decides both the toolbar title and the button label, so create and edit mode
        // always show matching text.
        if (employeeDataList != null) {
            toolbar.title = getString(R.string.update_employee)
            btnCreateEmployee.text = getString(R.string.update_employee)
        } else {
            toolbar.title = getString(R.string.create_employee)
            btnCreateEmployee.text = getString(R.string.create_employee)
        }

        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        // With unsaved edits the arrow asks first; otherwise it closes right away, just as
        // onBackPressed does.
        toolbar.setNavigationOnClickListener {
            if (confirmChanges) {
                saveChangesPopup()
            } else {
                finish()
            }
        }

        // Runs before the radio, checkbox and text-watcher listeners are attached, so filling the
        // form here does not set confirmChanges.
        if (employeeDataList != null) {
            getProfile()
        }

        // Seeds uDay, uMonth and uYear with today, so a picker opens on today until a date is
        // chosen; the day-month-year pattern fixes which split index holds which part.
        val currentDate = SimpleDateFormat("dd-MM-yyyy")
        val toDate = Date()
        val currentDateSplits = currentDate.format(toDate).split("-").toTypedArray()
        uDay = currentDateSplits[0].toInt()
        // Converts the 1-based month from the formatted string to the 0-based month
        // DatePickerDialog expects, so March ("03") becomes 2.
        uMonth = currentDateSplits[1].toInt() - 1
        uYear = currentDateSplits[2].toInt()

        // The year, month and day read from Calendar below are only constructor defaults;
        // updateDate further down moves the picker to the shared fields.
        etDOB.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val day = calendar[Calendar.DAY_OF_MONTH]

            val datePickerDialog =
                DatePickerDialog(this, { view, year, month, dayOfMonth ->
                    confirmChanges = true
                    // Shows day-month-year but stores year-month-day, both unpadded: picking 7
                    // March 2001 (month 2) shows "7-3-2001" and stores "2001-3-7" in dob.
                    etDOB.setText(Editable.Factory.getInstance().newEditable("$dayOfMonth-${month + 1}-$year"))
                    dob = "$year-${month + 1}-$dayOfMonth"
                    uYear = year
                    uMonth = month
                    uDay = dayOfMonth
                }, year, month, day)
            // Stops future dates from being picked.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            // Moves the picker to the last chosen date, which may come from the resigned picker
            // because the fields are shared.
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // The parsed list feeds the phone-length checks in onClick and the trimming in
        // onActivityResult.
        val jsonFile = Utils().assetsJsonFile("country.json", this)
        countryNumbersList = Gson().fromJson(jsonFile, CountryNumbers::class.java)

        // Stores the selected code with a leading "+", so a code of "44" becomes "+44" in the
        // request.
        countryPickerCP.setOnCountryChangeListener {
            countryCode = "+" + countryPickerCP.selectedCountryCode
            confirmChanges = true
        }

        // i is the id of the checked button, and its label becomes gender, for example "Male" or
        // "Female".
        radioGroup.setOnCheckedChangeListener { _, i ->
            val radio = findViewById<View>(i)
            gender = (radio as RadioButton?)!!.text.toString()
            confirmChanges = true
        }

        // Unchecking only disables the field and clears isResigned; the resigned value and shown
        // text stay, and checking again refills the field from resigned.
        cbResigned.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                isResigned = true
                tilResigned.isEnabled = true
                if (!resigned.isNullOrEmpty()) {
                    etResigned.setText(Editable.Factory.getInstance().newEditable(resigned))
                }
            } else {
                isResigned = false
                tilResigned.isEnabled = false
            }
        }

        // Same flow as the birth-date picker, but it fills etResigned and resigned and shares the
        // same uDay, uMonth and uYear.
        etResigned.setOnClickListener {
            val calendar: Calendar = Calendar.getInstance()
            val year: Int = calendar.get(Calendar.YEAR)
            val month: Int = calendar.get(Calendar.MONTH)
            val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog: DatePickerDialog =
                DatePickerDialog(this, { datePicker, year, month, day ->
                    confirmChanges = true
                    etResigned.setText(Editable.Factory.getInstance().newEditable("$day-${month + 1}-$year"))
                    resigned = "$year-${month + 1}-$day"
                    uYear = year
                    uMonth = month
                    uDay = day
                }, year, month, day)
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // The end icon of the mobile field opens the contacts app filtered to phone entries; the
        // chosen entry comes back in onActivityResult under REQUEST_CODE.
        tilMobileNumber.setEndIconOnClickListener {
            val contactData =
                Uri.parse("content://contacts")
            val contactIntent =
                Intent(Intent.ACTION_PICK, contactData)
            contactIntent.type = Phone.CONTENT_TYPE
            startActivityForResult(contactIntent, REQUEST_CODE)
        }

        // Each of these watchers sets confirmChanges only when the text is non-empty after the
        // change, so clearing a field to nothing does not by itself mark the form as changed.
        etName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etEmail.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etEmployeeCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etDepartment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etDesignation.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etAddress.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etCity.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etState.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etCountry.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        etZipCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length > 0) {
                    confirmChanges = true
                }
            }

        })

        btnCancel.setOnClickListener(this)
        btnCreateEmployee.setOnClickListener(this)

    }

    /**
     * Validation runs in order: phone present, phone length within the country's range, name,
     * gender, then resigned date; the first failure shows a message and returns before any
     * request.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCancel -> cancelPopup()
            R.id.btnCreateEmployee -> {
                // Finds the first sheet1 entry whose code equals the picker's code;
                // countryPosition stays -1 if none matches.
                var countryPosition: Int = -1
                for (sheet in countryNumbersList!!.sheet1) {
                    if (sheet.countryCode == countryPickerCP.selectedCountryCode) {
                        countryPosition = countryNumbersList!!.sheet1.indexOf(sheet)
                        break
                    }
                }
                val phoneNumber = etMobileNumber.text!!
                // Trimming means a number made only of spaces counts as empty.
                if (TextUtils.isEmpty(phoneNumber.toString().trim())) {
                    Toast.makeText(this, "Please enter Phone number.", Toast.LENGTH_SHORT).show()
                    etMobileNumber.requestFocus()
                    return
                }
                // The raw text length must fall within the inclusive range, so with minimumNumbers
                // and maximumNumbers both 10, "98765" (5) is rejected and "9876543210" (10)
                // passes.
                if (phoneNumber.length >= countryNumbersList!!.sheet1[countryPosition].minimumNumbers && phoneNumber.length <= countryNumbersList!!.sheet1[countryPosition].maximumNumbers) {
                } else {
                    Toast.makeText(this, "Please check your Phone number.", Toast.LENGTH_SHORT).show()
                    etMobileNumber.requestFocus()
                    return
                }
                val names = etName.text
                if (TextUtils.isEmpty(names.toString().trim())) {
                    etName.error = "Please Enter Name"
                    etName.requestFocus()
                    return
                }
                // The resigned-date check is in the else-if branch, so it runs only once gender is
                // set, and it checks the shown text rather than the resigned field.
                if (gender == null) {
                    Toast.makeText(applicationContext, "Please Select Gender", Toast.LENGTH_SHORT)
                        .show()
                    return
                } else if (isResigned) {
                    val resigned = etResigned.text!!
                    if (resigned.isEmpty()) {
                        Toast.makeText(
                            applicationContext,
                            "Please Select Resigned Date",
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                }
                // The progress dialog is shown only when a request is actually sent;
                // updateProfile's listeners dismiss it.
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    progressDialog.show()
                    updateProfile()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Handles only the contact-picker result; a cancelled pick or missing data leaves the form
     * untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            val uri = data.data
            val cursor =
                managedQuery(uri, null, null, null, null)
            // Reads the phone number and display name from the first row of the picked contact.
            cursor.moveToFirst()
            var number = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER))
            val name = cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME))

            // for to replace special symbols in between of mobile number
            if (!number.isNullOrEmpty()) {
                // Removes everything but letters, digits and spaces, then the spaces, so "+91
                // 98765-43210" becomes "919876543210".
                number = number.replace("[^A-Za-z0-9 ]".toRegex(), "")
                // for to replace white spaces in between of mobile number
                number = number.replace(" ", "").trim()
            }

            if (number.isNotEmpty()) {
                var countryPosition = -1
                for (sheet in countryNumbersList!!.sheet1) {
                    if (sheet.countryCode == countryPickerCP.selectedCountryCode) {
                        countryPosition = countryNumbersList!!.sheet1.indexOf(sheet)
                        break
                    }
                }
                // Numbers at least maximumNumbers long keep only their last maximumNumbers
                // characters: with a maximum of 10, "919876543210" becomes "9876543210"; shorter
                // numbers are used as they are.
                if (number.length >= countryNumbersList!!.sheet1[countryPosition].maximumNumbers) {
                    val numberFormat = number.substring(number.length - countryNumbersList!!.sheet1[countryPosition].maximumNumbers)
                    etMobileNumber.setText(Editable.Factory.getInstance().newEditable(numberFormat))
                } else etMobileNumber.setText(
                    Editable.Factory.getInstance().newEditable(number)
                )
            }
            if (!name.isNullOrEmpty()) {
                etName.setText(Editable.Factory.getInstance().newEditable(name))
            }
            // Set after any returned pick, even when neither number nor name was filled.
            confirmChanges = true
        }
    }

    /**
     * Copies each non-empty field of the passed record into its view; empty or null fields leave
     * the view blank.
     */
    private fun getProfile() {
        employeeDataList!!.run {
            // MOBILE NUMBER
            if (!mobileNo.isNullOrEmpty()) {
                etMobileNumber.setText(Editable.Factory.getInstance().newEditable(mobileNo))
            }

            // NAME
            if (!name.isNullOrEmpty()) {
                etName.setText(Editable.Factory.getInstance().newEditable(name))
            }

            // EMAIL
            if (!email.isNullOrEmpty()) {
                etEmail.setText(Editable.Factory.getInstance().newEditable(email))
            }

            // GENDER
            if (!gender.isNullOrEmpty()) {
                // Only the exact values "Male" and "Female" check a radio button; any other value
                // leaves gender null, so onClick blocks submission until one is chosen.
                if (gender == "Male") {
                    this@UpdateEmployeeProfileActivity.gender = "Male"
                    radioGroup.check(R.id.rbMale)
                } else if (gender == "Female") {
                    this@UpdateEmployeeProfileActivity.gender = "Female"
                    radioGroup.check(R.id.rbFemale)
                }
            }

            // DOB
            if (!dateOfBirth.isNullOrEmpty()) {
                // The field shows the date converted by getExpenseDate, while dob keeps the
                // server's raw value, which is sent back unchanged unless the user picks a new
                // date.
                etDOB.setText(Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(dateOfBirth!!)))
                dob = dateOfBirth
            }

            // EMPLOYEE CODE
            if (!employeeCode.isNullOrEmpty()) {
                etEmployeeCode.setText(Editable.Factory.getInstance().newEditable(employeeCode))
            }

            // DEPARTMENT
            if (!department.isNullOrEmpty()) {
                etDepartment.setText(Editable.Factory.getInstance().newEditable(department))
            }

            // DESIGNATION
            if (!designation.isNullOrEmpty()) {
                etDesignation.setText(Editable.Factory.getInstance().newEditable(designation))
            }

            // RESIGNED
            cbResigned.isChecked = isResigned
            // the checkbox listener is not attached yet, so mirror its state here
            this@UpdateEmployeeProfileActivity.isResigned = isResigned
            // resigned keeps the raw server value, as dob does, so an unchanged resigned date goes
            // back in the form it arrived in.
            if (!resignedDate.isNullOrEmpty()) {
                etResigned.setText(Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(resignedDate.toString())))
                this@UpdateEmployeeProfileActivity.resigned = resignedDate
            }

            // ADDRESS
            if (!address.isNullOrEmpty()) {
                etAddress.setText(Editable.Factory.getInstance().newEditable(address))
            }

            // CITY
            if (!city.isNullOrEmpty()) {
                etCity.setText(Editable.Factory.getInstance().newEditable(city))
            }

            // STATE
            if (!state.isNullOrEmpty()) {
                etState.setText(Editable.Factory.getInstance().newEditable(state))
            }

            // COUNTRY
            if (!country.isNullOrEmpty()) {
                etCountry.setText(Editable.Factory.getInstance().newEditable(country))
            }

            // ZIPCODE
            if (!zipcode.isNullOrEmpty()) {
                etZipCode.setText(Editable.Factory.getInstance().newEditable(zipcode))
            }
        }
    }

    /**
     * Builds a flat map of string values, wraps it in a JSONObject and posts it; edit mode calls
     * UpdateBasicInfo and create mode calls AddEmployee.
     */
    private fun updateProfile() {
        val params = HashMap<String, String>()
        // Create mode sends EmployeeId "0".
        if (employeeDataList != null) {
            params["EmployeeId"] = employeeDataList!!.employeeId.toString()
        } else {
            params["EmployeeId"] = "0"
        }
        params["AccountId"] = MainActivity.mainAccountId
        params["CountryCode"] = countryCode
        params["MobileNo"] = etMobileNumber.text.toString().trim()
        params["Name"] = etName.text.toString().trim()
        params["Email"] = etEmail.text.toString().trim()
        // Non-null here, since onClick returns before this call while gender is null.
        params["Gender"] = gender!!
        // DateOfBirth is left out entirely, not sent empty, when no birth date is known.
        if (!dob.isNullOrEmpty()) {
            params["DateOfBirth"] = dob!!
        }
        params["EmployeeCode"] = etEmployeeCode.text.toString().trim()
        params["Department"] = etDepartment.text.toString().trim()
        params["Designation"] = etDesignation.text.toString().trim()
        params["Address"] = etAddress.text.toString().trim()
        params["City"] = etCity.text.toString().trim()
        params["State"] = etState.text.toString().trim()
        params["Country"] = etCountry.text.toString().trim()
        params["Zipcode"] = etZipCode.text.toString().trim()
        // Sent as the string "true" or "false", since every map value is a String.
        params["IsResigned"] = isResigned.toString()
        // The date is sent only while the checkbox is checked; when it is unchecked the stored
        // date stays in the field but is not sent.
        if (isResigned) {
            params["ResignedDate"] = resigned!!
        }
        // RoleId, Status and RequestStatus are fixed for every request from this screen.
        params["RoleId"] = "0"
        params["Status"] = "1"
        params["RequestStatus"] = "0"
        // Falls back to "0" when no USER_ID is stored.
        params["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        val jsonObjRequest = JsonObjectRequest(
            Request.Method.POST, if (employeeDataList != null) "${VolleyRequestService.BASE_URL}employees/UpdateBasicInfo" else "${VolleyRequestService.BASE_URL}employees/AddEmployee", JSONObject(params),
            Response.Listener { response ->
                val responseObject = JSONObject(response.toString())
                // The server's Message is shown whatever IsSuccess is; Data is read only on
                // success.
                val bool = responseObject.getBoolean("IsSuccess")
                if (bool) {
                    val jsonObject = responseObject.getJSONObject("Data")
                    if (employeeDataList == null) {
                        // Only create mode records the new id; edit mode already has one.
                        employeeId = jsonObject.getInt("EmployeeId")
                    }
                    finish()
                }
                // finish() above does not stop this listener, so the toast and dismiss still run
                // after a successful save.
                Toast.makeText(this, responseObject.getString("Message"), Toast.LENGTH_SHORT).show()
                progressDialog.dismiss()
            },
            Response.ErrorListener { error ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: " + error.toString(), Toast.LENGTH_SHORT)
                    .show()
            })
        // Each attempt waits up to 10000 ms, with up to 2 retries and the default backoff
        // multiplier.
        jsonObjRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            2,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Adding request to request queue
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjRequest)
    }

    /**
     * Asks before leaving, with outside taps disabled; Yes closes the screen without sending
     * anything, No keeps the form.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.yes)) { dialogInterface: DialogInterface, i: Int ->
                finish()
            }
            .setNegativeButton(resources.getString(R.string.no)) { dialogInterface, i ->
                dialogInterface.dismiss()
            }
            .show()
    }

    /**
     * Shown only when confirmChanges is set; Yes discards the edits and closes, No returns to the
     * form with nothing sent.
     */
    private fun saveChangesPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.confirm_changes)
            .setMessage(R.string.confirm_changes_message)
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.yes)) { dialogInterface: DialogInterface, i: Int ->
                dialogInterface.dismiss()
                finish()
            }
            .setNegativeButton(resources.getString(R.string.no)) { dialogInterface, i ->
                dialogInterface.dismiss()
            }
            .show()
    }

    /**
     * Same rule as the toolbar arrow: confirm when there are edits, otherwise close normally.
     */
    override fun onBackPressed() {
        if (confirmChanges) {
            saveChangesPopup()
        } else {
            super.onBackPressed()
        }
    }
}
