/*
 * Shows a bottom sheet that loads an account's customers from the server, lets the user search
 * them and hands the chosen customer back to the host activity. Every time the sheet resumes it
 * clears the shared list and requests the customers again, so a customer added through the create
 * screen shows up on return. The response drops customers with no name, sorts them by name and
 * copies them into category entries for CategoryAdapter. The filter, the adapter and the click
 * handler all work on that one list. A tap only works when the host is
 * CreateUpdatePaymentReceiveActivity.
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

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.CategoryAdapter
import com.solvotor.extam.data.CategoriesDataList
import com.solvotor.extam.data.CustomerList
import com.solvotor.extam.ui.CreateUpdateCustomerActivity
import com.solvotor.extam.ui.CreateUpdatePaymentReceiveActivity
import com.solvotor.extam.ui.CustomerNameComparator
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson

import org.json.JSONObject

class CustomerListBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Holds "0" until onViewCreated replaces it with the "account_id" argument.
     */
    private var accountId: String = 0.toString()
    private var projectId: String = 0.toString()
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    /**
     * This list is handed to CategoryAdapter by reference. getCustomers clears and refills it in
     * place, so the adapter and the search filter both see its current contents.
     */
    private var customerDataArrayList = java.util.ArrayList<CategoriesDataList>()
    private var customerAdapter: CategoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Resizes the sheet's window when the keyboard opens, so the search field and the list
        // stay reachable instead of being covered.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return inflater.inflate(R.layout.fragment_customer_list_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments() throws if no bundle was set. A missing key gives null, which the
        // string template turns into the text "null" and sends on in the request.
        accountId = "${requireArguments().getString("account_id")}"
        projectId = "${requireArguments().getString("project_id")}"
        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        requireView().findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The adapter is only created in the same step that fills this list, so a
                // non-empty list means customerAdapter is set. Typing before the first load
                // finishes is ignored.
                if (customerDataArrayList.size > 0) {
                    customerAdapter!!.filter.filter(s)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        requireView().findViewById<TextView>(R.id.tvCreateCustomer).setOnClickListener {
            requireView().findViewById<TextView>(R.id.tvCreateCustomer).hideKeyboard()
            val intent = Intent(requireActivity(), CreateUpdateCustomerActivity::class.java)
            intent.putExtra("accountId", accountId)
            intent.putExtra("projectId", projectId)
            startActivity(intent)
        }

        requireView().findViewById<ImageView>(R.id.ivClose).setOnClickListener {
            (dialog as Dialog).dismiss()
        }
    }

    /**
     * The list reloads on every resume, not only the first. After returning from
     * CreateUpdateCustomerActivity, the new customer is fetched again.
     */
    override fun onResume() {
        super.onResume()

        if (Utils().verifyAvailableNetwork(requireActivity())) {
            getCustomers()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        }
    }

    fun View.hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(windowToken, 0)
    }

    private fun getCustomers() {
        // Clearing first stops a reload from adding each customer a second time to the list the
        // adapter already holds.
        customerDataArrayList.clear()
        // With no stored USER_ID, the literal text "null" is sent as loginUserId.
        val url =
            "${VolleyRequestService.BASE_URL}Customers/getCustomers/?accountId=" + accountId +
                    "&loginUserId=" + (sharedPreferences.getString("USER_ID", "null"))
        val stringRequest =
            StringRequest(Request.Method.GET, url, { response ->
                val data = response.toString()
                val jsonObject = JSONObject(data)

                // The list is built only when the server reports success and Data holds at least
                // one item. In every other case the list stays empty after the clear above.
                if (jsonObject.getBoolean("IsSuccess") && jsonObject.getJSONArray("Data").length() > 0) {
                    val customerList = Gson().fromJson(data, CustomerList::class.java)

                    if (customerList.customerDataArrayList.size > 1) {
                        customerList.customerDataArrayList.sortWith(CustomerNameComparator())
                    }
                    // Sorting happens before unnamed entries are removed. For example, three
                    // customers with one empty name become two rows, still in name order.
                    customerList.customerDataArrayList.removeAll { it.CustomerName.isNullOrEmpty() }

                    // The response can arrive after the sheet's view is destroyed. Checking view
                    // first keeps requireView() below from throwing.
                    if (customerList.customerDataArrayList.size > 0 && view != null) {
                        for (i in 0 until customerList.customerDataArrayList.size) {
                            // Customers are shown through the category adapter, so map them to category entries
                            customerDataArrayList.add(
                                CategoriesDataList(
                                    CategoryId = customerList.customerDataArrayList[i].CustomerId,
                                    CategoryName = customerList.customerDataArrayList[i].CustomerName
                                )
                            )
                        }

                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers).layoutManager =
                            LinearLayoutManager(requireActivity())
                        customerAdapter =
                            CategoryAdapter(requireActivity(), customerDataArrayList)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers).adapter = customerAdapter
                        // A tap closes the sheet and passes the id (as text) and the name to the
                        // host. The cast throws if the sheet is shown over any other activity.
                        customerAdapter!!.setOnItemClick {
                            dialog!!.dismiss()
                            (requireActivity() as CreateUpdatePaymentReceiveActivity)
                                .addCustomerData(
                                    "" + it.CategoryId,
                                    "${it.CategoryName}"
                                )
                        }
                    }
                }

                // Called on both the success path and the error path, so the progress dialog is
                // closed whatever the outcome.
                progressDialog.dismiss()
            }) { error ->
                progressDialog.dismiss()
            }
        // Waits 6000 ms with zero retries, so a slow server fails once instead of sending the
        // request again.
        stringRequest.retryPolicy =
            DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }
}
