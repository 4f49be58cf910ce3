/*
 * Lists vendor summaries fetched from a URL passed in the fragment arguments under "url", sorted
 * by name. onViewCreated reads that argument and the preferences, builds the loader dialog and
 * then calls loadData. loadData checks the network and either shows the dialog and starts
 * getAllVendorSummary, or shows a toast. A successful response with a non-empty Data array is
 * parsed into a VendorList, sorted and shown with three column headers; any other successful reply
 * shows the no-data text instead. Every path through the response and error listeners dismisses
 * the dialog.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.VendorAdapter
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson

import java.util.logging.Logger

import kotlinx.android.synthetic.main.fragment_all_vendors.*

import org.json.JSONObject

class AllVendorsFragment : Fragment() {

    // LIFECYCLE
    //**********************************************************************************************************************************************************************************//
    private val log = Logger.getLogger(AllVendorsFragment::class.java.name)

    /**
     * The dialog is created in onViewCreated before loadData, which needs it to already exist when
     * it calls show or dismiss.
     */
    private lateinit var progressDialog: Dialog

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * This is taken from the "url" argument via String.valueOf, so a missing key becomes the text
     * "null" rather than a Kotlin null; the arguments bundle itself must be present.
     */
    private lateinit var url: String

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_vendors, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        //Set title
        (activity as MainActivity).supportActionBar?.title = "All Vendors"

        // Getting aruments link
        url = java.lang.String.valueOf(this.arguments!!.getString("url"))

        //Get saved user data
        //************************************************************************************************//
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        //loader
        progressDialog = Utils.progressDialog(activity!!)

        // Data loads only when the view is created, not on resume, so returning to this screen
        // from a back-stack entry that kept its view does not refetch.
        loadData()
    }


    //VOLLEY REQUEST
    //************************************************************************************************************************************************************************************//

    //Function to check for internet connection and load the data or show a toast
    private fun loadData() {
        // This is true when a network is available. It throws if the fragment is detached, because
        // activity is null and the !! fails.
        val isOnline: Boolean = activity?.let { Utils().verifyAvailableNetwork(it) }!!
        if (isOnline) {
            // The dialog is shown before the request is queued, and each listener branch below
            // dismisses it.
            progressDialog.show()
            getAllVendorSummary()
        } else {
            progressDialog.dismiss()
            Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getAllVendorSummary() {
        val request =
            StringRequest(
                Request.Method.GET, url,
                Response.Listener { response ->
                    if (view == null || activity == null) {
                        if (progressDialog.isShowing) progressDialog.dismiss()
                        return@Listener
                    }
                    val strResp = response.toString()
                    val jsonObject = JSONObject(strResp)
                    val isSuccess = jsonObject.getBoolean("IsSuccess")
                    if (isSuccess) {
                        val jsonObjectArr = jsonObject.getJSONArray("Data")

                        // The raw Data array is checked before the Gson parse, so an empty array
                        // goes straight to the no-data state without building an adapter.
                        if (jsonObjectArr.length() > 0) {
                            val vendorList =
                                Gson().fromJson(
                                    response.toString(),
                                    VendorList::class.java
                                )

                            // The list is sorted in place with VendorSummaryNameComparator before
                            // it reaches the adapter, so rows appear in that order; a list of one
                            // or zero items is left as it is.
                            if (vendorList!!.vendorDataArrayList.size>1){
                                vendorList.vendorDataArrayList.sortWith(VendorSummaryNameComparator())
                            }
                            recyclerViewAllVendors.layoutManager = LinearLayoutManager(activity)
                            recyclerViewAllVendors.adapter =
                                VendorAdapter(activity!!, vendorList)
                            recyclerViewAllVendors.visibility = View.VISIBLE
                            tvNoData.visibility = View.GONE
                            // The three column headers are shown only when there are rows under
                            // them, and they are hidden in both no-data branches.
                            tvVendorPaid.visibility = View.VISIBLE
                            tvVendorPurchase.visibility = View.VISIBLE
                            tvVendorBalance.visibility = View.VISIBLE
                        } else {
                            recyclerViewAllVendors.visibility = View.GONE
                            tvNoData.visibility = View.VISIBLE
                            tvVendorPaid.visibility = View.GONE
                            tvVendorPurchase.visibility = View.GONE
                            tvVendorBalance.visibility = View.GONE
                        }

                        progressDialog.dismiss()
                    } else {
                        // A reply with IsSuccess false is shown the same way as an empty Data
                        // array.
                        progressDialog.dismiss()
                        recyclerViewAllVendors.visibility = View.GONE
                        tvNoData.visibility = View.VISIBLE
                        tvVendorPaid.visibility = View.GONE
                        tvVendorPurchase.visibility = View.GONE
                        tvVendorBalance.visibility = View.GONE
                    }
                },
                Response.ErrorListener { error ->
                    progressDialog.dismiss()
                    log.warning("Volley Dashboard error: $error")
                })

        // A 6000 ms timeout with 0 retries sends each failure straight to the error listener after
        // one attempt.
        request.retryPolicy =
            DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        // The request is queued on the app-wide VolleySingleton queue, obtained through the
        // current activity.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(request)
    }
}
