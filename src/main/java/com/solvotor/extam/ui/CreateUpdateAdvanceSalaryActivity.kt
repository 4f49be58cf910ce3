/*
 * Lets the user create or edit an advance salary payment for one employee and posts it to the
 * server. onCreate starts from today's date and reads an optional existing record from the intent;
 * a non-null record switches the screen to edit mode. When a network is available, onCreate builds
 * two full-screen picker dialogs, and each one loads its list (employees, then banks) as it is
 * built. Employee picks, bank picks, payment-mode tiles and the date picker write into shared
 * fields such as employeeId, employeeUserId, bankId, userId, paymentMode, paymentDate, advanceYear
 * and advanceMonth, and updateSalary reads all of them to build the POST body. In edit mode, the
 * record's employee and bank are matched only inside the list-loading callbacks, so those
 * selections appear once the responses arrive.
 */
package com.solvotor.extam.ui

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.EmployeeData
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.data.SalaryDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_create_update_advance_salary.*

import org.json.JSONObject

class CreateUpdateAdvanceSalaryActivity : AppCompatActivity(),View.OnClickListener{
     /**
      * Built in onCreate only when a network is available and otherwise stays null, so
      * bankDialog?.show() in onClick then does nothing.
      */
     var bankDialog: Dialog? = null
     var employeeDialog: Dialog? = null
    /**
     * Non-null means edit mode: onCreate fills the form from it, the list callbacks preselect its
     * employee and bank, and updateSalary sends its salaryId.
     */
    private var salaryDataList: SalaryDataList? = null
    private var employeeDataList: EmployeeDataList? = null
    /**
     * Set only by a successful bank response, after inactive banks are removed. It stays null if
     * that response fails or has not arrived, and onClick then shows noBank for cheque or online.
     */
    private var bankData: BankData? = null
    private val TAG = "CreateUpdateAdvanceSalaryActivity"
    /**
     * 1 is cash, 2 cheque and 3 online, set by the tiles in onClick; 4 highlights the wallet tile
     * in updateMode but is reached here only through an edited record's paymentMode.
     */
    private var paymentMode = 1
    private var sharedPreferences: SharedPreferences? = null
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    /**
     * 0 means no employee is chosen, and the save button refuses to submit while it stays 0.
     */
    var employeeId = 0
    private var progressDialog: Dialog? = null
    /**
     * Sent as BankUserId. It is the logged-in user after any mode tile is tapped, and the bank's
     * handleByUserId after a bank is picked or matched; it stays 0 until one of these happens.
     */
    @JvmField var userId = 0
    /**
     * Sent as BankId. Each mode tile resets it to 0, so a bank must be picked again after
     * switching modes.
     */
    var bankId = 0
    private val service = VolleyRequestService()
    /**
     * Used only for the employee list; the bank list and the save go straight through
     * VolleySingleton.
     */
    private val apiController = VolleyController(service)
    private val employeeArrayList = ArrayList<CategoriesAllDataModel>()
    private val bankArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * The employee's user id, not their employee id; updateSalary sends it as ToUserId.
     */
    var employeeUserId = 0
    /**
     * Always kept as yyyy-MM-dd; updateSalary appends a time to it to build SalaryDate.
     */
    private var paymentDate: String? = null
    private var recyclerViewEmployee: RecyclerView? = null
    private var recyclerViewBank: RecyclerView? = null
    private var etSearchEmployee: EditText? = null
    /**
     * advanceMonth is 1-based (1 to 12), unlike uMonth, because it is sent as SalaryMonth as is.
     */
    private var advanceYear = 0
    private var advanceMonth = 0
    private var employeeAdapter: ListItemsAdapter? = null
    private var bankAdapter: ListItemsAdapter? = null

    //calendar
    private var uDay = 0
    /**
     * Zero-based like Calendar months, because with uDay and uYear it is handed straight to
     * DatePickerDialog.updateDate.
     */
    private var uMonth = 0
    private var uYear = 0

