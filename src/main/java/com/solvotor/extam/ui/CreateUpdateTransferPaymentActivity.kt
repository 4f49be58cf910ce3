/*
 * Collects a transfer payment (project, member, payment mode, bank, date, transfer head, amount,
 * description) and posts it to transfers/AddUpdateTransfer. When online, onCreate starts three
 * loads at once: transfer-head suggestions, the project list and the bank list. The member list is
 * fetched only once a project is known, because its URL carries projectId. Projects, banks and
 * members are picked in full-screen dialogs built from one shared layout, and item clicks go to
 * handler objects that receive this activity. The shared selection state is projectId, createdBy,
 * memberId, bankId, paymentMode and paymentDate. onClick validates that state, request() checks
 * network and date, and addFund() turns it into the JSON body.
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
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatAutoCompleteTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseDataList
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * One onClick serves the mode cards, the three picker fields and both buttons, told apart by view
 * id.
 */
class CreateUpdateTransferPaymentActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = CreateUpdateTransferPaymentActivity::class.java.simpleName
    /**
     * The controller wraps this service and carries the project and member GETs, which take paths
     * relative to the service rather than full URLs.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    /**
     * Suggestions for the transfer-head field; getAutoCompleteText appends to it and never clears
     * it.
     */
    private val transferHeadArrayList: ArrayList<String> = ArrayList()
    /**
     * 1 = cash, 2 = cheque, 3 = online, matching the cards in onClick; updateMode also styles a
     * fourth chip for 4. It starts at 1, so a user who is not the project's creator, and never
     * sees the mode cards, submits a cash transfer.
     */
    private var paymentMode = 1
    private lateinit var etSearchProject: EditText
    private lateinit var etSearchMember: EditText
    /**
     * The login user's current account, used by the transfer-head and bank requests; the project
     * list and the saved transfer use MainActivity.mainAccountId instead.
     */
    private var accountId: Int = 0
    /**
     * Zero means no project chosen; the cheque and online cards and the submit path all refuse to
     * go on while it is zero. Internal visibility lets other code in the module, such as the
     * selection handlers built with this activity, reach it.
     */
    internal var projectId: Int = 0
    internal var memberId: Int = 0
    /**
     * Kept as yyyy-MM-dd for the request body, while the visible date field uses day-month-year.
     * addFund appends a time to it.
     */
    private var paymentDate: String? = null
    /**
     * Creator id of the chosen project. onClick compares it with the stored USER_ID to decide
     * whether payment mode and bank must be checked.
     */
    internal var createdBy: Int = 0
    /**
     * Zero for cash or while no bank is picked; each card click resets it so a bank chosen under
     * another mode is not sent.
     */
    internal var bankId: Int = 0
    /**
     * One progress dialog is shared by every request. Each response or error dismisses it, so it
     * closes as soon as the first of the parallel startup requests completes.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Each picker dialog is rebuilt by its create* method; a new call replaces the previous Dialog
     * object.
     */
    internal lateinit var projectDialog: Dialog

    internal lateinit var bankDialog: Dialog
    internal lateinit var memberDialog: Dialog
    private lateinit var recyclerViewProject: RecyclerView
    private lateinit var recyclerViewBank: RecyclerView
    private lateinit var recyclerViewMember: RecyclerView
    private var projectsAdapter: ListItemsAdapter? = null
    private var bankAdapter: ListItemsAdapter? = null
    /**
     * Parsed bank response with inactive entries removed. The cheque and online cards only offer
     * the bank picker when it holds at least one bank.
     */
    private var bankData: BankData? = null
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private val bankArrayList = ArrayList<CategoriesAllDataModel>()
    private val memberArrayList = ArrayList<CategoriesAllDataModel>()
    private var memberAdapter: ListItemsAdapter? = null
    internal var memberList: MemberList? = null
    internal lateinit var sharedPreferences: SharedPreferences

    /**
     * Last date shown in the picker, with a zero-based month as Calendar uses it, so reopening the
     * picker starts on the previous choice.
     */
    private var uYear: Int = 0
    private var uMonth: Int = 0
    private var uDay: Int = 0

    /**
     * Shared by all three picker dialogs: each create* call points these at its own dialog's
     * views, so they end up holding the most recently built dialog. The listeners are bound while
     * building, so earlier dialogs keep working.
     */
    private lateinit var ivBack: ImageView
    private lateinit var tvHeader: TextView
    /**
     * Passed in the intent as "Data". When present, the form is prefilled from it and addFund
     * sends its entityId as PaymentRequestId.
     */
    private var expenseDataList: ExpenseDataList? = null

    /**
     * When set, onResume rebuilds the project dialog and refetches projects.
     */
    private var creatingProject = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_transfer_payment)
        // The toolbar is looked up again on each call; the navigation icon closes the screen
        // without asking, unlike the Cancel button.
        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.create_transfer_payment)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(R.color.colorText))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        // Only head and amount come straight from the record; project and member are matched
        // later, when their lists arrive.
        expenseDataList = intent?.getParcelableExtra<ExpenseDataList>("Data")
        expenseDataList?.let { dataList ->
            findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).text =
                Editable.Factory.getInstance().newEditable(dataList.head)
            findViewById<TextInputEditText>(R.id.etAmount).text =
                Editable.Factory.getInstance().newEditable(dataList.transactionAmount)
        }
        // The double-bang chain throws if no login user or current account is set, so the screen
        // depends on MainActivity having loaded them first.
        this.accountId = MainActivity.loginUser!!.loginUserData!!.currentAccountId!!
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this@CreateUpdateTransferPaymentActivity)

        // The field starts on today's date; both the visible field and paymentDate begin on the
        // same day.
        val format = SimpleDateFormat("dd-MM-yyyy")
        findViewById<TextInputEditText>(R.id.etDate).text =
            Editable.Factory.getInstance().newEditable(format.format(Date()))

        paymentDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        // The formatted date is split back into numbers to seed the picker. For day 5 of month 3,
        // the parts give uDay 5 and uMonth 2, because Calendar months run 0–11.
        val data = format.format(Date()).split("-").toTypedArray()
        uDay = Integer.parseInt(data[0])
        uMonth = Integer.parseInt(data[1]) - 1
        uYear = Integer.parseInt(data[2])

        // The constructor's year, month and day come from today, but updateDate below replaces
        // them with the stored uYear/uMonth/uDay.
        findViewById<TextInputEditText>(R.id.etDate).setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(
                this, { view, year, month, day ->
                    findViewById<TextInputEditText>(R.id.etDate).text =
                        Editable.Factory.getInstance().newEditable("$day-${month + 1}-$year")
                    // The picker gives month 0–11, so one is added. Day and month are
                    // zero-padded here, matching the value set in onCreate.
                    paymentDate = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                    uYear = year
                    uMonth = month
                    uDay = day
                }, year, month, day
            )
            // Users other than the owner cannot pick a date older than allowTransactionDays: with
            // 7, the earliest selectable day is seven days before today. The owner has no lower
            // bound. The stored USER_ID string is parsed as an Int for the check.
            if (MainActivity.ownerId != sharedPreferences.getString("USER_ID", "null")!!.toInt()) {
                val cal = Calendar.getInstance()
                cal.add(Calendar.DAY_OF_YEAR, -HomeFragment.allowTransactionDays)
                datePickerDialog.datePicker.minDate = cal.timeInMillis
            }
            // No future dates for anyone.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // projectId has not been set yet, so the member field starts disabled; getMembers enables
        // it once a project has members.
        if (projectId == 0)
            findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = false

        // Offline, none of the three loads start and the picker dialogs are not built.
        if (!Utils().verifyAvailableNetwork(applicationContext)) {
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        } else {
            // The progress dialog shown here is dismissed by whichever of the startup requests
            // answers first.
            progressDialog.show()
            getAutoCompleteText()
            createProjectDialog()

            createBankDialog()
        }
        // Listeners are attached whether or not the network check passed.
        findViewById<MaterialCardView>(R.id.mcvCash).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.mcvCheque).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.mcvOnline).setOnClickListener(this)

        findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.etBank).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.etMember).setOnClickListener(this)

        findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnCreateTransferPayment).setOnClickListener(this)
    }

    /**
     * Refreshes the project list on return only while creatingProject is set; otherwise resuming
     * leaves the loaded lists alone.
     */
    override fun onResume() {
        super.onResume()
        if (creatingProject) {
            progressDialog.show()
            createProjectDialog()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Cash needs no bank, so the bank field and its layout are hidden, emptied and bankId
            // is zeroed.
            R.id.mcvCash -> {
                paymentMode = 1
                updateMode()
                bankId = 0
                findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
            }
            // Cheque and online both require a project first. They show the bank field and clear
            // any earlier bank. The picker layout appears only if banks were loaded; otherwise the
            // noBank message is shown.
            R.id.mcvCheque -> {
                if (projectId != 0) {
                    paymentMode = 2
                    updateMode()
                    findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                    findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                    bankId = 0
                    if (bankData != null && bankData!!.bankDataArrayList.size > 0) {
                        findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                        findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled = projectId != 0
                    } else
                        findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                } else
                    Toast.makeText(this, "Please select project first", Toast.LENGTH_SHORT).show()
            }
            R.id.mcvOnline -> {
                if (projectId != 0) {
                    paymentMode = 3
                    updateMode()
                    findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                    findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                    bankId = 0
                    if (bankData != null && bankData!!.bankDataArrayList.size > 0) {
                        findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                        findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled = projectId != 0
                    } else
                        findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                } else
                    Toast.makeText(this, "Please select project first", Toast.LENGTH_SHORT).show()
            }
            // Emptying the search and resetting the filter opens the dialog on the full list
            // rather than on the last search. The adapter is null until projects arrive, so the
            // filter call is null-safe.
            R.id.etProject -> {
                etSearchProject.text.clear()
                projectsAdapter?.filter?.filter("")
                projectDialog.show()
            }
            // The bank dialog has no search box, so there is no filter to reset.
            R.id.etBank -> {
                bankDialog.show()
            }
            // Resets the member search the same way as the project one.
            R.id.etMember -> {
                etSearchMember.text.clear()
                memberAdapter?.filter?.filter("")
                memberDialog.show()
            }
            // Leaving needs confirmation; the dialog cannot be dismissed by tapping outside.
            R.id.btnCancel -> {
                cancelPopup()
            }
            // The checks run in order and stop at the first failure: project, date, transfer head,
            // then a branch on whether the current user created the project.
            R.id.btnCreateTransferPayment -> {
                if (projectId == 0) {
                    Toast.makeText(
                        applicationContext,
                        "Please select project",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextInputLayout>(R.id.tilChooseProject).requestFocus()
                } else if (findViewById<TextInputEditText>(R.id.etDate).text!!.isEmpty()) {
                    // The field is prefilled in onCreate, so this only fires if its text was
                    // emptied.
                    Toast.makeText(
                        applicationContext,
                        "Please choose date",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextInputEditText>(R.id.etDate).requestFocus()
                } else if (findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).text.isEmpty()) {
                    // Shown as an inline error on the field rather than a toast.
                    findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).error =
                        "Please enter transfer head"
                    findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).requestFocus()
                } else if (createdBy == sharedPreferences.getString("USER_ID", "null")!!.toInt()) {
                    // Only the project creator passes through this branch, which checks the mode;
                    // a mode of 0 is rejected here.
                    if (paymentMode == 0)
                        Toast.makeText(
                            applicationContext,
                            "Please select transfer mode",
                            Toast.LENGTH_SHORT
                        ).show()
                    else if (paymentMode == 1) {
                        if (memberId == 0) {
                            Toast.makeText(
                                applicationContext,
                                "Please select member",
                                Toast.LENGTH_SHORT
                            ).show()
                            findViewById<TextInputLayout>(R.id.tilChooseMember).requestFocus()
                        } else if (findViewById<TextInputEditText>(R.id.etAmount).text!!.isEmpty()) {
                            Toast.makeText(
                                applicationContext,
                                "Please enter amount",
                                Toast.LENGTH_SHORT
                            ).show()
                            findViewById<TextInputEditText>(R.id.etAmount).requestFocus()
                        } else
                            request()
                    } else if (paymentMode == 2 || paymentMode == 3) {
                        // Cheque and online additionally need a bank before member and amount. For
                        // example, with mode 3, bankId 0 and memberId 12, the user sees "Please
                        // select bank" and nothing is sent.
                        if (bankId == 0)
                            Toast.makeText(
                                applicationContext,
                                "Please select bank",
                                Toast.LENGTH_SHORT
                            ).show()
                        else if (memberId == 0) {
                            Toast.makeText(
                                applicationContext,
                                "Please select member",
                                Toast.LENGTH_SHORT
                            ).show()
                            findViewById<TextInputLayout>(R.id.tilChooseMember).requestFocus()
                        } else if (findViewById<TextInputEditText>(R.id.etAmount).text!!.isEmpty()) {
                            Toast.makeText(
                                applicationContext,
                                "Please enter amount",
                                Toast.LENGTH_SHORT
                            ).show()
                            findViewById<TextInputEditText>(R.id.etAmount).requestFocus()
                        } else
                            request()
                    }
                } else if (memberId == 0) {
                    // A user who did not create the project is checked only for member and amount,
                    // and the request carries whatever paymentMode and bankId hold, by default
                    // cash and 0.
                    Toast.makeText(
                        applicationContext,
                        "Please select member",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextInputLayout>(R.id.tilChooseMember).requestFocus()
                } else if (findViewById<TextInputEditText>(R.id.etAmount).text!!.isEmpty()) {
                    Toast.makeText(
                        applicationContext,
                        "Please enter amount",
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<TextInputEditText>(R.id.etAmount).requestFocus()
                } else
                    request()
            }
        }
    }

    private fun request() {
        // Hides the soft keyboard from whichever view has focus before any dialog or toast
        // appears.
        val view = this.currentFocus
        view?.let { v ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(v.windowToken, 0)
        }

        // The network is checked again at submit time, because it may have dropped since onCreate.
        if (!Utils().verifyAvailableNetwork(applicationContext)) {
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        } else {
            // The visible field text is what is checked, not paymentDate. That text is zero-padded
            // from onCreate but unpadded after a picker change, such as 5-3 for day 5 of month 3.
            if (Utils().checkDate(findViewById<TextInputEditText>(R.id.etDate).text.toString())) {
                progressDialog.show()
                addFund()
            } else {
                // A rejected date leaves the form open and unchanged; the only button dismisses
                // the alert.
                MaterialAlertDialogBuilder(this).setTitle("Transfer Payment Date Issue")
                    .setMessage("Transfer Payment can't be booked for this date, please contact your admin.")
                    .setNegativeButton("Dismiss") { dialogInterface, i -> dialogInterface.dismiss() }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Each of the four chips is highlighted exactly when paymentMode equals its code (1 cash, 2
     * cheque, 3 online, 4 wallet) and reset otherwise, so at most one stands out.
     */
    private fun updateMode() {
        if (paymentMode == 1) {
            findViewById<TextView>(R.id.tvCash).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            findViewById<TextView>(R.id.tvCash).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvCash).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            findViewById<TextView>(R.id.tvCash).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }

        if (paymentMode == 2) {
            findViewById<TextView>(R.id.tvCheque).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            findViewById<TextView>(R.id.tvCheque).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvCheque).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            findViewById<TextView>(R.id.tvCheque).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }

        if (paymentMode == 3) {
            findViewById<TextView>(R.id.tvOnline).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            findViewById<TextView>(R.id.tvOnline).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvOnline).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            findViewById<TextView>(R.id.tvOnline).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }

        if (paymentMode == 4) {
            findViewById<TextView>(R.id.tvWallet).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            findViewById<TextView>(R.id.tvWallet).setBackgroundResource(R.color.colorPrimary)
        } else {
            findViewById<TextView>(R.id.tvWallet).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            findViewById<TextView>(R.id.tvWallet).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
    }

    /**
     * Yes closes the screen without saving; No only dismisses the alert.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this).setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialogInterface, i ->
                finish()
            }
            .setNegativeButton(R.string.no) { dialogInterface, i -> dialogInterface.dismiss() }
            .show()
    }

    /**
     * Fetches transfer-head names for this account and attaches them as suggestions to the
     * transfer-head field.
     */
    private fun getAutoCompleteText() {
        val request = StringRequest(
            Request.Method.GET,
            "${VolleyRequestService.BASE_URL}Commons/GetTransferHeadAutoComplete/?accountId=$accountId",
            { response ->
                val jsonObject = JSONObject(response.toString())
                // Each Data entry contributes its EntityName string; a missing key or a non-JSON
                // body makes the JSONObject calls throw.
                if (jsonObject.getBoolean("IsSuccess")) {
                    val dataArray = jsonObject.getJSONArray("Data")
                    for (i in 0 until dataArray.length()) {
                        val data = dataArray.getJSONObject(i)
                        transferHeadArrayList.add(data.getString("EntityName"))
                    }
                    val adapter = ArrayAdapter(
                        this@CreateUpdateTransferPaymentActivity,
                        android.R.layout.simple_list_item_1, transferHeadArrayList
                    )
                    // A threshold of 1 shows suggestions after the first typed character.
                    findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).threshold = 1
                    findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).setAdapter(
                        adapter
                    )
                    progressDialog.dismiss()
                } else {
                    // Without success the adapter is still attached, over whatever the list
                    // already holds (empty on first load), so the field keeps working as plain
                    // input.
                    val adapter = ArrayAdapter(
                        this@CreateUpdateTransferPaymentActivity,
                        android.R.layout.simple_list_item_1, transferHeadArrayList
                    )
                    findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).threshold = 1
                    findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).setAdapter(
                        adapter
                    )
                    progressDialog.dismiss()
                }
            },
            {
                // A network error only closes the progress dialog; suggestions stay absent without
                // any message.
                progressDialog.dismiss()
            })

        // 6000 ms timeout with zero retries, so a slow server fails after one attempt; every
        // request here uses the same policy.
        request.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }

    /**
     * Builds a full-screen, title-less dialog with a transparent window background from the shared
     * dialog_layout, wires its search box, then starts the project load that fills its list.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(this)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        projectDialog.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        ivBack = projectDialog.findViewById(R.id.ivBack)
        tvHeader = projectDialog.findViewById(R.id.tvHeader)
        etSearchProject = projectDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            projectDialog.dismiss()
        }

        // The watcher is added before the adapter exists; the null check keeps typing harmless
        // until getProjects sets projectsAdapter.
        etSearchProject.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty())
                        projectsAdapter!!.filter.filter(s.toString())
                    else
                        projectsAdapter!!.filter.filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        getProjects()
    }

    /**
     * Loads projects for the main account and this user, fills the project picker, and, when a
     * record was passed in, preselects its project.
     */
    private fun getProjects() {
        projectsArrayList.clear()
        // The user id is placed in the query exactly as stored, with "null" as the fallback text.
        val url = "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${
            sharedPreferences.getString(
                "USER_ID",
                "null"
            )
        }&pageSize=0&pageNo=1"
        projectsArrayList.clear()

        // Relative path; the controller supplies the rest of the request and calls back with the
        // parsed JSON object or null.
        apiController.get(url, this) {
            if (recyclerViewProject != null && it != null) {
                if (it.getBoolean("IsSuccess")) {
                    // Gson maps the whole response into ProjectList; entries matched by
                    // TransferFinishedProjectFilter are removed before anything is shown or
                    // matched.
                    val projectList = Gson().fromJson(it.toString(), ProjectList::class.java)
                    projectList.projectDataList.removeAll(TransferFinishedProjectFilter)
                    // Projects with a null name are left out of the picker, but the prefill check
                    // below still runs for them.
                    for (i in 0 until projectList.projectDataList.size) {
                        if (projectList.projectDataList[i].name != null)
                            projectsArrayList.add(
                                CategoriesAllDataModel(
                                    projectList.projectDataList[i].createdBy!!.toInt(),
                                    projectList.projectDataList[i].projectId!!.toInt(),
                                    projectList.projectDataList[i].name,
                                    imageUrl = projectList.projectDataList[i].logoUrl,
                                )
                            )
                        // Prefill for an incoming record: the project whose id matches the
                        // record's project sets the field, projectId and createdBy (0 if the
                        // creator is missing).
                        if (expenseDataList != null && expenseDataList!!.projectDataList!!.projectId == projectList.projectDataList[i].projectId) {
                            findViewById<TextInputEditText>(R.id.etProject).text =
                                Editable.Factory.getInstance()
                                    .newEditable(projectList.projectDataList[i].name)
                            projectId = projectList.projectDataList[i].projectId!!.toInt()
                            createdBy = projectList.projectDataList[i].createdBy?.toInt() ?: 0
                            // The payment mode layout is shown only when the project's creator
                            // string equals the stored USER_ID, matching the creator branch in
                            // onClick.
                            if (projectList.projectDataList[i].createdBy == sharedPreferences.getString(
                                    "USER_ID",
                                    "null"
                                )
                            ) {
                                findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility =
                                    View.VISIBLE
                            }
                            // The member selection is reset and the member dialog rebuilt, because
                            // members are fetched per project and an earlier member may not belong
                            // to this one.
                            memberList = null
                            findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
                            memberId = 0
                            createMemberDialog()
                        }
                    }
                    recyclerViewProject.layoutManager = LinearLayoutManager(this)
                    projectsAdapter = ListItemsAdapter(this, projectsArrayList, "Project")
                    recyclerViewProject.adapter = projectsAdapter
                    // The selection handler gets the filtered ProjectList through a reference
                    // holder as well as this activity, so it can look up the chosen project.
                    projectsAdapter!!.setOnItemClick(TransferProjectSelectionClick(this, Ref.ObjectRef<ProjectList>().also { it.element = projectList }))
                }
                // Dismissed whenever a non-null response arrives, whether or not IsSuccess was
                // true.
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Same full-screen dialog as for projects, but the search box is hidden, so bank lists are
     * never filtered.
     */
    private fun createBankDialog() {
        bankDialog = Dialog(this)
        bankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bankDialog.setContentView(R.layout.dialog_layout)
        bankDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        bankDialog.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        ivBack = bankDialog.findViewById(R.id.ivBack)
        tvHeader = bankDialog.findViewById(R.id.tvHeader)
        bankDialog.findViewById<EditText>(R.id.etSearch).visibility = View.GONE
        tvHeader.text = getString(R.string.banks)
        recyclerViewBank = bankDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            bankDialog.dismiss()
        }

        getBanks()
    }

    /**
     * Loads the account's banks, keeps the parsed data in bankData for the mode cards, and builds
     * masked display rows for the bank picker.
     */
    private fun getBanks() {
        bankArrayList.clear()
        val stringRequest = StringRequest(
            Request.Method.GET,
            "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=$accountId",
            { response ->
                if (JSONObject(response.toString()).getBoolean("IsSuccess")) {
                    // Parsed only when IsSuccess is true; otherwise bankData keeps its previous
                    // value and the cleared list leaves the picker empty.
                    bankData = Gson().fromJson(response.toString(), BankData::class.java)
                    bankData!!.bankDataArrayList.removeAll(InactiveBankFilter)
                    // The mask regex replaces each word character that has at least four more word
                    // characters straight after it, so 12345678 becomes XXXX5678 and, because a
                    // hyphen breaks the run, 1234-567890 becomes 1234-XX7890.
                    for (i in 0 until bankData!!.bankDataArrayList.size) {
                        // Account number is masked except for its last four characters
                        bankArrayList.add(
                            CategoriesAllDataModel(
                                bankData!!.bankDataArrayList[i].handleByUserId!!.toInt(),
                                bankData!!.bankDataArrayList[i].bankId!!.toInt(),
                                bankData!!.bankDataArrayList[i].accountHolderName + " (" + bankData!!.bankDataArrayList[i].accountNo!!.replace(
                                    Regex("\\w(?=\\w{4})"),
                                    "X"
                                ) + ")",
                                "#ADADAD", "ic_bank"
                            )
                        )
                    }
                }
                // The adapter is rebuilt on every response, success or not, so the picker always
                // reflects the latest bankArrayList.
                recyclerViewBank.layoutManager = LinearLayoutManager(this)
                bankAdapter = ListItemsAdapter(this, bankArrayList, "Bank")
                recyclerViewBank.adapter = bankAdapter
                // Bank clicks go to TransferBankSelectionClick, which receives this activity and
                // so can reach bankId and bankDialog.
                bankAdapter!!.setOnItemClick(TransferBankSelectionClick(this))

                progressDialog.dismiss()
            },
            {
                progressDialog.dismiss()
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)
    }

    /**
     * Internal so it can run again when the project changes; each call builds a new dialog and
     * watcher and refetches members for the current projectId.
     */
    internal fun createMemberDialog() {
        memberDialog = Dialog(this)
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        memberDialog.window!!.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        ivBack = memberDialog.findViewById(R.id.ivBack)
        tvHeader = memberDialog.findViewById(R.id.tvHeader)
        // The member search box is kept in its own field so the etMember click in onClick can
        // clear it.
        etSearchMember = memberDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.members)
        recyclerViewMember = memberDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            memberDialog.dismiss()
        }

        etSearchMember.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (memberAdapter != null) {
                    if (s!!.isNotEmpty())
                        memberAdapter!!.filter.filter(s.toString())
                    else
                        memberAdapter!!.filter.filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // Must run after projectId is set, because getMembers puts projectId into the URL.
        getMembers()
    }

    /**
     * Loads members of the current project and fills the member picker; it also enables or
     * disables the member field and may preselect the record's sender.
     */
    private fun getMembers() {
        memberList = null
        memberArrayList.clear()
        // Unlike the project URL, a missing USER_ID falls back to "0" here.
        val url = "ProjectMembers/GetMembers/?projectId=$projectId&userId=${
            sharedPreferences.getString(
                "USER_ID",
                "0"
            )
        }"


        // Relative path handled by the same controller as the project request.
        apiController.get(url, this) {
            if (recyclerViewMember != null && it != null) {
                if (it.getBoolean("IsSuccess")) {
                    memberList = Gson().fromJson(it.toString(), MemberList::class.java)
                    // Entries matched by MobileNoMatchFilter, built with this activity, are
                    // removed first, and distinctBy then keeps only the first member for each
                    // mobile number.
                    memberList!!.membersDataList.removeAll(MobileNoMatchFilter(this))
                    // One entry per mobile number
                    val distinctMembers = memberList!!.membersDataList.distinctBy { member ->
                        member.mobileNo
                    }
                    for (i in 0 until distinctMembers.size) {
                        // Only members with status 1 whose projectId matches the current project
                        // are listed. The first constructor argument is the position in the
                        // de-duplicated list plus one, so skipped members leave gaps in that
                        // numbering.
                        if (distinctMembers[i].status != null && distinctMembers[i].status == 1 && projectId == distinctMembers[i].projectId!!.toInt()
                        ) {
                            memberArrayList.add(
                                CategoriesAllDataModel(
                                    i + 1, distinctMembers[i].toUserId!!,
                                    distinctMembers[i].profileDataList!!.name,
                                    imageUrl = distinctMembers[i].profileDataList!!.defaultPictureUrl)
                            )
                        }
                    }
                    recyclerViewMember.layoutManager = LinearLayoutManager(this)

                    memberAdapter = ListItemsAdapter(this, memberArrayList, "Member")
                    recyclerViewMember.adapter = memberAdapter
                    // An empty filtered list disables the field and clears any earlier member, so
                    // a project without eligible members cannot be submitted.
                    if (memberArrayList.isNotEmpty()) {
                        findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = true
                    } else {
                        findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
                        memberId = 0
                        findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = false
                    }
                    // Prefill when a record was passed: the entry whose id equals the record's
                    // fromUser userId is chosen. If none matches, indexOfFirst gives -1 and the
                    // field stays empty.
                    if (expenseDataList != null && memberArrayList.isNotEmpty()) {
                        val index =
                            memberArrayList.indexOfFirst { it.id == expenseDataList!!.fromUser!!.userId!!.toInt() }
                        if (index >= 0) {
                            findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = true
                            findViewById<TextInputEditText>(R.id.etMember).text =
                                Editable.Factory.getInstance()
                                    .newEditable(memberArrayList[index].name)
                            memberId = memberArrayList[index].id
                        }
                    }

                    // The click handler is attached after any prefill, so the prefilled value
                    // stands until the user picks again.
                    memberAdapter!!.setOnItemClick(TransferMemberSelectionClick(this))

                } else {
                    // A response without IsSuccess clears and disables the member choice, just as
                    // an empty list does.
                    findViewById<TextInputEditText>(R.id.etMember).text!!.clear()
                    memberId = 0
                    findViewById<TextInputLayout>(R.id.tilChooseMember).isEnabled = false
                }

                // As with projects, the progress dialog closes for any non-null response.
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Turns the form state into the AddUpdateTransfer JSON body and posts it. On success the
     * screen closes; on failure the server message or the network error is shown.
     */
    private fun addFund() {
        val params = HashMap<String, Any?>()
        // PaymentRequestId is added only when a record came in the intent; otherwise the key is
        // absent from the body.
        if (expenseDataList != null)
            params["PaymentRequestId"] = "${expenseDataList!!.entityId}"
        // Most values are sent as strings, including the ids and the amount, taken straight from
        // the fields and state.
        params["FromUserId"] =
            "${sharedPreferences.getString("USER_ID", "null")}"
        params["ProjectId"] = "$projectId"
        params["ToUserId"] = "$memberId"
        // AccountId is the one value put in as it is rather than in a string template, so its JSON
        // type follows MainActivity.mainAccountId.
        params["AccountId"] = MainActivity.mainAccountId
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Both timestamps join the chosen date with the current hour and minute and fixed zero
        // seconds: a paymentDate with a time of 14:05 becomes that date followed by T14:05:00.000.
        params["TransferDate"] = paymentDate + "T" + sdf.format(Date()) + ":00.000"
        params["SubmittedOn"] = paymentDate + "T" + sdf.format(Date()) + ":00.000"
        params["TransferHead"] =
            findViewById<AppCompatAutoCompleteTextView>(R.id.etTransferHead).text
                .toString()
        params["TransferDescription"] =
            "${findViewById<TextInputEditText>(R.id.etDescription).text}"
        // The numeric mode code is sent as text, for example "2" for cheque.
        params["TransferMode"] = "$paymentMode"
        params["Amount"] = "${findViewById<TextInputEditText>(R.id.etAmount).text}"
        params["ActionType"] = "0"
        // For cash this is "0", because the cash card clears bankId.
        params["BankId"] = "$bankId"

        // JSONObject(Map) serialises the map; the null-valued Any? slots allow entries without a
        // value.
        val jsonObject = JSONObject(params)

        // Unlike the list loads, this POST goes straight to the Volley queue with a full URL
        // instead of through apiController.
        val postUrl = "${VolleyRequestService.BASE_URL}transfers/AddUpdateTransfer"
        val request =
            JsonObjectRequest(
                Request.Method.POST, postUrl, jsonObject, { response ->
                    val jsonObject = JSONObject(response.toString())
                    // IsSuccess true dismisses the progress dialog and closes the screen; false
                    // keeps the form open and shows the server's Message.
                    if (jsonObject.getBoolean("IsSuccess")) {
                        progressDialog.dismiss()
                        finish()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(
                            this@CreateUpdateTransferPaymentActivity,
                            "" + jsonObject.getString("Message"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }, { error ->
                    progressDialog.dismiss()
                    Toast.makeText(
                        this@CreateUpdateTransferPaymentActivity,
                        "Volley error: $error", Toast.LENGTH_SHORT
                    ).show()
                })
        // Like the other requests: 6000 ms timeout and no retry, so a slow save is reported as a
        // Volley error after one attempt.
        request.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }
}
