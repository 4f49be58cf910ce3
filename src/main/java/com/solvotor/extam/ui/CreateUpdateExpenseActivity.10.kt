package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.SharedPreferences
import android.text.Editable
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = ""

    lateinit var sharedPreferences: SharedPreferences

    private var expenseId: String? = null

    var categoryId = 0
    private var bankId = 0
    private var paidBy: Int? = null
    var projectId = 0
    private var accountId = 0
    private lateinit var progressDialog: Dialog
    private var strLogoName: String? = null
    private var invoiceFileUrl: String? = null
    private var acknowledge = false
    private var projectDate: String? = null

    var actionSaveDraft: MenuItem? = null
    var bookExpense = false
    var updateDraft = false
    var strExpanseHead: String? = null

    private var billMandatory = false
    var vendorId = 0
    var vendorName: String? = null

    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()

    private var supportingDocsAdapter: SupportingDocsAdapter? = null
    private var supportingDocumentsArrayList: ArrayList<SupportingDocumentsList> = ArrayList()

    private var isItemize = false
    private var amountBeforeTax = 0.00
    private var taxAmount = 0.00
    private var itemTotal = 0.00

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
                        categoryId != 0 || !strExpanseHead.isNullOrEmpty() -> { // Category understandable
                            if (bookExpense || updateDraft) {
                                actionSaveDraft?.isVisible = true
                            }
                        }
                    }

                    // Book expense item list
                    if (!dataObject.isNull("ItemList")) {
                        val itemArray = dataObject.getJSONArray("ItemList")
                        val itemSize = itemArray.length()
                        for (i in 0 until itemSize) {
                            val eachItem = itemArray.getJSONObject(i)
                            expenseItemArrayList.add(
                                ExpenseItemList(
                                    expenseItemId = eachItem.getString("ExpenseItemId"),
                                    itemName = eachItem.getString("ItemName"),
                                    itemSubAmount = eachItem.getString("SubAmount").toDouble(),
                                    itemTaxPercentage = eachItem.getString("TaxPercent").toDouble(),
                                    itemTaxAmount = eachItem.getString("TaxAmount").toDouble(),
                                    itemAmount = eachItem.getString("Amount").toDouble(),
                                    itemQuantity = eachItem.getString("Quantity").toDouble(),
                                    itemRate = eachItem.getString("Rate").toDouble(),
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
                    projectId = projectObject.getString("ProjectId").toInt() // Project id
                    findViewById<TextInputEditText>(R.id.etProject).text = Editable.Factory.getInstance().newEditable(projectObject.getString("Name")) // project name
                    HomeFragment.allowTransactionDays = projectObject.getInt("AllowTransactionDays") // Allowed days
                    projectDate = dataObject.getString("ActionOn") // project action date

                    findViewById<TextInputEditText>(R.id.etChooseCategory).text = Editable.Factory.getInstance().newEditable(dataObject.getString("ExpenseHead")) // Expense head

                    if (!bookExpense) {
                        findViewById<TextInputEditText>(R.id.etExpenseDate).text = Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(dataObject.getString("ExpenseDate"))) // Expense date
                    }

                    findViewById<TextInputEditText>(R.id.etDescription).text = Editable.Factory.getInstance().newEditable(dataObject.getString("ExpenseDescription")) // Expense description

                    // vendor name
                    if (dataObject.getString("VendorName") == null || dataObject.getString("VendorName") == "0") {
                        findViewById<TextInputEditText>(R.id.etVendorName).text!!.clear()
                    } else {
                        findViewById<TextInputEditText>(R.id.etVendorName).text = Editable.Factory.getInstance().newEditable(dataObject.getString("VendorName"))
                    }

                    findViewById<CheckBox>(R.id.cbBillMandatory).setChecked(dataObject.getBoolean("IsBillMandatory")) // Is bill mandatory
                    billMandatory = dataObject.getBoolean("IsBillMandatory") // Is bill mandatory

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
                        for (i in 0 until fileArray.length()) {
                            val fileObject = fileArray.getJSONObject(i)
                            supportingDocumentsArrayList[i] =
                                SupportingDocumentsList(
                                    supportingDocumentId = fileObject.getInt("SupportingDocumentId"),
                                    expenseId = fileObject.getInt("ExpenseId"),
                                    isNew = null,
                                    supportingDocumentFileName = fileObject.getString("SupportingDocument"),
                                    supportingDocumentFileUrl = fileObject.getString("SupportingDocumentUrl"),
                                    isDeleted = fileObject.getBoolean("IsDeleted"),
                                    createdDate = fileObject.getString("CreatedDate"),
                                    createdBy = fileObject.getString("CreatedBy"),
                                )
                        }

                        findViewById<RecyclerView>(R.id.recyclerViewSupporting).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.recyclerViewSupporting).layoutManager = GridLayoutManager(this, 5)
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
            1f // no backoff multiplier
        )

        VolleySingleton.getInstance(applicationContext).addToRequestQueue(stringRequest)


    }
}
