/*
 * Shows the signed-in account's customers as a list and offers a menu action that opens the screen
 * for creating a customer. Each time the fragment resumes with a network available, it hides the
 * list and the empty-state text, starts a shimmer placeholder, clears the held rows and fetches
 * customers with a Volley GET. The response listener parses the JSON, sorts and filters the
 * customers, copies them into that same held list and binds it to an adapter. The shared
 * preferences set up in onViewCreated must exist before the fetch runs, which the
 * onViewCreated-then-onResume order ensures.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ItemsAdapter
import com.solvotor.extam.data.CategoriesDataList
import com.solvotor.extam.data.CustomerList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateCustomerActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import org.json.JSONObject

class CustomerFragment : Fragment() {
    private val TAG = "CustomerFragment"
    private lateinit var sharedPreferences: SharedPreferences
    private val service: VolleyRequestService = VolleyRequestService()
    private val apiController: VolleyController = VolleyController(service)
    /**
     * Rows bound to the adapter; onResume empties this list before each fetch, so one resume
     * followed by one response never shows duplicate rows.
     */
    private var customerDataArrayList: ArrayList<CategoriesDataList> =
        ArrayList()


    //Creating the customer interface
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // Without this call the fragment's onCreateOptionsMenu is not invoked, and the create
        // action would not appear.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_customer, container, false)
    }




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //To show the actionbar
        (activity as MainActivity).getSupportActionBar()!!.show()

        //To show the bottom navigation view
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        // Set the action bar title
        (activity as MainActivity).supportActionBar?.let {
            it.setTitle(getString(R.string.customers))
        }


        // getCustomers reads USER_ID from this store; if no value is saved, the literal text
        // "null" is sent as loginUserId.
        sharedPreferences = activity!!.getSharedPreferences(
            "USER_DATA",
            Context.MODE_PRIVATE
        )
    }




    override fun onResume()
    {
        super.onResume()

        // With a network, the screen is reset to the loading state: the list and the empty-state
        // text are hidden and the shimmer runs until one of the request listeners stops it.
        if (Utils().verifyAvailableNetwork(getActivity()!!)) {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tvNoCustomers).visibility =
                View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()

            customerDataArrayList.clear()
            getCustomers()
        }
        else{
            // Without a network no request is made, and every view keeps whatever visibility it
            // had before.
            Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()

        }
    }




    //Creating the option menu
    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.create_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            R.id.action_create -> {

                // When the user returns from the create screen, onResume runs again, so the list
                // is reloaded with the new customer.
                if (Utils().verifyAvailableNetwork(getActivity()!!))
                    startActivity(Intent(getActivity(),CreateUpdateCustomerActivity::class.java))
                else
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()

                // Returning true marks the item as handled by this fragment.
                return true
            }


            else -> return super.onOptionsItemSelected(item)

        }
    }



    //API to get customers list
    private fun getCustomers()
    {
        // For example, if BASE_URL ends in a slash, account 7 and user 42 give BASE_URL +
        // "Customers/getCustomers/?accountId=7&loginUserId=42"; the double-bang throws if no login
        // user or login data is set.
        val getCustomersUrl = "${VolleyRequestService.BASE_URL}Customers/getCustomers/?accountId=${MainActivity.loginUser!!.loginUserData!!.currentAccountId}&loginUserId="+sharedPreferences.getString("USER_ID","null") //API call to fetch customers

        // Volley runs this on the main thread; the check below returns early if the fragment's
        // view is already gone, so requireView is not reached after the view is destroyed.
        val customersResponse = Response.Listener<String> { response ->

            if (view == null) return@Listener

            // The same text is parsed twice: here to read IsSuccess and the size of Data, then by
            // Gson into CustomerList for the typed fields.
            val getCustomersObject = JSONObject(response.toString())

            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers) != null)
            {
                if (getCustomersObject.getBoolean("IsSuccess")) {

                    // The no-customers text is shown first and hidden again only when customers are
                    // listed. The list stays hidden as set in onResume, and the shimmer is removed
                    // below.
                    requireView().findViewById<TextView>(R.id.tvNoCustomers).visibility =
                        View.VISIBLE
                    // If Data is empty, or every entry is dropped by the empty-name filter, the
                    // no-customers text set above stays visible.
                    if (getCustomersObject.getJSONArray("Data").length()>0) {
                        val customerList = Gson().fromJson(
                            response.toString(),
                            CustomerList::class.java

                        ) // Response store inside the list array object


                        // This is the same list object that the removeAll below filters, so
                        // sorting first keeps the survivors in A-Z order.
                        val customerListArray = customerList.customerDataArrayList

                        //Sort the customers based on customerName in ascending alphabetical order (A-Z)
                        if(customerListArray.size > 1) {
                            customerListArray.sortBy { it.customerName }
                        }


                        //Remove customers with an empty customerName from the customer list
                        customerList.customerDataArrayList.removeAll { it.customerName.isNullOrEmpty() }


                        // To check if any customers are available
                        if (customerList.customerDataArrayList.size > 0) {

                            // Each customer becomes a CategoriesDataList row, with
                            // defaultPictureUrl stored as customerPictureUrl.
                            for (s in 0 until customerList.customerDataArrayList.size) {

                                val customerDataList =
                                    CategoriesDataList(
                                        customerId = customerList.customerDataArrayList[s].customerId,
                                        customerName = customerList.customerDataArrayList[s].customerName,
                                        customerPictureUrl = customerList.customerDataArrayList[s].defaultPictureUrl
                                    )



                                customerDataArrayList.add(customerDataList)
                            }

                            // A fresh layout manager and adapter are set on every successful
                            // response, so the adapter always wraps the current contents of the
                            // held list.
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers).layoutManager =
                                LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false)
                            val categoryAdapter =
                                ItemsAdapter(getActivity()!!, customerDataArrayList, "Customer")
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers).adapter =
                                categoryAdapter

                            //To show the recyclerview with customers
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.tvNoCustomers).visibility =
                                View.GONE
                        }
                    }

                }
                else
                {
                    //To show textview with no customers
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoCustomers).visibility =
                        View.VISIBLE
                }
            }

            // The shimmer is stopped for every parsed response, including an IsSuccess of false.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
        }

        val customersErrorResponse = Response.ErrorListener { error ->
            Log.e(TAG, "getCustomers: $error")
            // The error is logged even when the view is gone; the screen is changed only while the
            // view exists.
            if (view == null) return@ErrorListener

            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            // The list is not touched here, so it stays hidden as onResume left it.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE

            //To show textview with no customers
            requireView().findViewById<TextView>(R.id.tvNoCustomers).visibility =
                View.VISIBLE
            
        }

        val stringRequest = StringRequest(
            Request.Method.GET, getCustomersUrl, customersResponse, customersErrorResponse)
        // Arguments are a 6000 ms timeout, zero retries and Volley's default backoff multiplier,
        // so one timed-out attempt goes straight to the error listener.
        stringRequest.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // The queue is shared through the singleton and runs the request in the background;
        // nothing on screen changes until one of the two listeners above is called.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(stringRequest)
    }


}
