/*
 * Lets a user create or edit a credit entry for a project and customer, with an against type, a
 * payment mode, an optional bank, itemized lines, payment schedules and a bill image, and posts it
 * as JSON to CreditEntries/AddUpdateCreditEntry as either a draft or a final entry. onCreate
 * builds the item and schedule dialogs. It then either loads an existing entry through
 * getEntryData, which afterwards builds the project and bank pickers, or builds those pickers
 * right away. onResume rebuilds the customer picker on every resume. The project, customer and
 * bank loaders preselect the loaded entry's ids only if creditEntryData is already set when their
 * responses arrive.
 */
package com.solvotor.extam.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.ScheduleItemAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.CreditDataList
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.ScheduleItemList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_create_update_credit_entries.*
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref
import android.util.Log
import android.widget.CheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.data.CreditData
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import androidx.core.content.ContextCompat
import android.text.TextUtils
import android.view.Window
import com.solvotor.extam.adapter.PopupItemAdapter
import com.android.volley.Response
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONObject
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import com.solvotor.extam.data.ProjectList
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.solvotor.extam.data.CustomerList
import android.app.AlertDialog
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.solvotor.extam.data.CreditEntry
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import org.json.JSONArray

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = "CreateUpdateCreditEntriesActivity"
    /**
     * apiController runs the relative-URL GET calls in getProjects and getCustomers. Every other
     * request is built in this class with BASE_URL prefixed and queued on VolleySingleton.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Id of the entry to edit, taken from the "entryId" extra; 0 means a new entry. A nonzero
     * value makes onCreate call getEntryData, and deleteDraft sends it as CreditEntryId.
     */
    private var entryId = 0
    /**
     * Sent as BankUserId. Each against-type or payment-mode tap resets it to the logged-in
     * USER_ID, and getEntryData overwrites it with the loaded entry's bankUserId.
     */
    @get:JvmName("getBankUserId") var userId = 0 // getUserId() is a hidden Context member in the platform jar
    /**
     * Base64 text of the bill image from Utils.getStringImage, and the image's file name.
     * createCreditEntry sends both only when strLogoName is non-null.
     */
    private var strLogo: String? = null
    private var strLogoName: String? = null
    /**
     * Ids of the chosen project, customer and bank, where 0 means none is chosen. projectId gates
     * most option taps. Both projectId and customerId together decide whether leaving offers a
     * draft. bankId is required only for cash credit paid by cheque or online.
     */
    var projectId = 0
    var customerId = 0
    var bankId = 0
    /**
     * againstTypeId starts at 0 (no option card tapped yet), which the submit check reports.
     */
    private var againstTypeId = 0
    /**
     * 0 until a mode is chosen; then 1 cash, 2 cheque, 3 online or 4 wallet, as updatePaymentMode
     * highlights them. The submit checks look at it only when againstTypeId is 3.
     */
    private var paymentMode = 0
    /**
     * Sums of itemSubAmount and itemTaxAmount over the item rows. They are recomputed from zero
     * after each load, add or removal and written into the form's amount fields.
     */
    private var amountBeforeTax = 0.0
    private var taxAmount = 0.0
    /**
     * Last bank list from getBanks, after entries matched by GetBanksActiveFilter are removed;
     * null until a successful response. Cheque and online taps show the bank picker only when it
     * holds at least one bank, and otherwise show the noBank text.
     */
    private var bankData: BankData? = null
    /**
     * Entry loaded by getEntryData. While it is non-null, the project, customer and bank loaders
     * preselect its ids, and createCreditEntry sends its creditEntryId.
     */
    private var creditEntryData: CreditDataList? = null
    /**
     * Auto-notify flag, sent both on the entry and on every schedule row.
     */
    private var isNotify = false
    /**
     * True while at least one schedule row exists. It sets IsScheduled and decides whether the
     * Schedules array is sent.
     */
    private var isScheduled = false
    /**
     * Fields of the item and schedule dialogs. They are assigned by itemListDialog and
     * scheduleListDialog, which onCreate runs before anything reads them.
     */
    private lateinit var acItem: EditText
    private lateinit var etItemRemarks: EditText
    private lateinit var etItemQuantity: EditText
    private lateinit var etItemPrice: EditText
    private lateinit var etItemAmount: EditText
    private lateinit var etItemTaxPercentage: EditText
    private lateinit var etItemTaxAmount: EditText
    private lateinit var etItemSubAmount: EditText
    private lateinit var etScheduleRemarks: EditText
    private lateinit var etScheduleDate: EditText
    private lateinit var etScheduleAmount: EditText
    /**
     * Shared by the three list dialogs. createProjectDialog, createCustomerDialog and
     * createBankDialog each repoint them at their own dialog's views and set the back listener
     * right away, so each dialog keeps its own listener after the fields move on.
     */
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null

    /**
     * Created in onCreate by Utils.progressDialog. It is shown before each network load and
     * dismissed by the response handlers.
     */
    private lateinit var progressDialog: Dialog
    private lateinit var itemDialog: Dialog
    private lateinit var scheduleDialog: Dialog
    /**
     * Built by createProjectDialog, createCustomerDialog and createBankDialog. onClick builds one
     * on demand if it was never initialized.
     */
    lateinit var projectDialog: Dialog
    lateinit var customerDialog: Dialog
    lateinit var bankDialog: Dialog
    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private var bankAdapter: ListItemsAdapter? = null
    private var customerAdapter: ListItemsAdapter? = null
    private var projectsAdapter: ListItemsAdapter? = null
    /**
     * Rows for the three picker dialogs; each loader clears and refills its list.
     */
    private var projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private var customerArrayList = ArrayList<CategoriesAllDataModel>()
    private var bankArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * Item and schedule rows. The adapters built in onCreate hold these same list objects, so rows
     * are changed in place and the adapter is then notified; the lists are never replaced.
     */
    private var expenseItemArrayList = ArrayList<ExpenseItemList>()
    private var scheduleItemArrayList = ArrayList<ScheduleItemList>()
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Request code for the permission prompts from checkPermissions and openGallery.
     * onRequestPermissionsResult acts only on this code.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private var imageName: String? = null
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202
    /**
     * FileProvider URI of the camera's output file, set by takeFromCamera and shown by
     * onActivityResult.
     */
    private var imageUri: Uri? = null
    /**
     * Day, zero-based month and year of the last picked date. The entry and schedule date pickers
     * both read and write them, so each picker opens at whatever date was last picked in either
     * one.
     */
    private var uDay = 0
    private var uMonth = 0
    private var uYear = 0

    /**
     * Item name suggestions from getItems, cleared and refilled on each successful response.
     */
    private var popupItemsArrayList = ArrayList<String>()

    /**
     * True while item rows exist. createCreditEntry sends it as IsItemize and attaches the Items
     * array only when it is true.
     */
    private var isItemize = false
    /**
     * Length of the suggestion last picked through selectedItem. The acItem watcher skips a fetch
     * when the text has exactly this length.
     */
    private var itemSize = 0
    /**
     * Tell the save paths to replace the row at itemPosi or schedulePosi instead of appending a
     * new one.
     */
    private var updateItem = false
    private var updateSchedule = false
    /**
     * Row being edited; openItemListPopup sets -1 for a new row.
     */
    private var itemPosi = 0
    private var schedulePosi = 0
    /**
     * Totals shown under the item and schedule lists.
     */
    private var itemTotal = 0.0
    private var scheduleItemTotal = 0.0


    private var scheduleItemAdapter: ScheduleItemAdapter? = null
    /**
     * Lists inside the three picker dialogs, set when each dialog is built. The loaders check them
     * for null before filling.
     */
    private var recyclerViewCustomer: RecyclerView? = null
    private var recyclerViewProject: RecyclerView? = null
    private var recyclerViewBank: RecyclerView? = null
    private lateinit var recyclerViewPopupItems: RecyclerView
    /**
     * Search boxes of the project and customer dialogs. onClick clears them and resets the filter
     * before showing a dialog.
     */
    private var etSearchCustomer: EditText? = null
    private var etSearchProject: EditText? = null
    /**
     * Set when the customer dialog's create button leaves for CreateUpdateCustomerActivity. After
     * the reload that onResume starts, getCustomers reopens the dialog and clears the flag.
     */
    private var creatingCustomer = false
    /**
     * Chooses ActionType "0" for a draft or "2" for a final submit. It also decides whether a
     * successful response finishes the screen at once.
     */
    private var isDraft = false
    /**
     * Comes from the "type" extra; only "Draft" shows the delete action in the options menu.
     */
    private var type = "Entry"

    /**
     * Sets up the toolbar, entry date picker, item and schedule dialogs and lists, amount watchers
     * and click routing. It then starts the first loads: getEntryData when editing, or the project
     * and bank dialogs when creating and a network is available.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_credit_entries)

        if (intent != null) {
            entryId = intent.getIntExtra("entryId", 0)
            // A missing extra falls back to "Entry".
            type = intent.getStringExtra("type")?.toString() ?: "Entry"
        }

        toolbar.title = getString(R.string.sales)

        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        // Once both a project and a customer are chosen, leaving offers to save a draft; otherwise
        // the screen just closes. onBackPressed and the cancel button follow the same rule.
        toolbar.setNavigationOnClickListener {
            if (projectId != 0 && customerId != 0) {
                draftPopup()
            } else {
                finish()
            }
        }

        // USER_ID is stored as a string and parsed with toInt wherever an int is needed.
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog =
            Utils.progressDialog(this@CreateUpdateCreditEntriesActivity)


        // Built first so the lateinit dialog fields exist before any tap or adapter can reach
        // them.
        itemListDialog()
        scheduleListDialog()

        // Seeds the shared picker state with today. Splitting the dd-MM-yyyy text gives day, month
        // and year. The month is reduced by one because DatePicker months count from 0, so a month
        // text of "03" becomes uMonth 2.
        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        val date = dateFormat.format(Date())
        val startDate = date.split("-")
        uDay = startDate[0].toInt()
        uMonth = startDate[1].toInt() - 1
        uYear = startDate[2].toInt()

        // The field starts as zero-padded dd-MM-yyyy, while picks write d-M-yyyy without padding.
        // Both forms go through Utils.convertDate at submit.
        etEntryDate.text =
            Editable.Factory.getInstance().newEditable(dateFormat.format(Date()))
        // Today's values only seed the constructor; updateDate below moves the picker to the last
        // picked date.
        etEntryDate.setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR)
            val mMonth = c.get(Calendar.MONTH)
            val mDay = c.get(Calendar.DAY_OF_MONTH)

            // date picker dialog
            val datePickerDialog = DatePickerDialog(this,
                { _, year, monthOfYear, dayOfMonth ->
                    etEntryDate.text =
                        Editable.Factory.getInstance().newEditable("$dayOfMonth-${monthOfYear + 1}-$year")
                    // Keeps the pick so that the next opening of this picker or the schedule
                    // picker starts there.
                    uYear = year
                    uMonth = monthOfYear
                    uDay = dayOfMonth
                },
                mYear,
                mMonth,
                mDay
            )
            // users other than the owner may only pick dates within the allowed transaction window
            if (MainActivity.ownerId != sharedPreferences.getString("USER_ID", "null")!!.toInt()) {
                // The earliest pickable day is today minus HomeFragment.allowTransactionDays; with
                // a value of 7 it is seven days back.
                val minDate = Calendar.getInstance()
                minDate.add(Calendar.DAY_OF_YEAR, -HomeFragment.allowTransactionDays)
                datePickerDialog.datePicker.minDate = minDate.timeInMillis
            }
            // No future dates can be picked, by the owner or anyone else.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()

            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()

        }


        /*
           setup recyclerview
        */

        recyclerViewItems.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        // Bound to expenseItemArrayList itself, so addItem, removeItem and getEntryData only
        // change that list and notify the adapter.
        expenseItemAdapter =
            ExpenseItemAdapter(
                this,
                expenseItemArrayList,
                "Credit"
            )
        recyclerViewItems.adapter = expenseItemAdapter

        recyclerViewSchedules.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.VERTICAL,
            false
        )
        scheduleItemAdapter =
            ScheduleItemAdapter(
                this,
                scheduleItemArrayList,
                "Credit"
            )
        recyclerViewSchedules.adapter = scheduleItemAdapter

        // Editing: getEntryData fills the form and then builds the project and bank dialogs
        // itself. Creating: those dialogs are built here, but only with a network; otherwise
        // onClick builds them on demand later.
        if (entryId != 0) {
            progressDialog.show()
            getEntryData()
        } else {
            if (!Utils().verifyAvailableNetwork(applicationContext)) {
                progressDialog.dismiss()
                Toast.makeText(
                    applicationContext,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                progressDialog.show()
                createProjectDialog()
                createBankDialog()
            }
        }


        // Keeps etAmount equal to before-tax plus tax whenever this field changes. For 100 and 18
        // it shows "118.0". With one field empty it shows the other field's value as a double,
        // such as "100.0". With both empty it shows "0".
        etAmountBeforeTax.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty() && etTaxAmount.text!!.trim().isNotEmpty()) {
                    etAmount.text = Editable.Factory.getInstance().newEditable(
                        (s.trim()
                            .toString().toDouble() + etTaxAmount.text!!.trim().toString()
                            .toDouble())
                            .toString()
                    )
                } else if (s.isNotEmpty()) {
                    etAmount.text =
                        Editable.Factory.getInstance().newEditable(s.trim().toString().toDouble().toString())
                } else if (s.isEmpty() && etTaxAmount.text!!.trim().isNotEmpty()) {
                    etAmount.text =
                        Editable.Factory.getInstance().newEditable(
                            etTaxAmount.text!!.trim()
                                .toString().toDouble().toString()
                        )
                } else if (s.isEmpty() && etTaxAmount.text!!.trim().isEmpty()) {
                    etAmount.text =
                        Editable.Factory.getInstance().newEditable("0")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Mirrors the watcher above for the tax field, with the same four cases, so an edit in
        // either field keeps etAmount current.
        etTaxAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty() && etAmountBeforeTax.text!!.trim().isNotEmpty()) {
                    etAmount.text = Editable.Factory.getInstance().newEditable(
                        (etAmountBeforeTax.text!!.trim()
                            .toString().toDouble() + s.trim().toString().toDouble())
                            .toString()
                    )
                } else if (s.isNotEmpty()) {
                    etAmount.text =
                        Editable.Factory.getInstance().newEditable(s.trim().toString().toDouble().toString())
                } else if (s.isEmpty() && etAmountBeforeTax.text!!.trim().isNotEmpty()) {
                    etAmount.text =
                        Editable.Factory.getInstance().newEditable(
                            etAmountBeforeTax.text!!.trim()
                                .toString().toDouble().toString()
                        )
                } else if (s.isEmpty() && etAmountBeforeTax.text!!.trim().isEmpty()) {
                    etAmount.text =
                        Editable.Factory.getInstance().newEditable("0")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // The checkbox only becomes visible once a schedule row exists.
        cbNotify.setOnCheckedChangeListener { _, isChecked ->
            isNotify = isChecked
        }
        // Every tap registered below is routed to onClick by view id.
        etProject.setOnClickListener(this)
        etChooseCustomer.setOnClickListener(this)
        etBank.setOnClickListener(this)

        mcvInvoice.setOnClickListener(this)
        mcvContract.setOnClickListener(this)
        mcvCashCredit.setOnClickListener(this)
        mcvOpeningBalance.setOnClickListener(this)
        mcvCash.setOnClickListener(this)
        mcvCheque.setOnClickListener(this)
        mcvOnline.setOnClickListener(this)
        mcvWallet.setOnClickListener(this)
        btnAddItem.setOnClickListener(this)
        btnAddSchedules.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnCreateEntry.setOnClickListener(this)
        tvAddInvoice.setOnClickListener(this)


    }

    /**
     * Inflates the delete menu and shows its delete action only when the screen was opened with
     * type "Draft".
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.delete_menu, menu)
        val item0 = menu!!.findItem(R.id.action_delete)
        if (type == "Draft") {
            item0.isVisible = true
        } else if (type == "Entry") {
            item0.isVisible = false
        } else {
            item0.isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Delete asks for confirmation first, and deleteDraft then runs only when a network is
            // available.
            R.id.action_delete -> {
                deleteDraftPopup()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Fetches the entry with its items and schedules and copies it into the form and state. Both
     * the success path and the error path go on to build the project and bank dialogs when a
     * network is available. Those lists therefore load after creditEntryData is set and can
     * preselect its ids. The request has a 6 second timeout and no retries.
     */
    private fun getEntryData() {
        val url = "${VolleyRequestService.BASE_URL}CreditEntries/GetCreditEntry/?creditEntryId=$entryId&loginUserId=${sharedPreferences.getString("USER_ID", "null")}&isWithItems=true&isWithSchedules=true"
        val request =
            StringRequest(Request.Method.GET, url, { response ->

                val creditData = Gson().fromJson(response, CreditData::class.java)
                // A response without a creditDataList leaves the form unchanged.
                creditEntryData = creditData!!.creditDataList
                if(creditEntryData != null) {

                    // Relabels the submit button. createCreditEntry still posts to the same
                    // endpoint, now with the loaded id.
                    findViewById<MaterialButton>(R.id.btnCreateEntry).text = getString(R.string.update)

                    findViewById<TextInputEditText>(R.id.etEntryDate).text =
                        Editable.Factory.getInstance()
                            .newEditable(Utils().getExpenseDate(creditEntryData!!.entryDate.toString()))

                    // Repeats the UI changes that tapping the matching card makes in onClick,
                    // except the project check; keep the two in step.
                    when (creditEntryData!!.againstTypeId) {
                        1 -> {
                            findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                            againstTypeId = 1
                            updateAgainst()

                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.VISIBLE
                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).hint = getString(R.string.invoice_number)

                            findViewById<TextView>(R.id.tvAddInvoice).text = "Add Invoice"

                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        2 -> {
                            findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.GONE
                            againstTypeId = 2
                            updateAgainst()

                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.VISIBLE
                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).hint = "Contract Number"

                            findViewById<TextView>(R.id.tvAddInvoice).text = "Add Contract"

                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        // Cash credit shows the payment-mode row and defaults to cash; the
                        // paymentMode switch below then applies the stored mode.
                        3 -> {
                            findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.VISIBLE
                            paymentMode = 1
                            againstTypeId = 3
                            updateAgainst()

                            findViewById<TextView>(R.id.tvAddInvoice).text = "Add Voucher"

                            findViewById<TextInputLayout>(R.id.tilInvoiceNumber).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        4 -> {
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
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                    }

                    // Applies the stored payment mode the way a tap on its card would. bankData is
                    // filled only by getBanks, which this method starts after the form is filled.
                    when (creditEntryData!!.paymentMode) {
                        1 -> {
                            paymentMode = 1
                            updatePaymentMode()
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            findViewById<TextView>(R.id.noBank).visibility = View.GONE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        }
                        2 -> {
                            paymentMode = 2
                            updatePaymentMode()
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0

                            if(bankData != null) {
                                if (bankData!!.bankDataArrayList.size > 0)  {
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled = projectId != 0
                                } else {
                                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                                }
                            } else {
                                findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                            }
                        }
                        3 -> {
                            paymentMode = 3
                            updatePaymentMode()
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE

                            findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                            bankId = 0

                            if(bankData != null) {
                                if (bankData!!.bankDataArrayList.size > 0)  {
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).isEnabled = projectId != 0
                                } else {
                                    findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                                }
                            } else {
                                findViewById<TextView>(R.id.noBank).visibility = View.VISIBLE
                            }
                        }
                    }

                    // The stored mode and bank user override what the branches above set. Values
                    // outside 1 to 3 match no branch above but are still kept here.
                    paymentMode = creditEntryData!!.paymentMode!!
                    userId = creditEntryData!!.bankUserId!!

                    // Server amounts fill the fields. Each write fires the amount watchers, and
                    // etAmount is written last so the stored total stands.
                    findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.amountBeforeTax.toString())

                    findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.taxAmount.toString())

                    findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.amount.toString())

                    findViewById<TextInputEditText>(R.id.etInvoiceNumber).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.invoiceNo.toString())

                    findViewById<TextInputEditText>(R.id.etRemarks).text = Editable.Factory.getInstance().newEditable(creditEntryData!!.remarks.toString())

                    findViewById<CheckBox>(R.id.cbNotify).isChecked = creditEntryData!!.isAutoNotify




                    // Copies the loaded rows and recomputes the totals from them, overriding the
                    // server amounts just written. For example, two rows with sub amounts 100 and
                    // 50, taxes 18 and 9 and amounts 118 and 59 give 150.0, 27.0 and 177.0.
                    if (creditEntryData!!.items != null) {
                        for(i in 0 until creditEntryData!!.items!!.size) {
                            expenseItemArrayList.add(creditEntryData!!.items!![i])
                        }

                        if (expenseItemArrayList.size > 0) {
                            expenseItemAdapter!!.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.VISIBLE
                            findViewById<View>(R.id.viewTotal).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.VISIBLE

                            amountBeforeTax = 0.0
                            taxAmount = 0.0
                            itemTotal = 0.0
                            for (i in 0 until expenseItemArrayList.size) {
                                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                                itemTotal += expenseItemArrayList[i].itemAmount!!
                            }
                            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          $itemTotal"

                            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).setText(
                                Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
                            )
                            findViewById<TextInputEditText>(R.id.etTaxAmount).setText(
                                Editable.Factory.getInstance().newEditable(taxAmount.toString())
                            )
                            findViewById<TextInputEditText>(R.id.etAmount).setText(
                                Editable.Factory.getInstance().newEditable(itemTotal.toString())
                            )

                            isItemize = true
                        } else {
                            isItemize = false
                        }
                    }

                    // The notify checkbox is shown only while schedules exist. The schedule total
                    // is the plain sum of scheduleAmount over the loaded rows.
                    if (creditEntryData!!.schedules != null) {
                        for(i in 0 until creditEntryData!!.schedules!!.size) {
                            scheduleItemArrayList.add(creditEntryData!!.schedules!![i])
                        }


                        if (scheduleItemArrayList.size > 0) {
                            findViewById<CheckBox>(R.id.cbNotify).visibility = View.VISIBLE
                            scheduleItemAdapter!!.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.recyclerViewSchedules).visibility = View.VISIBLE
                            findViewById<View>(R.id.viewSchedulesTotal).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvSchedulesAmountTotal).visibility = View.VISIBLE

                            scheduleItemTotal = 0.0
                            for (i in 0 until scheduleItemArrayList.size) {
                                scheduleItemTotal += scheduleItemArrayList[i].scheduleAmount!!
                            }
                            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"
                            isScheduled = true
                        } else {
                            findViewById<CheckBox>(R.id.cbNotify).visibility = View.GONE
                            isScheduled = false
                        }
                    }

                }
                // The first spinner is closed and, when online, reopened for the project and bank
                // loads, which close it in their own handlers.
                progressDialog.dismiss()
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    progressDialog.show()
                    createProjectDialog()
                    createBankDialog()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
                {
                    // A failed fetch still builds the project and bank pickers, then logs the
                    // error and shows a server error toast. creditEntryData stays null, so a later
                    // submit posts CreditEntryId "0".
                    progressDialog.dismiss()
                    if (Utils().verifyAvailableNetwork(applicationContext)) {
                        progressDialog.show()
                        createProjectDialog()
                        createBankDialog()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(
                            applicationContext,
                            getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    Log.e(TAG, "getReceiveDetails: $it")
                    Toast.makeText(applicationContext, "Server error please try again", Toast.LENGTH_SHORT).show()

                })
        // 6 second timeout and no retries.
        request.retryPolicy = DefaultRetryPolicy(
            1000 * 6, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }

    /**
     * Runs after onCreate and on every return to this screen, rebuilding the customer dialog and
     * refetching customers. The customer list is therefore reloaded from the server each time the
     * screen comes back.
     */
    override fun onResume() {
        super.onResume()
        val utils = Utils()
        val verifyAvailableNetwork = utils.verifyAvailableNetwork(applicationContext!!)
        if (verifyAvailableNetwork) {
            progressDialog.show()
            createCustomerDialog()
        } else {
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Dispatches every registered click by view id. Against-type and payment-mode cards, except
     * wallet, need a project first. The submit button runs its checks in order and stops at the
     * first failure.
     */
    override fun onClick(v: View?) {
        // The picker may not exist yet if the network was down in onCreate, so it is built here on
        // demand. Clearing the search and filtering with "" shows the full list each time.
        if (v!!.id == R.id.etProject) {
            if (!::projectDialog.isInitialized) createProjectDialog()
            etSearchProject!!.text.clear()
            projectsAdapter?.filter?.filter("")
            projectDialog.show()
        } else if (v.id == R.id.etChooseCustomer) {
            if (!::customerDialog.isInitialized) createCustomerDialog()
            etSearchCustomer!!.text.clear()
            customerAdapter?.filter?.filter("")
            customerDialog.show()
        } else if (v.id == R.id.etBank) {
            // The bank dialog has no search box to reset.
            if (!::bankDialog.isInitialized) createBankDialog()
            bankDialog.show()
        } else if (v.id == R.id.mcvInvoice) {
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
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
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
            // Cash credit shows the payment-mode row and sets paymentMode to cash, clearing the
            // bank like the other cards.
            if (projectId != 0){
                findViewById<ConstraintLayout>(R.id.layoutPaymentMode).visibility = View.VISIBLE
                paymentMode = 1
                againstTypeId = 3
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

        } else if (v.id == R.id.mcvOpeningBalance) {
            // Opening balance hides the invoice number field as well as the payment-mode row and
            // bank picker.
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
            // Cash clears any chosen bank and resets the bank user, the same way the invoice card
            // does.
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
            // Cheque and online show the bank field and clear the previous bank, so a new one must
            // be picked. The picker itself appears only when bankData holds at least one bank;
            // otherwise noBank is shown.
            if (projectId != 0){
                paymentMode = 2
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
            // Wallet only sets and highlights the mode. It has no project check and leaves the
            // bank fields as they are.
            paymentMode = 4
            updatePaymentMode()
        } else if (v.id == R.id.btnAddItem) {
            // Items and schedules can only be added once a project is chosen.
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
            // With no project or no customer, the plain cancel prompt is shown; otherwise the
            // draft prompt.
            if (projectId == 0 || customerId == 0) {
                cancelPopup()
            } else {
                draftPopup()
            }
        } else if (v.id == R.id.btnCreateEntry) {
            // Checks run in this order: project, customer, amount text, against type, payment mode
            // for cash credit, then bank for cash credit paid by cheque or online. For example,
            // againstTypeId 3, paymentMode 2 and bankId 0 stops with "Please choose bank".
            if (projectId == 0) {
                Toast.makeText(
                    applicationContext,
                    "Please select project",
                    Toast.LENGTH_SHORT
                ).show()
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
                    isDraft = false
                    createCreditEntry()
                }
            } else {
                progressDialog.show()
                isDraft = false
                createCreditEntry()
            }
        } else if (v.id == R.id.tvAddInvoice) {
            // Attaching a bill starts with the permission check, which leads to the gallery or
            // camera chooser.
            checkPermissions()
        }
    }

    // Highlights the tab of the selected against type and resets the others.
    private fun updateAgainst() {
        if (againstTypeId == 1) {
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

    // Highlights the label of the selected payment mode (cash, cheque, online, wallet) and resets the others.
    private fun updatePaymentMode() {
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
     * Builds the item dialog once and chains its watchers. Quantity or price sets the sub amount.
     * Writing the sub amount fires its own watcher, which sets tax and total while a tax amount is
     * present. The tax percentage watcher sets tax and total directly. Save validates the fields,
     * rejects duplicate names, fills empty tax fields and hands off to addItem.
     */
    private fun itemListDialog() {
        itemDialog = Dialog(this, R.style.CustomDialogTheme)
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        itemDialog.setContentView(R.layout.dialog_expense_items)
        recyclerViewPopupItems = itemDialog.findViewById(R.id.recyclerViewItems) as RecyclerView
        acItem = itemDialog.findViewById(R.id.acItem) as EditText
        etItemQuantity = itemDialog.findViewById(R.id.etQuantity) as EditText
        etItemPrice = itemDialog.findViewById(R.id.etPrice) as EditText
        etItemSubAmount = itemDialog.findViewById(R.id.etSubAmount) as EditText
        etItemTaxPercentage = itemDialog.findViewById(R.id.etTaxPercentage) as EditText
        etItemTaxAmount = itemDialog.findViewById(R.id.etTaxAmount) as EditText
        etItemAmount = itemDialog.findViewById(R.id.etAmount) as EditText
        etItemRemarks = itemDialog.findViewById(R.id.etRemarks) as EditText
        val btnCancel = itemDialog.findViewById(R.id.btnCancel) as TextView
        val btnSave = itemDialog.findViewById(R.id.btnSave) as TextView

        // Fetches suggestions on every change, including a change to empty text, unless the length
        // equals itemSize; then the list is hidden instead. Equal lengths occur right after
        // selectedItem sets a picked name.
        acItem.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isEmpty()) {
                    getItems()
                } else if (itemSize != s.length) {
                    getItems()
                } else {
                    recyclerViewPopupItems.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Recomputes the sub amount once quantity and price are both non-empty. A price containing
        // "-" is multiplied by its magnitude and the result is prefixed with "-", so quantity 2
        // and price "-50" give "-100.0". The total is written here only while the tax percentage
        // is empty; otherwise the sub amount watcher updates it.
        etItemQuantity.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    if (etItemPrice.text.trim().isNotEmpty()) {
                        if (etItemPrice.text.contains("-")) {
                            // A lone "-" leaves x empty, so nothing changes until a digit follows.
                            val x = etItemPrice.text.trim().substring(1)
                            if (x.trim().isNotEmpty()) {
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().substring(1).trim()
                                    .toDouble()
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("-$subAmount")
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance().newEditable(
                                        "-" + etItemSubAmount.text.trim().toString().toDouble()
                                    )
                                }
                            }
                        } else {
                            // A lone decimal point can't be parsed yet, so show zero
                            if ((etItemPrice.text.trim().contains(".") && etItemPrice.text.trim().length == 1) || (etItemQuantity.text.trim()
                                    .contains(".") && etItemQuantity.text.trim().length == 1)
                            ) {
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                            } else {
                                // Quantity 2 and price 12.5 give "25.0"; with no tax percentage
                                // the total becomes 25.0 as well.
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().toString().toDouble()
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("$subAmount")
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance()
                                        .newEditable("${etItemSubAmount.text.trim().toString().toDouble()}")
                                }
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Same rules as the quantity watcher, run when the price changes; the two bodies must stay
        // identical.
        etItemPrice.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    if (etItemQuantity.text.trim().isNotEmpty()) {
                        if (etItemPrice.text.contains("-")) {
                            val x = etItemPrice.text.trim().substring(1)
                            if (x.trim().isNotEmpty()) {
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().substring(1).trim()
                                    .toDouble()
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("-$subAmount")
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance().newEditable(
                                        "-" + etItemSubAmount.text.trim().toString().toDouble()
                                    )
                                }
                            }
                        } else {
                            if ((etItemPrice.text.trim().contains(".") && etItemPrice.text.trim().length == 1) || (etItemQuantity.text.trim()
                                    .contains(".") && etItemQuantity.text.trim().length == 1)
                            ) {
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                            } else {
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().toString().toDouble()
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("$subAmount")
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance()
                                        .newEditable("${etItemSubAmount.text.trim().toString().toDouble()}")
                                }
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Runs whenever the sub amount changes, including writes from the quantity and price
        // watchers, but only while the tax amount field is non-empty. In that case the tax is
        // recomputed from the tax percentage and the total is rewritten.
        etItemSubAmount.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    if (etItemTaxAmount.text.trim().isNotEmpty()) {
                        if (etItemSubAmount.text.contains("-")) {
                            val x = etItemSubAmount.text.trim().substring(1)
                            if (x.trim().isNotEmpty()) {
                                // Tax is taken from the magnitude and the sum is re-signed, so
                                // "-50" at 10 gives tax 5.0 and amount "-55.0".
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().substring(1).trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = "${etItemTaxAmount.text.trim()}".toDouble() + etItemSubAmount.text.trim().substring(1).trim().toDouble()
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("-$totalAmount")
                                if (etItemTaxAmount.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance().newEditable(
                                        "-" + etItemSubAmount.text.trim().toString().toDouble()
                                    )
                                }
                            }
                        } else {
                            // A sub amount or tax amount of just "." cannot be parsed, so both tax
                            // and total are shown as 0.
                            if ((etItemSubAmount.text.trim().contains(".") && etItemSubAmount.text.trim().length == 1) || (etItemTaxAmount.text.trim()
                                    .contains(".") && etItemTaxAmount.text.trim().length == 1)
                            ) {
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                                etItemAmount.text = Editable.Factory.getInstance().newEditable("0")
                            } else {
                                // A sub amount of 80 at 25 percent gives tax 20.0 and total 100.0.
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().toString().trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = "${etItemTaxAmount.text.trim()}".toDouble() + etItemSubAmount.text.trim().toString().toDouble()
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("$totalAmount")
                                if (etItemTaxAmount.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance()
                                        .newEditable("${etItemSubAmount.text.trim().toString().toDouble()}")
                                }
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Runs when the tax percentage changes while a sub amount exists, and writes tax and total
        // directly.
        etItemTaxPercentage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    if (etItemSubAmount.text.trim().isNotEmpty()) {
                        // For a negative sub amount, the tax is taken from its magnitude. The
                        // total then takes that tax from the signed sub amount. For example, "-200"
                        // at 18 gives tax 36.0 and amount -236.0.
                        if (etItemSubAmount.text.contains("-")) {
                            val x = etItemSubAmount.text.trim().substring(1)
                            if (x.trim().isNotEmpty()) {
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().substring(1).trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = etItemSubAmount.text.trim().toString().toDouble() - taxAmt
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("$totalAmount")
                            }
                        } else {
                            if ((etItemPrice.text.trim().contains(".") && etItemPrice.text.trim().length == 1) || (etItemQuantity.text.trim()
                                    .contains(".") && etItemQuantity.text.trim().length == 1)
                            ) {
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                            } else {
                                // A sub amount of 200 at 18 gives tax 36.0 and total 236.0.
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().toString().trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = etItemSubAmount.text.trim().toString()
                                    .toDouble() + taxAmt
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("$totalAmount")
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        btnCancel.setOnClickListener {
            closeItemListPopup()
        }

        btnSave.setOnClickListener {
            // Name, quantity, price and sub amount must be non-empty, checked in that order.
            if (TextUtils.isEmpty(acItem.text)) {
                Toast.makeText(applicationContext, "Enter item", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(etItemQuantity.text)) {
                Toast.makeText(applicationContext, "Enter item quantity", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(etItemPrice.text)) {
                Toast.makeText(applicationContext, "Enter item price", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(etItemSubAmount.text)) {
                Toast.makeText(applicationContext, "Enter item amount", Toast.LENGTH_SHORT).show()
            } else {
                var isDuplicateItem = false

                // Names are compared trimmed and case-sensitive against every row except itemPosi.
                // An edited row may keep its own name, while a new row with itemPosi -1 is checked
                // against all rows.
                for (x in 0 until expenseItemArrayList.size) {
                    if (x != itemPosi) {
                        if (acItem.text.trim().toString() == expenseItemArrayList[x].itemName!!.trim()
                                .toString()
                        ) {
                            // isDuplicateItem becomes true when a matching name is found, and that
                            // blocks the save.
                            isDuplicateItem = true
                            break
                        }
                    }
                }

                if (isDuplicateItem) {
                    Toast.makeText(applicationContext, "Item already exist in this expense", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    if (etItemTaxPercentage.text.trim().isEmpty()) {
                        etItemTaxPercentage.text = Editable.Factory.getInstance().newEditable("0.0")
                    }

                    if (etItemTaxAmount.text.trim().isEmpty()) {
                        etItemTaxAmount.text = Editable.Factory.getInstance().newEditable("0.0")
                    }

                    if (etItemAmount.text.trim().isEmpty()) {
                        etItemAmount.text = Editable.Factory.getInstance().newEditable("0.0")
                    }

                    addItem()
                }
            }
        }
    }

    /**
     * Prepares the dialog for a new row. Clearing acItem fires its watcher, which requests
     * suggestions for an empty term. Clearing the numeric fields fires watchers that do nothing on
     * empty text.
     */
    private fun openItemListPopup(){
        updateItem = false
        itemPosi = -1 // a new row: the duplicate check skips no row
        acItem.text.clear()
        etItemQuantity.text.clear()
        etItemPrice.text.clear()
        etItemSubAmount.text.clear()
        etItemTaxPercentage.text.clear()
        etItemTaxAmount.text.clear()
        etItemAmount.text.clear()
        etItemRemarks.text.clear()
        itemDialog.show()
        acItem.requestFocus()
    }

    private fun closeItemListPopup(){
        itemDialog.dismiss()
    }

    /**
     * Replaces the edited row or appends a new one, closes the dialog, then recomputes the item
     * totals and writes them into the entry form. New rows get index size + 1, so the first row is
     * 1.
     */
    private fun addItem(){
        if(updateItem){
            // An edited row keeps its position as its index; both paths use itemExpenseId "0".
            val itemList = ExpenseItemList(index = itemPosi,
                itemExpenseId = "0",
                itemName = acItem.text.toString(),
                itemQuantity = etItemQuantity.text.toString().toDouble(),
                itemPrice = etItemPrice.text.toString().toDouble(),
                itemAmount = etItemAmount.text.toString().toDouble(),
                itemSubAmount = etItemSubAmount.text.toString().toDouble(),
                itemTaxPercent = etItemTaxPercentage.text.toString().toDouble(),
                itemTaxAmount = etItemTaxAmount.text.toString().toDouble(),
                itemRemarks = etItemRemarks.text.toString())
            expenseItemArrayList[itemPosi] = itemList
        } else{
            val itemList = ExpenseItemList(expenseItemArrayList.size + 1,
                itemExpenseId = "0",
                itemName = acItem.text.toString(),
                itemQuantity = etItemQuantity.text.toString().toDouble(),
                itemPrice = etItemPrice.text.toString().toDouble(),
                itemAmount = etItemAmount.text.toString().toDouble(),
                itemSubAmount = etItemSubAmount.text.toString().toDouble(),
                itemTaxPercent = etItemTaxPercentage.text.toString().toDouble(),
                itemTaxAmount = etItemTaxAmount.text.toString().toDouble(),
                itemRemarks = etItemRemarks.text.toString())
            expenseItemArrayList.add(itemList)
        }
        closeItemListPopup()
        if(expenseItemArrayList.size > 0){
            expenseItemAdapter!!.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.VISIBLE
            findViewById<View>(R.id.viewTotal).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.VISIBLE
            // Totals start from zero each time; a single row with sub 40, tax 4 and amount 44
            // gives 40.0, 4.0 and 44.0.
            amountBeforeTax = 0.0
            taxAmount =0.0
            itemTotal = 0.0
            for(i in 0 until expenseItemArrayList.size){
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }
            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          ${itemTotal}"
            // Writing the before-tax and tax fields fires their watchers, which rewrite etAmount
            // from those two values. etAmount is written last, so it ends as the sum of the item
            // amounts.
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            isItemize = true
        } else{
            isItemize = false
        }
    }

    /**
     * Takes a picked suggestion. itemSize is set before the text, so the acItem watcher sees equal
     * lengths and hides the list instead of fetching. Picking "Cement" sets itemSize 6, and typing
     * a seventh character fetches again.
     */
    fun selectedItem(s: String) {
        itemSize = s.length
        recyclerViewPopupItems.visibility=View.GONE
        acItem.text = Editable.Factory.getInstance().newEditable(s)
    }

    /**
     * Removes a row by adapter position and notifies the adapter so later rows rebind with their
     * new positions, then recomputes the totals. On the last removal the list and totals are
     * hidden and the fields show 0.0, since sums over an empty list stay 0.0.
     */
    fun removeItem(position: Int){
        expenseItemArrayList.removeAt(position)
        expenseItemAdapter!!.notifyItemRemoved(position)
        expenseItemAdapter!!.notifyItemRangeChanged(position, expenseItemArrayList.size)
        if(expenseItemArrayList.size > 0){
            amountBeforeTax = 0.0
            taxAmount =0.0
            itemTotal = 0.0
            for(i in 0 until expenseItemArrayList.size){
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }
            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          ${itemTotal}"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            isItemize = true
        } else{
            findViewById<TextView>(R.id.tvAmountTotal).text = "0"
            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.GONE
            findViewById<View>(R.id.viewTotal).visibility = View.GONE
            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.GONE
            amountBeforeTax = 0.0
            taxAmount =0.0
            itemTotal = 0.0
            for(i in 0 until expenseItemArrayList.size){
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }
            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          ${itemTotal}"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            isItemize = false
        }

    }

    /**
     * Loads a row into the item dialog and marks it for replacement on save. Each setText fires
     * that field's watcher and recomputes values along the way. Tax amount and total are written
     * after the inputs, so the dialog ends up showing the stored values.
     */
    fun editItem(position: Int){
        updateItem = true
        itemPosi = position
        val itemQuantity = expenseItemArrayList[position].itemQuantity.toString()
        val itemPrice = expenseItemArrayList[position].itemPrice.toString()
        val itemSubAmount = expenseItemArrayList[position].itemSubAmount.toString()
        val itemTaxPercentage = expenseItemArrayList[position].itemTaxPercent.toString()
        val itemTaxAmount = expenseItemArrayList[position].itemTaxAmount.toString()
        val itemAmount = expenseItemArrayList[position].itemAmount.toString()
        acItem.text = Editable.Factory.getInstance().newEditable(expenseItemArrayList[position].itemName!!.trim())
        etItemQuantity.text = Editable.Factory.getInstance().newEditable(itemQuantity)
        etItemPrice.text = Editable.Factory.getInstance().newEditable(itemPrice)
        etItemSubAmount.text = Editable.Factory.getInstance().newEditable(itemSubAmount)
        etItemTaxPercentage.text = Editable.Factory.getInstance().newEditable(itemTaxPercentage)
        etItemTaxAmount.text = Editable.Factory.getInstance().newEditable(itemTaxAmount)
        etItemAmount.text = Editable.Factory.getInstance().newEditable(itemAmount)
        etItemRemarks.text = Editable.Factory.getInstance().newEditable(expenseItemArrayList[position].itemRemarks)
        itemDialog.show()
        acItem.requestFocus()
    }

    /**************AutoComplete**************/
    private fun getItems() {
        // Asks the server for item names that match the URL-encoded text of acItem in the main
        // account. IsSuccess true replaces the suggestions and shows them through a new adapter;
        // false hides the list. Errors are ignored and leave the previous list. 6 second timeout,
        // no retries.
        val urlItems = "${VolleyRequestService.BASE_URL}commons/GetItemsAutocomplete?term=${URLEncoder.encode(acItem.text.toString(), "UTF-8")}&accountId=${MainActivity.mainAccountId}"
        val itemsRequest = StringRequest(
            Request.Method.GET, urlItems,
            Response.Listener<String> { response ->
                val str = JSONObject(response)
                popupItemsArrayList.clear()
                val success = str.getBoolean("IsSuccess")
                if (success) {
                    val joArray = str.getJSONArray("Data")
                    for (i in 0 until joArray.length()) {
                        popupItemsArrayList.add(joArray.get(i).toString())
                    }
                    recyclerViewPopupItems.layoutManager = LinearLayoutManager(
                        this,
                        LinearLayoutManager.VERTICAL,
                        false
                    )
                    val popupItemAdapter = PopupItemAdapter(
                        this,
                        popupItemsArrayList,
                        "Credit"
                    )
                    recyclerViewPopupItems.adapter = popupItemAdapter
                    recyclerViewPopupItems.setVisibility(View.VISIBLE)
                } else {
                    recyclerViewPopupItems.setVisibility(View.GONE)
                }
            },
            Response.ErrorListener { error ->
            })
        itemsRequest.setRetryPolicy(
            DefaultRetryPolicy(
                6000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        VolleySingleton.getInstance(applicationContext!!).addToRequestQueue(itemsRequest)
    }

    /**
     * Builds the schedule dialog once: a date field that opens a picker, an amount, remarks, and a
     * save that requires a date, then an amount, before addScheduleItem runs.
     */
    private fun scheduleListDialog() {
        scheduleDialog = Dialog(this, R.style.CustomDialogTheme)
        scheduleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        scheduleDialog.setContentView(R.layout.dialog_schedule_items)
        etScheduleDate = scheduleDialog.findViewById(R.id.etScheduleDate)
        etScheduleAmount = scheduleDialog.findViewById(R.id.etScheduleAmount)
        etScheduleRemarks = scheduleDialog.findViewById(R.id.etScheduleRemarks)

        val btnCancel = scheduleDialog.findViewById<TextView>(R.id.btnCancel)
        val btnSave = scheduleDialog.findViewById<TextView>(R.id.btnSave)

        etScheduleDate.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            // Writes d-M-yyyy and updates the shared picker state, so the entry date picker also
            // opens on this day next time.
            val datePickerDialog = DatePickerDialog(
                this,
                { view, year, month, dayOfMonth ->
                    val etDate = java.lang.StringBuilder().append(dayOfMonth)
                        .append("-").append(month + 1).append("-")
                        .append(year).toString()
                    uYear = year
                    uMonth = month
                    uDay = dayOfMonth
                    etScheduleDate.text = Editable.Factory.getInstance().newEditable(etDate)
                },
                year,
                month,
                day
            )
            // Opens at the last date picked in either picker, not today.
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        btnCancel.setOnClickListener { closeScheduleListPopup() }

        btnSave.setOnClickListener {
            if (TextUtils.isEmpty(etScheduleDate.text)) {
                Toast.makeText(applicationContext, "Please choose date", Toast.LENGTH_SHORT).show()
            } else {
                if (TextUtils.isEmpty(etScheduleAmount.text)) {
                    Toast.makeText(applicationContext, "Please add amount", Toast.LENGTH_SHORT).show()
                } else {
                    addScheduleItem()
                }
            }
        }
    }

    /**
     * Clears the fields and marks the next save as an append.
     */
    private fun openScheduleListPopup() {
        updateSchedule = false
        etScheduleDate.text.clear()
        etScheduleAmount.text.clear()
        etScheduleRemarks.text.clear()
        isNotify = cbNotify.isChecked // the entry's auto-notify stays as its box shows

        scheduleDialog.show()
    }

    private fun closeScheduleListPopup() {
        scheduleDialog.dismiss()
    }

    /**
     * Builds a row from the dialog. The date text plus the current time as HH:mm goes through
     * Utils.convertDate, so each saved row carries the time of saving. An update replaces the row
     * at schedulePosi, and a new row is appended with index size + 1. The schedule total and
     * notify checkbox are then refreshed.
     */
    private fun addScheduleItem() {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())

        if (updateSchedule) {
            val scheduleItem = ScheduleItemList(
                index = itemPosi,
                isAutoNotify = isNotify,
                scheduleDate = Utils().convertDate(etScheduleDate.text.toString() + " " + sdf.format(Date())),
                scheduleAmount = etScheduleAmount.text.toString().toDouble(),
                scheduleRemarks = etScheduleRemarks.text.toString()
            )
            scheduleItemArrayList[schedulePosi] = scheduleItem
        } else {
            val scheduleItem = ScheduleItemList(
                index = scheduleItemArrayList.size + 1,
                scheduleAmount = etScheduleAmount.text.toString().toDouble(),
                scheduleDate = Utils().convertDate(etScheduleDate.text.toString() + " " + sdf.format(Date())),
                scheduleRemarks = etScheduleRemarks.text.toString(),
                isAutoNotify = isNotify
            )
            scheduleItemArrayList.add(scheduleItem)
        }
        closeScheduleListPopup()

        if (scheduleItemArrayList.size > 0) {
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.VISIBLE
            scheduleItemAdapter!!.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.recyclerViewSchedules).visibility = View.VISIBLE
            findViewById<View>(R.id.viewSchedulesTotal).visibility = View.VISIBLE
            findViewById<View>(R.id.tvSchedulesAmountTotal).visibility = View.VISIBLE
            // The total is a plain sum, so rows of 500 and 250 show "Total Scheduled 750.0".
            scheduleItemTotal = 0.0
            for (i in 0 until scheduleItemArrayList.size) {
                scheduleItemTotal += scheduleItemArrayList.get(i).scheduleAmount!!
            }
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"

            isScheduled = true
        } else {
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.GONE
            isScheduled = false
        }
    }

    /**
     * Removes a row by adapter position and recomputes the schedule total. When the last row goes,
     * the list, the total and the notify checkbox are hidden and isScheduled is cleared, so no
     * Schedules array is sent.
     */
    fun removeScheduleItem(position: Int) {
        scheduleItemArrayList.removeAt(position)
        scheduleItemAdapter!!.notifyItemRemoved(position)
        scheduleItemAdapter!!.notifyItemRangeChanged(position, scheduleItemArrayList.size)

        if (scheduleItemArrayList.size > 0) {
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.VISIBLE
            scheduleItemTotal = 0.0
            for (i in 0 until scheduleItemArrayList.size) {
                scheduleItemTotal += scheduleItemArrayList.get(i).scheduleAmount!!
            }
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"

            isScheduled = true
        } else {
            findViewById<CheckBox>(R.id.cbNotify).visibility = View.GONE
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "0"
            findViewById<RecyclerView>(R.id.recyclerViewSchedules).visibility = View.GONE
            findViewById<View>(R.id.viewSchedulesTotal).visibility = View.GONE
            findViewById<View>(R.id.tvSchedulesAmountTotal).visibility = View.GONE
            scheduleItemTotal = 0.0
            for (i in 0 until scheduleItemArrayList.size) {
                scheduleItemTotal += scheduleItemArrayList.get(i).scheduleAmount!!
            }
            findViewById<TextView>(R.id.tvSchedulesAmountTotal).text = "Total Scheduled          $scheduleItemTotal"

            isScheduled = false
        }
    }

    /**
     * Loads a row into the dialog for replacement on save. Utils.getExpenseDate turns the stored
     * date back into the field's format, and convertDate reattaches the current time on save.
     */
    fun editScheduleItem(position: Int) {
        updateSchedule = true
        schedulePosi = position

        val date = scheduleItemArrayList.get(position).scheduleDate.toString()
        val amount = scheduleItemArrayList.get(position).scheduleAmount.toString()
        val remarks = scheduleItemArrayList.get(position).scheduleRemarks.toString()

        etScheduleDate.text = Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(date))
        etScheduleAmount.text = Editable.Factory.getInstance().newEditable(amount)
        etScheduleRemarks.text = Editable.Factory.getInstance().newEditable(remarks)

        scheduleDialog.show()
        etScheduleDate.requestFocus()
    }

    /**
     * Builds the full-screen project picker with a search box that filters the adapter, then loads
     * the projects into it.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(this@CreateUpdateCreditEntriesActivity)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        projectsAdapter!!.filter.filter(s.toString())
                    } else {
                        projectsAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        getProjects()

    }

    /**
     * Loads all projects of the main account through apiController with pageSize 0 and pageNo 1.
     * Projects with a null projectId are dropped and nameless ones are skipped. createdBy and
     * projectId are parsed into the first two constructor arguments. The spinner closes only when
     * both the list view and the response are non-null.
     */
    private fun getProjects() {
        projectsArrayList.clear()
        val url =
            "projects/GetProjects/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            )?.toString() + "&pageSize=" + 0 + "&pageNo=" + 1
        projectsArrayList.clear()
        apiController.get(url, this) {
            if (recyclerViewProject != null && it != null) {
                if (it.getBoolean("IsSuccess")) {
                    val resp = Gson().fromJson(it.toString(), ProjectList::class.java)
                    resp.projectDataList.removeAll { project -> project.projectId == null }
                    for (i in 0 until resp.projectDataList.size) {
                        if (resp.projectDataList[i].name != null) {
                            projectsArrayList.add(
                                CategoriesAllDataModel(
                                    Integer.parseInt(resp.projectDataList[i].createdBy),
                                    Integer.parseInt(resp.projectDataList[i].projectId),
                                    resp.projectDataList[i].name,
                                    imageUrl = resp.projectDataList[i].logoUrl
                                )
                            )
                            // When the loaded entry's project is in the list, it is preselected
                            // and the entry date layout is enabled.
                            if (creditEntryData != null &&
                                creditEntryData!!.projectId!! == Integer.parseInt(resp.projectDataList[i].projectId)
                            ) {
                                projectId = Integer.parseInt(resp.projectDataList[i].projectId)
                                findViewById<TextInputEditText>(R.id.etProject).text =
                                    Editable.Factory.getInstance().newEditable(resp.projectDataList[i].name)
                                findViewById<TextInputLayout>(R.id.tilEntryDate).isEnabled = true
                            }
                        }
                    }
                    recyclerViewProject!!.layoutManager = LinearLayoutManager(this)
                    projectsAdapter = ListItemsAdapter(
                        this@CreateUpdateCreditEntriesActivity,
                        projectsArrayList,
                        "Project"
                    )
                    recyclerViewProject!!.adapter = projectsAdapter
                    // The parsed response is wrapped in a Ref.ObjectRef and passed with this
                    // activity to GetProjectsSelectionHandler.
                    val projectListRef = Ref.ObjectRef<ProjectList?>()
                    projectListRef.element = resp
                    projectsAdapter!!.setOnItemClick(GetProjectsSelectionHandler(this, projectListRef))
                }
                progressDialog.dismiss()
            }
        }
    }

    /**
     * Builds the customer picker the same way as the project one, plus a create button. When
     * online, that button sets creatingCustomer, closes the picker and opens
     * CreateUpdateCustomerActivity.
     */
    private fun createCustomerDialog() {
        customerDialog = Dialog(this@CreateUpdateCreditEntriesActivity)
        customerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customerDialog.setContentView(R.layout.dialog_layout)
        customerDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        customerDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = customerDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = customerDialog.findViewById<View>(R.id.tvHeader) as TextView
        (customerDialog.findViewById<View>(R.id.ivCreate) as ImageView).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                if (Utils().verifyAvailableNetwork(this@CreateUpdateCreditEntriesActivity)) {
                    creatingCustomer = true
                    customerDialog.dismiss()
                    startActivity(
                        Intent(
                            this@CreateUpdateCreditEntriesActivity,
                            CreateUpdateCustomerActivity::class.java
                        )
                    )
                } else {
                    Toast.makeText(
                        this@CreateUpdateCreditEntriesActivity,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        etSearchCustomer = customerDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.customer)
        recyclerViewCustomer = customerDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener {
            customerDialog.dismiss()
        }
        etSearchCustomer!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (customerAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        customerAdapter!!.filter.filter(s.toString())
                    } else {
                        customerAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {}
        })
        getCustomers()

    }

    /**
     * Loads the customers of the logged-in user's currentAccountId rather than mainAccountId. With
     * more than one entry the list is sorted by CustomerNameComparator. Entries matched by
     * GetCustomersNoNameFilter and GetCustomersNoNameFilterAlt are then removed, and rows are
     * built with positions from 1. A match with the loaded entry's customerId is preselected. The
     * spinner closes only on IsSuccess true.
     */
    private fun getCustomers() {
        customerArrayList.clear()
        apiController.get("Customers/getCustomers/?accountId=${MainActivity.loginUser!!.loginUserData!!.currentAccountId}&loginUserId=${sharedPreferences.getString("USER_ID", "null")}", this) { response ->
            if (response != null) {
                if (recyclerViewCustomer != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val customersData = Gson().fromJson(response.toString(), CustomerList::class.java)
                        if (customersData.customerDataArrayList.size > 1)
                            customersData.customerDataArrayList.sortWith(CustomerNameComparator())
                        customersData.customerDataArrayList.removeAll(GetCustomersNoNameFilter)
                        customersData.customerDataArrayList.removeAll(GetCustomersNoNameFilterAlt)
                        if (customersData.customerDataArrayList.size > 0) {
                            for (i in 0 until customersData.customerDataArrayList.size) {
                                customerArrayList.add(CategoriesAllDataModel(position = i + 1, id = customersData.customerDataArrayList[i].customerId!!.toInt(), name = customersData.customerDataArrayList[i].customerName,
                                    imageUrl = customersData.customerDataArrayList[i].defaultPictureUrl))
                                if (creditEntryData != null) {
                                    if (creditEntryData!!.customerId!! == customersData.customerDataArrayList[i].customerId!!.toInt()) {
                                        customerId = customersData.customerDataArrayList[i].customerId!!.toInt()
                                        findViewById<TextInputEditText>(R.id.etChooseCustomer).text = Editable.Factory.getInstance().newEditable(customersData.customerDataArrayList[i].customerName)

                                    }
                                }
                            }
                        }
                        recyclerViewCustomer!!.layoutManager = LinearLayoutManager(applicationContext)
                        customerAdapter = ListItemsAdapter(applicationContext, customerArrayList, "Vendor")
                        recyclerViewCustomer!!.adapter = customerAdapter
                        customerAdapter!!.setOnItemClick(GetCustomersSelectionHandler(this))
                        progressDialog.dismiss()
                        // After a return from creating a customer, the freshly loaded picker
                        // reopens once.
                        if (creatingCustomer) {
                            customerDialog.show()
                            creatingCustomer = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the bank picker with its search box hidden and loads the banks into it.
     */
    private fun createBankDialog() {
        bankDialog = Dialog(this@CreateUpdateCreditEntriesActivity)
        bankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bankDialog.setContentView(R.layout.dialog_layout)
        bankDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bankDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        ivBack = bankDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = bankDialog.findViewById<View>(R.id.tvHeader) as TextView
        val etSearch = bankDialog.findViewById<View>(R.id.etSearch) as EditText
        etSearch.visibility = View.GONE
        tvHeader!!.text = getString(R.string.banks)
        recyclerViewBank = bankDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { bankDialog!!.dismiss() }

        getBanks()
    }

    /**
     * Loads the main account's banks directly through Volley. On IsSuccess, entries matched by
     * GetBanksActiveFilter are dropped. Each row gets handleByUserId as its position, bankId as
     * its id, and the holder name with the masked number as its text. The adapter is set and the
     * spinner closed even when IsSuccess is false, leaving an empty list. 6 second timeout, no
     * retries.
     */
    private fun getBanks() {
        bankArrayList.clear()

        val request = StringRequest(Request.Method.GET, "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=${MainActivity.mainAccountId}", Response.Listener { response ->
            if (JSONObject(response).getBoolean("IsSuccess")) {
                bankData = Gson().fromJson(response, BankData::class.java)
                bankData!!.bankDataArrayList.removeAll(GetBanksActiveFilter)
                // The regex replaces each word character that is followed by four more word
                // characters, so non-word characters shorten what gets masked: "12-345678" becomes
                // "12-XX5678".
                for (i in 0 until bankData!!.bankDataArrayList.size) {
                    // The account number is shown with all but its last four characters replaced by X
                    bankArrayList.add(CategoriesAllDataModel(position = bankData!!.bankDataArrayList[i].handleByUserId!!.toInt(), id = bankData!!.bankDataArrayList[i].bankId!!.toInt()
                        , name = "${bankData!!.bankDataArrayList[i].accountHolderName} (${bankData!!.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X")})",
                        colorCode = "#ADADAD", iconName = "ic_bank"))
                    // The loaded entry's bank, when present in the list, is preselected with the
                    // same masked label.
                    if (creditEntryData != null) {
                        if (creditEntryData!!.bankId!! == bankData!!.bankDataArrayList[i].bankId!!.toInt()) {
                            bankId = bankData!!.bankDataArrayList[i].bankId!!.toInt()
                            findViewById<TextInputEditText>(R.id.etBank).text = Editable.Factory.getInstance().newEditable("${bankData!!.bankDataArrayList[i].accountHolderName} (${bankData!!.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X")})")
                        }
                    }
                }
            }
            recyclerViewBank!!.layoutManager = LinearLayoutManager(this@CreateUpdateCreditEntriesActivity)
            bankAdapter = ListItemsAdapter(this@CreateUpdateCreditEntriesActivity, bankArrayList, "Bank")
            recyclerViewBank!!.adapter = bankAdapter
            bankAdapter!!.setOnItemClick(GetBanksSelectionHandler(this))
            progressDialog.dismiss()
        }, Response.ErrorListener { error ->
            progressDialog.dismiss()
        })
        request.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }

    /**
     * Adds up the three permission checks. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so
     * the sum equals GRANTED only when all three are granted; a single denial gives -1 and leads
     * to a request. Both request branches ask for the same three permissions.
     */
    private fun checkPermissions() {
        if ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) +
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) +
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this@CreateUpdateCreditEntriesActivity, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@CreateUpdateCreditEntriesActivity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@CreateUpdateCreditEntriesActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this@CreateUpdateCreditEntriesActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE
                )
            } else
                ActivityCompat.requestPermissions(this@CreateUpdateCreditEntriesActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE)
        } else
            getImagesPopup()
    }

    /**
     * Method to take action on permission request results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, per: Array<String?>, PResult: IntArray) {
        // Results for the code used by checkPermissions and openGallery arrive here; when granted,
        // the chooser popup opens.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Sums at most the first three results, since a request may hold fewer permissions
            if ((PResult.size > 0) && (PResult.take(3).sum() == PackageManager.PERMISSION_GRANTED)) {
                getImagesPopup()
            } else {
                // On refusal, YES either runs checkPermissions again or, when
                // shouldShowRequestPermissionRationale returns false for the permission it tests,
                // opens this app's details screen in Settings. No only shows a toast.
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Please Grant Permissions")
                builder.setMessage("To upload bill please grant Camera & Gallery permissions, Tap YES for allow permissions to access photos, media and files on your device.")
                builder.setPositiveButton("YES") { dialog, which ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, Manifest.permission.READ_CONTACTS
                        )
                    ) {
                        checkPermissions()
                    } else {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + applicationContext.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                }
                builder.setNegativeButton("No") { dialog, which ->
                    Toast.makeText(
                        applicationContext,
                        "You can't add image in account.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    /**
     * Bottom-anchored dialog that offers gallery or camera; each choice starts its flow and
     * dismisses the dialog.
     */
    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.findViewById<TextView>(R.id.tvTitle).text = "Choose Bill"
        val clGallery = dialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera = dialog.findViewById<ConstraintLayout>(R.id.clCamera)
        clGallery.setOnClickListener {
            chooseFromGallery()
            dialog.dismiss()
        }
        clCamera.setOnClickListener {
            takeFromCamera()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Requests write storage under request code 1, which onRequestPermissionsResult does not
     * handle, so a grant here does not continue to the gallery by itself. With the permission
     * already held, it goes on to openGallery.
     */
    private fun chooseFromGallery() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } else {
            openGallery()
        }
    }

    /**
     * Read storage is requested under REQUEST_PERMISSION_CODE, so a grant reopens the chooser
     * popup through onRequestPermissionsResult rather than the gallery.
     */
    private fun openGallery() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) { // permission denied
            val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            requestPermissions(permissions, REQUEST_PERMISSION_CODE)
        } else { // permission already granted
            pickImageFromGallery()
        }
    }

    /**
     * Creates an empty .jpg named from the current time in the app's external pictures directory
     * and has the camera write into it through a FileProvider URI. The authority packageName +
     * ".files" must match a provider declared in the manifest. Nothing starts when no app handles
     * ACTION_IMAGE_CAPTURE, but the temp file is still created.
     */
    private fun takeFromCamera() {
        val c = Calendar.getInstance()
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val photoFile = File.createTempFile(c.timeInMillis.toString(), ".jpg", storageDir)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            imageName = photoFile.name
            imageUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".files",
                photoFile
            )
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, TAKE_PHOTO)
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, PICK_PHOTO)
    }

    /**
     * Shows the taken or picked image in ivBill and ivImage and stores its name and base64 text
     * for createCreditEntry. A cancelled result changes nothing. The base64 comes from ivBill's
     * drawing cache, so it encodes the bitmap as that view shows it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                strLogoName = imageName
                findViewById<ImageView>(R.id.ivBill).setImageURI(imageUri)
                findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivImage).setImageURI(imageUri)
                if (strLogoName!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    strLogo = Utils().getStringImage(bitmap)
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The gallery file name comes from Utils.getImageName on the returned URI.
                strLogoName = Utils().getImageName(this, data!!.data)
                findViewById<ImageView>(R.id.ivBill)
                    .setImageBitmap(Utils().getBitmap(this, data.data))
                findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivImage)
                    .setImageBitmap(Utils().getBitmap(this, data.data))
                if (strLogoName!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    strLogo = Utils().getStringImage(bitmap)
                }
            }
        }
    }

    /**
     * Confirms leaving without a draft: YES finishes, No stays on the screen.
     */
    private fun cancelPopup() {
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

    // Builds the credit entry JSON and submits it to the server.
    private fun createCreditEntry() {
        // Each item row becomes a JSON object; the array is attached only when isItemize is true.
        val expenseItems = JSONArray()
        for (i in 0 until expenseItemArrayList.size) {
            val itemJsonObject = JSONObject()
            itemJsonObject.put("ItemName", expenseItemArrayList[i].itemName!!.trim())
            itemJsonObject.put("Quantity", expenseItemArrayList[i].itemQuantity)
            itemJsonObject.put("Rate", expenseItemArrayList[i].itemPrice)
            itemJsonObject.put("SubAmount", expenseItemArrayList[i].itemSubAmount)
            itemJsonObject.put("TaxPercent", expenseItemArrayList[i].itemTaxPercent)
            itemJsonObject.put("TaxAmount", expenseItemArrayList[i].itemTaxAmount)
            itemJsonObject.put("Amount", expenseItemArrayList[i].itemAmount)
            itemJsonObject.put("Remarks", expenseItemArrayList[i].itemRemarks)
            expenseItems.put(itemJsonObject)
        }
        val scheduleItem = JSONArray()
        // Every schedule row carries the entry-level isNotify rather than the row's own
        // isAutoNotify.
        for (i in 0 until scheduleItemArrayList.size) {
            val itemJsonObject = JSONObject()
            itemJsonObject.put("ScheduleDate", scheduleItemArrayList[i].scheduleDate)
            itemJsonObject.put("Amount", scheduleItemArrayList[i].scheduleAmount)
            itemJsonObject.put("Remarks", scheduleItemArrayList[i].scheduleRemarks)
            itemJsonObject.put("IsAutoNotify", isNotify)
            scheduleItem.put(itemJsonObject)
        }
        val jsonObject = JSONObject()
        // An edit keeps the loaded id, and "0" marks a new entry.
        if (creditEntryData != null) {
            jsonObject.put("CreditEntryId", creditEntryData!!.creditEntryId)
        } else {
            jsonObject.put("CreditEntryId", "0")
        }
        jsonObject.put("AccountId", MainActivity.mainAccountId)
        // Project, customer and bank ids and the amounts go as strings, with amounts exactly as
        // the fields show them, such as "118.0".
        jsonObject.put("ProjectId", projectId.toString())
        jsonObject.put("UserId", sharedPreferences.getString("USER_ID", "null"))
        jsonObject.put("CustomerId", customerId.toString())
        // While the entry date layout is visible, the picked date plus the current HH:mm is
        // converted; otherwise the current date and time are sent.
        if (findViewById<TextInputLayout>(R.id.tilEntryDate).visibility == View.VISIBLE) {
            val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
            jsonObject.put("EntryDate", Utils().convertDate(findViewById<TextInputEditText>(R.id.etEntryDate).text.toString() + " " + sdf.format(Date())))
        } else {
            jsonObject.put("EntryDate", Utils().currentDateTime)
        }
        // Cash credit (3) is sent with the same EntryHead as invoice; AgainstTypeId below still
        // tells them apart.
        when (againstTypeId) {
            1 -> jsonObject.put("EntryHead", "Invoice")
            2 -> jsonObject.put("EntryHead", "Contract")
            3 -> jsonObject.put("EntryHead", "Invoice")
            4 -> jsonObject.put("EntryHead", "Opening Balance")
        }
        jsonObject.put("AmountBeforeTax", findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text.toString())
        jsonObject.put("TaxAmount", findViewById<TextInputEditText>(R.id.etTaxAmount).text.toString())
        jsonObject.put("Amount", findViewById<TextInputEditText>(R.id.etAmount).text.toString())
        jsonObject.put("BankId", bankId.toString())
        jsonObject.put("BankUserId", userId.toString())
        jsonObject.put("Remarks", findViewById<TextInputEditText>(R.id.etRemarks).text.toString())
        jsonObject.put("InvoiceNo", findViewById<TextInputEditText>(R.id.etInvoiceNumber).text.toString())
        jsonObject.put("AgainstTypeId", againstTypeId.toString())
        jsonObject.put("PaymentMode", paymentMode.toString())
        jsonObject.put("IsAutoNotify", isNotify)
        jsonObject.put("SubmittedOn", Utils().currentDateTime)
        // ActionType "0" saves a draft and "2" saves a final entry.
        if (isDraft) {
            jsonObject.put("ActionType", "0")
        } else {
            jsonObject.put("ActionType", "2")
        }
        // The bill is sent only after an image was chosen; strLogo can still be null if the name
        // was empty.
        if (strLogoName != null) {
            jsonObject.put("DocumentFile", strLogoName)
            jsonObject.put("DocumentFileBase64", strLogo)
        }
        jsonObject.put("IsItemize", isItemize.toString())
        if (isItemize) {
            jsonObject.put("Items", expenseItems)
        }
        jsonObject.put("IsScheduled", isScheduled.toString())
        if (isScheduled) {
            jsonObject.put("Schedules", scheduleItem)
        }
        // Falls back to "0" when USER_ID is missing, while the UserId field above falls back to
        // "null".
        jsonObject.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0").toString())
        Log.e(TAG, jsonObject.toString())
        // On IsSuccess, a draft finishes at once. A final entry closes the spinner and asks
        // whether to record a payment; Yes passes the saved creditEntryData to
        // CreateUpdatePaymentReceiveActivity. Otherwise the server's Message is toasted, and a
        // Volley error toasts the error itself.
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.POST, "${VolleyRequestService.BASE_URL}CreditEntries/AddUpdateCreditEntry",
                jsonObject,
                { s ->
                    val jsonObject1 = JSONObject(s.toString())
                    if (jsonObject1.getBoolean("IsSuccess")) {
                        // to check if this is draft or not
                        if (isDraft) {
                            finish()
                        } else {
                            //convert response to object
                            val credData = Gson().fromJson(s.toString(), CreditEntry::class.java)
                            progressDialog.dismiss()
                            // The prompt names the against type; cash credit and any other value
                            // use the server's Message.
                            val message1: String = when (againstTypeId) {
                                1 -> "Invoice created successfully. Want to update  payment receipt?"
                                2 -> "Contract created successfully. Want to update  payment receipt?"
                                3 -> jsonObject1.getString("Message") + ", Want to receive payment?"
                                4 -> "Opening balance updated successfully. Want to receive payment?"
                                else -> jsonObject1.getString("Message") + ", Want to receive payment?"
                            }
                            MaterialAlertDialogBuilder(this)
                                .setTitle("Payment Receive")
                                .setMessage(message1)
                                .setNegativeButton("No") { dialog, which ->
                                    finish()
                                }
                                .setPositiveButton("Yes") { dialog, which ->
                                    val intent = Intent(
                                        this,
                                        CreateUpdatePaymentReceiveActivity::class.java
                                    )
                                    intent.putExtra(
                                        "data",
                                        credData.creditEntryData
                                    )
                                    startActivity(intent)
                                    finish()
                                }
                                .setCancelable(false)
                                .show()
                        }
                    } else {
                        progressDialog.dismiss()
                        val message = jsonObject1.getString("Message")
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    }
                }) { volleyError ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: $volleyError", Toast.LENGTH_SHORT)
                    .show()
            }
        val socketTimeout = 10000 // 10 seconds
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        jsonObjectRequest.retryPolicy = policy
        // Access the RequestQueue through your singleton class.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Back follows the same rule as the toolbar navigation and the cancel button: the draft prompt
     * appears only when both a project and a customer are chosen.
     */
    override fun onBackPressed() {
        if (projectId == 0 || customerId == 0) {
            super.onBackPressed()
        } else {
            draftPopup()
        }
    }

    /**
     * YES submits the current form as a draft through createCreditEntry, bypassing the submit
     * button's checks; No finishes without saving.
     */
    private fun draftPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.draft)
            .setMessage("Do you want to save this entry in draft?")
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, which ->
                dialog.dismiss()
                progressDialog.show()
                isDraft = true
                createCreditEntry()
            }
            .setNegativeButton(R.string.no) { dialog, which ->
                isDraft = false
                dialog.dismiss()
                finish()
            }
            .show()
    }

    /**
     * Confirms deletion, then calls deleteDraft only when a network is available.
     */
    private fun deleteDraftPopup() {
        val alertDialog = MaterialAlertDialogBuilder(this)
        alertDialog.setTitle(R.string.delete_draft)
        alertDialog.setMessage(R.string.delete_draft_message)
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(R.string.yes) { dialog, _ ->
            dialog.dismiss()
            val utils = Utils()
            if (utils.verifyAvailableNetwork(applicationContext)) {
                deleteDraft()
            } else {
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
        alertDialog.setNegativeButton(R.string.no) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog.show()
    }

    /**
     * Posts the draft id, account and submitter as a JSON body built from the map. IsSuccess
     * finishes the screen; otherwise the server's Message or the Volley error message is toasted.
     * The request has a 6 second timeout and up to three retries.
     */
    private fun deleteDraft() {
        val url = "${VolleyRequestService.BASE_URL}CreditEntries/DeleteCreditEntry"
        val headers: MutableMap<String, String> = HashMap()
        headers["CreditEntryId"] = entryId.toString()
        headers["AccountId"] = MainActivity.mainAccountId.toString()
        headers["SubmittedBy"] =
            sharedPreferences.getString("USER_ID", "0").toString()
        val jsonObject = JSONObject(headers)
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                val jsonResponse = JSONObject(response.toString())
                progressDialog.dismiss()
                if (jsonResponse.getBoolean("IsSuccess")) {
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(this, jsonResponse.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            }, Response.ErrorListener { error ->
                progressDialog.dismiss()
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
            })
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(6000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }
}
