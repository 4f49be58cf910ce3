package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.SharedPreferences
import android.text.Editable
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.PopupItemAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.request.VolleyController
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.ArrayList

/**
 * Screen for entering an expense, with category and vendor lists loaded from the server, and item
 * suggestions fetched while typing.
 */
class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private var categoriesArrayList =  ArrayList<CategoriesAllDataModel>()
    private var vendorsArrayList = ArrayList<CategoriesAllDataModel>()

    private var recyclerViewCategories: RecyclerView? = null

    private var popupItemsArrayList = ArrayList<String>()
    private lateinit var recyclerViewPopupItems: RecyclerView
    var vendorName: String? = null
    var vendorId :Int = 0
    private var accountId: Int = 0
    private var creatingCategory: Boolean = false
    private var creatingVendor: Boolean = false
    lateinit var categoryDialog: Dialog
    lateinit var vendorDialog: Dialog

    lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog

    private var categoriesAdapter: ListItemsAdapter? = null
    private var vendorsAdapter: ListItemsAdapter? = null
    private lateinit var acItem : EditText
    private var recyclerViewVendor: RecyclerView? = null
    private val apiController = VolleyController.getInstance()

    private fun getCategories() {
        progressDialog.show()
        val url: String =
            "Categories/GetActiveCategories/?loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "0"
            ) + "&accountId=" + MainActivity.mainAccountId
        // The list is emptied before the request, so a failed or ignored response leaves it empty
        // rather than stale.
        categoriesArrayList.clear()

        apiController.get(
                url = url,
                context = applicationContext,
                response =
                    {
                        if (it != null && recyclerViewCategories != null) {
                            if (it.getBoolean(
                                    "IsSuccess"
                                )
                            ) {
                                val responseJsonArray: JSONArray = it.getJSONArray("Data")
                                // Each entry's position in the response is stored as its index, so
                                // entries are numbered from 0.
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
                                categoriesAdapter!!.setOnItemClick(CategoryClickHandler())
                            }
                            // The dialog is dismissed before the category dialog opens, so the two
                            // never show together.
                            progressDialog.dismiss()
                            // The category dialog opens only once, after the list reloads. The
                            // flag is cleared so later reloads do not reopen it.
                            if (creatingCategory) {
                                categoryDialog.show()
                                creatingCategory = false
                            }
                        }
                        progressDialog.dismiss()
                    }
            )
    }

    private fun getVendors() {
        // The fallback user id here is the text "null", while getCategories falls back to "0".
        val url: String =
            "Vendors/getVendors/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            )
        // This method never shows the progress dialog, but it dismisses it, which also closes one
        // opened elsewhere.
        vendorsArrayList.clear()
        apiController.get(
                url = url,
                context = applicationContext,
                response =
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
                                    // The list is sorted by name before filtering, so vendors that
                                    // remain keep that order.
                                    if (vendorListArray.size > 1) {
                                        vendorListArray.sortWith(VendorNameComparator())
                                    }
                                    // Entries matching VendorFilter are removed after sorting and
                                    // before numbering, so positions stay consecutive.
                                    vendorList.vendorDataArrayList.removeAll(VendorFilter)
                                    if (vendorList.vendorDataArrayList.size > 0) {
                                        for (x in vendorList.vendorDataArrayList.indices) {
                                            // Vendor positions start at 1, unlike categories,
                                            // which start at 0.
                                            vendorsArrayList.add(
                                                CategoriesAllDataModel(
                                                    x + 1,
                                                    Integer.parseInt(vendorList.vendorDataArrayList[x].vendorId!!),
                                                    vendorList.vendorDataArrayList[x].vendorName,
                                                    defaultPictureUrl = vendorList.vendorDataArrayList[x].defaultPictureUrl
                                                )
                                            )
                                            // When the vendor already chosen for this expense is
                                            // found, its name fills the field and vendorName. If
                                            // no entry matches, both keep their earlier values.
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
                                    vendorsAdapter!!.setOnItemClick(VendorClickHandler())
                                }
                                progressDialog.dismiss()
                                // The vendor dialog reopens only once after a reload, as with
                                // categories.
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
        // The typed text is URL-encoded as UTF-8, so spaces and symbols reach the server as one
        // term.
        val url: String= "${VolleyRequestService.BASE_URL}commons/GetItemsAutocomplete?term="+URLEncoder.encode(acItem.text.toString(), "UTF-8")+"&accountId="+accountId
        val completeRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                val object1 = JSONObject(response.toString())
                // The suggestions are cleared before IsSuccess is checked, so an unsuccessful
                // reply hides the popup with no items left in it.
                popupItemsArrayList.clear()
                if(object1.getBoolean("IsSuccess"))
                {
                    val array = object1.getJSONArray("Data")
                    for (i in 0 until array.length())
                    {
                        popupItemsArrayList.add(array.get(i).toString())
                    }

                    recyclerViewPopupItems.layoutManager = LinearLayoutManager(
                        this, LinearLayoutManager.VERTICAL, false
                    )
                    // A new adapter is built on every response, instead of updating the old one.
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
        // The request times out after 6000 ms, with 0 retries and a backoff of 1, so a slow reply
        // is dropped once.
        completeRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            1f
        )
        // Because errors are ignored, a failed request leaves the popup as it was.
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(completeRequest)
    }


}
