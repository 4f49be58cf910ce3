package com.solvotor.extam.ui

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_create_update_expense.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {
    lateinit var sharedPreferences: SharedPreferences
    private var etSearchProject: EditText? = null
    lateinit var projectDialog: Dialog
    var projectId = 0
    var updateDraft = false
    private var imageDialog: Dialog? = null
    var strExpanseHead: String? = null
    private var strDescription: String? = null
    private var strAmount: String? = null
    private var expenseId: String? = null
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0
    private var itemPosi = 0
    private var billMandatory = false
    private var acknowledge = false
    private var accountId = 0
    var bookExpense = false
    private var projectsAdapter: ListItemsAdapter? = null
    private var etSearchVendor: EditText? = null
    lateinit var vendorDialog: Dialog
    var vendorName: String? = null
    private var vendorsAdapter: ListItemsAdapter? = null
    lateinit var categoryDialog: Dialog
    private var categoriesAdapter: ListItemsAdapter? = null
    private var etSearchCategory: EditText? = null
    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private var supportingDocsAdapter: SupportingDocsAdapter? = null
    private lateinit var progressDialog: Dialog
    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()
    private var supportingDocumentsArrayList: ArrayList<SupportingDocumentsList> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        setContentView(R.layout.activity_create_update_expense)

        if (intent != null) {
            expenseId = intent.getStringExtra("expense")
            // A missing "draft" extra counts as "0", so only an explicit "1" opens the screen as a
            // draft.
            val drafts = intent.getStringExtra("draft")?.toString() ?: "0"
            updateDraft = drafts == "1"
        }
        // An expenseId of "0" marks a new expense, and the title, button text and loading all
        // branch on that value.
        if (expenseId == null) {
            expenseId = "0"
        }

        accountId = MainActivity.mainAccountId.toInt()
        toolbar.title = "Create Expense"
        bookExpense = true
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
        toolbar.setNavigationOnClickListener {
            strExpanseHead = etChooseCategory.text.toString()
            strDescription = etDescription.text.toString()
            vendorName = etVendorName.text.toString()
            strAmount = etAmount.text.toString()
            // Only a screen that is neither booking nor updating closes at once. Otherwise the
            // draft popup is offered when items exist or a category was chosen.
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
        progressDialog.show()

        // These dialogs must be built before the click listeners below can run, because
        // projectDialog and categoryDialog are lateinit and showing them earlier would throw.
        itemListDialog()
        imageDialog()
        createProjectDialog()


        // A new expense hides the remarks and skips loading details. Drafts keep "Book Expense" as
        // the button text, while existing expenses show "Update Expense".
        if (bookExpense) {
            btnCreateExpense.text = "Book Expense"
            tvRemarks.visibility = View.GONE
        } else {
            progressDialog.show()
            if (updateDraft) {
                btnCreateExpense.text = "Book Expense"
            } else {
                btnCreateExpense.text = "Update Expense"
                // An existing non-draft expense also sets updateDraft, so the back arrow then
                // takes the draft check rather than finishing straight away.
                updateDraft = true
            }
            getExpenseDetails()
        }
        recyclerViewItems.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        expenseItemAdapter = ExpenseItemAdapter(this,expenseItemArrayList,"Expense")
        recyclerViewItems.adapter = expenseItemAdapter
        // The checks run in order: project first, then category, then whether the expense date is
        // allowed. Only the first failing one is reported.
        tvAddItem.setOnClickListener {
            if (projectId == 0)
                Toast.makeText(applicationContext, "Please select Project", Toast.LENGTH_SHORT).show()
            else
                if (strExpanseHead.isNullOrEmpty())
                    Toast.makeText(applicationContext, "Please select Category", Toast.LENGTH_SHORT).show()
                else
                    if (Utils().checkDate(etExpenseDate.text.toString())) {
                        // The category is re-read from the field right before the item popup
                        // opens, so the popup sees the current value.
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
            // A category can only be chosen after a project, since projectId 0 means none is
            // selected.
            if (projectId != 0) {
                // The search text and adapter filter are reset so the dialog always opens with the
                // full unfiltered list.
                etSearchCategory!!.text.clear()
                categoriesAdapter?.filter?.filter("")
                categoryDialog.show()
            } else {
                Toast.makeText(applicationContext, "Please select Project", Toast.LENGTH_SHORT).show()
            }
        }
        etVendorName.setOnClickListener {
            // Same reset as for categories: clear the search and show the whole vendor list.
            etSearchVendor!!.text.clear()
            vendorsAdapter?.filter?.filter("")
            vendorDialog.show()
        }
        etVendorName.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                etVendorName.error = null
            }
        }
        if (bookExpense)
            etExpenseDate.text = Editable.Factory.getInstance().newEditable(formatter.format(Date()))
        // The split of the dd-MM-yyyy text gives day, month and year. The month is reduced by one
        // because Calendar and DatePicker months start at 0, so "03" becomes 2.
        var date = formatter.format(Date()).split("-")
        uDay = date[0].toInt()
        uMonth = date[1].toInt() - 1
        uYear = date[2].toInt()
        etExpenseDate.setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)

            val datePicker = DatePickerDialog(this,DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val date1 = "${dayOfMonth}-${monthOfYear + 1}-$year"
                etExpenseDate.text = Editable.Factory.getInstance().newEditable(date1)
                uYear = year
                uMonth = monthOfYear
                uDay = dayOfMonth
            }, year, month, day)

            // Users other than the owner may only pick dates within the allowed transaction days
            if (MainActivity.ownerId != sharedPreferences.getString("USER_ID", "null")!!.toInt()) {
                val calendar1 = Calendar.getInstance()
                calendar1.add(Calendar.DAY_OF_YEAR, -HomeFragment.allowTransactionDays)
                datePicker.datePicker.minDate = calendar1.timeInMillis
            }
            // The upper bound is always the current moment, so future dates are never selectable.
            datePicker.datePicker.maxDate = System.currentTimeMillis()
            // This reopens the picker on the last chosen date instead of today, because uYear,
            // uMonth and uDay are updated in the listener.
            datePicker.updateDate(uYear, uMonth, uDay)


            datePicker.show()
        }
        cbBillMandatory.setOnCheckedChangeListener { buttonView, isChecked -> billMandatory = isChecked }
        cbPaymentAcknowledge.setOnCheckedChangeListener { buttonView, isChecked -> acknowledge = isChecked }


        // The same empty instance fills all five slots, so the supporting-docs grid starts with
        // five blank cells, one per column of the 5-span grid.
        val emptyDocument = SupportingDocumentsList(null, null, null, null, null, false, null, null)
        for (i in 0..4) {
            supportingDocumentsArrayList.add(emptyDocument)
        }
        recyclerViewSupporting.layoutManager = GridLayoutManager(this, 5)
        supportingDocsAdapter = SupportingDocsAdapter(this, supportingDocumentsArrayList, true)
        recyclerViewSupporting.adapter = supportingDocsAdapter

        etProject.setOnClickListener {
            // Same reset for the project list before showing it.
            etSearchProject!!.text.clear()
            projectsAdapter?.filter?.filter("")
            projectDialog.show()
        }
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

            // Total = before-tax + tax when both fields are filled, so 100 and 18 give "118.0",
            // because Double.toString keeps the decimal. With tax empty, the total equals the
            // before-tax value alone.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty() && etTaxAmount.text!!.trim().isNotEmpty()) {
                    etAmount.text = Editable.Factory.getInstance().newEditable(
                            (s.trim().toString().toDouble() + etTaxAmount.text!!.trim().toString().toDouble()).toString())
                } else {
                    // When this field is cleared the total keeps its last value, because nothing
                    // is written for empty text.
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

            // This mirrors the before-tax watcher. With the before-tax field empty, the total is
            // set to the tax amount alone.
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
        btnUploadBill.setOnClickListener(this)
        btnViewBill.setOnClickListener(this)
        layoutMe.setOnClickListener(this)
        layoutCompany.setOnClickListener(this)
        layoutCredit.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnCreateExpense.setOnClickListener(this)
    }
}
