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

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = "CreateUpdateCreditEntriesActivity"
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private var entryId = 0
    var userId = 0
    private var strLogo: String? = null
    private var strLogoName: String? = null
    var projectId = 0
    var customerId = 0
    var bankId = 0
    /**
     * againstTypeId starts at 1 and is used as the default selection when no option card has been
     * tapped.
     */
    private var againstTypeId = 1
    private var paymentMode = 0
    private var amountBeforeTax = 0.0
    private var taxAmount = 0.0
    private lateinit var bankData: BankData
    private lateinit var creditEntryData: CreditDataList
    private var isNotify = false
    private var isScheduled = false
    private var acItem: EditText? = null
    private var etItemRemarks: EditText? = null
    private var etItemQuantity: EditText? =
        null
    private var etItemPrice: EditText? =
        null
    private var etItemAmount: EditText? = null
    private var etItemTaxPercentage: EditText? = null
    private var etItemTaxAmount: EditText? = null
    private var etItemSubAmount: EditText? = null
    private var etScheduleRemarks: EditText? = null
    private var etScheduleDate: EditText? =
        null
    private var etScheduleAmount: EditText? = null
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null

    private lateinit var progressDialog: Dialog
    private lateinit var itemDialog: Dialog
    private lateinit var scheduleDialog: Dialog
    lateinit var projectDialog: Dialog
    lateinit var customerDialog: Dialog
    lateinit var bankDialog: Dialog
    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private var bankAdapter: ListItemsAdapter? = null
    private var customerAdapter: ListItemsAdapter? = null
    private var projectsAdapter: ListItemsAdapter? = null
    private var projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private var customerArrayList = ArrayList<CategoriesAllDataModel>()
    private var bankArrayList = ArrayList<CategoriesAllDataModel>()
    private var expenseItemArrayList = ArrayList<ExpenseItemList>()
    private var scheduleItemArrayList = ArrayList<ScheduleItemList>()
    private lateinit var sharedPreferences: SharedPreferences
    private val REQUEST_PERMISSION_CODE = 111
    private var imageName: String? = null
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202
    private var imageUri: Uri? = null
    private var uDay = 0
    private var uMonth = 0
    private var uYear = 0

    private var popupItemsArrayList = ArrayList<String>()

    private var isItemize = false
    private var itemSize = 0
    private var updateItem = false
    private var updateSchedule = false
    private var itemPosi = 0
    private var schedulePosi = 0
    private var itemTotal = 0.0
    private var scheduleItemTotal = 0.0


    private var scheduleItemAdapter: ScheduleItemAdapter? = null
    private var recyclerViewCustomer: RecyclerView? = null
    private var recyclerViewProject: RecyclerView? = null
    private var recyclerViewBank: RecyclerView? = null
    private var recyclerViewPopupItems: RecyclerView? = null
    private var etSearchCustomer: EditText? = null
    private var etSearchProject: EditText? = null
    private var creatingCustomer = false
    private var isDraft = false
    private var type = "Entry"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_credit_entries)

        if (intent != null) {
            entryId = intent.getIntExtra("entryId", 0)
            // When the "type" extra is missing, it defaults to "Entry". This value then controls
            // whether the delete menu item is shown.
            type = intent.getStringExtra("type")?.toString() ?: "Entry"
        }

        toolbar.title = getString(R.string.sales)

        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // Leaving the screen with both a project and a customer chosen goes through
            // draftPopup. Any other state just finishes the activity.
            if (projectId != 0 && customerId != 0) {
                draftPopup()
            } else {
                finish()
            }
        }

        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog =
            Utils.progressDialog(this@CreateUpdateCreditEntriesActivity)


        // The item and schedule dialogs are built up front, so they exist before any add button
        // can open them.
        itemListDialog()
        scheduleListDialog()

        val dateFormat = SimpleDateFormat("dd-MM-yyyy")
        val date = dateFormat.format(Date())
        // The date is split back out of the "dd-MM-yyyy" string, so the index order has to match
        // that pattern. Index 0 is the day, 1 is the month, and 2 is the year. For example,
        // "05-03-2024" gives uDay 5, uMonth 2 and uYear 2024.
        val startDate = date.split("-")
        uDay = startDate[0].toInt()
        // The month is shifted to the 0-based value that DatePickerDialog.updateDate expects, so
        // March becomes 2.
        uMonth = startDate[1].toInt() - 1
        uYear = startDate[2].toInt()

        etEntryDate.text =
            Editable.Factory.getInstance().newEditable(dateFormat.format(Date()))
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
                    // The picker's month runs from 0 to 11. uMonth keeps that range, while the
                    // text shown in the field adds 1.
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
                // Subtracting allowTransactionDays from today's date gives the earliest date a
                // non-owner may pick. For example, 7 allowed days on the 10th sets the floor to
                // the 3rd, at the current time of day.
                val minDate = Calendar.getInstance()
                minDate.add(Calendar.DAY_OF_YEAR, -HomeFragment.allowTransactionDays)
                datePickerDialog.datePicker.minDate = minDate.timeInMillis
            }
            // No user may pick a date in the future. This cap applies whether or not the minDate
            // floor above was set.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()

            // The dialog reopens on the date last chosen rather than on today's date. The Calendar
            // values above are only the constructor defaults, and this call overrides them.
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
        // The adapter holds the same list instance that is declared as a field. Later changes to
        // expenseItemArrayList need notifying on this adapter, or they will not appear in the
        // list.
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
        // The schedule adapter shares scheduleItemArrayList in the same way the item adapter
        // shares its list.
        scheduleItemAdapter =
            ScheduleItemAdapter(
                this,
                scheduleItemArrayList,
                "Credit"
            )
        recyclerViewSchedules.adapter = scheduleItemAdapter

        // A non-zero entryId means an existing record is being edited, so its data is loaded. The
        // default of 0 means a new entry.
        if (entryId != 0) {
            progressDialog.show()
            getEntryData()
        } else {
            // New entries need the network to fill the project and bank lists. Without it, only a
            // toast is shown, and those dialogs are never built here.
            if (!Utils().verifyAvailableNetwork(applicationContext)) {
                progressDialog.dismiss()
                Toast.makeText(
                    applicationContext,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // The progress dialog is shown before the list requests start.
                progressDialog.show()
                createProjectDialog()
                createBankDialog()
            }
        }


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
                    // With only this field filled, the total equals this value re-rendered as a
                    // Double. For example, "100" becomes "100.0".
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

        etTaxAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This mirrors the watcher on etAmountBeforeTax with the two roles swapped, so
                // either field can change and etAmount still holds the sum. Any change to the
                // formula needs to be made in both watchers.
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

        // isNotify only follows the checkbox state and has no other effect here.
        cbNotify.setOnCheckedChangeListener { _, isChecked ->
            isNotify = isChecked
        }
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

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.delete_menu, menu)
        // menu is non-null whenever the platform calls this method during options menu creation.
        val item0 = menu!!.findItem(R.id.action_delete)
        // The delete action is visible only when the screen was opened with type "Draft". "Entry",
        // any other value, and a missing extra (which defaults to "Entry") all hide it.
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
            // The delete action opens a confirmation popup rather than deleting at once.
            R.id.action_delete -> {
                deleteDraftPopup()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

}
