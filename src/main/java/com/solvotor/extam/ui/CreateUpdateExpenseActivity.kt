/*
 * Builds the screen for creating, editing, drafting and deleting one expense, driven by the
 * "expense" and "draft" intent extras. Project, category and vendor lists are fetched into
 * searchable full-screen dialogs. Item rows are entered in a dialog whose text watchers derive
 * sub-amount, tax and total. A bill image and five supporting-image slots are filled from the
 * camera or gallery. Every choice lands in mutable fields of the activity (ids, paidBy and the
 * flags bookExpense, updateDraft and isDraft), and addBusinessExpense or draftExpense turn those
 * fields into one JSON body posted to Expenses/AddUpdateExpense. The dialogs are built in onCreate
 * and onResume before any listener can show them, and saving or removing an item also starts a
 * background draft save.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvotor.extam.R
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_create_update_expense.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import android.view.Menu
import com.google.android.material.textfield.TextInputEditText
import android.text.TextUtils
import android.view.Window
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.graphics.BitmapFactory
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.adapter.PopupItemAdapter
import com.solvotor.extam.data.VendorList
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import android.util.Log
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.ExpenseData
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

/**
 * Wraps a string in a new Editable so it can be assigned straight to an EditText's text; the item
 * dialog uses it for every derived value it writes back.
 */
private fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

/**
 * Implements View.OnClickListener so the bill, paid-by, cancel and create controls registered at
 * the end of onCreate all route through the single onClick dispatcher below.
 */
