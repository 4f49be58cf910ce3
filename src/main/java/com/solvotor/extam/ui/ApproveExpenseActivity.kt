/*
 * Shows one expense for review, fetched by the id passed in the starting Intent, and lets the user
 * approve, send back for review or deny it. onCreate starts the detail request, and onResume
 * rebuilds the category and vendor picker dialogs, each of which loads its own list. The detail
 * response fills the form, loads the bank spinner when needed, and sets up the item and
 * supporting-document lists. Picker clicks and the bank spinner update the shared fields
 * (categoryId, vendorId, bankId and the names), and approveExpense posts those fields with the
 * chosen action code, then closes the screen. All requests share one progress dialog, which each
 * response or error dismisses.
 */
package com.solvotor.extam.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseItemListAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.SpinnerList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.fragment.ItemHistoryDialogFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_approve_expense.*

import org.json.JSONObject

/**
 * Covers the deprecated resources.getColor call used to colour the toolbar title.
 */
@Suppress("DEPRECATION")
class ApproveExpenseActivity: AppCompatActivity(), View.OnClickListener {
    private val TAG: String = "ApproveExpenseActivity"
    /**
     * Shared by both picker dialogs; after onResume these hold the vendor dialog's views, because
     * createVendorDialog runs second and overwrites them.
     */
    private var ivBack: ImageView? = null
    private var expenseId : String? = null
    private var tvHeader: TextView? = null
    private var amount: String? = null
    var categoryName: String? = null
    private var expenseDescription: String? = null
    private var vendorName: String? = null
    private var paidBy: String? = null
    private var displayPaidBy: String? = null
    private var name: String? = null
    private var accountId : String? = null
    private var accountName: String? = null
    private var projectId : String? = null
    private var projectName: String? = null
    /**
     * "0" stands for no bank chosen; the spinner listener, the server value and the approve check
     * all use this string.
     */
    private var bankId: String?  = "0"
    /**
     * Holds the expense's current action code from the server until a button replaces it with the
     * code that approveExpense sends.
     */
    private var actionType: String?  = "0"
    var categoryId: String? = null
    var vendorId: String? = null
    private var imageUrl: String? = null
    /**
     * Parsed bank list from getBanks; spinner rows are built from its entries, offset by one.
     */
    private var bankData: BankData? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    /**
     * Set when the user leaves to create a vendor, so that the next vendor list load reopens the
     * vendor picker and then clears the flag.
     */
    private var creatingVendor = false
    /**
     * The controller wraps this service and sends the category and vendor GET requests by relative
     * endpoint.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Row 0 is always the "Select Bank" placeholder with id "0", so a bank at list index i sits at
     * spinner position i + 1.
     */
    private val spinnerArrayList = ArrayList<SpinnerList>()
    private val expenseItemArrayList = ArrayList<ExpenseItemList>()
    /**
     * Copy of the Intent's expense id; approveExpense force-unwraps it, so the Intent must carry
     * "expenseId".
     */
    private var strExpenseId: String? = null
    /**
     * Both lists are cleared before each reload, so a rebuilt dialog does not duplicate rows.
     */
    private val categoriesArrayList = ArrayList<CategoriesAllDataModel>()
    private val vendorsArrayList = ArrayList<CategoriesAllDataModel>()
    private var categoriesAdapter: ListItemsAdapter? = null
    private var vendorsAdapter: ListItemsAdapter? = null
    /**
     * Created in onResume; the edit-text click handlers call show() on them, which works because
     * onResume runs before any click.
     */
    lateinit var categoryDialog : Dialog
    lateinit var vendorDialog : Dialog
    /**
     * Non-null only after the dialogs are built; the picker click handlers force-unwrap these.
     */
    private var etSearchCategory: EditText? = null
    private var etSearchVendor: EditText? = null
    private var recyclerViewCategories: RecyclerView? = null
    private var recyclerViewVendor: RecyclerView? = null
    /**
     * Filled from the detail response and shown in a five-column grid only when it has entries.
     */
    private val supportingDocumentsArrayList = ArrayList<SupportingDocumentsList>()
    private var supportingDocsAdapter: SupportingDocsAdapter? = null

