/*
 * Provides the screen for creating a salary record or editing an existing one. When the intent
 * carries a SalaryDataList parcel, the form is prefilled from it. Employees and banks are fetched
 * over the network into two full-screen picker dialogs. Text watchers keep the derived fields in
 * step as the user edits: the month fraction in etMM, the earnings and deduction totals, salary
 * after deduction and net payable. The watchers share the Double amount fields and the years,
 * months and days state. On submit, onClick checks the employee, days and leave entries, then
 * updateSalary posts every field as one JSON object and closes the screen if the server reports
 * success.
 */
package com.solvotor.extam.ui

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
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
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
import com.solvotor.extam.fragment.PayrollFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.CommonData
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import java.text.DateFormatSymbols
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * A single activity is also the click listener for the employee field, the three payment-mode
 * cards, the bank field and both buttons. onClick sorts these by view id, so a new clickable view
 * needs both a setOnClickListener(this) call at the end of onCreate and a branch in onClick.
 */
class CreateUpdatePayrollActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = CreateUpdatePayrollActivity::class.java.simpleName
    /**
     * Opened as "USER_DATA" in onCreate and read for "USER_ID". That value becomes userId in the
     * cash, cheque and online branches and is sent as FromUserId and SubmittedBy.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Built by Utils.progressDialog in onCreate. It is shown before the employee and bank loads
     * and before the salary POST. It is dismissed by getEmployees, by both getBanks listeners and
     * by both updateSalary listeners.
     */
    private lateinit var progressDialog: Dialog

    /**
     * These four views are set by createEmployeeDialog, but createBankDialog then assigns ivBack
     * and tvHeader again. After onCreate, those two fields refer to the bank dialog's views. Each
     * close listener was attached to the view object held at the time of the call, so both dialogs
     * still close correctly.
     */
    private var tvHeader: TextView? = null
    private var ivBack: ImageView? = null
    private var etSearchEmployee: EditText? = null
    private var recyclerViewEmployee: RecyclerView? = null
    /**
     * Assigned only in createEmployeeDialog. onCreate calls that only when the network check
     * passes, so the etEmployee branch of onClick checks isInitialized and builds the dialog on
     * first use. Building it also starts a new employee request.
     */
    lateinit var employeeDialog: Dialog

    private var recyclerViewBank: RecyclerView? = null
    /**
     * Assigned in createBankDialog, which onCreate calls only when the network check passes; the
     * etBank branch of onClick shows it directly.
     */
    lateinit var bankDialog: Dialog

    /**
     * Selected salary year and 1-based month; the month spinner stores position + 1, so January is
     * 1. Both start from PayrollFragment, are replaced by the saved record in edit mode, and are
     * sent as SalaryYear and SalaryMonth.
     */
    private var years: Int = 0
    private var months: Int = 0
    @JvmField var userId: Int = 0
    /**
     * Chosen employee's id; 0 means none chosen, and the submit branch of onClick refuses to
     * continue while it is 0.
     */
    var employeeId: Int = 0
    /**
     * Bank chosen for cheque or online payments; each payment-mode click resets it to 0, and it is
     * sent as BankId.
     */
    var bankId: Int = 0
    /**
     * Number of days in the selected month, recomputed by both spinner listeners through
     * utils.getMonthDays. It is the divisor for etMM and the upper limit for working days plus
     * paid leaves. It stays 0 until a spinner callback runs.
     */
    private var days: Int = 0
    /**
     * User id of the chosen employee, sent as ToUserId.
     */
    var employeeUserId: Int = 0
    /**
     * Payment mode code: the card handlers set 1 for cash, 2 for cheque and 3 for online, and
     * updateMode highlights the matching card. Edit mode restores it from the saved record.
     */
    private var paymentMode = 1
    /**
     * Month name from CommonData.monthArray, used only in the validation messages of onClick.
     */
    private var monthName = ""
    /**
     * Payment day as yyyy-MM-dd, set from today in onCreate, from the saved record in edit mode,
     * or by the date picker. updateSalary appends the time to it to build SalaryDate.
     */
    private var paymentDate: String? = null
    /**
     * The next six fields hold the earnings. Each is kept equal to its edit text by a watcher in
     * onCreate, and updateValues adds them into etTotal.
     */
    private var basicSalary: Double = 0.0
    private var providentFund: Double = 0.0
    private var hra: Double = 0.0
    private var conveyance: Double = 0.0
    private var specialAllowance: Double = 0.0
    private var medicalAllowance: Double = 0.0
    /**
     * The next four fields hold the deductions. Each is kept in step with its edit text in the
     * same way, and updateValues adds them into etDTotal.
     */
    private var tds: Double = 0.0
    private var pf: Double = 0.0
    private var esic: Double = 0.0
    private var other: Double = 0.0

    /**
     * Template of the selected employee. While it is null, the working-day and paid-leave watchers
     * skip the empty-text branch and the etMM watcher does nothing. Once set, any change to etMM
     * rescales the amount fields from its values through changesInSalary.
     */
    var employeeDataList: EmployeeDataList? = null
    /**
     * Parsed bank response after the filtered entries are removed. It stays null until getBanks
     * succeeds. The cheque and online branches use it to decide whether to show the chooser or the
     * noBank label.
     */
    private var bankData: BankData? = null

    /**
     * Record being edited, read from the intent. When it is null the screen creates a new salary
     * and updateSalary sends SalaryId "0".
     */
    private var salaryDataList: SalaryDataList? = null

    /**
     * Adapters for the two picker lists, created inside the network callbacks. They stay null
     * until data arrives, which is why the search watcher and the etEmployee branch check them
     * first.
     */
    private var employeeAdapter: ListItemsAdapter? = null
    private var bankAdapter: ListItemsAdapter? = null

    /**
     * Date the picker opens on. uMonth is 0-based like Calendar and DatePicker, while the day and
     * year are ordinary values.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0

    /**
     * The employee list is fetched through apiController. The bank list and the salary POST bypass
     * it and go straight to VolleySingleton.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Backing lists for the two adapters; each loader clears its list before adding, so reloading
     * does not duplicate entries.
     */
    private var employeeArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    private var bankArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()

    /**
     * Sets up the form in a fixed order. First it restores or builds the date state, and starts
     * the network loads. Then it prefills from the edited record, and binds the spinners and date
     * picker. Last it attaches the text watchers and focus listeners, and routes clicks to
     * onClick. The prefill runs before the watchers are attached, so those writes do not run
     * updateValues.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_payroll)

        if (intent != null) {
            // Key "SalaryDataList" carries the record to edit; a missing extra leaves
            // salaryDataList null and the screen in create mode.
            salaryDataList = intent.getParcelableExtra("SalaryDataList")
        }
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Salary"
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        // The toolbar arrow closes the screen at once, without the confirmation that btnCancel
        // shows through cancelPopup.
        toolbar.setNavigationOnClickListener {
            finish()
        }
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Built once here and reused for every load and submit.
        progressDialog = Utils.progressDialog(this)

        // The visible date uses dd-MM-yyyy, while paymentDate below uses yyyy-MM-dd; the two
        // formats are kept separately throughout the class.
        val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
        findViewById<TextInputEditText>(R.id.etDate)
                .setText(Editable.Factory.getInstance().newEditable(simpleDateFormat.format(Date())))
        val format = SimpleDateFormat("yyyy-MM-dd")
        paymentDate = format.format(Date())

        // Today's shown date is split on "-" to seed the picker. For day 7 of March,
        // "07-03-<year>" gives uDay 7 and uMonth 2, because Calendar months start at 0.
        val date: String = simpleDateFormat.format(Date())
        val splitDate: List<String> = date.split("-".toRegex())
        uDay = splitDate[0].toInt()
        uMonth = splitDate[1].toInt() - 1
        uYear = splitDate[2].toInt()

        val utils = Utils()
        // Without a connection neither dialog is built and no request is sent; only a toast
        // appears. The employee dialog can still be built later by the etEmployee branch of
        // onClick.
        if (utils.verifyAvailableNetwork(this)) {
            progressDialog.show()
            createEmployeeDialog()
            createBankDialog()
        } else {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }

        // Default period when creating a salary; the value read from PayrollFragment.month is
        // increased by one here.
        years = PayrollFragment.year
        months = PayrollFragment.month + 1

        // Edit mode. Every value read here with !! must be present in the parcel or onCreate
        // throws. paidLeaveDays is the only field given a fallback, "0".
        if (salaryDataList != null) {
            // Visible date comes from utils.getExpenseDate, while the submission keeps the raw
            // date part below.
            findViewById<TextInputEditText>(R.id.etDate).text =
                    Editable.Factory.getInstance().newEditable(utils.getExpenseDate(salaryDataList!!.salaryDate!!))
            // The saved date keeps its yyyy-MM-dd part for submission and for reopening the picker.
            paymentDate = salaryDataList!!.salaryDate!!.substringBefore("T")
            // For "yyyy-MM-dd", the split yields year, month and day; the month is reduced by one
            // for the picker.
            val savedDate: List<String> = paymentDate!!.split("-".toRegex())
            uYear = savedDate[0].toInt()
            uMonth = savedDate[1].toInt() - 1
            uDay = savedDate[2].toInt()
            years = salaryDataList!!.salaryYear!!
            // The saved salary month is 1-based as sent; with the +1 the preselect below (months - 2) lands on it.
            months = salaryDataList!!.salaryMonth!! + 1
            // Integer values are written through toString, so working days of 22 show as "22". The
            // later toInt checks in onClick and updateSalary depend on this whole-number text.
            findViewById<TextInputEditText>(R.id.etWorkingDays).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.workingDays!!.toString())

            if (salaryDataList!!.paidLeaveDays != null) {
                findViewById<TextInputEditText>(R.id.etPaidLeaves).text =
                        Editable.Factory.getInstance().newEditable(salaryDataList!!.paidLeaveDays!!.toString())
            } else {
                findViewById<TextInputEditText>(R.id.etPaidLeaves).text =
                        Editable.Factory.getInstance().newEditable("0")
            }
            // Each amount, total and net value is copied straight from the saved record. They are
            // not recomputed here, so the screen first shows exactly what was stored.
            findViewById<TextInputEditText>(R.id.etBasicSalary).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.basicSalary!!.toString())
            findViewById<TextInputEditText>(R.id.etProvidentFund).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.inLieuOfPF!!.toString())
            findViewById<TextInputEditText>(R.id.etHRA).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.HRA!!.toString())
            findViewById<TextInputEditText>(R.id.etConveyance).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.conveyanceAllowance!!.toString())
            findViewById<TextInputEditText>(R.id.etSpecialAllowance).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.specialAllowance!!.toString())
            findViewById<TextInputEditText>(R.id.etMedicalAllowance).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.medicalAllowance!!.toString())
            findViewById<TextInputEditText>(R.id.etTotal).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.grossSalary!!.toString())
            findViewById<TextInputEditText>(R.id.etTDS).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.TDS!!.toString())
            findViewById<TextInputEditText>(R.id.etPF).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.PF!!.toString())
            findViewById<TextInputEditText>(R.id.etESIC).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.ESIC!!.toString())
            findViewById<TextInputEditText>(R.id.etOther).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.otherDeducation!!.toString())
            findViewById<TextInputEditText>(R.id.etDTotal).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.totalDeducation!!.toString())
            findViewById<TextInputEditText>(R.id.etSalaryAfterDeducation).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.salaryAfterDeducation!!.toString())
            // Advance shown is the remaining due advance plus the part this record already
            // deducted. For example, due 500 and deducted 200 shows 700.
            findViewById<TextInputEditText>(R.id.etAdvanceSalary).text =
                    Editable.Factory.getInstance().newEditable((salaryDataList!!.dueAdvanceSalary!! + salaryDataList!!.advanceSalaryDeducation!!).toString())
            findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.advanceSalaryDeducation!!.toString())

            findViewById<TextInputEditText>(R.id.etNetPayable).text =
                    Editable.Factory.getInstance().newEditable(salaryDataList!!.netPay!!.toString())

            // Restores the saved mode and highlights its card. Any mode other than cash also shows
            // the bank chooser; its text is filled later by getBanks when a bank with the saved
            // bankId is found.
            paymentMode = salaryDataList!!.paymentMode!!
            updateMode()
            if (paymentMode != 1) {
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
            }
        }
        // Copied into a list so indexOfFirst can find the position whose value equals years.
        val yearsList = CommonData.yearArray.toCollection(ArrayList())

        val yearsAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, CommonData.yearArray)
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.yearsSpinner).adapter = yearsAdapter
        // Selects the year entry equal to years, which is the fragment's year or the saved year.
        findViewById<Spinner>(R.id.yearsSpinner).setSelection(yearsList.indexOfFirst {
            it == years
        })

        // Android reports the spinner's initial selection to this listener after layout, and that
        // first callback sets days. Later year changes recompute days and, when both day fields
        // hold text, refresh etMM.
        findViewById<Spinner>(R.id.yearsSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                // With nothing selected, the current calendar year is used and days is recomputed
                // for it.
                years = Calendar.getInstance().get(Calendar.YEAR)
                days = utils.getMonthDays(months, years)
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // The selected item's text is parsed back to an Int, so every entry in
                // CommonData.yearArray must be numeric text.
                years = parent!!.getItemAtPosition(position).toString().toInt()
                days = utils.getMonthDays(months, years)
                // Share of the month that is paid: (working days + paid leaves) / days in month
                if (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.isNotEmpty() &&
                        findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.isNotEmpty()) {
                    // For example, 20 working days plus 2 paid leaves in a 31-day month gives 22 /
                    // 31 = 0.7096..., shown as "0.71". Writing etMM fires its watcher, which
                    // rescales the salary fields when an employee is chosen.
                    findViewById<TextInputEditText>(R.id.etMM).text =
                            Editable.Factory.getInstance().newEditable(
                                    DecimalFormat("0.00").format((findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                                            .toDouble() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toDouble()) / days)
                                            .toString())
                }
            }
        }

        // Month names are looked up in this list by the preselection below.
        val monthsList = CommonData.monthArray.toCollection(ArrayList())

        val monthAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, CommonData.monthArray)
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.monthsSpinner).adapter = monthAdapter

        // DateFormatSymbols().months is 0-based with January at index 0. With months = 5, index 3
        // picks the fourth month's name; with months = 1, index 0 picks January. The match
        // succeeds only when CommonData.monthArray holds the same names as the default locale's
        // month symbols.
        if (months > 1) {

            findViewById<Spinner>(R.id.monthsSpinner).setSelection(monthsList.indexOfFirst {
                it == DateFormatSymbols().months[months - 2]
            })
        } else {
            findViewById<Spinner>(R.id.monthsSpinner).setSelection(monthsList.indexOfFirst {
                it == DateFormatSymbols().months[months - 1]
            })
        }

        // Like the year listener, this fires for the initial selection and for each change. It
        // updates monthName, months and days, then refreshes etMM from the two day fields.
        findViewById<Spinner>(R.id.monthsSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                months = Calendar.getInstance().get(Calendar.MONTH)
                days = utils.getMonthDays(months, years)
                monthName = CommonData.monthArray[months]
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 is the first entry, so months becomes 1, and monthName comes from the
                // same array the adapter shows.
                monthName = CommonData.monthArray[position]
                months = position + 1
                // For example, month 2 in a leap year gives getMonthDays a different result than
                // in other years. That is why both listeners call it with the current months and
                // years.
                days = utils.getMonthDays(months, years)
                if (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.isNotEmpty() &&
                        findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.isNotEmpty()) {
                    findViewById<TextInputEditText>(R.id.etMM).text =
                            Editable.Factory.getInstance().newEditable(
                                    DecimalFormat("0.00").format((findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                                            .toDouble() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toDouble()) / days)
                                            .toString())
                }
            }
        }

        // The picker opens on the last chosen or loaded date, not on today. The constructor
        // receives today, but updateDate then moves it to uYear, uMonth and uDay.
        findViewById<TextInputEditText>(R.id.etDate).setOnClickListener {
            val cal = Calendar.getInstance()
            val year = cal[Calendar.YEAR]
            val month = cal[Calendar.MONTH]
            val day = cal[Calendar.DAY_OF_MONTH]

            // The shown text is not zero-padded, so day 5 of month 3 shows as "5-3-<year>". Only
            // paymentDate follows the fixed format.
            val datePickerDialog = DatePickerDialog(this, { view, year, monthOfYear, dayOfMonth ->

                findViewById<TextInputEditText>(R.id.etDate).setText(
                        Editable.Factory.getInstance().newEditable("$dayOfMonth-${(monthOfYear + 1)}" +
                                "-$year"))
                // Built with zero padding, so day 5 of month 3 gives "…-03-05", like the
                // "yyyy-MM-dd" value set in onCreate. It is later joined with the time to form
                // SalaryDate.
                paymentDate = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)

                // Stored so the next opening of the picker starts on this choice.
                uYear = year
                uMonth = monthOfYear
                uDay = dayOfMonth
            }, year, month, day)
            // Limits the picker to today and earlier, so a salary cannot be dated in the future.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // Recomputes etMM on each keystroke as (working days + paid leaves) / days. An empty
        // paid-leave field counts as 0, so 15 working days in a 30-day month give "0.50". When
        // working days are cleared, etMM is updated only once an employee is chosen; it falls back
        // to paid leaves alone, or "0" if both are empty.
        findViewById<TextInputEditText>(R.id.etWorkingDays).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                if (s.isNotEmpty()) {
                    if (findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.isNotEmpty()) {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable(
                                        DecimalFormat("0.00").format((findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                                                .toDouble() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toDouble()) / days)
                                                .toString())
                    } else {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable(
                                        DecimalFormat("0.00").format((findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                                                .toDouble() + 0) / days)
                                                .toString())
                    }
                } else if (employeeDataList != null) {
                    if (findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.isEmpty()) {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable("0")
                    } else {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable(
                                        DecimalFormat("0.00").format((0.0 + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString()
                                                .toDouble()) / days)
                                                .toString())
                    }

                }

            }

        })
        // Focus handling shared by every numeric field below. On entry, a lone "0" or "0.00" is
        // cleared so typing does not append to it. On exit, an empty field gets "0" back. Both
        // writes fire the field's text watcher.
        findViewById<TextInputEditText>(R.id.etWorkingDays).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etWorkingDays).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etWorkingDays).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etWorkingDays).text == null
                        || findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etWorkingDays).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }

        // Mirror of the working-day watcher with the roles swapped. For example, 3 paid leaves and
        // empty working days in a 30-day month give "0.10". Clearing this field leaves working
        // days alone in the fraction, or "0" when both are empty.
        findViewById<TextInputEditText>(R.id.etPaidLeaves).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {

                if (s.isNotEmpty()) {
                    if (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.isNotEmpty()) {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable(
                                        DecimalFormat("0.00").format((findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                                                .toDouble() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toDouble()) / days)
                                                .toString())
                    } else {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable(
                                        DecimalFormat("0.00").format((0.0 + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString()
                                                .toDouble()) / days)
                                                .toString())
                    }
                } else if (employeeDataList != null) {
                    if (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.isEmpty()) {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable("0")
                    } else {
                        findViewById<TextInputEditText>(R.id.etMM).text =
                                Editable.Factory.getInstance().newEditable(
                                        DecimalFormat("0.00").format((findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                                                .toDouble() + 0.0) / days)
                                                .toString())
                    }


                }
            }
        })
        // Same clear-on-entry and restore-on-exit rule as the working-day field.
        findViewById<TextInputEditText>(R.id.etPaidLeaves).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etPaidLeaves).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etPaidLeaves).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etPaidLeaves).text == null
                        || findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etPaidLeaves).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Links the month fraction to the amounts: each change rescales the employee's template
        // amounts by the new fraction through changesInSalary. An empty etMM counts as 0.0, which
        // writes "0.00" into every field it rescales. Nothing happens before an employee is
        // chosen.
        findViewById<TextInputEditText>(R.id.etMM).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {

                if (employeeDataList != null) {
                    if (s.isNotEmpty()) {
                        changesInSalary(s.trim().toString().toDouble())
                    } else {
                        changesInSalary(0.0)
                    }
                }
            }

        })

        // Every write to this field runs this watcher, including the ones changesInSalary and
        // updateData make. So rescaling or loading an employee refreshes the totals without an
        // explicit call.
        findViewById<TextInputEditText>(R.id.etBasicSalary).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                // An empty field counts as 0, as does text that does not parse as a Double. Each
                // earning and deduction watcher below follows the same rule and then
                // refreshes the totals.
                basicSalary = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        // Same clear-on-entry and restore-on-exit rule as the day fields.
        findViewById<TextInputEditText>(R.id.etBasicSalary).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etBasicSalary).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etBasicSalary).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etBasicSalary).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etBasicSalary).text == null
                        || findViewById<TextInputEditText>(R.id.etBasicSalary).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etBasicSalary).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps providentFund in step with etProvidentFund; it counts toward gross salary in
        // updateValues, not toward deductions.
        findViewById<TextInputEditText>(R.id.etProvidentFund).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                providentFund = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etProvidentFund).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etProvidentFund).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etProvidentFund).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etProvidentFund).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etProvidentFund).text == null
                        || findViewById<TextInputEditText>(R.id.etProvidentFund).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etProvidentFund).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps hra in step with etHRA for the gross total.
        findViewById<TextInputEditText>(R.id.etHRA).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                hra = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etHRA).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etHRA).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etHRA).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etHRA).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etHRA).text == null
                        || findViewById<TextInputEditText>(R.id.etHRA).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etHRA).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps conveyance in step with etConveyance for the gross total.
        findViewById<TextInputEditText>(R.id.etConveyance).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                conveyance = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etConveyance).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etConveyance).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etConveyance).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etConveyance).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etConveyance).text == null
                        || findViewById<TextInputEditText>(R.id.etConveyance).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etConveyance).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps specialAllowance in step with etSpecialAllowance for the gross total.
        findViewById<TextInputEditText>(R.id.etSpecialAllowance).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                specialAllowance = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etSpecialAllowance).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etSpecialAllowance).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etSpecialAllowance).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etSpecialAllowance).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etSpecialAllowance).text == null
                        || findViewById<TextInputEditText>(R.id.etSpecialAllowance).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etSpecialAllowance).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps medicalAllowance in step with etMedicalAllowance for the gross total.
        findViewById<TextInputEditText>(R.id.etMedicalAllowance).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                medicalAllowance = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etMedicalAllowance).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etMedicalAllowance).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etMedicalAllowance).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etMedicalAllowance).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etMedicalAllowance).text == null
                        || findViewById<TextInputEditText>(R.id.etMedicalAllowance).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etMedicalAllowance).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps tds in step with etTDS; it is the first of the four deductions that updateValues
        // adds into etDTotal.
        findViewById<TextInputEditText>(R.id.etTDS).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                tds = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etTDS).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etTDS).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etTDS).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etTDS).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etTDS).text == null
                        || findViewById<TextInputEditText>(R.id.etTDS).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etTDS).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps pf in step with etPF for the deduction total; this is separate from the earnings
        // field etProvidentFund.
        findViewById<TextInputEditText>(R.id.etPF).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                pf = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etPF).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etPF).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etPF).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etPF).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etPF).text == null
                        || findViewById<TextInputEditText>(R.id.etPF).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etPF).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps esic in step with etESIC for the deduction total.
        findViewById<TextInputEditText>(R.id.etESIC).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                esic = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etESIC).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etESIC).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etESIC).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etESIC).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etESIC).text == null
                        || findViewById<TextInputEditText>(R.id.etESIC).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etESIC).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // Keeps other in step with etOther for the deduction total.
        findViewById<TextInputEditText>(R.id.etOther).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                other = if (s.isNotEmpty()) {
                    s.toString().toDoubleOrNull() ?: 0.0
                } else {
                    0.0
                }
                updateValues()
            }
        })
        findViewById<TextInputEditText>(R.id.etOther).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etOther).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etOther).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etOther).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etOther).text == null
                        || findViewById<TextInputEditText>(R.id.etOther).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etOther).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                if (s.isNotEmpty()) {
                    findViewById<TextInputEditText>(R.id.etNetPayable).text =
                            Editable.Factory.getInstance().newEditable(
                                    (findViewById<TextInputEditText>(R.id.etSalaryAfterDeducation).text!!.trim()
                                            .toString().toDouble() - findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text!!.trim()
                                            .toString().toDouble()).toString())
                } else {
                    findViewById<TextInputEditText>(R.id.etNetPayable).text =
                            Editable.Factory.getInstance().newEditable(
                                    (findViewById<TextInputEditText>(R.id.etSalaryAfterDeducation).text!!.trim()
                                            .toString().toDouble() - 0.0).toString())
                }
            }
        })
        // Same clear-on-entry and restore-on-exit rule; an empty advance field gets "0" on exit,
        // which the watcher above reads as no deduction.
        findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && (findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text.toString() == "0.00"
                    || findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text.toString() == "0")) {
                findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text!!.clear()
            } else if (!hasFocus) {
                if (findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text == null
                        || findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text!!.isEmpty()) {
                    findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text =
                            Editable.Factory.getInstance().newEditable("0")
                }
            }
        }
        // All remaining clicks go to onClick, which picks the branch by view id.
        findViewById<TextInputEditText>(R.id.etEmployee).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.mcvCash).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.mcvCheque).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.mcvOnline).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.etBank).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnUpdateSalary).setOnClickListener(this)
    }

    /**
     * Scales each of the ten amount fields to the employee's template value times mm. A field
     * changes only when it already has text and the template value is non-empty. For example, a
     * basic salary of 30000 with mm 0.71 writes "21300.00". Each write fires that field's watcher,
     * so updateValues runs once per changed field and the totals end up matching the last write.
     */
    private fun changesInSalary(mm: Double) {
        if (findViewById<TextInputEditText>(R.id.etBasicSalary).text!!.isNotEmpty() && !employeeDataList!!.basicSalary.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etBasicSalary).text =
                    Editable.Factory.getInstance().newEditable(
                            DecimalFormat("0.00").format(employeeDataList!!.basicSalary!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etProvidentFund).text!!.isNotEmpty() && !employeeDataList!!.inLieuOfPF.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etProvidentFund).text =
                    Editable.Factory.getInstance().newEditable(
                            DecimalFormat("0.00").format(employeeDataList!!.inLieuOfPF!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etHRA).text!!.isNotEmpty() && !employeeDataList!!.HRA.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etHRA).text = Editable.Factory.getInstance().newEditable(
                    DecimalFormat("0.00").format(employeeDataList!!.HRA!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etConveyance).text!!.isNotEmpty() && !employeeDataList!!.conveyanceAllowance.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etConveyance).text = Editable.Factory.getInstance().newEditable(
                    DecimalFormat("0.00").format(employeeDataList!!.conveyanceAllowance!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etSpecialAllowance).text!!.isNotEmpty() && !employeeDataList!!.specialAllowance.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etSpecialAllowance).text =
                    Editable.Factory.getInstance().newEditable(
                            DecimalFormat("0.00").format(employeeDataList!!.specialAllowance!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etMedicalAllowance).text!!.isNotEmpty() && !employeeDataList!!.medicalAllowance.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etMedicalAllowance).text =
                    Editable.Factory.getInstance().newEditable(
                            DecimalFormat("0.00").format(employeeDataList!!.medicalAllowance!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etTDS).text!!.isNotEmpty() && !employeeDataList!!.TDS.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etTDS).text = Editable.Factory.getInstance().newEditable(
                    DecimalFormat("0.00").format(employeeDataList!!.TDS!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etESIC).text!!.isNotEmpty() && !employeeDataList!!.ESIC.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etESIC).text = Editable.Factory.getInstance().newEditable(
                    DecimalFormat("0.00").format(employeeDataList!!.ESIC!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etPF).text!!.isNotEmpty() && !employeeDataList!!.PF.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etPF).text = Editable.Factory.getInstance().newEditable(
                    DecimalFormat("0.00").format(employeeDataList!!.PF!!.toDouble() * mm).toString())
        }
        if (findViewById<TextInputEditText>(R.id.etOther).text!!.isNotEmpty() && !employeeDataList!!.otherDeducation.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etOther).text =
                    Editable.Factory.getInstance().newEditable(
                            DecimalFormat("0.00").format(employeeDataList!!.otherDeducation!!.toDouble() * mm).toString())
        }
    }

    /**
     * Rebuilds the four result fields from the ten Double fields, which is why each amount watcher
     * stores its value before calling this. With basic 20000, HRA 8000 and conveyance 2000, the
     * gross is "30000.00". Deductions of 1000 TDS and 1800 PF give "2800.00". Salary after
     * deduction is then "27200.0", and with an advance of 1500 the net payable is "25700.0".
     */
    private fun updateValues() {
        findViewById<TextInputEditText>(R.id.etTotal).text =
                Editable.Factory.getInstance().newEditable(DecimalFormat("0.00", DecimalFormatSymbols(Locale.US)).format(
                        basicSalary + providentFund + hra + conveyance + specialAllowance + medicalAllowance).toString())
        findViewById<TextInputEditText>(R.id.etDTotal).text =
                Editable.Factory.getInstance().newEditable(DecimalFormat("0.00", DecimalFormatSymbols(Locale.US)).format(
                        tds + pf + esic + other).toString())
        // Both totals were just written by DecimalFormat with a "." separator, so they are
        // non-empty and parse as numbers.
        if (findViewById<TextInputEditText>(R.id.etTotal).text!!.trim().toString().isNotEmpty() && findViewById<TextInputEditText>(R.id.etDTotal).text!!.trim()
                        .toString().isNotEmpty()) {
            findViewById<TextInputEditText>(R.id.etSalaryAfterDeducation).text =
                    Editable.Factory.getInstance().newEditable((findViewById<TextInputEditText>(R.id.etTotal).text!!.trim().toString()
                            .toDouble() - findViewById<TextInputEditText>(R.id.etDTotal).text!!.trim().toString().toDouble()).toString())
            // Net payable is salary after deduction less the advance deducted; an empty field deducts nothing.
            findViewById<TextInputEditText>(R.id.etNetPayable).text =
                    Editable.Factory.getInstance().newEditable((findViewById<TextInputEditText>(R.id.etTotal).text!!.trim().toString()
                            .toDouble() - findViewById<TextInputEditText>(R.id.etDTotal).text!!.trim().toString().toDouble() -
                            (findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text!!.trim().toString().toDoubleOrNull() ?: 0.0)).toString())

        }
    }

    /**
     * Handles every click registered in onCreate; the three payment cards share the pattern of
     * setting the mode, refreshing the highlight and clearing any chosen bank.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.etEmployee -> {
                // Clearing the field and the adapter filter makes the dialog open on the full,
                // unfiltered employee list.
                findViewById<TextInputEditText>(R.id.etEmployee).text!!.clear()
                employeeAdapter?.filter?.filter("")
                if (!::employeeDialog.isInitialized) createEmployeeDialog()
                employeeDialog.show()
            }
            // Cash needs no bank, so the bank field, chooser and noBank label are hidden and the
            // bank id reset. The USER_ID string must be stored and numeric, or the !! or toInt
            // throws.
            R.id.mcvCash -> {
                paymentMode = 1
                updateMode()
                bankId = 0
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                findViewById<TextView>(R.id.noBank).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
            }
            // Cheque needs a bank: the selection is cleared and the chooser is shown only when the
            // bank load succeeded with at least one bank; otherwise the noBank label appears.
            R.id.mcvCheque -> {
                paymentMode = 2
                userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                updateMode()
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0

                if (bankData != null) {
                    if (bankData!!.bankDataArrayList.size > 0) {
                        findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                }
            }
            // Online uses the same bank rules as cheque, only with mode code 3.
            R.id.mcvOnline -> {
                paymentMode = 3
                userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                updateMode()
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                if (bankData != null) {
                    if (bankData!!.bankDataArrayList.size > 0) {
                        findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                    }
                } else {
                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                }
            }
            // Opens the bank list built by createBankDialog; picking an entry is handled by
            // CreateUpdatePayrollBankSelectedAction.
            R.id.etBank -> {
                bankDialog.show()
            }
            R.id.btnCancel -> {
                cancelPopup()
            }
            // Checks run in a fixed order and the first failing one shows its message. The limits
            // parse with toInt, so both day fields must hold whole numbers. With days 30, working
            // 28 and leaves 3, the first limit passes but 31 > 30 stops the submit and focuses the
            // paid-leave field.
            R.id.btnUpdateSalary -> {
                if (employeeId == 0) {
                    Toast.makeText(this, "Please choose Employee", Toast.LENGTH_SHORT).show()
                } else if (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().isEmpty()) {
                    Toast.makeText(this, "Please enter working days", Toast.LENGTH_SHORT).show()
                } else if (findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().isEmpty()) {
                    Toast.makeText(this, "Please enter leave days", Toast.LENGTH_SHORT).show()
                } else if (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString().toInt() > days) {
                    Toast.makeText(this, "$monthName have only $days days. You entered more.", Toast.LENGTH_SHORT).show()
                    findViewById<TextInputLayout>(R.id.tilWorkingDays).requestFocus()
                } else if ((findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString().toInt() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString()
                                .toInt()) > days) {
                    Toast.makeText(this, "$monthName have only $days days. Please check leaves days", Toast.LENGTH_SHORT).show()
                    findViewById<TextInputLayout>(R.id.tilPaidLeaves).requestFocus()
                } else {
                    val utils = Utils()
                    // The network is checked again at submit time; only when it is available does
                    // the progress dialog appear and updateSalary send the POST.
                    if (utils.verifyAvailableNetwork(applicationContext)) {
                        progressDialog.show()
                        updateSalary()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Each of the four labels is set independently, so exactly one is highlighted when paymentMode
     * is 1 to 4, and none otherwise. Code 4 is highlighted here but none of the card handlers in
     * onClick sets it.
     */
    private fun updateMode() {
        if (paymentMode == 1) {
            findViewById<TextView>(R.id.tvCash).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvCash).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvCash).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvCash).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
        if (paymentMode == 2) {
            findViewById<TextView>(R.id.tvCheque).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvCheque).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvCheque).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvCheque).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
        if (paymentMode == 3) {
            findViewById<TextView>(R.id.tvOnline).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvOnline).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvOnline).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvOnline).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }

        if (paymentMode == 4) {
            findViewById<TextView>(R.id.tvWallet).setTextColor(ContextCompat.getColor(this, R.color.white))
            findViewById<TextView>(R.id.tvWallet).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvWallet).setTextColor(ContextCompat.getColor(this, R.color.black))
            findViewById<TextView>(R.id.tvWallet).setBackgroundColor(ContextCompat.getColor(this, R.color.defaultColor))
        }
    }

    /**
     * Builds the employee picker as a borderless full-screen dialog from dialog_layout. It keeps
     * the search box, wires the back arrow to close it, and then starts the employee request.
     */
    private fun createEmployeeDialog() {
        employeeDialog = Dialog(this)
        employeeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        employeeDialog.setContentView(R.layout.dialog_layout)
        employeeDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        employeeDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ivBack = employeeDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = employeeDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchEmployee = employeeDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.employees)

        // Stored in a field because getEmployees checks it for null and fills it once the response
        // arrives.
        recyclerViewEmployee = employeeDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener {
            employeeDialog.dismiss()
        }
        // Filters the adapter on each keystroke; an empty box filters with "" to show every
        // employee. Typing before the list has loaded does nothing, because employeeAdapter is
        // still null.
        etSearchEmployee!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (employeeAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        employeeAdapter!!.filter.filter(s.toString())
                    } else {
                        employeeAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}

        })
        getEmployees()
    }

    /**
     * Requests the account's employees with mainAccountId in the query string and turns each one
     * into a list row. In edit mode it also preselects the saved employee. The list is cleared
     * first, so calling this again replaces the rows instead of adding to them.
     */
    private fun getEmployees() {
        val parameter = "employees/GetEmployees/" + "?accountId=" + MainActivity.mainAccountId
        employeeArrayList.clear()

        apiController.get(parameter, this) { response ->

            if (recyclerViewEmployee != null && response != null && response.getBoolean("IsSuccess")) {
                val employeeData = Gson().fromJson(response.toString(), EmployeeData::class.java)
                for (i in employeeData.employeeDataList.indices) {
                    // Rows are numbered from 1 in response order, and each carries the full
                    // employee object. employeeId must be present, or the !! throws.
                    employeeArrayList.add(CategoriesAllDataModel(i + 1, employeeData.employeeDataList[i].employeeId!!,
                            employeeData.employeeDataList[i].name,
                            imageUrl = employeeData.employeeDataList[i].thumbImageUrl,
                            employeeDataList = employeeData.employeeDataList[i]))
                    // In edit mode the saved employee is selected without calling updateData, so
                    // the amount fields keep the saved record's values. Setting employeeDataList
                    // does enable rescaling when etMM changes later.
                    if (salaryDataList != null && salaryDataList!!.employeeId == employeeData.employeeDataList[i].employeeId) {
                        employeeId = employeeData.employeeDataList[i].employeeId!!
                        employeeUserId = employeeData.employeeDataList[i].userId!!
                        employeeDataList = employeeData.employeeDataList[i]
                        findViewById<TextInputEditText>(R.id.etEmployee).text = Editable.Factory.getInstance().newEditable(employeeData.employeeDataList[i].name)
                    }
                }
                recyclerViewEmployee!!.layoutManager = LinearLayoutManager(this)
                employeeAdapter = ListItemsAdapter(this, employeeArrayList, "Employee")
                recyclerViewEmployee!!.adapter = employeeAdapter
                // Row clicks are passed to CreateUpdatePayrollEmployeeSelectedAction, which
                // receives this activity.
                employeeAdapter!!.setOnItemClick(CreateUpdatePayrollEmployeeSelectedAction(this))

            }
        }
        progressDialog.dismiss()
    }

    /**
     * Builds the bank picker from the same layout as the employee picker, with the search box
     * hidden. It reuses the ivBack and tvHeader fields, and then starts the bank request.
     */
    private fun createBankDialog() {
        bankDialog = Dialog(this)
        bankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bankDialog.setContentView(R.layout.dialog_layout)
        bankDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bankDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ivBack = bankDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = bankDialog.findViewById<View>(R.id.tvHeader) as TextView
        (bankDialog.findViewById<View>(R.id.etSearch) as EditText).visibility = View.GONE
        tvHeader!!.text = getString(R.string.banks)

        recyclerViewBank = bankDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener {
            bankDialog.dismiss()
        }
        getBanks()
    }

    /**
     * Loads the account's banks with a direct Volley GET. It drops the entries matched by
     * CreateUpdatePayrollInactiveBankFilter, then builds the list rows and, in edit mode,
     * preselects the saved bank.
     */
    private fun getBanks() {

        bankArrayList.clear()

        val stringRequest = StringRequest(Request.Method.GET,
                "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=" + MainActivity.mainAccountId,
                Response.Listener { response ->
                    val jsonObject = JSONObject(response.toString())
                    // Only a response with IsSuccess true fills bankData; otherwise bankData keeps
                    // its earlier value and the list is still attached, with no rows.
                    if (jsonObject.getBoolean("IsSuccess")) {
                        bankData = Gson().fromJson(response.toString(), BankData::class.java)
                        // Filtering happens before the loop, so removed banks never appear in the
                        // list and can never be preselected.
                        bankData!!.bankDataArrayList.removeAll(CreateUpdatePayrollInactiveBankFilter)
                        // For example, account number "123456789" is shown as "XXXXX6789".
                        // handleByUserId and bankId must both be present and numeric, or the !! or
                        // toInt throws.
                        for (i in 0 until bankData!!.bankDataArrayList.size) {
                            // Account number is masked except for its last four characters
                            bankArrayList.add(CategoriesAllDataModel(bankData!!.bankDataArrayList[i].handleByUserId!!.toInt(),
                                    bankData!!.bankDataArrayList[i].bankId!!.toInt(),
                                    bankData!!.bankDataArrayList[i].accountHolderName + " (" + bankData!!.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X") + ")",
                                    "#ADADAD", "ic_bank"))

                            // In edit mode the bank whose id equals the saved bankId is selected.
                            // Its handler becomes userId, and the chooser is shown with the masked
                            // label.
                            if (salaryDataList != null) {
                                val salaryBankId = salaryDataList!!.bankId
                                if (salaryBankId != null && salaryBankId == bankData!!.bankDataArrayList[i].bankId!!.toInt()) {
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                                    bankId = bankData!!.bankDataArrayList[i].bankId!!.toInt()
                                    userId = bankData!!.bankDataArrayList[i].handleByUserId!!.toInt()
                                    findViewById<TextInputEditText>(R.id.etBank).text = Editable.Factory.getInstance().newEditable(
                                            bankData!!.bankDataArrayList[i].accountHolderName + " (" + bankData!!.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X") + ")")
                                }
                            }
                        }
                    }
                    // The adapter is attached even after an unsuccessful response, so the dialog
                    // opens on an empty list. The dialog's RecyclerView must already exist, which
                    // createBankDialog ensures by assigning it before calling this method.
                    recyclerViewBank!!.layoutManager = LinearLayoutManager(this)
                    bankAdapter = ListItemsAdapter(this, bankArrayList, "Bank")
                    recyclerViewBank!!.adapter = bankAdapter
                    bankAdapter!!.setOnItemClick(CreateUpdatePayrollBankSelectedAction(this))
                    progressDialog.dismiss()
                }, Response.ErrorListener {
            progressDialog.dismiss()
        })
        // Six-second timeout with zero retries.
        stringRequest.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)
    }

    /**
     * Copies a chosen employee's template amounts into the form; null or empty values leave their
     * field unchanged. Each amount write runs its watcher and updateValues. So the etTotal written
     * from grossSalary is written again by any deduction field set after it. etDTotal, salary
     * after deduction and net payable end with the values computed here.
     */
    fun updateData(employeeDataList: EmployeeDataList) {
        if (!employeeDataList.basicSalary.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etBasicSalary).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.basicSalary.toString())
        }
        if (!employeeDataList.inLieuOfPF.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etProvidentFund).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.inLieuOfPF.toString())
        }
        if (!employeeDataList.HRA.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etHRA).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.HRA.toString())
        }
        if (!employeeDataList.conveyanceAllowance.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etConveyance).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.conveyanceAllowance.toString())
        }
        if (!employeeDataList.specialAllowance.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etSpecialAllowance).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.specialAllowance.toString())
        }
        if (!employeeDataList.medicalAllowance.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etMedicalAllowance).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.medicalAllowance.toString())
        }
        // A missing gross salary shows "0", so later readers of etTotal always find a number.
        if (!employeeDataList.grossSalary.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etTotal).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.grossSalary.toString())
        } else {
            findViewById<TextInputEditText>(R.id.etTotal).text = Editable.Factory.getInstance().newEditable("0")
        }

        if (!employeeDataList.TDS.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etTDS).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.TDS.toString())
        }
        if (!employeeDataList.ESIC.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etESIC).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.ESIC.toString())
        }
        if (!employeeDataList.PF.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etPF).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.PF.toString())
        }
        if (!employeeDataList.otherDeducation.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etOther).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.otherDeducation.toString())
        }
        // A missing total deduction shows "0" for the same reason.
        if (!employeeDataList.totalDeducation.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etDTotal).text =
                    Editable.Factory.getInstance().newEditable(employeeDataList.totalDeducation.toString())
        } else {
            findViewById<TextInputEditText>(R.id.etDTotal).text = Editable.Factory.getInstance().newEditable("0")
        }
        // Gross minus total deduction, each taken as 0.0 when absent or not numeric. For example,
        // gross 30000 and deduction 2800 give "27200.0".
        findViewById<TextInputEditText>(R.id.etSalaryAfterDeducation).text =
                Editable.Factory.getInstance().newEditable(((employeeDataList.grossSalary?.toDoubleOrNull() ?: 0.0) - (employeeDataList.totalDeducation?.toDoubleOrNull() ?: 0.0)).toString())
        findViewById<TextInputEditText>(R.id.etAdvanceSalary).text =
                Editable.Factory.getInstance().newEditable(employeeDataList.dueAdvanceSalary)
        findViewById<TextInputEditText>(R.id.etNetPayable).text =
                Editable.Factory.getInstance().newEditable(employeeDataList.netPay)
    }

    /**
     * Gathers the form into a map of strings and posts it as one JSON object to
     * Salaries/AddUpdateSalary. The field values are read at call time, so they must already have
     * passed the checks in onClick.
     */
    private fun updateSalary() {
        val params = HashMap<String, String>()
        if (salaryDataList != null) {
            // A real salary id updates that record; "0" asks for a new one.
            params["SalaryId"] = salaryDataList!!.salaryId.toString()
        } else {
            params["SalaryId"] = "0"
        }
        params["EmployeeId"] = employeeId.toString()
        params["AccountId"] = MainActivity.mainAccountId
        // A missing USER_ID is sent as "0" here, unlike the payment-mode branches, which require
        // it.
        params["FromUserId"] = sharedPreferences.getString("USER_ID", "0").toString()
        params["ToUserId"] = employeeUserId.toString()
        params["SalaryYear"] = years.toString()
        params["SalaryMonth"] = months.toString()
        params["MonthDays"] = days.toString()
        params["WorkingDays"] = findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
        params["PaidLeaveDays"] = findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString()
        // Derived day counts use the validated integers. With days 30, working 22 and leaves 2,
        // TotalPaidDays is 24 and NonePaidLeaveDays is 6. TotalLeaveDays is 2 + 6 = 8.
        params["TotalPaidDays"] = (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                .toInt() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toInt()).toString()
        params["NonePaidLeaveDays"] = (days - (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                .toInt() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toInt())).toString()
        params["TotalLeaveDays"] = (findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toInt() +
                (days - (findViewById<TextInputEditText>(R.id.etWorkingDays).text!!.trim().toString()
                        .toInt() + findViewById<TextInputEditText>(R.id.etPaidLeaves).text!!.trim().toString().toInt()))).toString()

        // Each amount below is sent trimmed, or as "0" when its field is empty, so the server
        // always receives a value for every key.
        if (findViewById<TextInputEditText>(R.id.etBasicSalary).text.isNullOrEmpty()) {
            params["BasicSalary"] = "0"
        } else {
            params["BasicSalary"] = findViewById<TextInputEditText>(R.id.etBasicSalary).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etProvidentFund).text.isNullOrEmpty()) {
            params["InLieuOfPF"] = "0"
        } else {
            params["InLieuOfPF"] = findViewById<TextInputEditText>(R.id.etProvidentFund).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etHRA).text.isNullOrEmpty()) {
            params["HRA"] = "0"
        } else {
            params["HRA"] = findViewById<TextInputEditText>(R.id.etHRA).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etConveyance).text.isNullOrEmpty()) {
            params["ConveyanceAllowance"] = "0"
        } else {
            params["ConveyanceAllowance"] = findViewById<TextInputEditText>(R.id.etConveyance).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etSpecialAllowance).text.isNullOrEmpty()) {
            params["SpecialAllowance"] = "0"
        } else {
            params["SpecialAllowance"] = findViewById<TextInputEditText>(R.id.etSpecialAllowance).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etMedicalAllowance).text.isNullOrEmpty()) {
            params["MedicalAllowance"] = "0"
        } else {
            params["MedicalAllowance"] = findViewById<TextInputEditText>(R.id.etMedicalAllowance).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etTotal).text.isNullOrEmpty()) {
            params["GrossSalary"] = "0"
        } else {
            params["GrossSalary"] = findViewById<TextInputEditText>(R.id.etTotal).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etTDS).text.isNullOrEmpty()) {
            params["TDS"] = "0"
        } else {
            params["TDS"] = findViewById<TextInputEditText>(R.id.etTDS).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etPF).text.isNullOrEmpty()) {
            params["PF"] = "0"
        } else {
            params["PF"] = findViewById<TextInputEditText>(R.id.etPF).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etESIC).text.isNullOrEmpty()) {
            params["ESIC"] = "0"
        } else {
            params["ESIC"] = findViewById<TextInputEditText>(R.id.etESIC).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etOther).text.isNullOrEmpty()) {
            params["OtherDeducation"] = "0"
        } else {
            params["OtherDeducation"] = findViewById<TextInputEditText>(R.id.etOther).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etDTotal).text.isNullOrEmpty()) {
            params["TotalDeducation"] = "0"
        } else {
            params["TotalDeducation"] = findViewById<TextInputEditText>(R.id.etDTotal).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etTDS).text.isNullOrEmpty()) {
            params["TDS"] = "0"
        } else {
            params["TDS"] = findViewById<TextInputEditText>(R.id.etTDS).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etTDS).text.isNullOrEmpty()) {
            params["TDS"] = "0"
        } else {
            params["TDS"] = findViewById<TextInputEditText>(R.id.etTDS).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etSalaryAfterDeducation).text.isNullOrEmpty()) {
            params["SalaryAfterDeducation"] = "0"
        } else {
            params["SalaryAfterDeducation"] = findViewById<TextInputEditText>(R.id.etSalaryAfterDeducation).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text.isNullOrEmpty()) {
            params["AdvanceSalaryDeducation"] = "0"
        } else {
            params["AdvanceSalaryDeducation"] = findViewById<TextInputEditText>(R.id.etAdvancedSalaryD).text!!.trim().toString()
        }
        if (findViewById<TextInputEditText>(R.id.etNetPayable).text.isNullOrEmpty()) {
            params["NetPay"] = "0"
        } else {
            params["NetPay"] = findViewById<TextInputEditText>(R.id.etNetPayable).text!!.trim().toString()
        }


        // Mode, bank and bank user are taken from the fields kept by onClick and getBanks; cash
        // sends BankId 0.
        params["PaymentMode"] = paymentMode.toString()
        params["BankId"] = bankId.toString()
        params["BankUserId"] = userId.toString()

        // This screen always records a regular salary, never an advance.
        params["IsAdvanceSalary"] = "false"
        // The local hour and minute are joined with paymentDate. For example, a payment date
        // ending in "-03-07" at 14:05 becomes "...-03-07T14:05:00.000".
        val currentTime: String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        params["SalaryDate"] = "$paymentDate" + "T$currentTime:00.000"
        params["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        params["SubmittedOn"] = Utils().getCurrentDateTime()


        // All values go into the JSON as strings, including numbers and the "false" flag.
        val jsonObject = JSONObject(params)

        val mStringRequest = JsonObjectRequest(Request.Method.POST, "${VolleyRequestService.BASE_URL}Salaries/AddUpdateSalary", jsonObject,
                Response.Listener { response ->
                    val jsonObject = JSONObject(response.toString())
                    // The screen closes only when the server reports success; the server's Message
                    // is shown either way and the progress dialog is hidden.
                    if (jsonObject.getBoolean("IsSuccess")) {
                        finish()
                    }
                    Toast.makeText(this, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                }, Response.ErrorListener { error ->
            // Error in request
            progressDialog.dismiss()
            // Network or server errors keep the screen open with its data and show the Volley
            // error text.
            Toast.makeText(this, "Volley error: $error", Toast.LENGTH_SHORT).show()
        })

        // 10 second timeout with no retries, so each tap sends the POST to the server only once.
        mStringRequest.retryPolicy = DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this).addToRequestQueue(mStringRequest)
    }

    /**
     * Asks before leaving. The dialog cannot be dismissed by tapping outside, Yes closes the
     * screen without saving, and No only closes the dialog.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
                .setTitle(R.string.cancel)
                .setMessage(R.string.cancel_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { _, _ ->
                    finish()
                }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
    }

}
