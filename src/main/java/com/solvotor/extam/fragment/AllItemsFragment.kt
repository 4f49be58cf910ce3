/*
 * Shows a list of items with amounts fetched by an HTTP GET to the URL passed in the fragment
 * arguments under "url". onViewCreated shows the action bar and bottom navigation, reads the
 * "USER_DATA" preferences and creates the progress dialog. It then calls loadData, which checks
 * connectivity and lets getItems queue a Volley StringRequest. The response handler parses the
 * JSON into TagDataList rows and a whole-number total for ItemsSummaryAdapter, or shows tvNoData
 * when IsSuccess is false.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ItemsSummaryAdapter
import com.solvotor.extam.data.TagData
import com.solvotor.extam.data.TagDataList
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList

import org.json.JSONObject

class AllItemsFragment : Fragment() {

    private var TAG = "AllItemsFragment"
    /**
     * These lateinit fields are assigned in onViewCreated before loadData runs; reading any of
     * them earlier throws.
     */
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var url: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(false)
        return inflater.inflate(R.layout.fragment_all_items, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).supportActionBar!!.show()
        // bottomNavView is a static field on MainActivity, and the !! throws if it has not been
        // set.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.title = "All Items"
        // arguments!! throws if the fragment was created without an arguments Bundle.
        url = arguments!!.getString("url").toString()
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The dialog is created before loadData because both of loadData's branches use it.
        progressDialog = Utils.progressDialog(activity!!)
        loadData()
    }

    private fun loadData() {
        val utils = Utils()
        val isNetwork: Boolean = utils.verifyAvailableNetwork(activity!!)
        if (isNetwork) {
            progressDialog.show()
            getItems()
        } else {
            progressDialog.dismiss()
            Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getItems() {
        val stringRequest = StringRequest(Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    val strResponse = response.toString()
                    val jsonObject = JSONObject(strResponse)
                    // requireView throws if the fragment's view is gone when the response arrives,
                    // and the catch below handles that; the whole update runs only when the layout
                    // holds the RecyclerView.
                    if (requireView().findViewById<RecyclerView>(R.id.recyclerViewAllItems) != null) {

                        val responseStatus = jsonObject.getBoolean("IsSuccess");
                        if (responseStatus) {
                            val jsonArray = jsonObject.getJSONArray("Data")
                            val tagDataList = ArrayList<TagDataList>()
                            var total = 0;

                            // With HALF_DOWN rounding, amounts "2.5" and "3.6" add 2 + 4 = 6 to
                            // the total. A missing key or a non-numeric Amount throws, and the
                            // catch below handles it.
                            for (i in 0 until jsonArray.length()) {
                                val tagData = jsonArray.getJSONObject(i)
                                // Only ItemName and Amount come from the response; the other
                                // fields are MainActivity.mainAccountId, the stored USER_ID
                                // (default "0"), and fixed "0" strings.
                                tagDataList.add(
                                    TagDataList(
                                        MainActivity.mainAccountId,
                                        "0",
                                        tagData.getString("ItemName"),
                                        tagData.getString("Amount"),
                                        sharedPreferences.getString("USER_ID", "0"),
                                        "0",
                                        "0"
                                    )
                                )
                                // Amounts are rounded to whole units before summing
                                total += BigDecimal(tagData.getString("Amount")).setScale(
                                    0,
                                    RoundingMode.HALF_DOWN
                                ).toInt()
                            }
                            // The rows are wrapped in a TagData marked successful, which is the
                            // shape ItemsSummaryAdapter takes along with the precomputed total.
                            val tagData = TagData(true, tagDataList, "Success", null, null)
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllItems).apply {
                                // Each response installs a fresh layout manager and adapter,
                                // replacing anything shown before.
                                layoutManager = LinearLayoutManager(activity)
                                adapter = ItemsSummaryAdapter(activity!!, tagData, total)
                            }
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllItems).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                                View.GONE

                            progressDialog.dismiss()
                        } else {
                            // When IsSuccess is false, the list is hidden and the tvNoData view is
                            // shown instead.
                            progressDialog.dismiss()
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewAllItems).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                                View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    // JSON parsing errors, number format errors and a missing view all end here,
                    // so the dialog is closed and the error is logged.
                    progressDialog.dismiss()
                    Log.e(TAG, "getItems: $e")
                }
            },
            Response.ErrorListener { error ->
                progressDialog.dismiss()
                // Network errors, timeouts and HTTP error statuses arrive here without any message
                // to the user.
                Log.e(TAG, "getItems: $error")
            }
        )
        // A 6000 ms timeout with 0 retries gives the request a single attempt before the error
        // listener runs.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request goes onto the queue returned by VolleySingleton, and Volley calls the
        // listeners above on the main thread.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }

}