    /**
     * Layout, toolbar and today's date are set first. The network loads come next, and edit-mode
     * values are applied last so they override today's defaults. Click listeners are attached at
     * the end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_advance_salary)
        if (intent != null) {
            salaryDataList = intent.getParcelableExtra<SalaryDataList>("SalaryDataList")
        }
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = "Advance Salary"
        toolbar.setTitleTextColor(this.resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        //dialog
        progressDialog = Utils.progressDialog(this@CreateUpdateAdvanceSalaryActivity)

        //Date
        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("dd-MM-yyyy")
        etDate.text = Editable.Factory.getInstance().newEditable(sdf.format(Date()))
        @SuppressLint("SimpleDateFormat") val sdfDate = SimpleDateFormat("yyyy-MM-dd")
        paymentDate = sdfDate.format(Date())
        val date = sdf.format(Date())
        // Splits the dd-MM-yyyy text into day, month and year; the month is lowered by one because
        // the picker counts January as 0.
        val dates = date.split("-").toTypedArray()
        uDay = Integer.valueOf(dates.get(0))
        uMonth = Integer.valueOf(dates.get(1)) - 1
        uYear = Integer.valueOf(dates.get(2))
        advanceYear = uYear
        // Adds the one back, so for the third month uMonth is 2 and advanceMonth is 3.
        advanceMonth = uMonth + 1
        etDate.setOnClickListener {
            val cal = Calendar.getInstance()
            val year = cal[Calendar.YEAR]
            val month = cal[Calendar.MONTH]
            val day = cal[Calendar.DAY_OF_MONTH]
            // The today values passed here are replaced by updateDate below, so the picker opens
            // on the last chosen date.
            val datePickerDialog = DatePickerDialog(this@CreateUpdateAdvanceSalaryActivity,
                    {
                        view: DatePicker, year12: Int, month12: Int, dayOfMonth: Int ->
                        etDate.text = Editable.Factory.getInstance().newEditable(dayOfMonth.toString() + "-" + (month12 + 1) + "-" + year12)
                        advanceYear = year12
                        advanceMonth = month12 + 1
                        // Month and day are zero-padded here, so picking 5 March gives
                        // "2024-03-05", like the value set in onCreate.
                        paymentDate = String.format(Locale.US, "%04d-%02d-%02d", year12, month12 + 1, dayOfMonth)
                        uYear = year12
                        uMonth = month12
                        uDay = dayOfMonth
                    }, year, month, day)
            // Blocks future dates: the picker cannot go past the current moment.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        //check for internet
        if(Utils().verifyAvailableNetwork(this)) {
            // Shown before the loads; getEmployees and the bank callbacks dismiss it.
            progressDialog!!.show()
            //employee dialog
            createEmployeeDialog()

            //banks dialog
            createBankDialog()
        }
        else
        Toast.makeText(this@CreateUpdateAdvanceSalaryActivity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()

        if(salaryDataList!=null){
            etDate.text = Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(salaryDataList!!.salaryDate!!))
            // The stored date's length picks the parser: a value without milliseconds has 19
            // characters, so it is under 22 and gets the plain pattern, while one with ".SSS" has
            // 23 and gets the millisecond pattern.
            @SuppressLint("SimpleDateFormat") val sdfYear = if(salaryDataList!!.salaryDate!!.length<22)
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            else
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
           val dateYear = sdfYear.parse(salaryDataList!!.salaryDate!!)
            // Reformats the stored date to yyyy-MM-dd so an unchanged edit sends the same day
            // back.
            paymentDate = sdfDate.format(dateYear)
            @SuppressLint("SimpleDateFormat") val sdfMonth = SimpleDateFormat("MM")
            // Year and month come from the stored date rather than from today, so editing keeps
            // the original salary period.
            advanceMonth = sdfMonth.format(dateYear).toInt()
            @SuppressLint("SimpleDateFormat") val sdfYears = SimpleDateFormat("yyyy")
            advanceYear = sdfYears.format(dateYear).toInt()
            etPurpose.text = Editable.Factory.getInstance().newEditable(salaryDataList!!.remarks!!)
            etAdvanceSalary.text = Editable.Factory.getInstance().newEditable(salaryDataList!!.netPay!!.toString())
            paymentMode = salaryDataList!!.paymentMode!!
            updateMode()
            // Cheque and online payments use a bank, so the bank chooser is shown for them; the
            // bank itself is filled in later by getBanks.
            if(paymentMode!=1)
                tilChooseBank.visibility = View.VISIBLE
        }

        etEmployee.setOnClickListener(this)
        mcvCash.setOnClickListener(this)
        mcvCheque.setOnClickListener(this)
        mcvOnline.setOnClickListener(this)
        etBank.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnUpdateSalary.setOnClickListener(this)
    }


    /**
     * Handles taps on the employee field, the three mode tiles, the bank field and the two
     * buttons. Each mode tile resets the bank choice and sets userId from the "USER_ID"
     * preference, which throws if that entry is missing or not a number.
     */
    override fun onClick(view: View) {

        when(view.id) {
            R.id.etEmployee -> {
                // The field and the adapter filter are both cleared, so the dialog opens on the
                // full list instead of the last search.
                etEmployee.text!!.clear()
                //clear the adapter
                employeeAdapter?.filter?.filter("")
                employeeDialog?.show()
            }
            R.id.mcvCash -> {
                // Cash needs no bank, so the chooser is hidden and bankId goes back to 0, leaving
                // the logged-in user as BankUserId.
                paymentMode = 1
                updateMode()
                bankId = 0
                etBank.visibility = View.GONE
                tilChooseBank.visibility = View.GONE
                noBank.visibility = View.GONE
                etBank.text!!.clear()
                bankId = 0
                userId = sharedPreferences!!.getString("USER_ID",null)!!.toInt()
            }
            R.id.mcvCheque -> {
                paymentMode = 2
                userId = sharedPreferences!!.getString("USER_ID",null)!!.toInt()
                updateMode()
                etBank.visibility = View.VISIBLE
                etBank.text!!.clear()
                bankId = 0
                // Shows the chooser only when at least one active bank was loaded; otherwise the
                // noBank message is shown.
                if(bankData!=null) {
                    if (bankData!!.bankDataArrayList.size > 0)
                        tilChooseBank.visibility = View.VISIBLE
                    else
                        noBank.visibility = View.VISIBLE
                }
                else
                    noBank.visibility = View.VISIBLE
            }
            R.id.mcvOnline -> {
                paymentMode = 3
                userId = sharedPreferences!!.getString("USER_ID",null)!!.toInt()
                updateMode()
                etBank.visibility = View.VISIBLE
                etBank.text!!.clear()
                bankId = 0
                if(bankData!=null) {
                    if (bankData!!.bankDataArrayList.size > 0)
                        tilChooseBank.visibility = View.VISIBLE
                    else
                        noBank.visibility = View.VISIBLE
                }
                else
                    noBank.visibility = View.VISIBLE
            }
            R.id.etBank -> {
                bankDialog?.show()
            }
            R.id.btnCancel -> {
                cancelPopup()
            }
            R.id.btnUpdateSalary -> {
                // Checks run in order: employee first, then amount. Only an empty field or the
                // exact text "0" counts as missing.
                if (employeeId == 0) {
                    Toast.makeText(this@CreateUpdateAdvanceSalaryActivity, "Please choose Employee", Toast.LENGTH_SHORT).show()
                } else if (etAdvanceSalary.text!!.isEmpty() || etAdvanceSalary.text.toString() == "0") {
                    Toast.makeText(this@CreateUpdateAdvanceSalaryActivity, "Please enter Amount", Toast.LENGTH_SHORT).show()
                } else {
                    // The progress dialog stays up until updateSalary's success or error callback
                    // dismisses it.
                    if (Utils().verifyAvailableNetwork(applicationContext)) {
                        progressDialog!!.show()
                        updateSalary()
                    }
                    else {
                        progressDialog!!.dismiss()
                        Toast.makeText(
                                applicationContext,
                                getString(R.string.no_internet),
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }

        }

        }

    /**
     * Highlights the one tile whose number equals paymentMode and greys out the other three. Any
     * value outside 1 to 4 leaves all four greyed out.
     */
    private fun updateMode() {
        if (paymentMode == 1) {
            tvCash.setTextColor(ContextCompat.getColor(this, R.color.white))
            tvCash.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvCash.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvCash.setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
        if (paymentMode == 2) {
            tvCheque.setTextColor(ContextCompat.getColor(this, R.color.white))
            tvCheque.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvCheque.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvCheque.setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
        if (paymentMode == 3) {
            tvOnline.setTextColor(ContextCompat.getColor(this, R.color.white))
            tvOnline.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvOnline.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvOnline.setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
        if (paymentMode == 4) {
            tvWallet.setTextColor(ContextCompat.getColor(this, R.color.white))
            tvWallet.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvWallet.setTextColor(ContextCompat.getColor(this, R.color.black))
            tvWallet.setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
    }

    /**
     * Builds the employee picker once, with a live search. ivBack and tvHeader are overwritten by
     * createBankDialog right after, but the back listener set here keeps referring to this dialog.
     */
    private fun createEmployeeDialog() {
        employeeDialog = Dialog(this@CreateUpdateAdvanceSalaryActivity)
        employeeDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        employeeDialog!!.setContentView(R.layout.dialog_layout)
        employeeDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        employeeDialog!!.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        ivBack = employeeDialog!!.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = employeeDialog!!.findViewById<View>(R.id.tvHeader) as TextView
        etSearchEmployee = employeeDialog!!.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.employees)
        recyclerViewEmployee = employeeDialog!!.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { employeeDialog!!.dismiss() }
        etSearchEmployee!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                employeeAdapter?.let {
                    // An empty query is passed as "" so the adapter shows the full list again.
                    if (s!!.isNotEmpty())
                        it.filter.filter(s.toString())
                    else
                        it.filter.filter("")
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}

        })
        // Loads now, so the list is ready before the dialog is first opened.
        getEmployees()
    }

    private fun getEmployees() {
        // A relative path handed to apiController, unlike getBanks, which adds BASE_URL itself.
        val url = "employees/GetEmployees/?accountId=" + MainActivity.mainAccountId
        // Emptied before refilling, so a repeated load does not duplicate entries.
        employeeArrayList.clear()
        apiController.get(url, this@CreateUpdateAdvanceSalaryActivity) { response ->
                if(recyclerViewEmployee!=null && response!= null && response.getBoolean("IsSuccess")){
                    val data = Gson().fromJson(response.toString(), EmployeeData::class.java)
                    for (i in data.employeeDataList.indices) {
                        // The position is 1-based and the id is the employee id; the item also
                        // carries the full employee record, which the click handler below reads
                        // for userId.
                        employeeArrayList.add(CategoriesAllDataModel(
                                i+1,
                                data.employeeDataList[i].employeeId!!.toInt(),
                                data.employeeDataList[i].name,
                                imageUrl = data.employeeDataList[i].thumbImageUrl,
                                employeeDataList = data.employeeDataList[i]
                        ))
                        // In edit mode, the record's employee is selected automatically, filling
                        // both ids and the visible name.
                        if(salaryDataList!=null) {
                            if (salaryDataList!!.employeeId == data.employeeDataList[i].employeeId) {
                                employeeId = data.employeeDataList[i].employeeId!!
                                employeeUserId = data.employeeDataList[i].userId!!
                                etEmployee.text = Editable.Factory.getInstance().newEditable(data.employeeDataList[i].name)
                            }
                        }
                    }
                    recyclerViewEmployee!!.layoutManager = LinearLayoutManager(this@CreateUpdateAdvanceSalaryActivity)
                    employeeAdapter = ListItemsAdapter(this@CreateUpdateAdvanceSalaryActivity,employeeArrayList,"Employee")
                    recyclerViewEmployee!!.adapter = employeeAdapter
                    // A pick stores both ids and closes the dialog; employeeDataList is always set
                    // on the items built above.
                    employeeAdapter!!.setOnItemClick {
                        etEmployee.text = Editable.Factory.getInstance().newEditable(it.name)
                        employeeId=it.id
                        employeeUserId=it.employeeDataList!!.userId!!
                        employeeDialog!!.dismiss()
                    }
                }
        }
        // Runs as soon as get returns, without waiting for the response callback.
        progressDialog!!.dismiss()
    }

    /**
     * Reuses the employee dialog's layout but hides its search box; the bank list is short enough
     * to pick from directly.
     */
    private fun createBankDialog() {
        bankDialog = Dialog(this@CreateUpdateAdvanceSalaryActivity)
        bankDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bankDialog!!.setContentView(R.layout.dialog_layout)
        bankDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bankDialog!!.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        ivBack = bankDialog!!.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = bankDialog!!.findViewById<View>(R.id.tvHeader) as TextView
        bankDialog!!.findViewById<EditText>(R.id.etSearch).visibility = View.GONE
        tvHeader!!.text = getString(R.string.banks)
        recyclerViewBank = bankDialog!!.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { bankDialog!!.dismiss() }

        getBanks()
    }

    /**
     * Uses a plain StringRequest and checks IsSuccess itself. The adapter is attached even when
     * the response fails, so the dialog then opens empty.
     */
    private fun getBanks() {
        val url = "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=" + MainActivity.mainAccountId
        bankArrayList.clear()

        val request = StringRequest(Request.Method.GET, url, { response: String ->
            val result = JSONObject(response)
            val success = result.getBoolean("IsSuccess")
            if(success) {
                val data = Gson().fromJson(response, BankData::class.java)
                bankData = data
                //for removing inactive banks
                data.bankDataArrayList.removeAll { !it.isActive }

                for (i in data.bankDataArrayList.indices) {
                    // position carries handleByUserId rather than a list index, and the click
                    // handler copies it into userId. The regex replaces each word character that
                    // has at least four more word characters after it, so an account number of
                    // 1234567890 shows as XXXXXX7890.
                    bankArrayList.add(CategoriesAllDataModel(
                            position = data.bankDataArrayList[i].handleByUserId!!.toInt(),
                            id = data.bankDataArrayList[i].bankId !!.toInt(),
                            name = data.bankDataArrayList[i].accountHolderName+" ("+
                                    data.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X")+")",
                            colorCode = "#ADADAD",
                            iconName = "ic_bank"
                    ))
                    //edit
                    if(salaryDataList!=null) {
                        // In edit mode, the record's bank is matched by id, which fills bankId,
                        // userId and the visible masked label.
                        if (salaryDataList!!.bankId!=null && salaryDataList!!.bankId == data.bankDataArrayList[i].bankId!!.toInt()) {
                            tilChooseBank.visibility = View.VISIBLE
                            bankId = data.bankDataArrayList[i].bankId!!.toInt()
                            userId = data.bankDataArrayList[i].handleByUserId!!.toInt()
                            etBank.text = Editable.Factory.getInstance().newEditable(data.bankDataArrayList[i].accountHolderName+" ("+
                                                                                            data.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X")+")")
                        }
                    }
                }
            }
            // A new adapter is attached on every response, so each pick uses the latest list.
            recyclerViewBank!!.layoutManager = LinearLayoutManager(this@CreateUpdateAdvanceSalaryActivity)
            bankAdapter = ListItemsAdapter(this@CreateUpdateAdvanceSalaryActivity,bankArrayList,"Bank")
            recyclerViewBank!!.adapter = bankAdapter
            bankAdapter!!.setOnItemClick {
                etBank.text = Editable.Factory.getInstance().newEditable(it.name)
                bankId=it.id
                userId=it.position
                bankDialog!!.dismiss()
            }
            progressDialog!!.dismiss()

        }, { error: VolleyError? ->
            progressDialog!!.dismiss()
        })
        // A 6-second timeout with no retries. A failed load only closes the progress dialog,
        // leaving bankData null.
        request.retryPolicy = DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)

    }

    /**
     * Collects the form state into a flat string map and posts it; the server response decides
     * whether the screen closes.
     */
    private fun updateSalary() {
        val map = HashMap<String,String>()
        // A SalaryId of 0 creates a new entry; the record's own id updates that record.
        if(salaryDataList!=null)
            map["SalaryId"] = salaryDataList!!.salaryId.toString()
        else
            map["SalaryId"] = "0" //0 for new entry
        map["EmployeeId"] = employeeId.toString()
        map["SalaryYear"] = advanceYear.toString()
        map["SalaryMonth"] = advanceMonth.toString()
        // FromUserId, UserId and SubmittedBy all use the logged-in user and fall back to "0" if
        // the preference is missing.
        map["FromUserId"] = sharedPreferences!!.getString("USER_ID","0").toString()   //user id of loggedIn user
        map["ToUserId"] = employeeUserId.toString()
        map["AccountId"] = MainActivity.mainAccountId
        map["UserId"] = sharedPreferences!!.getString("USER_ID","0").toString()
        map["PaymentMode"] = paymentMode.toString()
        map["BankId"] = bankId.toString()
        map["BankUserId"] = userId.toString()
        map["Remarks"] = etPurpose.text!!.trim().toString()
        // This screen always marks the entry as an advance, separate from a regular salary.
        map["IsAdvanceSalary"] = "true"
        map["NetPay"] = etAdvanceSalary.text!!.trim().toString()
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Joins the chosen day with the current local hour and minute, and fixes seconds and
        // milliseconds at zero. A yyyy-MM-dd date at 14:07 becomes yyyy-MM-ddT14:07:00.000.
        map["SalaryDate"] = "${paymentDate}T${timeFormat.format(Date())}:00.000"
        map["SubmittedBy"] = sharedPreferences!!.getString("USER_ID","0").toString()
        val utils = Utils()
        map["SubmittedOn"] = utils.getCurrentDateTime()


        // Every value in the map is a string, so ids, amounts and "true" are all sent as JSON
        // strings.
        val jsonObject = JSONObject(map)
        val url = "${VolleyRequestService.BASE_URL}Salaries/AddUpdateSalary"
        val request = JsonObjectRequest(Request.Method.POST, url, jsonObject,
            { response ->
                val result = JSONObject(response.toString())
                // Only a successful response closes the screen; the server's Message is shown as a
                // toast either way.
                if(result.getBoolean("IsSuccess"))
                    finish()
                Toast.makeText(this@CreateUpdateAdvanceSalaryActivity,result.getString("Message"), Toast.LENGTH_SHORT).show()
                progressDialog!!.dismiss()
            },
            { e ->
                progressDialog!!.dismiss()
                // The toast shows the Volley error's string form, and the form stays open so the
                // user can try again.
                Toast.makeText(
                    this@CreateUpdateAdvanceSalaryActivity,
                    "Volley error: $e",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        // 10 seconds with no retries, so each tap sends the POST to the server only once.
        request.retryPolicy = DefaultRetryPolicy(
            10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this@CreateUpdateAdvanceSalaryActivity).addToRequestQueue(request)
    }

    /**
     * Asks before leaving; because it is not cancelable, the user must choose Yes, which closes
     * the screen, or No, which only closes the prompt.
     */
    private fun  cancelPopup(){
        MaterialAlertDialogBuilder(this@CreateUpdateAdvanceSalaryActivity)
                .setTitle(R.string.cancel)
                .setMessage(R.string.cancel_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { dialogInterface, _ ->
                    this@CreateUpdateAdvanceSalaryActivity.finish()
                }
                .setNegativeButton(R.string.no) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .show()
    }
}
