package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseData
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class CreateUpdateExpenseActivity : AppCompatActivity(),
    View.OnClickListener {
    lateinit var sharedPreferences: SharedPreferences
    var vendorName: String? = null
    var vendorId = 0
    var categoryId = 0
    private var bankId:Int = 0
    private lateinit var progressDialog: Dialog
    private var accountId = 0
    private var paidBy: Int? = 0
    var projectId = 0
    private var isItemize = false
    private var acknowledge = false
    private var isDraft = false
    private var projectDate: String? = null
    private var billMandatory = false
    var updateDraft = false
    private var expenseId: String? =null
    var bookExpense = false
    var strExpanseHead: String? = null
    private var strDescription: String? = null
    private var strAmount: String? = null
    private var strLogoName: String? = null
    private var strLogo: String? = null
    private var expenseItemArrayList = ArrayList<ExpenseItemList>()
    private var supportingDocumentsArrayList = ArrayList<SupportingDocumentsList>()












    /**
     * Sends the expense to the server; for a booked expense paid by a vendor it then offers
     * to record a part payment.
     */
    private fun addBusinessExpense() {
        val expenseDate: SimpleDateFormat
        val itemArray = JSONArray()
        for (i in 0 until expenseItemArrayList.size) {
            val itemObject = JSONObject()
            itemObject.put("CategoryId", categoryId)
            // Every item carries the current expenseId. For an expense that has not yet been
            // saved, that value is null.
            itemObject.put("ExpenseItemId", expenseItemArrayList.get(i).itemExpenseId)
            itemObject.put("ExpenseId", expenseId)
            // itemName is forced with !!, so every item in the list must have a name.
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
            // An entry that holds Base64 data is sent as a new upload with only its name and data.
            // An entry with no data but with a URL is sent with its stored id and URL fields. An
            // entry with neither is left out of the request.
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
                supportingObject.put("IsDeleted", supportingDocumentsArrayList.get(i).expenseId)
                supportingObject.put("CreatedDate", supportingDocumentsArrayList.get(i).expenseId)
                supportingObject.put("CreatedBy", supportingDocumentsArrayList.get(i).expenseId)

                supportingArray.put(supportingObject)
            }
        }

        val jsonObject = JSONObject()
        jsonObject.put("ExpenseId", expenseId)
        jsonObject.put("IsSentForVendorApproval", acknowledge.toString())
        jsonObject.put("AccountId", accountId.toString())
        jsonObject.put("ProjectId", projectId.toString())
        // A missing USER_ID is sent as the literal text "null", not as a JSON null. SubmittedBy
        // and ActionBy use the same default.
        jsonObject.put("UserId", sharedPreferences.getString("USER_ID", "null"))
        /**
         * expense date format change
         */
        if (findViewById<TextInputLayout>(R.id.tilExpenseDate).visibility == View.VISIBLE) {
            // The field shows only a date, so the current clock time in "HH:mm" is appended before
            // conversion. The result is "<entered date> <hh:mm>", and this combined string is what
            // Utils().convertDate receives.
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
        // strDescription, paidBy, strLogoName and strLogo are forced with !!. All four must be set
        // before this is called, or it throws before any request is queued.
        jsonObject.put("ExpenseDescription", strDescription!!)
        jsonObject.put("VendorName", vendorName)
        jsonObject.put("VendorId", vendorId)
        jsonObject.put("InvoiceNo", findViewById<TextInputEditText>(R.id.etInvoiceNumber).text.toString())
        // The amount fields are trimmed here, but Amount itself comes from strAmount, not from a
        // view.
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

        // Order matters here. updateDraft is checked first, so updating a draft always sends
        // ActionType 1, whatever bookExpense or isDraft say. A non-booked expense sends 4 and is
        // the only case that includes BankId. Only a booked expense that is also a draft sends 0.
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
                    // The response is parsed into ExpenseData before IsSuccess is checked. The
                    // parsed model is only used when the part-payment choice is accepted.
                    var model = Gson().fromJson<ExpenseData>(response.toString(), ExpenseData::class.java)
                    val jsonObject1 = JSONObject(response.toString())
                    // On IsSuccess the screen closes or offers the payment prompt. On failure the
                    // server's Message is shown and the screen stays open for another attempt.
                    if (jsonObject1.getBoolean("IsSuccess")) {
                        if (jsonObject1.getJSONObject("Data") != null) {
                            progressDialog.dismiss()
                            Toast.makeText(this, jsonObject1.getString("Message"), Toast.LENGTH_SHORT)
                                .show()

                            // The prompt appears only for a booked expense whose paidBy is 3.
                            // Every other successful save just closes the screen.
                            if (paidBy != null && paidBy==3 && bookExpense) {
                                // setCancelable(false) forces a choice. Both buttons end by
                                // calling finish(), so the screen never stays open after a
                                // successful save.
                                MaterialAlertDialogBuilder(this)
                                    .setTitle("Vendor Payment")
                                    .setMessage("Want to update part payment for this transaction?")
                                    .setNegativeButton("No") { dialog, _ ->
                                        finish()
                                    }
                                    .setPositiveButton("Yes") { dialog, _ ->
                                        val intent =
                                            Intent(this, CreateUpdateVendorPaymentActivity::class.java)
                                        // The expense data returned by the server is passed on, so
                                        // the payment screen starts from the saved record and not
                                        // from this form.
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
        // The timeout is 10 seconds and the retry count is 0, so Volley never resends this POST on
        // a timeout. A resend could submit the same expense twice. On timeout the error listener
        // runs once instead.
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
                supportingObject.put("IsDeleted", supportingDocumentsArrayList.get(i).expenseId)
                supportingObject.put("CreatedDate", supportingDocumentsArrayList.get(i).expenseId)
                supportingObject.put("CreatedBy", supportingDocumentsArrayList.get(i).expenseId)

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
        // Here the invoice number is trimmed and forced with !!, whereas addBusinessExpense sends
        // the raw text.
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

            // ActionType is fixed at 0 here, whatever updateDraft, bookExpense or isDraft hold.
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
                    val jsonObject1 = JSONObject(response.toString())
                    // A failed save shows no message. Only a parse error or a network error
                    // reaches the user.
                    if (jsonObject1.getBoolean("IsSuccess")) {
                        val data= jsonObject1.getJSONObject("Data")
                        // The id returned by the server is kept in expenseId. Later payloads from
                        // this screen then send it as ExpenseId, both at the top level and on each
                        // item.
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
}
