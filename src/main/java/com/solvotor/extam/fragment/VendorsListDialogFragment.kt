/*
 * Shows a bottom sheet that lists the account's vendors fetched over HTTP, filters them as the
 * user types, and links to the vendor creation screen. onViewCreated reads the account, project
 * and type arguments and wires the search box, the create link and the close button. onResume
 * reloads the list each time the sheet resumes while a network is available. getVendors clears the
 * shared list, requests vendors with the stored user id, turns each named vendor into a
 * CategoriesDataList row sorted by name, and hands the rows to a new CategoryAdapter, which the
 * search watcher then filters.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.request.VolleyRequestService
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.CategoryAdapter
import com.solvotor.extam.data.CategoriesDataList
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.ui.CreateUpdateVendorActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import java.util.logging.Logger
import org.json.JSONException
import org.json.JSONObject

class VendorsListDialogFragment : BottomSheetDialogFragment() {
    private val log = Logger.getLogger(VendorsListDialogFragment::class.java.name)
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    /**
     * Replaced in onViewCreated, and a missing argument becomes the text "null" rather than this
     * "0", because toString on a null String? yields "null".
     */
    private var accountId = "0"
    private var projectId = "0"
    /**
     * The same list is passed to each CategoryAdapter, and getVendors clears it before every
     * request.
     */
    private var vendorDataArrayList = ArrayList<CategoriesDataList>()
    private var vendorAdapter: CategoryAdapter? = null
    /**
     * Read from the "type" argument and compared only inside the item click handler.
     */
    var type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate, so the theme is set before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Resize mode shrinks the sheet when the keyboard opens, so the search field and the list
        // are not hidden behind it.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return inflater.inflate(R.layout.fragment_dialog_vendors_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        accountId = arguments!!.getString("account_id").toString()
        projectId = arguments!!.getString("project_id").toString()
        type = arguments!!.getString("type")

        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = activity!!.let { Utils.progressDialog(it) }

        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The list is filled only in the same branch that creates vendorAdapter, so a
                // non-zero size means the adapter exists. While a reload runs, the list is cleared
                // and typing does nothing.
                if (vendorDataArrayList.size > 0) {
                    vendorAdapter!!.filter.filter(s)
                }
            }
        })

        requireView().findViewById<TextView>(R.id.tvCreateVendor).setOnClickListener {
            // The keyboard is hidden through the clicked view's window token before another screen
            // may open.
            hideKeyboard(requireView().findViewById(R.id.tvCreateVendor))
            if (Utils().verifyAvailableNetwork(activity!!)) {
                val intent = Intent(activity, CreateUpdateVendorActivity::class.java)
                intent.putExtra("accountId", accountId)
                intent.putExtra("projectId", projectId)
                startActivity(intent)
            } else {
                Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener { dialog!!.dismiss() }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so after returning from CreateUpdateVendorActivity the list is
        // fetched again and includes any new vendor.
        if(Utils().verifyAvailableNetwork(activity!!)) {
            getVendors()
        } else {
            Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    fun hideKeyboard(view: View) {
        val imm: InputMethodManager? =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm!!.hideSoftInputFromWindow(view.windowToken, 0)
    }

    //Function to get all the vendors
    private fun getVendors() {
        vendorDataArrayList.clear()
        // If USER_ID was never stored, the literal text "null" is sent as loginUserId.
        val url =
            "${VolleyRequestService.BASE_URL}Vendors/getVendors/?accountId=" + accountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            )
        val postRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                val res: String = response.toString()
                // Malformed JSON gives a null object and a missing IsSuccess key reads as false,
                // so progressDialog.dismiss() below still runs.
                val jsonObject = try { JSONObject(res) } catch (e: JSONException) { null }
                if (jsonObject != null && jsonObject.optBoolean("IsSuccess")) {
                    val jsonArray = jsonObject.getJSONArray("Data")
                    if (jsonArray.length() > 0) {
                        // After the IsSuccess check passes, the raw response is parsed a second
                        // time with Gson into the typed VendorList.
                        val vendors: VendorList = Gson().fromJson(res, VendorList::class.java)
                        if (vendors.vendorDataArrayList.size > 1) {
                            // Sorting runs before blank names are removed, so for example ["b",
                            // "", "a"] becomes ["", "a", "b"] and then ["a", "b"].
                            vendors.vendorDataArrayList.sortBy { it.vendorName }
                        }
                        vendors.vendorDataArrayList.removeAll { it.vendorName.isNullOrEmpty() }
                        // The response can arrive after the sheet is dismissed. isAdded and the
                        // view check stop requireView and activity!! from being called on a
                        // detached fragment.
                        if (vendors.vendorDataArrayList.size > 0 && isAdded && view != null) {
                            for (x in 0 until vendors.vendorDataArrayList.size) {
                                // Only the vendor id and name are filled in. The leading false and
                                // the nulls leave the other CategoriesDataList fields empty.
                                vendorDataArrayList.add(
                                    CategoriesDataList(
                                        false, null, null, null, null,
                                        vendors.vendorDataArrayList[x].vendorId, vendors.vendorDataArrayList[x].vendorName,
                                        null, null, null, null, null
                                    )
                                )
                            }

                            // Each successful load installs a new layout manager and a new adapter
                            // instead of updating the old ones.
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).layoutManager =
                                LinearLayoutManager(activity)
                            vendorAdapter = CategoryAdapter(activity!!, vendorDataArrayList)
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).adapter = vendorAdapter

                            // Any row click dismisses the sheet, whatever the value of type.
                            vendorAdapter!!.setOnItemClick {
                                dialog!!.dismiss()
                                if (type.equals("expense")) {
                                } else if (type.equals("approve")) {
                                } else if (type.equals("vendorPayment")) {
                                }
                            }
                        }
                    }
                }
                // Runs for every response, including failure, empty Data or a detached fragment.
                progressDialog.dismiss()
            }, Response.ErrorListener {
                progressDialog.dismiss()
                log.warning("Vendors Volley error: $it")
            }
        )
        // A 6000 ms timeout with 0 retries means one attempt only. If no reply comes within 6 s,
        // the ErrorListener runs.
        postRequest.retryPolicy =
            DefaultRetryPolicy(
                6000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        // The request is queued on the app-wide Volley queue obtained with the hosting activity.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(postRequest)
    }
}
