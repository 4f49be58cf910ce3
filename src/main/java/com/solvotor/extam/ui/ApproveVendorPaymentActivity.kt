/*
 * Shows one vendor payment fetched by id from the server and lets the user approve it, send it for
 * review or deny it, optionally changing the vendor first. onCreate reads the id from the intent,
 * shows the progress dialog and starts the details GET. That response fills the read-only fields,
 * hides the action buttons once the payment is settled, and loads the voucher image. onResume
 * rebuilds a full-screen vendor picker and refetches the vendor list, so vendorId comes either
 * from the details response or from a later pick. A button click sets actionType and posts it with
 * the remarks and current vendorId, then closes the screen when the server answers.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode

import org.json.JSONObject

class ApproveVendorPaymentActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = "ApproveVendorPaymentActivity"
    /**
     * Parsed from the "vendorPaymentId" intent extra; used both in the details URL and in the
     * action POST body.
     */
    private var vendorPaymentId = 0
    private var amount:String?=null
    private var accountName:String?=null
    private var accountId:String?=null
    private var projectName:String?=null
    private var projectId:String?=null
    private var remarks:String?=null
    private var paidBy:String?=null
    private var imageUrl:String?=null
    private var name:String?=null
    private var vendorsAdapter: ListItemsAdapter? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    private lateinit var ivBack: ImageView
    private lateinit var tvHeader: TextView
    private lateinit var etSearchVendor: EditText
    private lateinit var recyclerViewVendor:RecyclerView
    lateinit var vendorDialog: Dialog
    /**
     * Set when the user leaves to create a vendor; the next getVendors result reopens the picker
     * and clears the flag.
     */
    private var creatingVendor = false
    private val service = VolleyRequestService()
    private val ApiController = VolleyController(service)
    /**
     * Defaults to "0" and is replaced by the BankId text from the details response.
     */
    private var bankId:String?="0"
    /**
     * Starts null, is set from the details response, and is replaced when a vendor is picked in
     * the dialog; its string form, which is "null" if it was never set, is sent as VendorId.
     */
    var vendorId: String? = null
    var vendorName: String? = null
    /**
     * After loading, this holds the payment's ActionType from the server; a button press then
     * replaces it with that button's code: "2" approve, "3" review, "5" deny.
     */
    private var actionType:String?="0"
    /**
     * The same list instance is handed to each new ListItemsAdapter, so clearing it in getVendors
     * empties what the adapter holds.
     */
    private val vendorsArrayList = ArrayList<CategoriesAllDataModel>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_approve_vendor_payment)

        findViewById<Toolbar>(R.id.toolbar).title = "Approve Vendor Payment"
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(R.color.colorText))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener (View.OnClickListener { finish() })

        // The extra must be present and numeric: a missing extra throws from !!, and text such as
        // "12a" throws NumberFormatException before anything is shown.
        vendorPaymentId = Integer.parseInt(intent.getStringExtra("vendorPaymentId")!!)
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        // Shown before the details request; the success and error listeners both dismiss it.
        progressDialog.show()
        getVendorPaymentDetails()
        // vendorDialog is first built in onResume, which runs after onCreate and before the user
        // can tap, so it is initialized by the time this runs. Clearing the search box and
        // filtering with "" shows the full vendor list each time the picker opens.
        findViewById<TextInputEditText>(R.id.etVendor).setOnClickListener {
            etSearchVendor.text.clear()
            vendorsAdapter?.filter?.filter("")
            vendorDialog.show()
        }
        findViewById<MaterialButton>(R.id.btnApprove).setOnClickListener(this@ApproveVendorPaymentActivity)
        findViewById<MaterialButton>(R.id.btnReview).setOnClickListener(this@ApproveVendorPaymentActivity)
        findViewById<MaterialButton>(R.id.btnDeny).setOnClickListener(this@ApproveVendorPaymentActivity)
        findViewById<ImageView>(R.id.ivBill).setOnClickListener(this@ApproveVendorPaymentActivity)

    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume so vendors created meanwhile are listed
        createVendorDialog()
    }

    /**
     * Each branch checks connectivity first and only shows a toast when offline, so no request is
     * queued without a network.
     */
    override fun onClick(p0: View?) {
        when (p0!!.id) {
            // Approve needs no remark; the remark box may be empty and its text is still sent.
            R.id.btnApprove -> {
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    actionType="2"
                    approveVendorPayment()
                } else {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.btnReview -> {
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    // Review and deny are blocked until the remark box holds at least one
                    // character; whitespace alone passes this check.
                    if(findViewById<TextInputEditText>(R.id.etRemarks).text.toString().isNotEmpty()) {
                        actionType = "3"
                        approveVendorPayment()
                    }else{
                        Toast.makeText(
                            applicationContext,
                            "Please add remark before review",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.btnDeny -> {
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                    if(findViewById<TextInputEditText>(R.id.etRemarks).text.toString().isNotEmpty()) {
                        actionType = "5"
                        approveVendorPayment()
                    }else{
                        Toast.makeText(
                            applicationContext,
                            "Please add remark before reject",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // imageUrl is set only when the voucher URL is not "null", and only then is the image
            // visible, so a tap here passes the loaded URL.
            R.id.ivBill -> {
                if (Utils().verifyAvailableNetwork(applicationContext)) {
                val intent = Intent(applicationContext, BillsActivity::class.java)
                intent.putExtra("image", imageUrl)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                }else{
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun getVendorPaymentDetails() {
        // If no USER_ID is stored, the literal text "null" is sent as loginUserId.
        var url = "${VolleyRequestService.BASE_URL}VendorPayments/GetVendorPayment/?vendorPaymentId=$vendorPaymentId&loginUserId="+sharedPreferences.getString("USER_ID","null")+"&isWithActions=true"
        val request = StringRequest(
            Request.Method.GET, url, Response.Listener { response ->
                val getResponse = JSONObject(response.toString())
                // Fields are read only when IsSuccess is true; on false nothing is filled and the
                // progress dialog is simply dismissed. Any getJSONObject or getString on a missing
                // key throws JSONException.
                val success = getResponse.getBoolean("IsSuccess")
                if(success){
                    val data = getResponse.getJSONObject("Data")
                    val account = data.getJSONObject("Account")
                    val project = data.getJSONObject("Project")
                    val vendor = data.getJSONObject("Vendor")
                    val paidByUser = data.getJSONObject("PaidByUser")
                    amount = data.getString("Amount")
                    remarks = data.getString("Remarks")
                    vendorName = vendor.getString("VendorName")
                    vendorId = vendor.getString("VendorId")
                    bankId = data.getString("BankId")
                    // Overwrites actionType with the server's stored state, which decides button
                    // visibility below; pressing a button replaces it again before posting.
                    actionType = data.getString("ActionType")
                    paidBy = data.getString("PaidByUserId")
                    name = paidByUser.getString("Name")
                    accountId = account.getString("AccountId")
                    accountName = account.getString("AccountName")
                    projectId = project.getString("ProjectId")
                    projectName = project.getString("Name")
                    findViewById<TextInputEditText>(R.id.etProject).text = Editable.Factory.getInstance().newEditable("$projectName, $accountName")
                    // The amount is rounded to MainActivity.decimalDigit places with HALF_UP and
                    // prefixed with the currency symbol. For example, "10.005" with 2 digits and
                    // "$" shows "$10.01", and "7" shows "$7.00". A non-numeric Amount makes
                    // BigDecimal throw.
                    findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable("${MainActivity.currencySymbol+BigDecimal(amount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)}")
                    // The raw VendorPaymentDate text is formatted by Utils().getDate.
                    findViewById<TextInputEditText>(R.id.etDate).text = Editable.Factory.getInstance().newEditable(Utils().getDate(data.getString("VendorPaymentDate")))
                    findViewById<TextInputEditText>(R.id.etDescription).text = Editable.Factory.getInstance().newEditable(remarks)
                    findViewById<TextInputEditText>(R.id.etVendor).text = Editable.Factory.getInstance().newEditable(vendorName)
                    this.bankId = bankId
                    if(paidBy == "2"){
                        findViewById<TextInputEditText>(R.id.etPaidBy).text = Editable.Factory.getInstance().newEditable(name)
                    }else if(paidBy == "3"){
                        findViewById<TextInputEditText>(R.id.etPaidBy).text = Editable.Factory.getInstance().newEditable(name)
                    }else{
                        findViewById<TextInputEditText>(R.id.etPaidBy).text = Editable.Factory.getInstance().newEditable(name)
                    }

                    // Already approved or rejected: no further actions
                    if(actionType == "5" || actionType == "2"){
                        findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btnApprove).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btnReview).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btnDeny).visibility = View.GONE
                        findViewById<TextInputEditText>(R.id.etRemarks).visibility = View.GONE
                    }else{
                        findViewById<ConstraintLayout>(R.id.layout).visibility = View.VISIBLE
                        findViewById<MaterialButton>(R.id.btnApprove).visibility = View.VISIBLE
                        findViewById<MaterialButton>(R.id.btnReview).visibility = View.VISIBLE
                        findViewById<MaterialButton>(R.id.btnDeny).visibility = View.VISIBLE
                    }
                    // org.json's getString returns the text "null" for a JSON null value, so this
                    // comparison catches a payment that has no voucher.
                    if(data.getString("VoucherFileUrl") == "null"){
                        findViewById<ImageView>(R.id.ivBill).visibility = View.GONE
                    }else{
                        imageUrl = data.getString("VoucherFileUrl")
                        findViewById<ImageView>(R.id.ivBill).visibility = View.VISIBLE
                        // Glide loads with the application context, so the image load is not tied
                        // to this activity's lifecycle.
                        Glide.with(applicationContext).load(data.getString("VoucherFileUrl")).into(findViewById<ImageView>(R.id.ivBill))
                    }

                }
                progressDialog.dismiss()
            },
            Response.ErrorListener { error ->
                progressDialog.dismiss()
            })
        // Six-second timeout with zero retries: a slow server reaches the error listener, which
        // only dismisses the progress dialog and leaves the fields empty.
        request.retryPolicy = DefaultRetryPolicy(
            6000,
            0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }

    /**
     * Builds a fresh picker dialog on every call and points the lateinit view fields at its views,
     * so the search box and the back and create icons always belong to the current dialog.
     */
    private fun createVendorDialog() {
        // This must be read before vendorDialog is reassigned. The isInitialized guard covers the
        // first call, from the first onResume. A dialog that is still open is dismissed here, and
        // the new one is shown in its place further down.
        val wasShowing = this::vendorDialog.isInitialized && vendorDialog.isShowing
        if (wasShowing) {
            vendorDialog.dismiss()
        }
        vendorDialog = Dialog(this)
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        // A transparent window background plus MATCH_PARENT sizing lets the dialog's own layout
        // fill the screen.
        vendorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        vendorDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBack = vendorDialog.findViewById(R.id.ivBack)
        tvHeader = vendorDialog.findViewById(R.id.tvHeader)
        etSearchVendor = vendorDialog.findViewById(R.id.etSearch)
        val ivCreate = vendorDialog.findViewById<ImageView>(R.id.ivCreate)
        ivCreate.visibility = View.VISIBLE
        tvHeader.text = resources.getString(R.string.vendors)
        recyclerViewVendor = vendorDialog.findViewById(R.id.recyclerView)
        ivBack.setOnClickListener {
            vendorDialog.dismiss()
        }
        // accountId and projectId come from the details response, so they are null if the user
        // taps create before it arrives. After CreateUpdateVendorActivity returns, onResume
        // rebuilds this dialog, and getVendors reopens it because creatingVendor is true.
        ivCreate.setOnClickListener {
            if (Utils().verifyAvailableNetwork(this)) {
                creatingVendor = true
                vendorDialog.dismiss()
                val intent = Intent(this, CreateUpdateVendorActivity::class.java)
                intent.putExtra("accountId", accountId)
                intent.putExtra("projectId", projectId)
                startActivity(intent)
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        etSearchVendor.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Typing before the vendor list has loaded does nothing; an empty query resets the
                // filter to the full list.
                if(vendorsAdapter!=null){
                    if (s!!.isNotEmpty()) {
                        vendorsAdapter!!.filter.filter(s.toString())
                    } else {
                        vendorsAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: android.text.Editable?) {
            }
        })
        // The replacement is reopened only if the old dialog was open, so a plain resume does not
        // pop up the picker by itself.
        if (wasShowing) {
            vendorDialog.show()
        }
        getVendors()
    }
    private fun getVendors() {
        // A relative path is handed to VolleyController. The account comes from
        // MainActivity.mainAccountId, not from the payment's accountId.
        val url =
            "Vendors/getVendors/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString("USER_ID", "null")
        // Emptied before each fetch, so repeated resumes do not append duplicate vendors.
        vendorsArrayList.clear()
        ApiController.get(url, applicationContext) { result ->
            if (recyclerViewVendor != null) {
                if (result != null) {
                    if (result.getBoolean("IsSuccess")) {
                        val gson = Gson()
                        val vendorList = gson.fromJson(result.toString(), VendorList::class.java)
                        // sortBy on a nullable name puts null names first, and removeAll then
                        // drops them along with empty names. For example, "Zeta", null, "Alpha",
                        // "" becomes "Alpha", "Zeta".
                        if (vendorList.vendorDataArrayList.size > 1) {
                            vendorList.vendorDataArrayList.sortBy { it.vendorName }
                        }
                        vendorList.vendorDataArrayList.removeAll { it.vendorName.isNullOrEmpty() }
                        if (vendorList.vendorDataArrayList.size > 0) {
                            for (i in 0 until vendorList.vendorDataArrayList.size) {
                                // The first argument is the 1-based position in the sorted list.
                                // The second converts vendorId to Int and throws if it is null or
                                // not numeric.
                                vendorsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        vendorList.vendorDataArrayList[i].vendorId!!.toInt(),
                                        vendorList.vendorDataArrayList[i].vendorName,
                                        null,
                                        null,
                                        null,
                                        null,
                                        false,
                                        false,
                                        false,
                                        vendorList.vendorDataArrayList[i].defaultPictureUrl,
                                        0, 0, 0, 0, null, null, null, null, null, null
                                    )
                                )
                                // When the current vendorId is found, the shown name is refreshed
                                // from the list, which picks up a vendor renamed since the details
                                // loaded.
                                if (vendorList.vendorDataArrayList[i].vendorId == vendorId) {
                                    findViewById<TextInputEditText>(R.id.etVendor).text = Editable.Factory.getInstance().newEditable(vendorList.vendorDataArrayList[i].vendorName)
                                    vendorName = vendorList.vendorDataArrayList[i].vendorName
                                }
                            }

                        }
                        // A new adapter is built for each successful response. Its item click
                        // writes vendorId and the field text, and that vendorId is what
                        // approveVendorPayment later sends.
                        recyclerViewVendor.layoutManager = LinearLayoutManager(applicationContext)
                        vendorsAdapter = ListItemsAdapter(applicationContext, vendorsArrayList,"Vendor")
                        recyclerViewVendor.adapter = vendorsAdapter
                        vendorsAdapter!!.setOnItemClick { item ->
                            findViewById<TextInputEditText>(R.id.etVendor).text = Editable.Factory.getInstance().newEditable(item.name)
                            vendorName = item.name
                            vendorId = item.id.toString()
                            vendorDialog.dismiss()
                        }
                    }
                    // This check sits outside the IsSuccess branch. After a vendor is created, the
                    // picker therefore reopens even if the list request failed, as long as some
                    // result arrived.
                    if (creatingVendor) {
                        vendorDialog.show()
                        creatingVendor = false
                    }
                }
            }
        }
    }
    /**
     * Posts the pressed button's actionType for this payment. ActionBy and SubmittedBy are both
     * the stored USER_ID, which defaults to "0" here rather than the "null" used in the GET.
     */
    private fun approveVendorPayment() {
        progressDialog.show()
        val jsonObjectRequest: JsonObjectRequest
        val postURL = "${VolleyRequestService.BASE_URL}VendorPayments/ActionOnVendorPayment"
        jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, postURL,JSONObject(hashMapOf<String, String>().apply {
                put("ActionBy", sharedPreferences.getString("USER_ID","0").toString())
                put("SubmittedBy", sharedPreferences.getString("USER_ID","0").toString())
                put("VendorPaymentId", vendorPaymentId.toString())
                put("ActionType", actionType.toString())
                // Utils().getCurrentDateTime() is called separately for ActionOn and SubmittedOn,
                // so the two timestamps can differ if the clock ticks between the calls.
                put("ActionOn", Utils().getCurrentDateTime())
                put("SubmittedOn", Utils().getCurrentDateTime())
                put("Remarks", findViewById<TextInputEditText>(R.id.etRemarks).text.toString())
                put("VendorId", vendorId.toString())
            }),Response.Listener<JSONObject> { response ->
                val getResponse = JSONObject(response.toString())
                val success = getResponse.getBoolean("IsSuccess")
                // Both outcomes show the server's Message and close the screen, returning to
                // whichever activity started this one.
                if (success) {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, getResponse.getString("Message"), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, getResponse.getString("Message"), Toast.LENGTH_SHORT).show()
                    finish()
                }


            }, Response.ErrorListener {
                // On a network or timeout error no message is shown and the screen stays open, so
                // the same action can be pressed again.
                progressDialog.dismiss()
            }
        )

        // No retries, so the action is posted once; a slow reply goes to the error listener.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }
}
