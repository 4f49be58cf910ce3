package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.SharedPreferences
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private var entryId = 0

    private fun deleteDraftPopup() {
        val alertDialog = MaterialAlertDialogBuilder(this)
        alertDialog.setTitle(R.string.delete_draft)
        alertDialog.setMessage(R.string.delete_draft_message)
        // The dialog can only be closed through Yes or No.
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton(R.string.yes) { dialog, _ ->
            dialog.dismiss()
            val utils = Utils()
            // The delete request is only sent when a network is available; otherwise the user gets
            // a toast.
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

    private fun deleteDraft() {
        val url = "${VolleyRequestService.BASE_URL}CreditEntries/DeleteCreditEntry"
        val headers: MutableMap<String, String> = HashMap()
        headers["CreditEntryId"] = entryId.toString()
        headers["AccountId"] = MainActivity.mainAccountId.toString()
        headers["SubmittedBy"] =
            sharedPreferences.getString("USER_ID", "0").toString()
        // The ids travel as a JSON body built from the same map, with every value sent as a
        // string, so entryId 42 becomes "42".
        val jsonObject = JSONObject(headers as Map<String, String>)
        val jsonObjectRequest =
            JsonObjectRequest(Request.Method.POST, url, jsonObject, Response.Listener { response ->
                val jsonResponse = JSONObject(response.toString())
                progressDialog.dismiss()
                // The screen closes only when the server reports IsSuccess true; otherwise its
                // Message is shown and the user stays on the draft.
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
        // Volley waits 6000 ms per attempt and retries up to 3 more times after the first, scaling
        // the timeout by the default backoff multiplier each time, so one delete can take several
        // attempts.
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(6000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }
}