class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    // Opened in onCreate on the "USER_DATA" file; its USER_ID entry is read for every request
    // body, URL and owner check in this class.
    lateinit var sharedPreferences: SharedPreferences
    // Created in onCreate by Utils.progressDialog; it is shown before network work and dismissed
    // in the callbacks of the list, details and save requests.
    private lateinit var progressDialog: Dialog
    private val TAG = "CreateUpdateExpenseActivity"
    // Rows for the category dialog; cleared at the start of every getCategories call and refilled
    // from the response, so a reload replaces the rows rather than appending to them.
    private var categoriesArrayList = ArrayList<CategoriesAllDataModel>()
    // Rows for the vendor dialog, cleared and refilled by getVendors in the same way.
    private var vendorsArrayList = ArrayList<CategoriesAllDataModel>()
    // Rows for the project dialog, cleared and refilled by getProjects in the same way.
    private var projectsArrayList = ArrayList<CategoriesAllDataModel>()
    // The controller built over this service handles the relative-path GETs for categories,
    // vendors and projects; the other requests in this class build full URLs from
    // VolleyRequestService.BASE_URL and go through VolleySingleton instead.
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    // Reassigned by each of the three list-dialog builders, so it points at whichever dialog was
    // built last; each builder attaches its click listener right after assigning, so every dialog
    // keeps its own back action.
    private var ivBack: ImageView? = null
    private lateinit var ivDelete: ImageView
    // Search box of the current category dialog; it is cleared and the filter reset to the full
    // list each time the category field is tapped.
    private var etSearchCategory: EditText? = null
    private var etSearchVendor: EditText? = null
    private var etSearchProject: EditText? = null
    // List view of the current category dialog; getCategories binds data only while it is
    // non-null, and setText hides it after a pick.
    private var recyclerViewCategories: RecyclerView? = null
    private var recyclerViewVendor: RecyclerView? = null
    private var recyclerViewProject: RecyclerView? = null
    // Suggestion list inside the item dialog, filled by getItems and hidden once a suggestion is
    // chosen.
    private lateinit var recyclerViewPopupItems: RecyclerView
    // Item rows shown by ExpenseItemAdapter, which holds this same list instance, so changes show
    // only after a notify call. The before-tax, tax and total fields are recomputed by summing
    // every row after each add, remove and load.
    private var expenseItemArrayList: java.util.ArrayList<ExpenseItemList> = arrayListOf()
    // Five slots backing the supporting-document grid; seeded with placeholders in onCreate and
    // replaced by index when an image is picked, deleted or loaded. A save sends only the slots
    // that hold base64 data or a URL.
    private var supportingDocumentsArrayList: java.util.ArrayList<SupportingDocumentsList> = arrayListOf()
    // Autocomplete suggestions for the item name; cleared on every getItems response before the
    // new ones are added.
    private var popupItemsArrayList: ArrayList<String> = ArrayList()
    // Length of the last suggestion chosen through selectedItem; the item-name watcher compares
    // the typed length with it to tell a pick apart from typing.
    private var itemSize = 0
    private var categorySize = 0
    // Sum of itemTaxAmount over all rows, written into etTaxAmount.
    private var taxAmount = 0.0
    // Set when the user leaves to create a category; the next getCategories response reopens the
    // category dialog and clears the flag.
    private var creatingCategory = false
    // Set when the user leaves to create a vendor; the next getVendors response reopens the vendor
    // dialog and clears the flag.
    private var creatingVendor = false
    // Mirrors cbBillMandatory and is sent as IsBillMandatory; getExpenseDetails sets both the box
    // and this field from the server.
    private var billMandatory = false
    // True while picking the bill image and false while picking a supporting document;
    // onActivityResult reads it to decide whether the result becomes the bill in strLogo or the
    // slot at selectedPosition.
    private var bookImage = false
    // True while the image dialog shows the bill; the delete icon then clears the bill instead of
    // a supporting slot, and closing the dialog resets it.
    private var viewbookImage = false
    // Mirrors cbPaymentAcknowledge and is sent as IsSentForVendorApproval; choosing the credit
    // option resets it unless the box was locked by a loaded expense.
    private var acknowledge = false
    // Only read here, to choose which text the date-check alert shows.
    var isAdmin = false
    // True when the screen was opened with draft "1"; onCreate also sets it for an existing
    // non-draft expense. It decides whether delete is visible and whether back offers a draft, and
    // it makes addBusinessExpense send ActionType 1.
    var updateDraft = false
    // Raised before a draft save and on each item add or remove; addBusinessExpense sends
    // ActionType 0 for it only when updateDraft is false and bookExpense is true.
    private var isDraft = false
    // Delete menu item; it is visible only when updateDraft is true at the moment the menu is
    // inflated.
    private var actionDelete: MenuItem? = null
    // Save-draft menu item, hidden when the menu is inflated and shown by getExpenseDetails; the
    // ?. calls there skip it when the response arrives before the menu exists.
    var actionSaveDraft: MenuItem? = null
    // Content URI of the file the camera writes into; it is set only by takeFromCamera, so
    // handling a TAKE_PHOTO result assumes that method ran earlier in this instance.
    private lateinit var imageUri: Uri
    // Name of the camera temp file, used as the bill or supporting-document name after a photo is
    // taken.
    private lateinit var imageName: String
    private var path: String? = null
    private var projectStartDate: String? = null
    // Server URL of an already uploaded bill; the view-bill button loads it with Glide when no
    // local base64 bill exists, and deleting the bill clears it.
    private var invoiceFileUrl: String? = null
    // True for a new expense and after choosing to save a draft; false for an opened existing
    // expense. Together with updateDraft and isDraft it picks the ActionType in
    // addBusinessExpense.
    var bookExpense = true

    // Category text as last captured from etChooseCategory or from the loaded expense, sent as
    // ExpenseHead; it is refreshed on back, cancel, create and item changes, not on every edit of
    // the field.
    var strExpanseHead: String? = null
    private var strDescription: String? = null
    private var strAmount: String? = null
    // Bill file name and, below, its base64 data; both start as empty strings because every save
    // sends them with !!, and deleting the bill resets them to empty.
    private var strLogoName: String? = ""
    private var strLogo: String? = ""
    // 0 until a paid-by option is chosen; layoutMe, layoutCompany and layoutCredit set 1, 2 and 3,
    // and getExpenseDetails maps DisplayPaidBy "Me", "Company" and "OnCredit" to the same numbers.
    private var paidBy: Int? = 0
    // Sent as CategoryId on the expense and on every item row; within this class it is assigned
    // only in getExpenseDetails.
    var categoryId = 0
    // Assigned in this class only by getExpenseDetails; getVendors compares each vendor id with it
    // to fill the vendor name once the list arrives.
    var vendorId = 0
    // Starts from MainActivity.mainAccountId and is replaced by the loaded expense's AccountId; it
    // goes into every save body, the item lookup URL and the vendor-creation intent.
    private var accountId = 0
    // 0 means no project; that blocks adding items, opening the category dialog and booking. In
    // this class it is set only from the loaded expense.
    var projectId = 0
    // Read from the loaded expense and sent only together with ActionType 4.
    private var bankId = 0
    // Server id of the expense as text, "0" for a new one; draftExpense replaces it with the id
    // the server returns, so later saves and the delete target that same record.
    private var expenseId: String? = "0"
    private var tvHeader: TextView? = null
    // Rebuilt on every onResume by createCategoriesDialog, so each resume yields a new dialog
    // instance.
    lateinit var categoryDialog: Dialog
    lateinit var vendorDialog: Dialog
    // True when the item list is non-empty after the last add, remove or load; sent as IsItemize.
    private var isItemize = false
    lateinit var projectDialog: Dialog
    // Index of the supporting slot last tapped; both the camera or gallery result and the delete
    // icon act on this slot.
    private var selectedPosition = 0
    // Row being edited, or -1 for a new row; the duplicate-name check skips this index so an
    // edited row may keep its own name.
    private var itemPosi = 0
    var vendorName: String? = null
    // Year, zero-based month and day last chosen in the date picker, used to reopen it on the same
    // day; seeded from today in onCreate.
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0
    // ActionOn of the loaded expense; when set, every timestamp in a save is built by appending it
    // to "GMT" and passing the result to Utils().getCurrentDateTimeInGmt.
    private var projectDate: String? = null

    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private var supportingDocsAdapter: SupportingDocsAdapter? = null
    private var categoriesAdapter: ListItemsAdapter? = null
    private var vendorsAdapter: ListItemsAdapter? = null
    private var projectsAdapter: ListItemsAdapter? = null

    // Code for the three-permission request; onRequestPermissionsResult handles results only under
    // this code.
    private val REQUEST_PERMISSION_CODE = 111
    // Request codes passed to startActivityForResult and matched in onActivityResult to tell a
    // camera result from a gallery result.
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202

    private lateinit var imageDialog: Dialog
    private lateinit var ivBigImage: ImageView

    // True while the item dialog edits an existing row, so addItem replaces the row at itemPosi
    // instead of appending.
    private var updateItem = false
    private var dialogTitle = "Choose Photo"
    // Item dialog fields bound once in itemListDialog; being lateinit, they make openItemListPopup
    // and editItem depend on that builder having run in onCreate.
    private lateinit var etItemAmount: EditText
    private lateinit var etItemSubAmount: EditText
    private lateinit var etItemTaxAmount: EditText
    private lateinit var etItemRemarks: EditText
    private lateinit var etItemTaxPercentage: EditText
    private lateinit var etItemQuantity: EditText
    private lateinit var etItemPrice: EditText
    private lateinit var acItem: EditText
    // Sums of itemAmount and, below, itemSubAmount over all rows, rebuilt from zero on each add,
    // remove and load.
    private var itemTotal = 0.0
    private var amountBeforeTax = 0.0
    private lateinit var itemDialog: Dialog

    // Reads the extras, sets the title and mode, builds the dialogs and listeners, then loads an
    // existing expense. The supporting slots are seeded further down than the getExpenseDetails
    // call, but its response runs later on the main thread, so the slots exist by the time it
    // writes into them by index.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_create_update_expense)

        if (intent != null) {
            expenseId = intent.getStringExtra("expense")
            // Any draft value other than "1", including a missing extra, leaves updateDraft false.
            val drafts = intent.getStringExtra("draft")?.toString() ?: "0"
            updateDraft = drafts == "1"
        }
        // A missing expense extra means a new expense, stored as "0" so later comparisons and the
        // JSON body use one value.
        if (expenseId == null) {
            expenseId = "0"
        }

        accountId = MainActivity.mainAccountId.toInt()
        toolbar.title = "Create Expense"
        bookExpense = true
        // Any id other than "0" opens an existing record: bookExpense goes false, and the title
        // tells a draft apart from a booked expense.
        if (expenseId != "0") {
            if (updateDraft) {
                toolbar.title = "Update Draft"
                bookExpense = false
            } else {
                toolbar.title = "Update Expense"
                bookExpense = false
            }
        }
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        // The toolbar arrow follows the same rule as onBackPressed; the fields are captured first
        // so a draft saved from draftPopup sends what is on screen.
        toolbar.setNavigationOnClickListener {
            strExpanseHead = etChooseCategory.text.toString()
            strDescription = etDescription.text.toString()
            vendorName = etVendorName.text.toString()
            strAmount = etAmount.text.toString()
            // An existing, non-draft expense closes without asking; otherwise a draft is offered
            // only when there is at least one item row or some category text.
            if (!bookExpense && !updateDraft) {
                finish()
            } else {
                if (expenseItemArrayList.size > 0 || etChooseCategory.text!!.isNotEmpty()) {
                    draftPopup()
                } else {
                    finish()
                }
            }
        }

        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        val formatter = SimpleDateFormat("dd-MM-yyyy")
        // Dismissed by whichever of the list or details callbacks finishes; each of them calls
        // dismiss.
        progressDialog.show()

        // The item, image and project dialogs are built once here; the category and vendor dialogs
        // are built in onResume, which runs after this method.
        itemListDialog()
        imageDialog()
        createProjectDialog()


        // A new expense books directly, so the button reads Book Expense and the remarks line,
        // which only carries a loaded reason, is hidden.
        if (bookExpense) {
            btnCreateExpense.text = "Book Expense"
            tvRemarks.visibility = View.GONE
        } else {
            progressDialog.show()
            if (updateDraft) {
                btnCreateExpense.text = "Book Expense"
            } else {
                btnCreateExpense.text = "Update Expense"
                // An existing booked expense gets updateDraft so the delete action shows and
                // addBusinessExpense sends ActionType 1, unless getExpenseDetails later sees
                // ActionType "3" and clears it.
                updateDraft = true
            }
            getExpenseDetails()
        }
        recyclerViewItems.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // The adapter receives this activity and the same list instance that addItem, removeItem
        // and getExpenseDetails change.
        expenseItemAdapter = ExpenseItemAdapter(this,expenseItemArrayList,"Expense")
        recyclerViewItems.adapter = expenseItemAdapter
        tvAddItem.setOnClickListener {
            // Adding an item requires a project, then category text already captured in
            // strExpanseHead, then an expense date accepted by Utils().checkDate; the first
            // failing check shows its own message.
            if (projectId == 0)
                Toast.makeText(applicationContext, "Please select Project", Toast.LENGTH_SHORT).show()
            else
                if (strExpanseHead.isNullOrEmpty())
                    Toast.makeText(applicationContext, "Please select Category", Toast.LENGTH_SHORT).show()
                else
                    if (Utils().checkDate(etExpenseDate.text.toString())) {
                        // -1 marks a new row so the duplicate-name check compares against every
                        // existing row.
                        itemPosi = -1
                        strExpanseHead = etChooseCategory.text.toString()
                        openItemListPopup()
                    } else {
                        MaterialAlertDialogBuilder(this)
                                .setTitle("Expense Date Issue")
                                .setMessage("Expense can't be booked for this date, please contact your admin.")
                                .setNegativeButton("Dismiss") { dialog, which ->
                                    dialog.dismiss()
                                }
                                .setCancelable(false)
                                .show()
                    }
        }
        etChooseCategory.setOnClickListener {
            // Categories can be chosen only after a project; the search is cleared and the filter
            // reset so the full list shows each time.
            if (projectId != 0) {
                etSearchCategory!!.text.clear()
                categoriesAdapter?.filter?.filter("")
                categoryDialog.show()
            } else {
                Toast.makeText(applicationContext, "Please select Project", Toast.LENGTH_SHORT).show()
            }
        }
        etVendorName.setOnClickListener {
            // The vendor search is cleared and its filter reset so the full list shows each time
            // the field is tapped.
            etSearchVendor!!.text.clear()
            vendorsAdapter?.filter?.filter("")
            vendorDialog.show()
        }
        // Gaining focus removes any error shown on the vendor field.
        etVendorName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                etVendorName.error = null
            }
        }
        // Only a new expense gets today's date prefilled; an existing one receives the server date
        // from getExpenseDetails.
        if (bookExpense)
            etExpenseDate.text = Editable.Factory.getInstance().newEditable(formatter.format(Date()))
        // Today's dd-MM-yyyy text is split into day, month and year; the month is lowered by one
        // because Calendar months count from zero, so a month part of 11 is stored as 10.
        var date = formatter.format(Date()).split("-")
        uDay = date[0].toInt()
        uMonth = date[1].toInt() - 1
        uYear = date[2].toInt()
        etExpenseDate.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            // Writes the chosen date without zero padding, so day 5 in month index 2 becomes
            // "5-3-" plus the year, unlike the padded default; both forms are later passed to
            // Utils().checkDate and Utils().convertDate.
            val datePicker = DatePickerDialog(this,DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val date1 = "${dayOfMonth}-${monthOfYear + 1}-$year"
                etExpenseDate.text = Editable.Factory.getInstance().newEditable(date1)
                uYear = year
                uMonth = monthOfYear
                uDay = dayOfMonth
            }, year, month, day)

            // Users other than the owner may only pick dates within the allowed transaction days
            if (MainActivity.ownerId != sharedPreferences.getString("USER_ID", "null")!!.toInt()) {
                // For anyone but the owner, the earliest selectable day is today minus
                // HomeFragment.allowTransactionDays, so a value of 7 reaches back one week;
                // getExpenseDetails may overwrite that value from the loaded project.
                val calendar1 = Calendar.getInstance()
                calendar1.add(Calendar.DAY_OF_YEAR, -HomeFragment.allowTransactionDays)
                datePicker.datePicker.minDate = calendar1.timeInMillis
            }
            // Days after today cannot be chosen.
            datePicker.datePicker.maxDate = System.currentTimeMillis()
            // The picker was built with today's values, so it is moved to the last chosen day
            // before showing.
            datePicker.updateDate(uYear, uMonth, uDay)


            datePicker.show()
        }
        // Both checkboxes only mirror their state into the fields that the save bodies send.
        cbBillMandatory.setOnCheckedChangeListener { buttonView, isChecked -> billMandatory = isChecked }
        cbPaymentAcknowledge.setOnCheckedChangeListener { buttonView, isChecked -> acknowledge = isChecked }


        // Five placeholder slots, one per column of the grid; they hold neither data nor URL, so
        // saves skip them until an image or a loaded document replaces a slot.
        val emptyDocument = SupportingDocumentsList(null, null, null, null, null, false, null, null)
        for (i in 0..4) {
            supportingDocumentsArrayList.add(emptyDocument)
        }
        // Five columns, so the five slots fit in one row.
        recyclerViewSupporting.layoutManager = GridLayoutManager(this, 5)
        // The adapter receives this activity and the slot list that updateSupportingImage and
        // onActivityResult change.
        supportingDocsAdapter = SupportingDocsAdapter(this, supportingDocumentsArrayList, true)
        recyclerViewSupporting.adapter = supportingDocsAdapter

        etProject.setOnClickListener {
            etSearchProject!!.text.clear()
            projectsAdapter?.filter?.filter("")
            projectDialog.show()
        }
        // Toggles the extra section; getExpenseDetails opens it itself when loaded data such as
        // the bill, an invoice number or documents lives there.
        tvMore.setOnClickListener {
            if (layoutMore.visibility == View.VISIBLE) {
                layoutMore.visibility = View.GONE
                tvMore.text = "More"
            } else {
                layoutMore.visibility = View.VISIBLE
                tvMore.text = "Less"
            }
        }
        // Total amount follows the amount before tax plus the tax amount
        etAmountBeforeTax.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // When both fields hold numbers the total is their sum: before-tax 100 and tax 18 give
            // "118.0". With tax empty the total copies the before-tax value, and emptying this
            // field leaves the total unchanged.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty() && etTaxAmount.text!!.trim().isNotEmpty()) {
                    etAmount.text = Editable.Factory.getInstance().newEditable(
                            (s.trim().toString().toDouble() + etTaxAmount.text!!.trim().toString().toDouble()).toString())
                } else {
                    if (s.isNotEmpty()) {
                        etAmount.text = Editable.Factory.getInstance().newEditable((s.trim().toString().toDouble()).toString())
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        etTaxAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Mirror of the before-tax watcher: with before-tax empty, the total becomes the tax
            // value alone.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty() && etAmountBeforeTax.text!!.trim().isNotEmpty()) {
                    etAmount.text = Editable.Factory.getInstance().newEditable(
                            (etAmountBeforeTax.text!!.trim().toString().toDouble() + s.trim().toString().toDouble()).toString())
                } else {
                    if (s.isNotEmpty()) {
                        etAmount.text = Editable.Factory.getInstance().newEditable((s.trim().toString().toDouble()).toString())
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // Each of these controls is handled by the onClick dispatcher of this activity.
        btnUploadBill.setOnClickListener(this)
        btnViewBill.setOnClickListener(this)
        layoutMe.setOnClickListener(this)
        layoutCompany.setOnClickListener(this)
        layoutCredit.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnCreateExpense.setOnClickListener(this)
    }

    // Rebuilds the category and vendor dialogs and refetches both lists on every resume, so
    // entries created in CreateUpdateCategoryActivity or CreateUpdateVendorActivity appear on
    // return; creatingCategory and creatingVendor then reopen the matching dialog once its list
    // arrives.
    override fun onResume() {
        super.onResume()
        createCategoriesDialog()
        createVendorDialog()
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.expense_menu, menu)

        // Delete is visible only when updateDraft is true at inflate time; save draft stays hidden
        // until getExpenseDetails shows it for a loaded expense with a category or with ActionType
        // "0".
        actionDelete = menu!!.findItem(R.id.action_delete)
        actionDelete!!.isVisible = updateDraft
        actionSaveDraft = menu.findItem(R.id.action_save_draft)
        actionSaveDraft!!.isVisible = false

        return true
    }

    /**
     * Handle action bar item clicks here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // Delete the draft
            R.id.action_delete -> {
                deleteDraftPopup()
                true
            }
            // Checks the network, then category text, then the date. The flags are set so
            // addBusinessExpense reaches its isDraft branch: updateDraft false skips ActionType 1,
            // bookExpense true skips 4, and isDraft true sends 0.
            R.id.action_save_draft -> {
                val checkNetwork = Utils()
                if (checkNetwork.verifyAvailableNetwork(applicationContext)) {
                    isDraft = true
                    strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
                    strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
                    vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
                    strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()
                    if (strExpanseHead.isNullOrEmpty()) {
                        findViewById<TextInputEditText>(R.id.etChooseCategory).error = "Please enter Category"
                    } else {

                        if (Utils().checkDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString())) {
                            updateDraft = false
                            bookExpense = true
                            isDraft = true
                            progressDialog.show()

                            addBusinessExpense()

                                }   else {
                            // Admins and others see different texts, but in both cases the alert
                            // only offers Dismiss.
                            val alertMsg = if (isAdmin) "Expense can't be booked for this date, please contact your admin." else "Do you want to book this transaction in old date?"
                            MaterialAlertDialogBuilder(this)
                                .setTitle("Expense Date Issue")
                                .setMessage(alertMsg)
                                .setNegativeButton("Dismiss") { dialog, which ->
                                    dialog.dismiss()
                                }
                                .setCancelable(false)
                                .show()
                        }
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Builds the item dialog once and binds its fields to the lateinit properties. Its watchers
    // form a chain: quantity or price writes the sub-amount, that write fires the sub-amount
    // watcher, which derives tax and total from the tax percentage, and the tax-percentage watcher
    // derives them from the sub-amount. A leading "-" in price or sub-amount is handled as a
    // negative value.
    private fun itemListDialog() {

        itemDialog = Dialog(this, R.style.CustomDialogTheme)
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        itemDialog.setContentView(R.layout.dialog_expense_items)

        recyclerViewPopupItems = itemDialog.findViewById(R.id.recyclerViewItems)
        acItem  = itemDialog.findViewById(R.id.acItem)
        etItemQuantity  = itemDialog.findViewById(R.id.etQuantity)
        etItemPrice  = itemDialog.findViewById(R.id.etPrice)
        etItemSubAmount  = itemDialog.findViewById(R.id.etSubAmount)
        etItemTaxPercentage  = itemDialog.findViewById(R.id.etTaxPercentage)
        etItemTaxAmount  = itemDialog.findViewById(R.id.etTaxAmount)
        etItemAmount  = itemDialog.findViewById(R.id.etAmount)
        etItemRemarks  = itemDialog.findViewById(R.id.etRemarks)

        val btnCancel  = itemDialog.findViewById<TextView>(R.id.btnCancel)
        val btnSave  = itemDialog.findViewById<TextView>(R.id.btnSave)

        acItem.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                // An empty name or a length different from the last picked suggestion fetches
                // suggestions; a length equal to itemSize is taken as a just-picked suggestion and
                // hides the list. Picking "Nails" sets itemSize to 5, so the watcher fired by
                // selectedItem hides the list rather than querying again.
                if (s!!.isEmpty()){
                    getItems()
                }else{
                    if (itemSize!=s.length){
                        getItems()
                    }else{
                        recyclerViewPopupItems.visibility = View.GONE
                    }

                }
            }
        })

        etItemQuantity.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                // Runs only when both quantity and price hold text. For a price starting with "-",
                // the sign is stripped, the product computed and the sign put back: quantity 2 and
                // price "-50" give sub-amount "-100.0".
                if (s!!.isNotEmpty() && etItemPrice.text.trim().isNotEmpty()) {
                    if (etItemPrice.text.contains("-")) {
                        val amt = etItemPrice.text.trim().toString().substring(1)
                        if (amt.trim().toString().isNotEmpty()) {
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .substring(1).trim().toString().toDouble()
                            etItemSubAmount.text = "-$value".toEditable()

                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = ("-" + etItemSubAmount.text.trim().toString()
                                    .toDouble()).toEditable()
                            }

                        }
                    } else {
                        // A lone "." cannot be parsed yet, so the subtotal falls back to zero
                        if (etItemPrice.text.trim().contains(".") && etItemPrice.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else if (etItemQuantity.text.trim().contains(".") && etItemQuantity.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else {
                            // Plain case: quantity 3 and price 2.5 give sub-amount "7.5". Without
                            // a tax percentage the total copies the sub-amount; with one, the
                            // sub-amount watcher recomputes tax and total once a tax amount is
                            // present.
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .toString().toDouble()
                            etItemSubAmount.text = value.toString().toEditable()

                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = etItemSubAmount.text.trim()
                                    .toString().toDouble().toString().toEditable()
                            }
                        }
                    }
                }
            }
        })

        // Repeats the quantity watcher's arithmetic, so editing either operand updates the
        // sub-amount and, through it, tax and total.
        etItemPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                if (s!!.isNotEmpty() && etItemQuantity.text.trim().isNotEmpty()) {
                    if (etItemPrice.text.contains("-")) {
                        val amt = etItemPrice.text.trim().toString().substring(1)
                        if (amt.trim().toString().isNotEmpty()) {
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .substring(1).trim().toString().toDouble()
                            etItemSubAmount.text = "-$value".toEditable()

                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = ("-" + etItemSubAmount.text.trim().toString()
                                    .toDouble()).toEditable()
                            }

                        }
                    } else {
                        if (etItemPrice.text.trim().contains(".") && etItemPrice.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else if (etItemQuantity.text.trim().contains(".") && etItemQuantity.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else {
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .toString().toDouble()
                            etItemSubAmount.text = value.toString().toEditable()

                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = etItemSubAmount.text.trim()
                                    .toString().toDouble().toString().toEditable()
                            }
                        }
                    }
                }
            }
        })

        etItemSubAmount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                // Acts only once the tax amount holds text, so for a new item the tax-percentage
                // watcher does the first tax calculation and later sub-amount changes refresh it.
                if (s!!.isNotEmpty() && etItemTaxAmount.text.trim().isNotEmpty()) {
                    if (etItemSubAmount.text.contains("-")) {
                        val amt = etItemPrice.text.trim().toString().substring(1)
                        if (amt.trim().toString().isNotEmpty()) {

                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().substring(1).trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            val itemAmountCurrent = etItemTaxAmount.text.trim().toString()
                                .toDouble() + etItemSubAmount.text.trim().substring(1).trim().toString()
                                .trim().toDouble()
                            etItemAmount.text = "-$itemAmountCurrent".toEditable()

                            if (etItemTaxAmount.text.trim().isEmpty()) {
                                etItemAmount.text = ("-" + etItemSubAmount.text.trim().toString()
                                    .toDouble()).toEditable()
                            }

                        }
                    } else {
                        // A lone "." in the sub-amount or the tax amount cannot be parsed yet, so
                        // tax and total are written as "0".
                        if (etItemSubAmount.text.trim().contains(".") && etItemSubAmount.text.trim()
                                .length == 1
                        ) {

                            etItemTaxAmount.text = "0".toEditable()
                            etItemAmount.text = "0".toEditable()

                        } else if (etItemTaxAmount.text.trim().contains(".") && etItemTaxAmount.text.trim()
                                .length == 1
                        ) {

                            etItemTaxAmount.text = "0".toEditable()
                            etItemAmount.text = "0".toEditable()

                        } else {
                            // Tax is the percentage of the sub-amount: 18 percent of 200 gives tax
                            // "36.0" and total "236.0". Because tax is always recomputed from the
                            // percentage here, a hand-typed tax amount is replaced on the next
                            // sub-amount change.
                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().toString().trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            val itemAmountCurrent = etItemTaxAmount.text.trim().toString()
                                .toDouble() + etItemSubAmount.text.trim().toString()
                                .toDouble()
                            etItemAmount.text = itemAmountCurrent.toString().toEditable()

                            if (etItemTaxAmount.text.trim().isEmpty()) {
                                etItemAmount.text = etItemSubAmount.text.trim()
                                    .toString().toDouble().toString().toEditable()
                            }
                        }
                    }
                }
            }
        })

        etItemTaxPercentage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                // Acts only when the sub-amount holds text, so a percentage typed before quantity
                // and price waits for the sub-amount watcher.
                if (s!!.isNotEmpty() && etItemSubAmount.text.trim().isNotEmpty() ) {
                    if (etItemSubAmount.text.contains("-")) {
                        val amt = etItemSubAmount.text.trim().toString().substring(1)
                        if (amt.trim().toString().isNotEmpty()) {

                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().toString().substring(1).trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            // The signed sub amount is parsed here and the tax is taken from it,
                            // as the sub amount's watcher does.
                            val itemAmountCurrent = etItemSubAmount.text.trim().toString()
                                .toDouble() - itemTaxPercentage
                            etItemAmount.text = itemAmountCurrent.toString().toEditable()


                        }
                    } else {
                        // A lone "." in price or quantity writes a zero tax amount instead of
                        // parsing the sub-amount.
                        if (etItemPrice.text.trim().contains(".") && etItemPrice.text.trim()
                                .length == 1
                        ) {
                            etItemTaxAmount.text = "0".toEditable()
                        } else if (etItemQuantity.text.trim().contains(".") && etItemQuantity.text.trim()
                                .length == 1
                        ) {
                            etItemTaxAmount.text = "0".toEditable()
                        } else {
                            // Plain case: sub-amount 200 at 5 percent gives tax "10.0" and total
                            // "210.0".
                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().toString().trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            val itemAmountCurrent = etItemSubAmount.text.trim().toString()
                                .toDouble() + itemTaxPercentage
                            etItemAmount.text = itemAmountCurrent.toString().toEditable()


                        }
                    }
                }
            }
        })



        // Closes the dialog and leaves the list untouched; the fields are cleared on the next
        // open.
        btnCancel.setOnClickListener {
            closeItemListPopup()
        }

        btnSave.setOnClickListener {
            // Checks run in the order item, quantity, price, sub-amount, and the first empty one
            // stops the save with a toast.
            if (TextUtils.isEmpty(acItem.text)) {
                Toast.makeText(applicationContext, "Enter item",
                    Toast.LENGTH_SHORT).show()
            }else{
                if (TextUtils.isEmpty(etItemQuantity.text)) {
                    Toast.makeText(applicationContext, "Enter item quantity",
                        Toast.LENGTH_SHORT).show()
                }else{
                    if (TextUtils.isEmpty(etItemPrice.text)) {
                        Toast.makeText(applicationContext, "Enter item price",
                            Toast.LENGTH_SHORT).show()
                    }else{
                        if (TextUtils.isEmpty(etItemSubAmount.text)) {
                            Toast.makeText(applicationContext, "Enter item amount",
                                Toast.LENGTH_SHORT).show()
                        }else{
                            // A name already used by another row, compared after trimming and with
                            // case kept, blocks the save; the row at itemPosi is skipped.
                            var isAvailable = false
                            for (i in 0 until expenseItemArrayList.size){
                                if (i!=itemPosi){
                                    if (acItem.text.trim().toString()==expenseItemArrayList[i].itemName!!.trim().toString()){
                                        isAvailable = true
                                        break
                                    }
                                }
                            }

                            if (isAvailable){
                                Toast.makeText(applicationContext, "Item already exist in this expense",
                                    Toast.LENGTH_SHORT).show()
                            }else{
                                // Blank tax and total fields are written as "0.0" so addItem can
                                // parse every field. Writing "0.0" into the percentage fires its
                                // watcher, which sets tax to zero and the total to the sub-amount.
                                if (etItemTaxPercentage.text.trim().isEmpty()){
                                    etItemTaxPercentage.text = "0.0".toEditable()
                                }

                                if (etItemTaxAmount.text.trim().isEmpty()){
                                    etItemTaxAmount.text = "0.0".toEditable()
                                }

                                if (etItemAmount.text.trim().isEmpty()){
                                    etItemAmount.text = "0.0".toEditable()
                                }

                                addItem()
                            }
                        }
                    }
                }
            }
        }
    }

    // Resets the dialog for a new row. Clearing the name fires its watcher with empty text, which
    // starts a suggestion request; clearing the numeric fields fires theirs, but their non-empty
    // checks stop any recalculation.
    private fun openItemListPopup() {
        updateItem = false

        acItem.text.clear()
        etItemQuantity.text.clear()
        etItemPrice.text.clear()
        etItemSubAmount.text.clear()
        etItemTaxPercentage.text.clear()
        etItemTaxAmount.text.clear()
        etItemAmount.text.clear()
        etItemRemarks.text.clear()

        itemDialog.show()
        // Focus goes to the name so typing starts the suggestion lookup.
        acItem.requestFocus()
    }

    private fun closeItemListPopup() {
        itemDialog.dismiss()
    }

    fun selectedItem(s: String) {
        // itemSize is set before the text so the name watcher sees the equal length and hides the
        // list instead of querying for the chosen name.
        itemSize = s.length
        recyclerViewPopupItems.visibility = View.GONE
        acItem.text = Editable.Factory.getInstance().newEditable(s)
    }

    private fun addItem() {
        if (updateItem) {
            // An edited row keeps its list position as its row id.
            val rPosi = itemPosi
            val rItemName = acItem.text.toString()
            val rQty = etItemQuantity.text.toString().toDouble()
            val rPrice = etItemPrice.text.toString().toDouble()
            val rAmount = etItemAmount.text.toString().toDouble()
            val rSubAmount = etItemSubAmount.text.toString().toDouble()
            val rTaxPer = etItemTaxPercentage.text.toString().toDouble()
            val rTaxAmount = etItemTaxAmount.text.toString().toDouble()
            val rRemarks = etItemRemarks.text.toString()

            // Each row built here carries "0" as its expense item id, the value later sent as
            // ExpenseItemId.
            val row = (ExpenseItemList(rPosi,
                "0", rItemName, itemQuantity = rQty, itemPrice = rPrice, itemAmount = rAmount,
                itemSubAmount = rSubAmount, itemTaxPercent = rTaxPer, itemTaxAmount = rTaxAmount,
                itemRemarks = rRemarks))
            expenseItemArrayList[itemPosi] = row
        } else {
            // A new row's id is the list size plus one, so the third row added gets 3.
            val rPosi = expenseItemArrayList.size + 1
            val rItemName = acItem.text.toString()
            val rQty = etItemQuantity.text.toString().toDouble()
            val rPrice = etItemPrice.text.toString().toDouble()
            val rAmount = etItemAmount.text.toString().toDouble()
            val rSubAmount = etItemSubAmount.text.toString().toDouble()
            val rTaxPer = etItemTaxPercentage.text.toString().toDouble()
            val rTaxAmount = etItemTaxAmount.text.toString().toDouble()
            val rRemarks = etItemRemarks.text.toString()

            val row = (ExpenseItemList(rPosi,
                "0", rItemName, itemQuantity = rQty, itemPrice = rPrice, itemAmount = rAmount,
                itemSubAmount = rSubAmount, itemTaxPercent = rTaxPer, itemTaxAmount = rTaxAmount,
                itemRemarks = rRemarks))
            expenseItemArrayList.add(row)
        }

        closeItemListPopup()

        // Rows with sub 100, tax 18, total 118 and sub 50, tax 0, total 50 give before-tax 150.0,
        // tax 18.0 and total 168.0. Writing before-tax and tax fires their watchers, which set the
        // main amount; writing the total last leaves the summed value in place.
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

            findViewById<TextView>(R.id.tvAmountTotal).text = "SubTotal          $itemTotal"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax)
                .text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount)
                .text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount)
                .text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            isItemize = true
        } else {
            isItemize = false
        }

        // Each saved row triggers a draft save when category text exists, the network is up and
        // the date passes; draftExpense keeps the returned id so repeated saves update the same
        // draft.
        isDraft = true
        strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
        strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
        vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
        strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

        if (strExpanseHead.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etChooseCategory).error = "Please enter Category"
        } else {
            if (!Utils().verifyAvailableNetwork(applicationContext)) {
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            } else {
                val strExpenseDate = findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString()
                val isoDateAcceptable: Boolean = Utils().checkDate(strExpenseDate)

                when {
                    isoDateAcceptable -> {
                        draftExpense()
                    }
                    else -> {
                        val messageString: String = if (isAdmin) {
                            "Expense can't be booked for this date, please contact your admin."
                        } else {
                            "Do you want to book this transaction in old date?"
                        }
                        MaterialAlertDialogBuilder(this).setTitle("Expense Date Issue")
                            .setMessage(messageString)
                            .setNegativeButton("Dismiss") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }
    }

    // Removes a row and notifies the shifted range so rows after it rebind with new positions,
    // then recomputes totals and starts the same background draft save as addItem.
    fun removeItem(position: Int) {
        expenseItemArrayList.removeAt(position)
        expenseItemAdapter!!.notifyItemRemoved(position)
        expenseItemAdapter!!.notifyItemRangeChanged(position, expenseItemArrayList.size)

        // With no rows left the loop adds nothing, so all three totals are written as "0.0" and
        // the item area is hidden.
        if (expenseItemArrayList.size <= 0) {
            findViewById<TextView>(R.id.tvAmountTotal).text = "0"
            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.GONE
            findViewById<View>(R.id.viewTotal).visibility = View.GONE
            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.GONE
            amountBeforeTax = 0.0
            taxAmount = 0.0
            itemTotal = 0.0
            for (i in 0 until expenseItemArrayList.size) {
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }

            findViewById<TextView>(R.id.tvAmountTotal).text = "SubTotal          $itemTotal"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax)
                .text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount)
                .text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount)
                .text = Editable.Factory.getInstance().newEditable(itemTotal.toString())

            isItemize = false
        } else {
            // Otherwise the totals are summed again over the remaining rows, as in addItem.
            amountBeforeTax = 0.0
            taxAmount = 0.0
            itemTotal = 0.0
            for (i in 0 until expenseItemArrayList.size) {
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }

            findViewById<TextView>(R.id.tvAmountTotal).text = "SubTotal          $itemTotal"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax)
                .text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount)
                .text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount)
                .text = Editable.Factory.getInstance().newEditable(itemTotal.toString())

            isItemize = true
        }

        isDraft = true
        strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
        strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
        vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
        strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

        if (strExpanseHead.isNullOrEmpty()) {
            findViewById<TextInputEditText>(R.id.etChooseCategory).error = "Please enter Category"
        } else {
            if (!Utils().verifyAvailableNetwork(applicationContext)) {
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            } else {
                val strExpenseDate = findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString()
                val isoDateAcceptable: Boolean = Utils().checkDate(strExpenseDate)

                when {
                    isoDateAcceptable -> {
                        draftExpense()
                    }
                    else -> {
                        val messageString: String = if (isAdmin) {
                            "Expense can't be booked for this date, please contact your admin."
                        } else {
                            "Do you want to book this transaction in old date?"
                        }
                        MaterialAlertDialogBuilder(this).setTitle("Expense Date Issue")
                            .setMessage(messageString)
                            .setNegativeButton("Dismiss") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }
    }

    // Opens the dialog on an existing row. Writing quantity, price, sub-amount and percentage
    // fires their watchers, which derive tax and total, but tax amount and total are written last
    // and have no watchers, so the dialog ends up showing the stored values.
    fun editItem(position: Int) {
        updateItem = true
        itemPosi = position
        val itemQuantity = expenseItemArrayList[position].itemQuantity.toString()
        val itemPrice = expenseItemArrayList[position].itemPrice.toString()
        val subAmount = expenseItemArrayList[position].itemSubAmount.toString()
        val taxRate = expenseItemArrayList[position].itemTaxPercent.toString()
        val taxAmount = expenseItemArrayList[position].itemTaxAmount.toString()
        val itemAmount = expenseItemArrayList[position].itemAmount.toString()
        // Writing the name fires its watcher, which fetches suggestions unless the length matches
        // itemSize.
        acItem.text = Editable.Factory.getInstance()
            .newEditable(expenseItemArrayList[position].itemName!!.trim())
        etItemQuantity.text = Editable.Factory.getInstance()
            .newEditable(itemQuantity)
        etItemPrice.text = Editable.Factory.getInstance()
            .newEditable(itemPrice)
        etItemSubAmount.text = Editable.Factory.getInstance()
            .newEditable(subAmount)
        etItemTaxPercentage.text = Editable.Factory.getInstance()
            .newEditable(taxRate)
        etItemTaxAmount.text = Editable.Factory.getInstance()
            .newEditable(taxAmount)
        etItemAmount.text = Editable.Factory.getInstance()
            .newEditable(itemAmount)
        etItemRemarks.text = Editable.Factory.getInstance()
            .newEditable(expenseItemArrayList[position].itemRemarks)
        itemDialog.show()
        acItem.requestFocus()
    }

    // Builds a new full-screen category dialog on each call, reassigns the shared back, header,
    // search and list fields to it, then fetches categories into it.
    private fun createCategoriesDialog() {

        categoryDialog = Dialog(this)
        categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        categoryDialog.setContentView(R.layout.dialog_layout)
        categoryDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        categoryDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        ivBack = categoryDialog.findViewById(R.id.ivBack) as ImageView
        tvHeader = categoryDialog.findViewById(R.id.tvHeader) as TextView
        etSearchCategory = categoryDialog.findViewById(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.categories)

        // Only the owner may create new categories
        val ivCreate = categoryDialog.findViewById(R.id.ivCreate) as ImageView
        // The owner check compares the stored USER_ID text with MainActivity.ownerId as text; a
        // missing id defaults to "0".
        if (sharedPreferences.getString("USER_ID", "0") == MainActivity.ownerId.toString()) {
            ivCreate.visibility = View.VISIBLE
        }
        else {
            ivCreate.visibility = View.GONE
        }

        recyclerViewCategories = categoryDialog.findViewById(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { categoryDialog.dismiss() }

        // Requires the network; creatingCategory makes the reload in the next onResume reopen this
        // dialog.
        ivCreate.setOnClickListener {
            if(Utils().verifyAvailableNetwork(this)) {
                creatingCategory = true
                categoryDialog.dismiss()
                val intent = Intent(this, CreateUpdateCategoryActivity::class.java)
                startActivity(intent)
            }
            else {
                Toast.makeText(this, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show()
            }
        }

        // Empty text restores the full list; until the first response arrives the adapter is null
        // and typing has no effect.
        etSearchCategory!!.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(categoriesAdapter != null) {
                    if (s!!.isNotEmpty())
                        categoriesAdapter!!.filter.filter(s.toString())
                    else
                        categoriesAdapter!!.filter.filter("")
                }
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
        getCategories()
    }

    // Same build as the category dialog, except that every user sees the create icon and the
    // creation screen receives accountId and projectId.
    private fun createVendorDialog() {

        vendorDialog = Dialog(this)
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        vendorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        vendorDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        ivBack = vendorDialog.findViewById(R.id.ivBack) as ImageView
        tvHeader = vendorDialog.findViewById(R.id.tvHeader) as TextView
        etSearchVendor = vendorDialog.findViewById(R.id.etSearch) as EditText

        val ivCreate = vendorDialog.findViewById(R.id.ivCreate) as ImageView
        ivCreate.visibility = View.VISIBLE
        tvHeader!!.text = getString(R.string.vendors)

        recyclerViewVendor = vendorDialog.findViewById(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { vendorDialog.dismiss() }

        ivCreate.setOnClickListener {

            if(Utils().verifyAvailableNetwork(this)) {
                creatingVendor = true
                vendorDialog.dismiss()
                val intent = Intent(this, CreateUpdateVendorActivity::class.java)
                intent.putExtra("accountId", accountId)
                intent.putExtra("projectId", projectId)
                startActivity(intent)
            }
            else {
                Toast.makeText(this, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show()
            }
        }

        etSearchVendor!!.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(vendorsAdapter != null) {
                    if (s!!.isNotEmpty())
                        vendorsAdapter!!.filter.filter(s.toString())
                    else
                        vendorsAdapter!!.filter.filter("")
                }
            }
            override fun afterTextChanged(editable: Editable?) { }
        })
        getVendors()
    }

    // Writes the chosen category name into the category field and hides the list; strExpanseHead
    // takes the name from the field when the form is booked, saved or left.
    fun setText(s: String) {
        categorySize = s.length
        recyclerViewCategories!!.visibility = View.GONE
        findViewById<TextInputEditText>(R.id.etChooseCategory).text =
            Editable.Factory.getInstance().newEditable(s)
    }

    // Dispatches clicks from the controls registered in onCreate by view id.
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.layoutMe -> {
                // Each paid-by option shows only its own check card; Me and Company also show the
                // acknowledge box.
                paidBy = 1
                findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.VISIBLE
                findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.VISIBLE
            }
            R.id.layoutCompany -> {
                paidBy = 2
                findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.VISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.INVISIBLE
                findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.VISIBLE
            }
            R.id.layoutCredit -> {
                paidBy = 3
                findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.VISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.INVISIBLE
                findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.INVISIBLE

                // Credit hides the acknowledge box. It stays ticked only when acknowledge came
                // from the server, which also disabled the box; otherwise the tick and the flag
                // are cleared.
                findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.GONE

                if (acknowledge && !findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isEnabled) {
                    findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isChecked = true

                } else {
                    findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isChecked = false
                    acknowledge = false
                }
            }
            R.id.btnCancel -> {
                strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
                strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
                vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
                strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

                // Cancel applies the same rule as the back key: a draft is offered for a new or
                // draft-like record with items or category text.
                if ((bookExpense || updateDraft) && (expenseItemArrayList.size > 0 || findViewById<TextInputEditText>(R.id.etChooseCategory).text!!.isNotEmpty())) {
                    draftPopup()
                } else {
                    finish()
                }
            }

            R.id.btnCreateExpense -> {

                strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
                strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
                vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
                strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

                // Checks run in the order project, category, vendor, amount and paid by; the first
                // failing one focuses its field and shows a toast. Any paidBy other than 0 passes
                // the last check.
                if (projectId == 0) {
                    findViewById<TextInputEditText>(R.id.etProject).requestFocus()
                    Toast.makeText(
                        applicationContext, "Please choose project", Toast.LENGTH_SHORT
                    ).show()
                } else if (strExpanseHead.isNullOrEmpty()) {
                    findViewById<TextInputEditText>(R.id.etChooseCategory).requestFocus()
                    Toast.makeText(
                        applicationContext, "Please choose Category", Toast.LENGTH_SHORT
                    ).show()
                } else if (vendorName.isNullOrEmpty()) {
                    findViewById<TextInputEditText>(R.id.etVendorName).requestFocus()
                    Toast.makeText(
                        applicationContext, "Please choose Vendor", Toast.LENGTH_SHORT
                    ).show()
                } else if (strAmount.isNullOrEmpty()) {
                    findViewById<TextInputEditText>(R.id.etAmount).error =
                        "Please enter Amount"
                    findViewById<TextInputEditText>(R.id.etAmount).requestFocus()

                    Toast.makeText(
                        applicationContext, "Please enter Amount", Toast.LENGTH_SHORT
                    ).show()
                } else if (paidBy == null || paidBy != 0) {
                    // All three flags false happens only after getExpenseDetails saw ActionType
                    // "3"; they pass unchanged, so addBusinessExpense sends ActionType 4 with
                    // BankId. Every other case is forced to booking, and isDraft false leads to
                    // ActionType 1.
                    if (!bookExpense && !updateDraft && !isDraft) {
                        performAction()
                    } else {
                        bookExpense = true
                        isDraft = false
                        performAction()
                    }
                } else {
                    Toast.makeText(
                        applicationContext, "Please select Paid by", Toast.LENGTH_SHORT
                    ).show()
                    findViewById<ConstraintLayout>(R.id.layoutPaidBy).requestFocus()
                }
            }
            // Marks the coming camera or gallery result as the bill before the permission and
            // picker flow starts.
            R.id.btnUploadBill -> {
                bookImage = true
                checkPermissions()
            }
            R.id.btnViewBill -> {
                // A local base64 bill takes precedence over the server URL; with neither, nothing
                // opens.
                if (!strLogo.isNullOrEmpty()) {
                    imageDialog.show()
                    viewbookImage = true
                    setImage(strLogo!!)
                } else if (!invoiceFileUrl.isNullOrEmpty()) {
                    imageDialog.show()
                    viewbookImage = true
                    Glide.with(applicationContext).load(invoiceFileUrl).into(ivBigImage)
                }
            }
        }

    }

    // Takes a grid position: a slot with local base64 data is shown decoded, one with only a
    // server URL is loaded with Glide, and an empty slot starts the permission and picker flow
    // with bookImage false so the result fills this slot.
    fun updateSupportingImage(position: Int) {
        selectedPosition = position
        if (supportingDocumentsArrayList[position].supportingDocumentBase64 != null) {
            imageDialog.show()
            setImage(supportingDocumentsArrayList[position].supportingDocumentBase64!!)
        } else if (supportingDocumentsArrayList[position].supportingDocumentUrl != null) {
            imageDialog.show()
            Glide.with(applicationContext)
                .load(supportingDocumentsArrayList[position].supportingDocumentUrl)
                .into(ivBigImage)
        } else {
            bookImage = false
            checkPermissions()
        }
    }

    // Decodes base64 text with the DEFAULT flag into bytes and then into a bitmap for the large
    // image view.
    private fun setImage(image: String) {
        val imageData = Base64.decode(image.toByteArray(), Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
        ivBigImage.setImageBitmap(bmp)
    }

    // Builds the image viewer once; its delete icon clears the bill or the slot at
    // selectedPosition, depending on viewbookImage.
    private fun imageDialog() {
        imageDialog = Dialog(this, R.style.CustomDialogTheme)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_big_image)
        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBigImage = imageDialog.findViewById(R.id.ivImage) as ImageView
        val ivClose = imageDialog.findViewById(R.id.ivClose) as ImageView
        ivDelete = imageDialog.findViewById(R.id.ivDelete) as ImageView
        ivClose.setOnClickListener {
            imageDialog.dismiss()
            if (viewbookImage) {
                viewbookImage = false
            }
        }
        ivDelete.setOnClickListener {
            // Deleting while viewing the bill clears the bill; otherwise it clears the selected supporting document
            if (viewbookImage) {
                viewbookImage = false
                // Clearing all three bill values makes the next save send an empty InvoiceFile and
                // InvoiceFileBase64, and the buttons swap back to upload.
                strLogo = ""
                strLogoName = ""
                invoiceFileUrl = null
                findViewById<MaterialButton>(R.id.btnViewBill).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btnUploadBill).visibility = View.VISIBLE
                imageDialog.dismiss()
            } else {
                // A fresh empty entry replaces the slot, so the next save leaves it out.
                supportingDocumentsArrayList[selectedPosition] = SupportingDocumentsList()
                supportingDocsAdapter!!.notifyDataSetChanged()
                imageDialog.dismiss()
            }
        }
    }

    // Hides the keyboard, then checks network and date before booking through addBusinessExpense
    // with the progress dialog shown.
    private fun performAction() {

        this.currentFocus?.let { view ->
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager?
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }

        if (Utils().verifyAvailableNetwork(applicationContext)) {
            if (Utils().checkDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString())) {
                progressDialog.show()
                addBusinessExpense()
            } else {
                val message =
                    if (isAdmin) "Expense can't be booked for this date, please contact your admin." else "Do you want to book this transaction in old date?"

                MaterialAlertDialogBuilder(this)
                    .setTitle("Expense Date Issue")
                    .setMessage(message).setNegativeButton("Dismiss") { dialogInterface, i ->
                        dialogInterface.dismiss()
                    }.setCancelable(false).show()

            }
        } else {
            progressDialog.dismiss()
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        }
    }

    // Yes saves the form as a draft with the same flag settings as the save-draft menu, so
    // ActionType 0 is sent and addBusinessExpense closes the screen on success; No clears isDraft
    // and closes without saving.
    private fun draftPopup() {
        MaterialAlertDialogBuilder(this).setTitle(R.string.draft)
            .setMessage(R.string.draft_message).setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                if (Utils().verifyAvailableNetwork(applicationContext!!)) {
                    if (Utils().checkDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString())) {
                        updateDraft = false
                        bookExpense = true
                        isDraft = true
                        progressDialog.show()
                        addBusinessExpense()
                    } else {
                        val message =
                            if (isAdmin) "Expense can't be booked for this date, please contact your admin." else "Do you want to book this transaction in old date?"

                        MaterialAlertDialogBuilder(this)
                            .setTitle("Expense Date Issue")
                            .setMessage(message).setNegativeButton("Dismiss") { dialogInterface, i ->
                                dialogInterface.dismiss()
                            }.setCancelable(false).show()
                    }
                } else {
                    Toast.makeText(
                        applicationContext!!,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }.setNegativeButton(R.string.no) { dialog, _ ->
                isDraft = false
                dialog.dismiss()
                finish()
            }.show()
    }

    // Asks before deleting; the request is sent only after Yes and with the network available.
    private fun deleteDraftPopup() {

        MaterialAlertDialogBuilder(this).setTitle(R.string.delete_draft)
            .setMessage(R.string.delete_draft_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { dialog, _ ->
                dialog.dismiss()
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    deleteDraft()
                } else {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /*Requests camera and storage permissions, or shows the image picker when all are granted*/
    private fun checkPermissions() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the three results sum to 0 only
        // when all are granted; any denial makes the sum negative and leads to a request.
        if ((ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
            )
                    + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
                    + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED)
        ) {
            // Whether or not a rationale would be shown, the same three permissions are requested
            // under REQUEST_PERMISSION_CODE.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            }
        } else {
            getImagesPopup()
        }
    }

    /*Shows the image picker once permissions are granted, otherwise asks the user to grant them*/
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // The same sum test over the first three results; a zero sum opens the picker straight
            // away.
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] + grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                getImagesPopup()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Please Grant Permissions")
                builder.setMessage("To upload bill please grant Camera & Gallery permissions, Tap YES to allow permissions to access photos, media and files on your device.")
                builder.setPositiveButton(
                    "YES"
                ) { _, _ ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_CONTACTS
                        )
                    ) {
                        checkPermissions()
                    } else {
                        // Otherwise opens this app's details page in the system settings, where
                        // the permissions can be granted by hand.
                        val intent = Intent()
                        intent.action =
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data =
                            Uri.parse("package:" + applicationContext.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                }
                // Declining only shows a toast; no image flow starts.
                builder.setNegativeButton(
                    "No"
                ) { _, _ ->
                    Toast.makeText(
                        applicationContext,
                        "You can't add image in account.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                val dialogAD = builder.create()
                dialogAD.show()
            }
        }
    }

    // Builds a new bottom-anchored picker on each call; each choice starts its flow and then
    // dismisses the dialog.
    private fun getImagesPopup() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_picker)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )

        val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = dialogTitle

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

    private fun chooseFromGallery() {
        // Requests write storage under request code 1, which onRequestPermissionsResult does not
        // handle; with it granted, openGallery checks read storage next.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        } else {
            openGallery()
        }
    }

    private fun openGallery() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_DENIED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_PERMISSION_CODE
            )
        } else {
            pickImageFromGallery()
        }
    }

    private fun takeFromCamera() {
        val calendar = Calendar.getInstance()
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Creates an empty temp .jpg in the app's external pictures folder, named from the current
        // time in milliseconds plus a random part that createTempFile adds.
        val file = File.createTempFile(calendar.timeInMillis.toString(), ".jpg", storageDir)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // imageName and imageUri are set and the camera started only when some app can take the
        // picture; the FileProvider authority is the package name plus ".files".
        if (intent.resolveActivity(packageManager) != null) {
            imageName = file.name
            imageUri = FileProvider.getUriForFile(
                this,
                "${applicationContext.packageName}.files",
                file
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

    // Turns a camera or gallery result into base64 text: the picture is shown in ivBill, its
    // drawing cache gives a bitmap, and Utils().getStringImage encodes it. A supporting image
    // therefore also appears in ivBill. Results other than RESULT_OK change nothing.
    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // For the bill, the temp file name becomes strLogoName; only a non-empty name
                // encodes the image and swaps upload for view.
                if (bookImage) {                    
                    strLogoName = imageName
                    findViewById<ImageView>(R.id.ivBill).setImageURI(imageUri)
                    if (strLogoName!!.isNotEmpty()) {
                        //Keep the shown bill as an encoded string
                        findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                        val bitmap: Bitmap =
                            findViewById<ImageView>(R.id.ivBill).drawingCache
                        strLogo = Utils().getStringImage(bitmap)
                        findViewById<MaterialButton>(R.id.btnUploadBill).visibility =
                            GONE
                        findViewById<MaterialButton>(R.id.btnViewBill).visibility =
                            VISIBLE
                    }
                } else {                    
                    findViewById<ImageView>(R.id.ivBill).setImageURI(imageUri)
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap: Bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    val supportingDocument = SupportingDocumentsList(
                        supportingDocumentBase64 = Utils().getStringImage(bitmap),
                        supportingDocument = imageName
                    )
                    // The list is seeded with five slots in onCreate and only replaced by index
                    // afterwards, so the result replaces the slot at selectedPosition.
                    if (supportingDocumentsArrayList.size > 0) {
                        supportingDocumentsArrayList[selectedPosition] = supportingDocument
                    } else {
                        supportingDocumentsArrayList.add(supportingDocument)
                    }
                    supportingDocsAdapter!!.notifyDataSetChanged()
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (bookImage) {                    
                    // For a gallery bill the name comes from Utils().getImageName for the picked
                    // URI.
                    strLogoName = Utils().getImageName(this, data!!.data)
                    findViewById<ImageView>(R.id.ivBill).setImageBitmap(Utils().getBitmap(this,data!!.data))
                    if (strLogoName!!.isNotEmpty()) {
                        //Keep the shown bill as an encoded string
                        findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                        val bitmap: Bitmap =
                            findViewById<ImageView>(R.id.ivBill).drawingCache
                        strLogo = Utils().getStringImage(bitmap)
                        findViewById<MaterialButton>(R.id.btnUploadBill).visibility =
                            GONE
                        findViewById<MaterialButton>(R.id.btnViewBill).visibility =
                            VISIBLE
                    }
                } else {                    
                    findViewById<ImageView>(R.id.ivBill).setImageBitmap(Utils().getBitmap(this,data!!.data))
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap: Bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    val supportingDocument = SupportingDocumentsList(
                        supportingDocumentBase64 = Utils().getStringImage(bitmap),
                        supportingDocument = Utils().getImageName(this, data!!.data)
                    )
                    if (supportingDocumentsArrayList.size > 0) {
                        supportingDocumentsArrayList[selectedPosition] = supportingDocument
                    } else {
                        supportingDocumentsArrayList.add(supportingDocument)
                    }
                    supportingDocsAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    // Fetches active categories for the user and account and rebuilds the adapter. The response is
    // used only when both it and the current list view exist; the progress dialog is dismissed
    // either way, and a pending creatingCategory reopens the dialog once.
    private fun getCategories() {
        progressDialog.show()
        val url: String =
            "Categories/GetActiveCategories/?loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "0"
            ) + "&accountId=" + MainActivity.mainAccountId
        categoriesArrayList.clear()

        apiController.get(
                path = url,
                context = applicationContext,
                completionHandler =
                    {
                        if (it != null && recyclerViewCategories != null) {
                            if (it.getBoolean(
                                    "IsSuccess"
                                )
                            ) {
                                // Each row uses its position in the response as its row id and
                                // CategoryId parsed as an int as its key.
                                val responseJsonArray: JSONArray = it.getJSONArray("Data")
                                var index = 0
                                while (index < responseJsonArray.length()) {
                                    val responseJsonObj = responseJsonArray.getJSONObject(index)
                                    val categoryId = responseJsonObj.getString("CategoryId")
                                    categoriesArrayList.add(
                                        CategoriesAllDataModel(
                                            index,
                                            Integer.parseInt(categoryId),
                                            responseJsonObj.getString("CategoryName"),
                                            responseJsonObj.getString("ColorCode"),
                                            responseJsonObj.getString("Icon")
                                        )
                                    )
                                    index++
                                }
                                recyclerViewCategories!!.layoutManager =
                                    LinearLayoutManager(applicationContext)
                                categoriesAdapter = ListItemsAdapter(
                                    applicationContext,
                                    categoriesArrayList,
                                    "Categories"
                                )
                                recyclerViewCategories!!.adapter = categoriesAdapter
                                categoriesAdapter!!.setOnItemClick(GetExpenseCategoriesSelectionHandler(this))
                            }
                            progressDialog.dismiss()
                            if (creatingCategory) {
                                categoryDialog.show()
                                creatingCategory = false
                            }
                        }
                        progressDialog.dismiss()
                    }
            )
    }

    // Fetches vendors, sorts them with VendorNameComparator when there are two or more, removes
    // the entries matched by GetVendorsNoNameFilter and rebuilds the adapter with 1-based row ids.
    // The progress dialog is dismissed here only while the vendor list view exists.
    private fun getVendors() {
        val url: String =
            "Vendors/getVendors/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            )
        vendorsArrayList.clear()
        apiController.get(
                path = url,
                context = applicationContext,
                completionHandler =
                    {
                        if (recyclerViewVendor != null) {
                            if (it != null) {
                                if (it.getBoolean(
                                        "IsSuccess"
                                    )
                                ) {
                                    val vendorList = Gson().fromJson<VendorList>(
                                        it.toString(),
                                        VendorList::class.java
                                    )
                                    val vendorListArray = vendorList.vendorDataArrayList
                                    if (vendorListArray.size > 1) {
                                        vendorListArray.sortWith(VendorNameComparator())
                                    }
                                    vendorList.vendorDataArrayList.removeAll(GetVendorsNoNameFilter)
                                    if (vendorList.vendorDataArrayList.size > 0) {
                                        for (x in vendorList.vendorDataArrayList.indices) {
                                            vendorsArrayList.add(
                                                CategoriesAllDataModel(
                                                    x + 1,
                                                    Integer.parseInt(vendorList.vendorDataArrayList[x].vendorId!!),
                                                    vendorList.vendorDataArrayList[x].vendorName,
                                                    imageUrl = vendorList.vendorDataArrayList[x].defaultPictureUrl
                                                )
                                            )
                                            // When an entry's id matches vendorId from a loaded
                                            // expense, the vendor field and vendorName are filled
                                            // from it, which covers the vendor list arriving after
                                            // getExpenseDetails.
                                            if (Integer.parseInt(vendorList.vendorDataArrayList[x].vendorId!!) == vendorId) {
                                                findViewById<TextInputEditText>(R.id.etVendorName).text = Editable.Factory.getInstance()
                                                    .newEditable(vendorList.vendorDataArrayList[x].vendorName)
                                                vendorName = vendorList.vendorDataArrayList[x].vendorName
                                            }
                                        }
                                    }
                                    recyclerViewVendor!!.layoutManager =
                                        LinearLayoutManager(applicationContext)
                                    vendorsAdapter = ListItemsAdapter(
                                        applicationContext,
                                        vendorsArrayList,
                                        "Vendor"
                                    )
                                    recyclerViewVendor!!.adapter = vendorsAdapter
                                    vendorsAdapter!!.setOnItemClick(GetVendorsSelectionHandler(this))
                                }
                                progressDialog.dismiss()
                                if (creatingVendor) {
                                    vendorDialog.show()
                                    creatingVendor = false
                                }
                            }
                            progressDialog.dismiss()
                        }

                    }
            )
    }

    private fun getItems()

    {
        // The typed text is URL-encoded as UTF-8 and sent with the account id to the item
        // autocomplete endpoint.
        val url: String= "${VolleyRequestService.BASE_URL}commons/GetItemsAutocomplete?term="+URLEncoder.encode(acItem.text.toString(), "UTF-8")+"&accountId="+accountId
        val completeRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                val object1 = JSONObject(response.toString())
                popupItemsArrayList.clear()
                if(object1.getBoolean("IsSuccess"))
                {
                    val array = object1.getJSONArray("Data")
                    for (i in 0 until array.length())
                    {
                        // Each suggestion is taken as the text of its array entry.
                        popupItemsArrayList.add(array.get(i).toString())
                    }

                    recyclerViewPopupItems.layoutManager = LinearLayoutManager(
                        this, LinearLayoutManager.VERTICAL, false
                    )
                    val adapter = PopupItemAdapter(this, popupItemsArrayList,"Expense")
                    recyclerViewPopupItems.adapter = adapter
                    recyclerViewPopupItems.visibility = View.VISIBLE;
                }
                else
                {
                    recyclerViewPopupItems.visibility = View.GONE;
                }

            }, Response.ErrorListener {
                // errors are ignored
            })
        // 6 second timeout and no retries; errors are ignored, so the list keeps whatever it
        // showed before.
        completeRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(completeRequest)
    }

    // Loads the expense with items, actions and supporting documents and fills every part of the
    // form from the response. It is called only from onCreate for an existing record, so it runs
    // with bookExpense false.
    private fun getExpenseDetails() { // hit api for fetch data

        val url = "${VolleyRequestService.BASE_URL}Expenses/GetExpense/?expenseId=" + expenseId + "&loginUserId=" + sharedPreferences.getString("USER_ID", "null") +
                "&isWithExpenseItems=true&isWithActions=true&isWithSupportingDocuments=true"

        val stringRequest = StringRequest(
            Request.Method.GET, url, Response.Listener { response ->
                Log.e(TAG, "getExpenseDetails: $response")
                val jsonObject = JSONObject(response)
                val success = jsonObject.getBoolean("IsSuccess")

                if (success) {
                    val dataObject = jsonObject.getJSONObject("Data") // All data as json

                    accountId = dataObject.getString("AccountId").toInt() // Account id
                    projectId = dataObject.getString("ProjectId").toInt() // project id

                    strExpanseHead = dataObject.getString("ExpenseHead")

                    // Categories
                    categoryId = dataObject.getString("CategoryId").toInt()
                    // Vendor name
                    vendorId = dataObject.getString("VendorId").toInt()
                    vendorName = dataObject.getString("VendorName")

                    when {
                        // Save draft is shown when the loaded record has a category id or name and
                        // is a draft or being updated.
                        categoryId != 0 || !strExpanseHead.isNullOrEmpty() -> { // Category understandable
                            if (bookExpense || updateDraft) {
                                actionSaveDraft?.isVisible = true
                            }
                        }
                    }

                    // Book expense item list
                    if (!dataObject.isNull("ItemList")) {
                        // Loaded rows are appended to the list the adapter already holds, keeping
                        // their server ExpenseItemId values.
                        val itemArray = dataObject.getJSONArray("ItemList")
                        val itemSize = itemArray.length()
                        for (i in 0 until itemSize) {
                            val eachItem = itemArray.getJSONObject(i)
                            expenseItemArrayList.add(
                                ExpenseItemList(
                                    itemExpenseId = eachItem.getString("ExpenseItemId"),
                                    itemName = eachItem.getString("ItemName"),
                                    itemSubAmount = eachItem.getString("SubAmount").toDouble(),
                                    itemTaxPercent = eachItem.getString("TaxPercent").toDouble(),
                                    itemTaxAmount = eachItem.getString("TaxAmount").toDouble(),
                                    itemAmount = eachItem.getString("Amount").toDouble(),
                                    itemQuantity = eachItem.getString("Quantity").toDouble(),
                                    itemPrice = eachItem.getString("Rate").toDouble(),
                                    itemRemarks = eachItem.getString("Remarks")
                                )
                            )
                        }
                    }
                    // Set item list
                    if (expenseItemArrayList.size > 0) {
                        expenseItemAdapter!!.notifyDataSetChanged()
                        findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.VISIBLE
                        findViewById<View>(R.id.viewTotal).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvAmountTotal).visibility = View.VISIBLE

                        // Totals are summed as in addItem; with no rows the item list is hidden
                        // and IsItemize will be false.
                        amountBeforeTax = 0.00
                        taxAmount = 0.00
                        itemTotal = 0.00

                        for (i in expenseItemArrayList.indices) {
                            amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                            taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                            itemTotal += expenseItemArrayList[i].itemAmount!!
                        }
                        findViewById<TextView>(R.id.tvAmountTotal).text = "SubTotal          $itemTotal"
                        findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable("$amountBeforeTax")
                        findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable("$taxAmount")
                        findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable("$itemTotal")

                        isItemize = true
                    } else {
                        isItemize = false
                        findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.GONE
                    }

                    // project details
                    val projectObject = dataObject.getJSONObject("Project")
                    // The nested project's id replaces the top-level ProjectId, and
                    // AllowTransactionDays goes into HomeFragment's shared field, so the date
                    // picker's earliest day follows the loaded project.
                    projectId = projectObject.getString("ProjectId").toInt() // Project id
                    findViewById<TextInputEditText>(R.id.etProject).text = Editable.Factory.getInstance().newEditable(projectObject.getString("Name")) // project name
                    HomeFragment.allowTransactionDays = projectObject.getInt("AllowTransactionDays") // Allowed days
                    // ActionOn is kept as projectDate and shifts every timestamp that later saves
                    // send.
                    projectDate = dataObject.getString("ActionOn") // project action date

                    findViewById<TextInputEditText>(R.id.etChooseCategory).text = Editable.Factory.getInstance().newEditable(dataObject.getString("ExpenseHead")) // Expense head

                    if (!bookExpense) {
                        // The server date is converted by Utils().getExpenseDate before it is
                        // shown.
                        findViewById<TextInputEditText>(R.id.etExpenseDate).text = Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(dataObject.getString("ExpenseDate"))) // Expense date
                    }

                    findViewById<TextInputEditText>(R.id.etDescription).text = Editable.Factory.getInstance().newEditable(dataObject.getString("ExpenseDescription")) // Expense description

                    // vendor name
                    if (dataObject.getString("VendorName") == null || dataObject.getString("VendorName") == "0") {
                        findViewById<TextInputEditText>(R.id.etVendorName).text!!.clear()
                    } else {
                        findViewById<TextInputEditText>(R.id.etVendorName).text = Editable.Factory.getInstance().newEditable(dataObject.getString("VendorName"))
                    }

                    // The checkbox and billMandatory are both set, since the checkbox listener is
                    // the only other writer of the field.
                    findViewById<CheckBox>(R.id.cbBillMandatory).setChecked(dataObject.getBoolean("IsBillMandatory")) // Is bill mandatory
                    billMandatory = dataObject.getBoolean("IsBillMandatory") // Is bill mandatory

                    // The extra section is opened whenever loaded data lives there: bill
                    // mandatory, an invoice number, an invoice file or documents.
                    if (dataObject.getBoolean("IsBillMandatory")) {
                        findViewById<TextView>(R.id.tvMore).text = "Less"
                        findViewById<ConstraintLayout>(R.id.layoutMore).visibility = View.VISIBLE
                    }
                    // Invoice number
                    if (!dataObject.getString("InvoiceNo").isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tvMore).text = "Less"
                        findViewById<ConstraintLayout>(R.id.layoutMore).visibility = View.VISIBLE
                        findViewById<TextInputEditText>(R.id.etInvoiceNumber).text = Editable.Factory.getInstance().newEditable(dataObject.getString("InvoiceNo")) // Expense invoice number
                    } else {
                        findViewById<TextInputEditText>(R.id.etInvoiceNumber).text = Editable.Factory.getInstance().newEditable("")
                    }

                    // Total amount
                    findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(dataObject.getString("Amount")) // Expense amount

                    // The server Amount written just above replaces the summed total.
                    // DisplayPaidBy maps to paidBy 1, 2 or 3, and a sent-for-approval flag ticks
                    // and locks the acknowledge box, which the credit branch of onClick then keeps
                    // ticked.
                    if (dataObject.getString("DisplayPaidBy") == ("Me")) {
                        paidBy = 1
                        findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.VISIBLE
                        findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.INVISIBLE
                        findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.INVISIBLE

                        // Acknowledge payment
                        if (dataObject.getBoolean("IsSentForVendorApproval")) {
                            findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.VISIBLE
                            findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isChecked = dataObject.getBoolean("IsSentForVendorApproval")
                            acknowledge = dataObject.getBoolean("IsSentForVendorApproval")
                            findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isEnabled = false
                        }

                    } else if (dataObject.getString("DisplayPaidBy") == "Company") {
                        paidBy = 2
                        findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.VISIBLE
                        findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.INVISIBLE
                        findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.INVISIBLE

                        // Acknowledge payment
                        if (dataObject.getBoolean("IsSentForVendorApproval")) {
                            findViewById<CheckBox>(R.id.cbPaymentAcknowledge).visibility = View.VISIBLE
                            findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isChecked = dataObject.getBoolean("IsSentForVendorApproval")
                            acknowledge = dataObject.getBoolean("IsSentForVendorApproval")
                            findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isEnabled = false
                        }

                    } else if (dataObject.getString("DisplayPaidBy") == "OnCredit") {
                        paidBy = 3
                        findViewById<MaterialCardView>(R.id.cardCheckCredit).visibility = View.VISIBLE
                        findViewById<MaterialCardView>(R.id.cardCheckCompany).visibility = View.INVISIBLE
                        findViewById<MaterialCardView>(R.id.cardCheckMe).visibility = View.INVISIBLE

                    }

                    // Kept only to be sent back with ActionType 4.
                    bankId = dataObject.getString("BankId").toInt()

                    // Checking is have reason
                    if (dataObject.getString("Remarks").isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tvRemarks).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvRemarks).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvRemarks).text = "Reason : ${dataObject.getString("Remarks")}"
                    }

                    // Supporting files
                    if (dataObject.getString("InvoiceFile").isNotEmpty()) {
                        // A server-held bill keeps its name and URL while strLogo stays empty, so
                        // the next save sends the name without base64 data.
                        strLogoName = dataObject.getString("InvoiceFile")
                        invoiceFileUrl = dataObject.getString("InvoiceFileUrl")
                        findViewById<MaterialButton>(R.id.btnUploadBill).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btnViewBill).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvMore).text = "Less"
                        findViewById<ConstraintLayout>(R.id.layoutMore).visibility = View.VISIBLE
                    } else {
                        findViewById<MaterialButton>(R.id.btnViewBill).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btnUploadBill).visibility = View.VISIBLE
                    }

                    // Multi supporting files
                    if (!dataObject.isNull("SupportingDocuments")) {
                        val fileArray = dataObject.getJSONArray("SupportingDocuments")
                        // Document i fills slot i, so a response may hold at most the five seeded
                        // slots; a null base64 marks these as server-held, and saves resend their
                        // stored fields.
                        for (i in 0 until fileArray.length()) {
                            val fileObject = fileArray.getJSONObject(i)
                            supportingDocumentsArrayList[i] =
                                SupportingDocumentsList(
                                    supportingDocumentId = fileObject.getInt("SupportingDocumentId"),
                                    expenseId = fileObject.getInt("ExpenseId"),
                                    supportingDocumentBase64 = null,
                                    supportingDocument = fileObject.getString("SupportingDocument"),
                                    supportingDocumentUrl = fileObject.getString("SupportingDocumentUrl"),
                                    isDeleted = fileObject.getBoolean("IsDeleted"),
                                    createdDate = fileObject.getString("CreatedDate"),
                                    createdBy = fileObject.getString("CreatedBy"),
                                )
                        }

                        findViewById<RecyclerView>(R.id.recyclerViewSupporting).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerViewSupporting).layoutManager = GridLayoutManager(this, 5)
                        // A new adapter is built over the same slot list so the grid shows the
                        // loaded documents.
                        supportingDocsAdapter = SupportingDocsAdapter(
                            this,
                            supportingDocumentsArrayList, true
                        )

                        findViewById<RecyclerView>(R.id.recyclerViewSupporting).adapter = supportingDocsAdapter

                        if (fileArray.length() > 0) {
                            findViewById<TextView>(R.id.tvMore).text = "Less"
                            findViewById<ConstraintLayout>(R.id.layoutMore).visibility = View.VISIBLE
                        }

                    }

                    progressDialog.dismiss()

                    // Enable draft button
                    if (dataObject.getString("ActionType") == "0") {
                        // ActionType "0" shows save draft; "3" clears bookExpense and updateDraft,
                        // so booking later sends ActionType 4 with BankId.
                        actionSaveDraft?.isVisible = true
                    } else if (dataObject.getString("ActionType") == "3") {
                        bookExpense = false
                        updateDraft = false
                    }
                } else {
                    findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.GONE
                    progressDialog.dismiss()
                }
            }, Response.ErrorListener {
                progressDialog.dismiss()
                Toast.makeText(applicationContext, "Server error please try again", Toast.LENGTH_SHORT).show()
            })

        stringRequest.retryPolicy = DefaultRetryPolicy(
            6000, // 6 seconds timeout in milliseconds
            0, // 0 = no retries
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT // no backoff multiplier
        )

        VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)


    }

    // Builds the project dialog once, reusing the shared back, header and search fields, and
    // fetches projects into it.
    private fun createProjectDialog() {
        projectDialog = Dialog(this)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)

        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }

        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        projectsAdapter!!.filter.filter(s.toString())
                    } else {
                        projectsAdapter!!.filter.filter("")
                    }
                }

            }

            override fun afterTextChanged(s: Editable?) {}
        })

        getProjects()
    }

    private fun getProjects() {

        val apiUrl: String =
            "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${
                sharedPreferences.getString("USER_ID", "null")
            }&pageSize=0&pageNo=1"

        projectsArrayList.clear()

        // The handler reads the list only when both the response and the project list view exist.
        apiController.get(apiUrl, this) { response ->

            try {

                if (recyclerViewProject != null && response != null) {
                    if (response.getBoolean("IsSuccess")) {

                        val gson = Gson()
                        val projectList =
                            gson.fromJson(response.toString(), ProjectList::class.java)

                        // Entries without a projectId are removed before building rows, and
                        // entries without a name are skipped below; row ids are position plus one
                        // counted before that skip, so they may have gaps.
                        projectList.projectDataList.removeAll { it.projectId == null }

                        projectList.let {
                            for (i in 0 until it.projectDataList.size) {
                                if (it.projectDataList[i].name != null) {
                                    projectsArrayList.add(
                                        CategoriesAllDataModel(
                                            i + 1,
                                            it.projectDataList[i].projectId!!.toInt(),
                                            it.projectDataList[i].name,
                                            imageUrl = it.projectDataList[i].logoUrl
                                        )
                                    )
                                }
                            }
                        }

                        recyclerViewProject!!.setLayoutManager(
                            LinearLayoutManager(
                                this
                            )
                        )

                        projectsAdapter =
                            ListItemsAdapter(this, projectsArrayList, "Project")
                        recyclerViewProject!!.setAdapter(projectsAdapter)

                        // The parsed list is passed in a Kotlin Ref.ObjectRef to
                        // GetExpenseProjectsSelectionHandler together with this activity.
                        val projectListRef = Ref.ObjectRef<ProjectList?>()
                        projectListRef.element = projectList
                        projectsAdapter!!.setOnItemClick(GetExpenseProjectsSelectionHandler(this, projectListRef))

                    }
                }
            } finally {

            }

        }

    }

    /**
     * Sends the expense to the server; for a booked expense paid by a vendor it then offers
     * to record a part payment.
     */
    private fun addBusinessExpense() {
        // Every item row is sent with the expense's categoryId and expenseId and its stored
        // numbers.
        val expenseDate: SimpleDateFormat
        val itemArray = JSONArray()
        for (i in 0 until expenseItemArrayList.size) {
            val itemObject = JSONObject()
            itemObject.put("CategoryId", categoryId)
            itemObject.put("ExpenseItemId", expenseItemArrayList.get(i).itemExpenseId)
            itemObject.put("ExpenseId", expenseId)
            itemObject.put("ItemName", expenseItemArrayList.get(i).itemName!!.trim())
            itemObject.put("Quantity", expenseItemArrayList.get(i).itemQuantity)
            itemObject.put("Rate", expenseItemArrayList.get(i).itemPrice)
            itemObject.put("SubAmount", expenseItemArrayList.get(i).itemSubAmount)
            itemObject.put("TaxPercent", expenseItemArrayList.get(i).itemTaxPercent)
            itemObject.put("TaxAmount", expenseItemArrayList.get(i).itemTaxAmount)
            itemObject.put("Amount", expenseItemArrayList.get(i).itemAmount)
            itemObject.put("Remarks", expenseItemArrayList.get(i).itemRemarks)
            itemArray.put(itemObject)
        }
        val supportingArray = JSONArray()
        // Slots with local base64 data send the data and name; slots with only a server URL resend
        // their stored metadata; empty slots are left out.
        for (i in 0 until supportingDocumentsArrayList.size) {
            if (supportingDocumentsArrayList.get(i).supportingDocumentBase64 != null) {
                val supportingObject = JSONObject()
                supportingObject.put(
                    "SupportingDocumentBase64",
                    supportingDocumentsArrayList.get(i).supportingDocumentBase64
                )
                supportingObject.put(
                    "SupportingDocument",
                    supportingDocumentsArrayList.get(i).supportingDocument
                )
                supportingArray.put(supportingObject)
            } else if (supportingDocumentsArrayList.get(i).supportingDocumentUrl!=null){
                val supportingObject = JSONObject()
                supportingObject.put("SupportingDocument", supportingDocumentsArrayList.get(i).supportingDocument)
                supportingObject.put("ExpenseId", supportingDocumentsArrayList.get(i).expenseId)
                supportingObject.put("SupportingDocumentBase64", supportingDocumentsArrayList.get(i).supportingDocumentBase64)
                supportingObject.put("SupportingDocumentId", supportingDocumentsArrayList.get(i).supportingDocumentId)
                supportingObject.put("SupportingDocumentUrl", supportingDocumentsArrayList.get(i).supportingDocumentUrl)
                supportingObject.put("IsDeleted", supportingDocumentsArrayList.get(i).isDeleted)
                supportingObject.put("CreatedDate", supportingDocumentsArrayList.get(i).createdDate)
                supportingObject.put("CreatedBy", supportingDocumentsArrayList.get(i).createdBy)

                supportingArray.put(supportingObject)
            }
        }

        val jsonObject = JSONObject()
        jsonObject.put("ExpenseId", expenseId)
        jsonObject.put("IsSentForVendorApproval", acknowledge.toString())
        jsonObject.put("AccountId", accountId.toString())
        jsonObject.put("ProjectId", projectId.toString())
        jsonObject.put("UserId", sharedPreferences.getString("USER_ID", "null"))
        /**
         * expense date format change
         */
        if (findViewById<TextInputLayout>(R.id.tilExpenseDate).visibility == View.VISIBLE) {
            // With the date field visible, the chosen date plus the current HH:mm goes through
            // Utils().convertDate; otherwise the current time is sent, shifted by projectDate when
            // it is set.
            expenseDate = SimpleDateFormat("HH:mm", Locale.getDefault())
            jsonObject.put(
                "ExpenseDate",
                Utils().convertDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString() + " " + expenseDate.format(Date()))
            )
        } else {
            if (projectDate != null) {
                jsonObject.put("ExpenseDate", Utils().getCurrentDateTimeInGmt("GMT" + projectDate))
            } else {
                jsonObject.put("ExpenseDate", Utils().getCurrentDateTime())
            }
        }
        jsonObject.put("ExpenseHead", strExpanseHead)
        jsonObject.put("CategoryId", categoryId)
        jsonObject.put("ExpenseDescription", strDescription!!)
        jsonObject.put("VendorName", vendorName)
        jsonObject.put("VendorId", vendorId)
        jsonObject.put("InvoiceNo", findViewById<TextInputEditText>(R.id.etInvoiceNumber).text.toString())
        jsonObject.put("AmountBeforeTax", findViewById<TextInputEditText>(R.id.etAmountBeforeTax)!!.text!!.trim())
        jsonObject.put("TaxAmount", findViewById<TextInputEditText>(R.id.etTaxAmount)!!.text!!.trim())
        jsonObject.put("Amount", strAmount)
        jsonObject.put("SubmittedBy", sharedPreferences.getString("USER_ID", "null"))
        if (projectDate != null) {
            jsonObject.put("SubmittedOn", Utils().getCurrentDateTimeInGmt("GMT" + projectDate))
        } else {
            jsonObject.put("SubmittedOn", Utils().getCurrentDateTime())
        }
        jsonObject.put("IsBillMandatory", billMandatory)
        jsonObject.put("SupportingDocuments", supportingArray)
        jsonObject.put("ItemList", itemArray)
        jsonObject.put("IsItemize", isItemize.toString())
        jsonObject.put("PaidBy", paidBy!!.toString())
        jsonObject.put("InvoiceFile", strLogoName!!)
        jsonObject.put("InvoiceFileBase64", strLogo!!)

        // Checked in order: updateDraft sends 1; otherwise bookExpense false sends 4 plus BankId;
        // otherwise isDraft sends 0; otherwise 1. A draft save with updateDraft false, bookExpense
        // true and isDraft true therefore sends 0.
        if(updateDraft){
            jsonObject.put("ActionType", 1)
        }else if(!bookExpense){
            jsonObject.put("ActionType", 4)
            jsonObject.put("BankId", bankId)
        }else if(isDraft){
            jsonObject.put("ActionType", 0)
        }else {
            jsonObject.put("ActionType", 1)
        }
        jsonObject.put("ActionBy", sharedPreferences.getString("USER_ID", "null"))
        if (projectDate != null){
            jsonObject.put("ActionOn", Utils().getCurrentDateTimeInGmt("GMT"+projectDate))
        }else {
            jsonObject.put("ActionOn", Utils().getCurrentDateTime())
        }

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            "${VolleyRequestService.BASE_URL}Expenses/AddUpdateExpense",
            jsonObject,
            { response ->
                try {
                    // The parsed model supplies the expense passed to the vendor payment screen.
                    var model = Gson().fromJson<ExpenseData>(response.toString(), ExpenseData::class.java)
                    val jsonObject1 = JSONObject(response.toString())
                    if (jsonObject1.getBoolean("IsSuccess")) {
                        // org.json's getJSONObject throws when Data is missing, so that case lands
                        // in the catch below rather than the else branch.
                        if (jsonObject1.getJSONObject("Data") != null) {
                            progressDialog.dismiss()
                            Toast.makeText(this, jsonObject1.getString("Message"), Toast.LENGTH_SHORT)
                                .show()

                            // After booking a credit expense, the user is offered the vendor
                            // payment screen with the returned expense; either answer closes this
                            // screen.
                            if (paidBy != null && paidBy==3 && bookExpense) {
                                MaterialAlertDialogBuilder(this)
                                    .setTitle("Vendor Payment")
                                    .setMessage("Want to update part payment for this transaction?")
                                    .setNegativeButton("No") { dialog, _ ->
                                        finish()
                                    }
                                    .setPositiveButton("Yes") { dialog, _ ->
                                        val intent =
                                            Intent(this, CreateUpdateVendorPaymentActivity::class.java)
                                        intent.putExtra("data",model.expenseData)
                                        startActivity(intent)
                                        finish()
                                    }
                                    .setCancelable(false)
                                    .show()
                            }else{
                                finish()
                            }

                        } else {
                            progressDialog.dismiss()
                            Toast.makeText(this, jsonObject1.getString("Message"), Toast.LENGTH_SHORT)
                                .show()
                        }
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(this, jsonObject1.getString("Message"), Toast.LENGTH_SHORT)
                            .show()
                    }
                } catch (e: Exception) {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Exception: $e", Toast.LENGTH_SHORT).show()
                }
            }, { error ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: $error", Toast.LENGTH_SHORT).show()
            }
        )
        // 10 second timeout and no retries for the save.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Saves the expense as a draft and keeps the expense id returned by the server.
     */
    private fun draftExpense(){

        // Builds the same body as addBusinessExpense, except that ActionType is fixed and the
        // response handling differs.
        val expenseDate: SimpleDateFormat
        val itemArray = JSONArray()
        for (i in 0 until expenseItemArrayList.size) {
            val itemObject = JSONObject()
            itemObject.put("CategoryId", categoryId)
            itemObject.put("ExpenseItemId", expenseItemArrayList.get(i).itemExpenseId)
            itemObject.put("ExpenseId", expenseId)
            itemObject.put("ItemName", expenseItemArrayList.get(i).itemName!!.trim())
            itemObject.put("Quantity", expenseItemArrayList.get(i).itemQuantity)
            itemObject.put("Rate", expenseItemArrayList.get(i).itemPrice)
            itemObject.put("SubAmount", expenseItemArrayList.get(i).itemSubAmount)
            itemObject.put("TaxPercent", expenseItemArrayList.get(i).itemTaxPercent)
            itemObject.put("TaxAmount", expenseItemArrayList.get(i).itemTaxAmount)
            itemObject.put("Amount", expenseItemArrayList.get(i).itemAmount)
            itemObject.put("Remarks", expenseItemArrayList.get(i).itemRemarks)
            itemArray.put(itemObject)
        }
        val supportingArray = JSONArray()
        for (i in 0 until supportingDocumentsArrayList.size) {
            if (supportingDocumentsArrayList.get(i).supportingDocumentBase64 != null) {
                val supportingObject = JSONObject()
                supportingObject.put(
                    "SupportingDocumentBase64",
                    supportingDocumentsArrayList.get(i).supportingDocumentBase64
                )
                supportingObject.put(
                    "SupportingDocument",
                    supportingDocumentsArrayList.get(i).supportingDocument
                )
                supportingArray.put(supportingObject)
            } else if (supportingDocumentsArrayList.get(i).supportingDocumentUrl!=null){
                val supportingObject = JSONObject()
                supportingObject.put("SupportingDocument", supportingDocumentsArrayList.get(i).supportingDocument)
                supportingObject.put("ExpenseId", supportingDocumentsArrayList.get(i).expenseId)
                supportingObject.put("SupportingDocumentBase64", supportingDocumentsArrayList.get(i).supportingDocumentBase64)
                supportingObject.put("SupportingDocumentId", supportingDocumentsArrayList.get(i).supportingDocumentId)
                supportingObject.put("SupportingDocumentUrl", supportingDocumentsArrayList.get(i).supportingDocumentUrl)
                supportingObject.put("IsDeleted", supportingDocumentsArrayList.get(i).isDeleted)
                supportingObject.put("CreatedDate", supportingDocumentsArrayList.get(i).createdDate)
                supportingObject.put("CreatedBy", supportingDocumentsArrayList.get(i).createdBy)

                supportingArray.put(supportingObject)
            }
        }

        val jsonObject = JSONObject()
        jsonObject.put("ExpenseId", expenseId)
        jsonObject.put("IsSentForVendorApproval", acknowledge.toString())
        jsonObject.put("AccountId", accountId.toString())
        jsonObject.put("ProjectId", projectId.toString())
        jsonObject.put("UserId", sharedPreferences.getString("USER_ID", "null"))
        /**
         * expense date format change
         */
        if (findViewById<TextInputLayout>(R.id.tilExpenseDate).visibility == View.VISIBLE) {
            expenseDate = SimpleDateFormat("HH:mm", Locale.getDefault())
            jsonObject.put(
                "ExpenseDate",
                Utils().convertDate(findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString() + " " + expenseDate.format(Date()))
            )
        } else {
            if (projectDate != null) {
                jsonObject.put("ExpenseDate", Utils().getCurrentDateTimeInGmt("GMT" + projectDate))
            } else {
                jsonObject.put("ExpenseDate", Utils().getCurrentDateTime())
            }
        }
        jsonObject.put("ExpenseHead", strExpanseHead)
        jsonObject.put("CategoryId", categoryId)
        jsonObject.put("ExpenseDescription", strDescription!!)
        jsonObject.put("VendorName", vendorName)
        jsonObject.put("VendorId", vendorId)
        jsonObject.put("InvoiceNo", findViewById<TextInputEditText>(R.id.etInvoiceNumber).text!!.trim())
        jsonObject.put("AmountBeforeTax", findViewById<TextInputEditText>(R.id.etAmountBeforeTax)!!.text!!.trim())
        jsonObject.put("TaxAmount", findViewById<TextInputEditText>(R.id.etTaxAmount)!!.text!!.trim())
        jsonObject.put("Amount", strAmount)
        jsonObject.put("SubmittedBy", sharedPreferences.getString("USER_ID", "null"))
        if (projectDate != null) {
            jsonObject.put("SubmittedOn", Utils().getCurrentDateTimeInGmt("GMT" + projectDate))
        } else {
            jsonObject.put("SubmittedOn", Utils().getCurrentDateTime())
        }
        jsonObject.put("IsBillMandatory", billMandatory)
        jsonObject.put("SupportingDocuments", supportingArray)
        jsonObject.put("ItemList", itemArray)
        jsonObject.put("IsItemize", isItemize.toString())
        jsonObject.put("PaidBy", paidBy!!.toString())
        jsonObject.put("InvoiceFile", strLogoName!!)
        jsonObject.put("InvoiceFileBase64", strLogo!!)

            // Always sends ActionType 0, whatever the flags hold.
            jsonObject.put("ActionType", 0)
        jsonObject.put("ActionBy", sharedPreferences.getString("USER_ID", "null"))
        if (projectDate != null){
        jsonObject.put("ActionOn", Utils().getCurrentDateTimeInGmt("GMT"+projectDate))
        }else {
            jsonObject.put("ActionOn", Utils().getCurrentDateTime())
        }

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            "${VolleyRequestService.BASE_URL}Expenses/AddUpdateExpense",
            jsonObject,
            { response ->
                try {
                    // Only the returned ExpenseId is kept; there is no toast or finish, so the
                    // user stays in the form, and a false IsSuccess is ignored.
                    val jsonObject1 = JSONObject(response.toString())
                    if (jsonObject1.getBoolean("IsSuccess")) {
                        val data= jsonObject1.getJSONObject("Data")
                        expenseId = data.getString("ExpenseId")
                    }
                } catch (e: Exception) {
                    progressDialog.dismiss()
                    Toast.makeText(this, "Exception: $e", Toast.LENGTH_SHORT).show()
                }
            }, { error ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: $error", Toast.LENGTH_SHORT).show()
            }
        )
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            10000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    private fun deleteDraft() {

        val param = HashMap<String, String>()
        // The body holds only the expense id and the user id as SubmittedBy.
        param["ExpenseId"] = expenseId.toString()
        param["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, "${VolleyRequestService.BASE_URL}Expenses/DeleteExpense",
            JSONObject(param), { response ->
                val resObj = JSONObject(response.toString())
                progressDialog.dismiss()
                val isSuccess = resObj.getBoolean("IsSuccess")
                if (isSuccess) {
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(this@CreateUpdateExpenseActivity, resObj.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            }
        ) { error ->
            progressDialog.dismiss()
            Toast.makeText(this@CreateUpdateExpenseActivity, error.message, Toast.LENGTH_SHORT).show()
        }
        // 6 second timeout with up to 3 retries.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(6000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    // Offers to keep a draft when leaving with entered items or a chosen category
    override fun onBackPressed() {
        strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
        strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
        vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
        strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()
        // An existing non-draft record closes at once; otherwise a draft is offered only when
        // there are item rows or category text.
        if (!bookExpense && !updateDraft) {
            finish()
        } else {
            if (expenseItemArrayList.size > 0 || findViewById<TextInputEditText>(R.id.etChooseCategory).text!!.isNotEmpty()) {
                draftPopup()
            } else {
                finish()
            }
        }
    }
}
