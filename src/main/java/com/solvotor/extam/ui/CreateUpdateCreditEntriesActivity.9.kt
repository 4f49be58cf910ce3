package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.CreditDataList
import com.solvotor.extam.data.CustomerList
import com.solvotor.extam.request.VolleyController
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import org.json.JSONObject

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {
    private var tvHeader: TextView? = null
    private var ivBack: ImageView? = null
    private var recyclerViewCustomer: RecyclerView? = null
    private lateinit var customerDialog: Dialog
    private var recyclerViewBank: RecyclerView? = null
    private lateinit var bankDialog: Dialog
    private lateinit var progressDialog: Dialog
    private var creditEntryData: CreditDataList? = null
    private var customerId: Int = 0
    private var bankId: Int = 0
    
    private var creatingCustomer = false
    
    private val REQUEST_PERMISSION_CODE = 1
    
    private lateinit var sharedPreferences: SharedPreferences

    private var customerAdapter: ListItemsAdapter? = null
    private var bankAdapter: ListItemsAdapter? = null

    private val apiController: VolleyController = VolleyController()
    private var customerArrayList = ArrayList<CategoriesAllDataModel>()
    private var bankData: BankData? = null
    private var bankArrayList = ArrayList<CategoriesAllDataModel>()
    
    /**
     * Reloads the customer list for the current account and rebuilds the picker adapter. When an
     * existing entry is being edited, it also preselects that entry's customer.
     */
    private fun getCustomers() {
        // Cleared first so that repeated loads, such as the one after a customer is created, do
        // not append duplicates.
        customerArrayList.clear()
        apiController.get("Customers/getCustomers/?accountId=${MainActivity.loginUser!!.loginUserData!!.currentAccountId}&loginUserId=${sharedPreferences.getString("USER_ID", "null")}", this) { response ->
            if (response != null) {
                if (recyclerViewCustomer != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val customersData = Gson().fromJson(response.toString(), CustomerList::class.java)
                        // Sorting runs before the filters are removed, so the items that remain
                        // keep the comparator's order.
                        if (customersData.vendorDataArrayList.size > 1)
                            customersData.vendorDataArrayList.sortWith(CustomerSortByComparator())
                        customersData.vendorDataArrayList.removeAll(GetCustomersFilter2)
                        customersData.vendorDataArrayList.removeAll(GetCustomersFilter3)
                        if (customersData.vendorDataArrayList.size > 0) {
                            for (i in 0 until customersData.vendorDataArrayList.size) {
                                // modelId is 1-based and counts only the customers that survived
                                // the filters, so it is a display position, not an id.
                                customerArrayList.add(CategoriesAllDataModel(modelId = i + 1, categoryId = customersData.vendorDataArrayList[i].customerId!!.toInt(), categoryName = customersData.vendorDataArrayList[i].customerName,
                                    isVendor = customersData.vendorDataArrayList[i].defaultPictureUrl))
                                if (creditEntryData != null) {
                                    // When editing, the customer whose id matches the saved entry
                                    // becomes the current choice, and its name is put in the
                                    // field.
                                    if (creditEntryData!!.customerId!! == customersData.vendorDataArrayList[i].customerId!!.toInt()) {
                                        customerId = customersData.vendorDataArrayList[i].customerId!!.toInt()
                                        findViewById<TextInputEditText>(R.id.etChooseCustomer).text = Editable.Factory.getInstance().newEditable(customersData.vendorDataArrayList[i].customerName)

                                    }
                                }
                            }
                        }
                        recyclerViewCustomer!!.layoutManager = LinearLayoutManager(applicationContext)
                        customerAdapter = ListItemsAdapter(applicationContext, customerArrayList, "Vendor")
                        recyclerViewCustomer!!.adapter = customerAdapter
                        // Clicks index into customerArrayList, so the adapter must stay bound to
                        // that same list instance.
                        customerAdapter!!.setOnItemClick { position ->
                            customerId = customerArrayList[position].categoryId
                            findViewById<TextInputEditText>(R.id.etChooseCustomer).text = Editable.Factory.getInstance().newEditable(customerArrayList[position].categoryName)
                            customerDialog!!.dismiss()
                        }
                        progressDialog.dismiss()
                        // After a customer is created, the picker is reopened only once the
                        // refreshed list has arrived, and then the flag is reset.
                        if (creatingCustomer) {
                            customerDialog.show()
                            creatingCustomer = false
                        }
                    }
                }
            }
        }
    }


    /**
     * Builds a full-screen, untitled picker with the search box hidden, then fills it from the
     * server.
     */
    private fun createBankDialog() {
        bankDialog = Dialog(this@CreateUpdateCreditEntriesActivity as Context)
        bankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bankDialog.setContentView(R.layout.dialog_layout)
        bankDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bankDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        ivBack = bankDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = bankDialog.findViewById<View>(R.id.tvHeader) as TextView
        val etSearch = bankDialog.findViewById<View>(R.id.etSearch) as EditText
        etSearch.visibility = View.GONE
        tvHeader!!.text = getString(R.string.banks)
        recyclerViewBank = bankDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { bankDialog!!.dismiss() }

        getBanks()
    }

    /**
     * Loads the account's banks into the bank picker. When an existing entry is being edited, it
     * also preselects that entry's bank.
     */
    private fun getBanks() {
        bankArrayList.clear()

        // This request goes through VolleySingleton rather than apiController, so it passes the
        // raw string and parses it here.
        val request = StringRequest(Request.Method.GET, "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=${MainActivity.mainAccountId}", Response.Listener { response ->
            if (JSONObject(response).getBoolean("IsSuccess")) {
                bankData = Gson().fromJson(response, BankData::class.java)
                bankData!!.bankDataArrayList.removeAll(GetBanksRequestFilter1)
                for (i in 0 until bankData!!.bankDataArrayList.size) {
                    // The account number is shown with all but its last four characters replaced by X
                    bankArrayList.add(CategoriesAllDataModel(modelId = bankData!!.bankDataArrayList[i].handleByUserId!!.toInt(), categoryId = bankData!!.bankDataArrayList[i].bankId!!.toInt()
                        , categoryName = "${bankData!!.bankDataArrayList[i].accountHolderName} (${bankData!!.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X")})",
                        color = "#ADADAD", imageName = "ic_bank"))
                    // The preselect label uses the same masking as the list, so "12345678" shows
                    // as "XXXX5678". Only word characters with four more word characters directly
                    // after them are masked, so "1234-5678" is shown unchanged.
                    if (creditEntryData != null) {
                        if (creditEntryData!!.bankId!! == bankData!!.bankDataArrayList[i].bankId!!.toInt()) {
                            bankId = bankData!!.bankDataArrayList[i].bankId!!.toInt()
                            findViewById<TextInputEditText>(R.id.etBank).text = Editable.Factory.getInstance().newEditable("${bankData!!.bankDataArrayList[i].accountHolderName} (${bankData!!.bankDataArrayList[i].accountNo!!.replace("\\w(?=\\w{4})".toRegex(), "X")})")
                        }
                    }
                }
            }
            // The adapter is set even when IsSuccess is false. In that case the picker opens with
            // an empty list.
            recyclerViewBank!!.layoutManager = LinearLayoutManager(this@CreateUpdateCreditEntriesActivity)
            bankAdapter = ListItemsAdapter(this@CreateUpdateCreditEntriesActivity, bankArrayList, "Bank")
            recyclerViewBank!!.adapter = bankAdapter
            bankAdapter!!.setOnItemClick { position ->
                bankId = bankArrayList[position].categoryId
                findViewById<TextInputEditText>(R.id.etBank).text = Editable.Factory.getInstance().newEditable(bankArrayList[position].categoryName)
                bankDialog.dismiss()
            }
            progressDialog.dismiss()
        }, Response.ErrorListener { error ->
            progressDialog.dismiss()
        })
        // 6000 ms timeout with zero retries, so a slow response fails once and goes to the error
        // listener, which only closes the progress dialog.
        request.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }
    
    
    private fun checkPermissions() {
        // PERMISSION_GRANTED is 0 and a denial is -1, so the sum of the three checks equals
        // PERMISSION_GRANTED only when every permission is granted.
        if ((ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) +
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) +
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            != PackageManager.PERMISSION_GRANTED) {
            // Whether or not a rationale would be shown, all three permissions are requested
            // together under REQUEST_PERMISSION_CODE.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this@CreateUpdateCreditEntriesActivity, Manifest.permission.CAMERA) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@CreateUpdateCreditEntriesActivity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(this@CreateUpdateCreditEntriesActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this@CreateUpdateCreditEntriesActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE
                )
            } else
                ActivityCompat.requestPermissions(this@CreateUpdateCreditEntriesActivity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_PERMISSION_CODE)
        } else
            getImagesPopup()
    }


}