    /**
     * Sets up the toolbar, starts the detail request and wires every listener; the dialogs and
     * their lists are built later, in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approve_expense)

        toolbar.title = "Approve Expenses"
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        // May be null if the Intent lacks the extra; it is then put into the request URL as the
        // text "null".
        expenseId = intent.getStringExtra("expenseId")

        // Source of USER_ID, which every request sends as the login user id.
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)

        strExpenseId = expenseId

        // Shown before the request is queued and dismissed in every branch of the detail response
        // and in its error listener.
        progressDialog.show()
        getExpenseDetails()

        // Volley delivers responses on the main thread after onCreate returns, so this listener is
        // in place before getBanks sets the spinner selection.
        spinnerBanks.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>, view: View?,
                position: Int, id: Long
            ) {
                // Position 0 is the placeholder and maps back to "0"; e.g. picking position 3
                // takes spinnerArrayList[3].id, the bank stored at list index 2.
                bankId = if (position == 0) {
                    "0"
                } else {
                    spinnerArrayList[position].id!!
                }
            }
            // Clearing the selection also counts as no bank, so approving then needs a new choice
            // when the bank is required.
            override fun onNothingSelected(parent: AdapterView<*>) {
                bankId = "0"
            }
        }

        // On API 26 and above the click only attaches a tooltip, which the platform shows on long
        // press or hover; older versions show a toast instead.
        tvItemsLastPrice.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                tvItemsLastPrice.tooltipText = "Last Price"
            } else {
                Toast.makeText(applicationContext, "Last Price", Toast.LENGTH_SHORT).show()
            }
        }

        // Clears the old search and passes an empty query to the filter before opening, so the
        // picker opens with a blank search box.
        etChooseCategory.setOnClickListener {
            etSearchCategory!!.text.clear()
            categoriesAdapter?.filter?.filter("")
            categoryDialog.show()
        }

        // Same reset as the category picker; the vendor adapter is null until getVendors has
        // loaded, so the safe calls skip filtering until then.
        etVendor.setOnClickListener {
            etSearchVendor!!.text.clear()
            vendorsAdapter?.filter?.filter("")
            vendorDialog.show()
        }

        // All four views share onClick, which picks the action by view id.
        btnApprove.setOnClickListener(this)
        btnReview.setOnClickListener(this)
        btnDeny.setOnClickListener(this)
        ivBill.setOnClickListener(this)
    }

    /**
     * Both picker dialogs are rebuilt and their lists refetched on every resume, which also picks
     * up a vendor created in CreateUpdateVendorActivity.
     */
    override fun onResume() {
        super.onResume()
        createCategoriesDialog()
        createVendorDialog()
    }

