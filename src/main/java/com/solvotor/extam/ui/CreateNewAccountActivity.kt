/*
 * Collects a company name, email and contact person, checks them, and posts a request to the
 * server to create a company account. onCreate reads the logged-in user from the intent and fills
 * countryId and country by matching that user's dialling code against a bundled country list. It
 * then registers this activity as the button's click listener. onClick checks the fields in order
 * and, only when all of them pass, shows the progress dialog and calls createCompany, which builds
 * the JSON body and queues a Volley POST. On success the returned AccountId goes with the user to
 * SuccessActivity, and this screen closes.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.CountryNumbers
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_create_new_account.*
import org.json.JSONObject
import java.util.TimeZone
import kotlin.system.exitProcess

class CreateNewAccountActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "CreateNewAccountActivity"
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private var loginUser: LoginUser? = null
    private var countryNumbersList: CountryNumbers? = null
    /**
     * countryId stays 0 and country stays empty when no list entry matches the dialling code, and
     * both are sent unchanged in the request body.
     */
    private var countryId: Int = 0
    private var country: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_new_account)

        toolbar.title = getString(R.string.create_company)
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // exitProcess(0) ends the whole app process rather than finishing only this activity.
            exitProcess(0)
        }
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        if (intent != null) {
            loginUser = intent.getParcelableExtra("loginUser")
        }

        // Find the country matching the user's dialling code (without "+")
        val countryJson = Utils().assetsJsonFile("country.json", this)
        countryNumbersList = Gson().fromJson(countryJson, CountryNumbers::class.java)
        // The "+" is stripped before comparing, so a user code of "+44" matches an entry whose
        // countryCode is "44". indexOfFirst returns -1 when nothing matches, which the check below
        // skips.
        val index = countryNumbersList!!.sheet1.indexOfFirst {
            it.countryCode == loginUser!!.loginUserData!!.countryCode!!.replace("+", "")
        }
        if (index >= 0) {
            countryId = countryNumbersList!!.sheet1[index].countryId!!.toInt()
            country = countryNumbersList!!.sheet1[index].countryName!!
        }
        btnCreateCompany.setOnClickListener(this)

    }


    override fun onClick(v: View?) {
        // Only btnCreateCompany is registered with this listener, so any other id falls through
        // the when and does nothing.
        when (v!!.id) {
            R.id.btnCreateCompany -> {
                if (etCompanyName.text!!.trim().isEmpty()) {
                    Toast.makeText(applicationContext, "Please enter company name", Toast.LENGTH_SHORT).show()
                    etCompanyName.requestFocus()
                } else if (etAccountEmail.text!!.trim().isEmpty()) {
                    Toast.makeText(applicationContext, "Please enter email", Toast.LENGTH_SHORT).show()
                    etAccountEmail.requestFocus()
                } else if (!etAccountEmail.text!!.trim().contains("@")) {
                    Toast.makeText(applicationContext, "Please enter valid email", Toast.LENGTH_SHORT).show()
                    etAccountEmail.requestFocus()
                } else if (!etAccountEmail.text!!.trim().contains(".")) {
                    Toast.makeText(applicationContext, "Please enter valid email", Toast.LENGTH_SHORT).show()
                    etAccountEmail.requestFocus()
                } else if (etContactPerson.text!!.trim().isEmpty()) {
                    Toast.makeText(applicationContext, "Please enter contact person", Toast.LENGTH_SHORT).show()
                    etContactPerson.requestFocus()
                } else {
                    // The dialog is shown before the request is built. The success branch, the
                    // failure branch and the error listener in createCompany each dismiss it.
                    progressDialog.show()
                    createCompany()
                }
            }
        }
    }

    private fun createCompany() {
        val jsonObject = JSONObject()
        // USER_ID comes from the "USER_DATA" preferences and defaults to "0" when absent. The same
        // value is sent at the top level and inside the nested User object.
        jsonObject.put("UserId", sharedPreferences.getString("USER_ID", "0").toString())
        jsonObject.put("AccountName", etCompanyName.text!!.trim().toString())

        val joUser = JSONObject()
        joUser.put("UserId", sharedPreferences.getString("USER_ID", "0").toString())
        joUser.put("Name", etContactPerson.text!!.trim().toString())
        joUser.put("Email", etAccountEmail.text!!.trim().toString())

        jsonObject.put("User", joUser)

        jsonObject.put("CountryId", countryId.toString())
        jsonObject.put("TimeZoneName", TimeZone.getDefault().id)
        jsonObject.put("Status", "1")
        jsonObject.put("AddressRaw", "")
        jsonObject.put("Address", "")
        jsonObject.put("City", "")
        jsonObject.put("State", "")
        jsonObject.put("Zipcode", "")
        jsonObject.put("Country", country)
        jsonObject.put("Latitude", "")
        jsonObject.put("Longitude", "")
        jsonObject.put("UTC", Utils().getUtc())
        jsonObject.put("GMT", Utils().getGmt())
        jsonObject.put("BaseUTCOffsetSec", Utils().getUtcOffsetSec())
        jsonObject.put("BaseGMTOffsetSec", Utils().getGmtOffsetSec())
        Log.e(TAG, jsonObject.toString())
        val req = "${VolleyRequestService.BASE_URL}accounts/CreateAccountFromApp"
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            req,
            jsonObject,
            Response.Listener { response ->
                Log.e(TAG, response.toString())
                // The response is re-parsed from its string form before IsSuccess, Message and
                // Data are read.
                val joResponse = JSONObject(response.toString())
                if (joResponse.getBoolean("IsSuccess")) {
                    Toast.makeText(this, joResponse.getString("Message"), Toast.LENGTH_SHORT).show()
                    progressDialog.dismiss()
                    val joData = joResponse.getJSONObject("Data")
                    val accountId = joData.getString("AccountId")
                    // SuccessActivity receives the same loginUser plus the server's AccountId as a
                    // String. finish() then removes this screen from the back stack.
                    val intent = Intent(this, SuccessActivity::class.java)
                    intent.putExtra("loginUser", loginUser)
                    intent.putExtra("AccountId", accountId)
                    startActivity(intent)
                    finish()
                } else {
                    // When IsSuccess is false, the server's Message is shown and the form stays
                    // filled in, so the user can edit it and tap again.
                    progressDialog.dismiss()
                    Toast.makeText(this, joResponse.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener {
                // A network or HTTP error is only logged, and the dialog is closed without showing
                // the user a message.
                Log.e(TAG, it.toString())
                progressDialog.dismiss()
            })
        // A 6000 ms timeout with no retries, so the company is created at most once per tap.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(3 * 2000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The request goes onto the shared VolleySingleton queue, and Volley delivers both
        // listeners on the main thread, so they can touch views and dialogs directly.
        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest)
    }
}
