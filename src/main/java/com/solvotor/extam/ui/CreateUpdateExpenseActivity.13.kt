package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseItemList
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var progressDialog: Dialog

    lateinit var sharedPreferences: SharedPreferences

    private var expenseId: String? = null
    private var expenseItemArrayList = ArrayList<ExpenseItemList>()
    private var strDescription: String? = null
    var vendorName: String? = null
    private var strAmount: String? = null
    var strExpanseHead: String? = null
    var updateDraft = false
    var bookExpense = false

    private fun deleteDraft() {

        val param = HashMap<String, String>()
        param["ExpenseId"] = expenseId.toString()
        // Falls back to "0" when no USER_ID has been stored.
        param["SubmittedBy"] = sharedPreferences.getString("USER_ID", "0").toString()
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, "${VolleyRequestService.BASE_URL}Expenses/DeleteExpense",
            JSONObject(param as Map<*, *>), { response ->
                val resObj = JSONObject(response.toString())
                // The dialog is closed before the result is checked, so it goes away on both
                // success and failure.
                progressDialog.dismiss()
                val isSuccess = resObj.getBoolean("IsSuccess")
                if (isSuccess) {
                    // The screen closes only when the server confirms the delete; otherwise it
                    // stays open to show the server's message.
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
        // Timeout of 6000 ms with 3 retries and a backoff multiplier of 1.0, so every retry keeps
        // the same 6000 ms timeout; a dead server can take about 4 × 6 s = 24 s before the error
        // callback runs.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(6000, 3, 1.0f)
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }

    // Offers to keep a draft when leaving with entered items or a chosen category
    override fun onBackPressed() {
        // All four fields are read into the properties before deciding, so they are set even on
        // the paths that just finish.
        strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
        strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
        vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
        strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()
        // Outside booking and draft-update modes, back leaves without any prompt.
        if (!bookExpense && !updateDraft) {
            finish()
        } else {
            // Only saved items or a category trigger the prompt; text typed only in description,
            // vendor or amount does not.
            if (expenseItemArrayList.size > 0 || findViewById<TextInputEditText>(R.id.etChooseCategory).text!!.isNotEmpty()) {
                draftPopup()
            } else {
                finish()
            }
        }
    }
}