    /**
     * Every branch first checks connectivity and only shows a toast when offline; nothing is sent
     * in that case.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btnApprove -> {
                if (Utils().verifyAvailableNetwork(applicationContext)){
                    // Only paidBy "1" or "3" skips the bank check; any other value, including "2",
                    // the value that shows the bank spinner, needs bankId other than "0".
                    if (paidBy == "1" || paidBy == "3") {
                        actionType = "2"
                        approveExpense()
                    } else {
                        if (bankId != "0") {
                            actionType = "2"
                            approveExpense()
                        } else {
                            Toast.makeText(applicationContext, "Please select bank", Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btnReview -> {
                if (Utils().verifyAvailableNetwork(applicationContext)){
                    // Review needs a non-empty remark; the remark text is sent as is, so a remark
                    // of only spaces passes this check.
                    if (etRemarks.text.toString().isNotEmpty()) {
                        actionType = "3"
                        approveExpense()
                    } else {
                        Toast.makeText(applicationContext, "Please add remark before review", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
            R.id.btnDeny -> {
                if (Utils().verifyAvailableNetwork(applicationContext)){
                    // Deny follows the same rule as review: a non-empty remark is required before
                    // action code "5" is sent.
                    if (etRemarks.text.toString().isNotEmpty()) {
                        actionType = "5"
                        approveExpense()
                    } else {
                        Toast.makeText(applicationContext, "Please add remark before reject", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
            // imageUrl is only set when the response has an invoice, and ivBill is hidden
            // otherwise, so this click always has a URL to pass.
            R.id.ivBill -> {
                if (Utils().verifyAvailableNetwork(applicationContext)){
                    val intent = Intent(applicationContext, BillsActivity::class.java)
                    intent.putExtra("image", imageUrl)
                    // Needed because the Intent is started from the application context rather
                    // than from the activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else {
                    Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Loads the expense with its items, actions and supporting documents, fills every field, and
     * decides which controls are visible from paidBy and actionType.
     */
    private fun getExpenseDetails(){
        // Builds the full URL by hand, because this request goes straight to the Volley queue and
        // not through apiController.
        val url = "${VolleyRequestService.BASE_URL}Expenses/GetExpense/" +
                "?expenseId=" + expenseId +
                "&loginUserId=" + sharedPreferences.getString("USER_ID", "null") +
                "&isWithExpenseItems=true&isWithActions=true&isWithSupportingDocuments=true"
        // The body is parsed as JSON inside the listener; a body that is not JSON makes JSONObject
        // throw here.
        val jsonObjectRequest = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->
                val jsonResponse = JSONObject(response)
                // A missing Data, User, Account, Project, Vendor or Category object makes
                // getJSONObject throw, so the whole object must be present for the form to fill.
                if (jsonResponse.getBoolean("IsSuccess")) {
                    val dataObject = jsonResponse.getJSONObject("Data")
                    val userObject = dataObject.getJSONObject("User")
                    val accountObject = dataObject.getJSONObject("Account")
                    val projectObject = dataObject.getJSONObject("Project")
                    val vendorObject = dataObject.getJSONObject("Vendor")
                    val categoryObject = dataObject.getJSONObject("Category")
                    categoryName = categoryObject.getString("CategoryName")
                    categoryId = categoryObject.getString("CategoryId")
                    amount = dataObject.getString("Amount")
                    expenseDescription = dataObject.getString("ExpenseDescription")
                    vendorName = vendorObject.getString("VendorName")
                    vendorId = vendorObject.getString("VendorId")
                    // The server's bank id becomes the default choice; getBanks uses it to
                    // preselect the matching spinner row.
                    bankId = dataObject.getString("BankId")
                    displayPaidBy = dataObject.getString("DisplayPaidBy")
                    // The loaded action code decides below whether the action buttons are still
                    // offered.
                    actionType = dataObject.getString("ActionType")
                    paidBy = dataObject.getString("PaidBy")
                    name = userObject.getString("Name")
                    accountId = accountObject.getString("AccountId")
                    accountName = accountObject.getString("AccountName")
                    projectId = projectObject.getString("ProjectId")
                    projectName = projectObject.getString("Name")
                    etProject.text = Editable.Factory.getInstance().newEditable("$projectName, $accountName")
                    etChooseCategory.text = Editable.Factory.getInstance().newEditable(categoryName)
                    // Rounds half up to MainActivity.decimalDigit places after the currency
                    // symbol; e.g. amount "12.345" with 2 digits shows 12.35, and "12.3" shows
                    // 12.30.
                    etAmount.text = Editable.Factory.getInstance().newEditable(MainActivity.currencySymbol + BigDecimal(amount).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP))
                    etDate.text = Editable.Factory.getInstance().newEditable(Utils().getDate(dataObject.getString("ExpenseDate")))
                    etDescription.text = Editable.Factory.getInstance().newEditable(expenseDescription)
                    etVendor.text = Editable.Factory.getInstance().newEditable(vendorName)
                    // paidBy "2" shows the bank controls and loads the account's banks; without a
                    // connection the progress dialog is dismissed here, since no request will
                    // dismiss it.
                    if (paidBy == "2") {
                        etPaidBy.text = Editable.Factory.getInstance().newEditable(displayPaidBy)
                        etBanks.visibility = View.VISIBLE
                        spinnerBanks.visibility = View.VISIBLE
                        if (Utils().verifyAvailableNetwork(applicationContext)) {
                            progressDialog.show()
                            getBanks()
                        } else {
                            progressDialog.dismiss()
                            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                        }
                    } else if (paidBy == "3") {
                        etPaidBy.text = Editable.Factory.getInstance().newEditable(displayPaidBy)
                        etBanks.visibility = View.GONE
                        spinnerBanks.visibility = View.GONE
                    } else {
                        etPaidBy.text = Editable.Factory.getInstance().newEditable(name)
                        etBanks.visibility = View.GONE
                        spinnerBanks.visibility = View.GONE
                    }
                    // Codes "5" and "2" are the ones the deny and approve buttons send; an expense
                    // already in either state gets a read-only view with buttons, bank controls
                    // and remarks hidden.
                    if (actionType == "5" || actionType == "2") {
                        layout.visibility = View.GONE
                        btnApprove.visibility = View.GONE
                        btnReview.visibility = View.GONE
                        btnDeny.visibility = View.GONE
                        etBanks.visibility = View.GONE
                        spinnerBanks.visibility = View.GONE
                        etRemarks.visibility = View.GONE
                    } else {
                        layout.visibility = View.VISIBLE
                        btnApprove.visibility = View.VISIBLE
                        btnReview.visibility = View.VISIBLE
                        btnDeny.visibility = View.VISIBLE
                    }
                    // org.json's getString turns a JSON null into the text "null", so this
                    // comparison is what detects an expense with no invoice.
                    if (dataObject.getString("InvoiceFileUrl") == "null") {
                        view.visibility = View.GONE
                        ivBill.visibility = View.GONE
                    } else {
                        imageUrl = dataObject.getString("InvoiceFileUrl")
                        view.visibility = View.VISIBLE
                        ivBill.visibility = View.VISIBLE
                        Glide.with(applicationContext).load(dataObject.getString("InvoiceFileUrl")).into(ivBill)
                    }
                    /* Expense Item details */
                    if (!dataObject.isNull("ItemList")) {
                        val jsonArrayItems = dataObject.getJSONArray("ItemList")
                        for (i in 0 until jsonArrayItems.length()) {
                            val jsonObject = jsonArrayItems.getJSONObject(i)
                            expenseItemArrayList.add(ExpenseItemList(
                                itemName = jsonObject.getString("ItemName"),
                                itemLastPrice = jsonObject.getString("LastRate").toDouble(),
                                itemQuantity = jsonObject.getString("Quantity").toDouble(),
                                itemPrice = jsonObject.getString("Rate").toDouble(),
                                itemAmount = jsonObject.getString("Amount").toDouble(),
                                itemSubAmount = jsonObject.getString("SubAmount").toDouble(),
                                itemTaxPercent = jsonObject.getString("TaxPercent").toDouble(),
                                itemTaxAmount = jsonObject.getString("TaxAmount").toDouble(),
                                itemRemarks = jsonObject.getString("Remarks")
                            ))
                        }
                    }
                    // The adapter is built even when ItemList is null, so the items section is
                    // shown with an empty list in that case.
                    recyclerViewItems.layoutManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)
                    val adapter = ExpenseItemListAdapter(applicationContext, expenseItemArrayList)
                    recyclerViewItems.adapter = adapter
                    // A tapped item opens its history dialog, which gets the account id and the
                    // tapped item as a parcelable.
                    adapter.setOnItemClick {
                        val itemHistoryDialogFragment = ItemHistoryDialogFragment()
                        val bundle = Bundle()
                        // toString on a null accountId passes the text "null".
                        bundle.putString("account_id", accountId.toString())
                        bundle.putParcelable("item_data", it)
                        itemHistoryDialogFragment.arguments = bundle
                        itemHistoryDialogFragment.show(supportFragmentManager, "history_dialog_fragment")

                    }
                    // Shown whenever the response succeeds; only the failure branch below hides
                    // the items section.
                    tvItems.visibility = View.VISIBLE
                    recyclerViewItems.visibility = View.VISIBLE
                    // Documents are read only when the key is non-null, and the layout is left as
                    // it is when it is null.
                    if (!dataObject.isNull("SupportingDocuments")) {
                        val jsonArraySupportingDocs = dataObject.getJSONArray("SupportingDocuments")
                        for (i in 0 until jsonArraySupportingDocs.length()) {
                            val jsonObject = jsonArraySupportingDocs.getJSONObject(i)
                            supportingDocumentsArrayList.add(SupportingDocumentsList(
                                jsonObject.getInt("SupportingDocumentId"),
                                jsonObject.getInt("ExpenseId"),
                                null,
                                jsonObject.getString("SupportingDocument"),
                                jsonObject.getString("SupportingDocumentUrl"),
                                jsonObject.getBoolean("IsDeleted"),
                                jsonObject.getString("CreatedDate"),
                                jsonObject.getString("CreatedBy")
                            ))
                        }
                        // The section is shown only when at least one document was parsed; an
                        // empty array hides it.
                        if (supportingDocumentsArrayList.size > 0){
                            layoutSupporting.visibility = View.VISIBLE
                            tvSupporting.visibility = View.VISIBLE
                            // Five thumbnails per row.
                            recyclerViewSupporting.layoutManager = GridLayoutManager(this, 5)
                            supportingDocsAdapter = SupportingDocsAdapter(this, supportingDocumentsArrayList, false)
                            recyclerViewSupporting.adapter = supportingDocsAdapter
                            // A tapped document opens BillsActivity with that document's URL, the
                            // same screen the invoice image opens.
                            supportingDocsAdapter!!.setOnItemClick {
                                val intent = Intent(this, BillsActivity::class.java)
                                intent.putExtra("image", it.supportingDocumentUrl)
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                            }
                        } else {
                            layoutSupporting.visibility = View.GONE
                            tvSupporting.visibility = View.GONE
                        }
                    }
                    // Dismissed only after all parsing is done; an exception above leaves the
                    // dialog showing.
                    progressDialog.dismiss()
                } else {
                    // A response with IsSuccess false leaves the form empty and hides the items
                    // section.
                    tvItems.visibility = View.GONE
                    recyclerViewItems.visibility = View.GONE
                    progressDialog.dismiss()
                }
            }, Response.ErrorListener {
                // Network errors and timeouts only dismiss the dialog; no message is shown.
                progressDialog.dismiss()
            })
        // 6000 ms timeout with zero retries, so a slow request fails once instead of being sent
        // again.
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        /* Adding request to request queue */
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Loads the account's banks into the spinner and preselects the bank the expense already has.
     */
    private fun getBanks() {
        spinnerArrayList.clear()
        // The placeholder is added first on every call, so the spinner always has at least this
        // row even when the request fails.
        spinnerArrayList.add(SpinnerList(0, "0", "Select Bank"))
        // Uses the account id set by the detail response, so it must only run after that response
        // is parsed.
        val url = "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=" + accountId
        val jsonObjectRequest = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->
                val jsonObject = JSONObject(response)
                val jsonArray = jsonObject.getJSONArray("Data")
                val isSuccess = jsonObject.getBoolean("IsSuccess")
                // getJSONArray runs before the IsSuccess check, so a response without a Data array
                // throws before either branch.
                if (isSuccess && jsonArray.length() > 0) {
                    // The whole response body is mapped onto BankData with Gson, which supplies
                    // the entries used for the spinner rows.
                    bankData = Gson().fromJson(response, BankData::class.java)
                    // Stays 0, the placeholder, when no bank matches the expense's bankId.
                    var position = 0
                    for (index in 0 until bankData!!.bankDataArrayList.size) {
                        // e.g. with banks at indexes 0, 1 and 2 and the expense's bank at index 2,
                        // position becomes 3, matching its row after the placeholder.
                        if (bankId == bankData!!.bankDataArrayList[index].bankId) {
                            position = index + 1
                        }
                        // Each row shows the bank name followed by its account number in brackets;
                        // its id is the bank's id as text.
                        spinnerArrayList.add(SpinnerList(index + 1, bankData!!.bankDataArrayList[index].bankId.toString(), bankData!!.bankDataArrayList[index].bankName + " (" + bankData!!.bankDataArrayList[index].accountNo + ")"))
                    }
                    val dataAdapter = ArrayAdapter(applicationContext, R.layout.spinner_layout, spinnerArrayList)
                    dataAdapter.setDropDownViewResource(R.layout.spinner_layout)
                    spinnerBanks.adapter = dataAdapter
                    // Setting the selection triggers the spinner listener, which writes the
                    // selected row's id back into bankId.
                    spinnerBanks.setSelection(position)
                    progressDialog.dismiss()
                } else {
                    // With no banks the spinner holds only the placeholder, so bankId stays "0"
                    // and approve asks the user to select a bank.
                    val dataAdapter = ArrayAdapter(applicationContext, R.layout.spinner_layout, spinnerArrayList)
                    dataAdapter.setDropDownViewResource(R.layout.spinner_layout)
                    spinnerBanks.adapter = dataAdapter
                    spinnerBanks.setSelection(0)
                    progressDialog.dismiss()
                }
            }, Response.ErrorListener {
                // On error the spinner keeps whatever adapter it had, or none on the first load.
                progressDialog.dismiss()
            })
        // Same single-attempt 6000 ms policy as the detail request.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        /* Adding request to request queue */
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Builds the full-screen category picker from the shared dialog layout, wires its search box
     * and back arrow, then loads the categories into it.
     */
    private fun createCategoriesDialog(){
        categoryDialog = Dialog(this)
        categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        categoryDialog.setContentView(R.layout.dialog_layout)
        // A transparent window background lets the layout's own background show, and MATCH_PARENT
        // makes the dialog fill the screen.
        categoryDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        categoryDialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // These fields are overwritten when createVendorDialog runs, so the listeners below
        // capture the views while they still point at this dialog.
        ivBack = categoryDialog.findViewById(R.id.ivBack)
        tvHeader = categoryDialog.findViewById(R.id.tvHeader)
        etSearchCategory = categoryDialog.findViewById(R.id.etSearch)
        tvHeader!!.text = getString(R.string.categories)
        recyclerViewCategories = categoryDialog.findViewById(R.id.recyclerView)

        ivBack!!.setOnClickListener { categoryDialog.dismiss() }

        // Filtering starts only once getCategories has created the adapter; typing before the list
        // has loaded does nothing.
        etSearchCategory!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (categoriesAdapter != null) {
                    // Both branches call the filter; an empty box passes an empty query.
                    if (s!!.isNotEmpty()) {
                        categoriesAdapter!!.filter.filter(s.toString())
                    } else {
                        categoriesAdapter!!.filter.filter("")
                    }
                }
            }
        })
        // Loads the category list into this dialog's RecyclerView; the list and adapter are
        // rebuilt on each resume.
        getCategories()
    }

    /**
     * Both dialogs look up the same view ids in the same layout, which this lint check would
     * otherwise flag.
     */
    @SuppressLint("CutPasteId")
    private fun createVendorDialog(){
        vendorDialog = Dialog(this)
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        vendorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        vendorDialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        ivBack = vendorDialog.findViewById(R.id.ivBack)
        tvHeader = vendorDialog.findViewById(R.id.tvHeader)
        etSearchVendor = vendorDialog.findViewById(R.id.etSearch)
        // The create icon is shown only in the vendor picker; the category picker leaves it as the
        // layout defines it.
        val ivCreate = vendorDialog.findViewById<ImageView>(R.id.ivCreate)
        ivCreate.visibility = View.VISIBLE
        tvHeader!!.text = getString(R.string.vendors)
        recyclerViewVendor = vendorDialog.findViewById(R.id.recyclerView)

        ivBack!!.setOnClickListener { vendorDialog.dismiss() }
        // Dismisses the picker and opens vendor creation for this expense's account and project;
        // creatingVendor makes the picker reopen after the vendor list reloads on return.
        ivCreate.setOnClickListener {
            if (Utils().verifyAvailableNetwork(this)) {
                creatingVendor = true
                vendorDialog.dismiss()
                val intent = Intent(this, CreateUpdateVendorActivity::class.java)
                intent.putExtra("accountId", accountId)
                intent.putExtra("projectId", projectId)
                startActivity(intent)
            } else {
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

        // Same filtering rule as the category search, using the vendor adapter once getVendors has
        // built it.
        etSearchVendor!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (vendorsAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        vendorsAdapter!!.filter.filter(s.toString())
                    } else {
                        vendorsAdapter!!.filter.filter("")
                    }
                }
            }
        })
        // Reloads vendors each time the dialog is rebuilt, so a vendor created elsewhere appears
        // on return.
        getVendors()
    }

    /**
     * Fetches active categories for the main account and builds the category picker's adapter; the
     * result only updates the form when a row is tapped.
     */
    private fun getCategories(){
        // Shows the shared progress dialog again; the callback dismisses it whether or not the
        // response succeeded.
        progressDialog.show()
        val endPoint = "Categories/GetActiveCategories/" +
                "?loginUserId=" + sharedPreferences.getString("USER_ID", "0") +
                "&accountId=" + MainActivity.mainAccountId
        // Cleared before the request, so the list is empty until the new response arrives.
        categoriesArrayList.clear()
        // The callback gets a parsed JSONObject, or null when the request fails; null skips
        // straight to dismissing the dialog.
        apiController.get(endPoint, applicationContext) { response ->
            if (response != null) {
                // Only fills the list if the dialog's RecyclerView was found.
                if (recyclerViewCategories != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val jsonArray = response.getJSONArray("Data")
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            // The first argument is the row index starting at 0; the CategoryId
                            // must be an integer string or parseInt throws.
                            categoriesArrayList.add(CategoriesAllDataModel(
                                i,
                                Integer.parseInt(jsonObject.getString("CategoryId")),
                                jsonObject.getString("CategoryName"),
                                jsonObject.getString("ColorCode"),
                                jsonObject.getString("Icon")
                            ))
                        }
                        // The adapter is replaced on each load, so the filter in the search
                        // watcher always works on the latest list.
                        recyclerViewCategories!!.layoutManager = LinearLayoutManager(applicationContext)
                        categoriesAdapter = ListItemsAdapter(applicationContext, categoriesArrayList, "Categories")
                        recyclerViewCategories!!.adapter = categoriesAdapter
                        // A tap writes both the shown name and the id that approveExpense sends,
                        // then closes the picker.
                        categoriesAdapter!!.setOnItemClick {
                            etChooseCategory.text = Editable.Factory.getInstance().newEditable(it.name)
                            categoryName = it.name
                            categoryId = it.id.toString()
                            categoryDialog.dismiss()
                        }
                    }
                }
            }
            // Runs for every response, including null or unsuccessful ones.
            progressDialog.dismiss()
        }
    }

    /**
     * Fetches the main account's vendors, builds the vendor picker's adapter, refreshes the shown
     * vendor name, and reopens the picker after a vendor was created.
     */
    private fun getVendors(){
        val url = "Vendors/getVendors/" +
                "?accountId=" + MainActivity.mainAccountId +
                "&loginUserId=" + sharedPreferences.getString("USER_ID", "null")
        // Cleared up front like the category list; this request does not show the progress dialog.
        vendorsArrayList.clear()
        apiController.get(url, applicationContext) { response ->
            if (response != null) {
                if (recyclerViewVendor != null) {
                    if (response.getBoolean("IsSuccess")) {
                        // The whole response is mapped onto VendorList with Gson to get the vendor
                        // entries.
                        val vendorList: VendorList = Gson().fromJson(response.toString(), VendorList::class.java)
                        // Sorted by name before empty names are removed, so the picker lists
                        // vendors alphabetically.
                        if (vendorList.vendorDataArrayList.size > 1) {
                            vendorList.vendorDataArrayList.sortBy { it.vendorName }
                        }
                        // Vendors with a null or empty name are dropped and never appear in the
                        // picker.
                        vendorList.vendorDataArrayList.removeAll { it.vendorName.isNullOrEmpty() }
                        if (vendorList.vendorDataArrayList.size > 0) {
                            // Pre-increment numbers rows from 1, unlike categories, which start at
                            // 0.
                            var count = 0
                            for (i in 0 until vendorList.vendorDataArrayList.size) {
                                vendorsArrayList.add(CategoriesAllDataModel(
                                    ++count,
                                    Integer.parseInt(vendorList.vendorDataArrayList[i].vendorId),
                                    vendorList.vendorDataArrayList[i].vendorName,
                                    imageUrl = vendorList.vendorDataArrayList[i].defaultPictureUrl
                                ))
                                // When the expense's vendor is in the list, its current name
                                // replaces the one from the detail response.
                                if (vendorList.vendorDataArrayList[i].vendorId == vendorId) {
                                    etVendor.text = Editable.Factory.getInstance().newEditable(vendorList.vendorDataArrayList[i].vendorName)
                                    vendorName = vendorList.vendorDataArrayList[i].vendorName
                                }
                            }
                        }
                        // Built even when every vendor was filtered out, leaving an empty picker.
                        recyclerViewVendor!!.layoutManager = LinearLayoutManager(applicationContext)
                        vendorsAdapter = ListItemsAdapter(applicationContext, vendorsArrayList, "Vendor")
                        recyclerViewVendor!!.adapter = vendorsAdapter
                        // A tap replaces both the shown vendor and the vendorId that
                        // approveExpense sends.
                        vendorsAdapter!!.setOnItemClick {
                            etVendor.text = Editable.Factory.getInstance().newEditable(it.name)
                            vendorName = it.name
                            vendorId = it.id.toString()
                            vendorDialog.dismiss()
                        }
                    }
                    // Reopens the picker only on the reload that follows a vendor creation; a
                    // failed or null response skips this, leaving the flag set.
                    if (creatingVendor) {
                        vendorDialog.show()
                        creatingVendor = false
                    }
                }
            }
        }
    }

    /**
     * Posts the chosen action with the current category, vendor, bank and remark, then closes the
     * screen whenever the server answers.
     */
    private fun approveExpense(){
        progressDialog.show()
        val url = "${VolleyRequestService.BASE_URL}Expenses/ActionOnExpense"
        val params = HashMap<String, String>()
        // The same user id fills both ActionBy and SubmittedBy, with "0" when none is stored.
        params["ActionBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        params["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        // Throws if the Intent carried no expense id.
        params["ExpenseId"] = strExpenseId!!
        // Set by the button just before this call: "2" for approve, "3" for review, "5" for deny.
        params["ActionType"] = actionType.toString()
        // "0" when no bank was chosen, which the approve check allows only for paidBy "1" or "3".
        params["BankId"] = bankId.toString()
        // The action and submit times are two separate calls, so they come from two reads of the
        // clock.
        params["ActionOn"] = Utils().getCurrentDateTime()
        params["SubmittedOn"] = Utils().getCurrentDateTime()
        params["Remarks"] = etRemarks.text.toString()
        params["ExpenseHead"] = categoryName.toString()
        params["CategoryId"] = categoryId.toString()
        params["VendorName"] = vendorName.toString()
        params["VendorId"] = vendorId.toString()

        // Every value is sent as a JSON string; a null category or vendor arrives as the text
        // "null" because of toString.
        val jsonObject = JSONObject(params)
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, jsonObject,
            { response ->
                val jsonResponse = JSONObject(response.toString())
                val isSuccess = jsonResponse.getBoolean("IsSuccess")
                // Both outcomes show the server's Message and finish, so a rejected action also
                // closes the screen.
                if (isSuccess) {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, jsonResponse.getString("Message"), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, jsonResponse.getString("Message"), Toast.LENGTH_SHORT).show()
                    finish()
                }
            },
            {
                // On a network error or timeout the screen stays open with its input, and the user
                // can press the button again.
                progressDialog.dismiss()
            }
        )
        // Single attempt with a 6000 ms timeout, so an action is not sent twice by automatic
        // retries.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }
}
