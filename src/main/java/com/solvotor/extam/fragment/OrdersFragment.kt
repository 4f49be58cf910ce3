/*
 * Shows the account's subscription summary and its order history list. onViewCreated shows the
 * action bar and bottom navigation, sets the title, and fills the plan, user count and expiry from
 * HomeFragment.accountDataList, which must already be set. On each onResume with a network, it
 * hides the list, starts the shimmer placeholder and calls getOrders. The request callback then
 * either binds a new OrdersAdapter or hides the list, and in both cases stops and hides the
 * shimmer. Without a network, only a toast appears and the list and shimmer keep their current
 * state.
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
import com.solvotor.extam.R
import com.solvotor.extam.adapter.OrdersAdapter
import com.solvotor.extam.data.OrderList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson

class OrdersFragment : Fragment() {
    private val TAG = "OrdersFragment"

    /**
     * Each instance builds its own request service and controller, and getOrders sends its request
     * through apiController.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(R.layout.fragment_orders, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (requireActivity() as MainActivity).supportActionBar?.title = "Orders History"

        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())
        // The !! throws if HomeFragment has not stored the account data yet, so that data has to
        // be loaded before this view is created.
        requireView().findViewById<TextView>(R.id.tvPlan).text = "Current Plan : ${HomeFragment.accountDataList!!.subscriptionPlanName}"
        requireView().findViewById<TextView>(R.id.tvUsers).text = "${HomeFragment.accountDataList!!.subscriptionNoOfUsers} Users"
        requireView().findViewById<TextView>(R.id.tvExpiry).text = "Expire On : ${Utils().getShortDate(HomeFragment.accountDataList!!.subscriptionExpiryDate.toString())}"
    }

    override fun onResume() {
        super.onResume()

        val utils = Utils()
        // This runs on every resume, so each return to this screen reloads the orders.
        if (utils.verifyAvailableNetwork(requireActivity())) {
            // The list is hidden during loading so the shimmer placeholder takes its place until
            // the callback stops it.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
            getOrders()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }


    private fun getOrders() {
        // A missing USER_ID falls back to "0". For example, USER_ID "42" with mainAccountId 7
        // gives Orders/GetOrdersHistory/?loginUserId=42&accountId=7.
        val url =
            "Orders/GetOrdersHistory/?loginUserId=" + sharedPreferences.getString("USER_ID", "0") + "&accountId=" + MainActivity.mainAccountId
        apiController.get(url, requireActivity()) { response ->
            Log.e(TAG, "getOrders: $response")
            // The callback may run after the view is gone; requireView() would then throw, so the
            // callback returns early when there is no view.
            if (view == null) return@get
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders) != null) {
                if (response != null) {
                    // Only a reply whose IsSuccess flag is true is parsed and shown. A false flag
                    // or a null reply hides the list instead.
                    if (response.getBoolean("IsSuccess")) {
                        // Gson maps the whole reply onto OrderList, so the fields of OrderList
                        // decide which keys are read.
                        val orderList = Gson().fromJson(response.toString(), OrderList::class.java)

                        // A new layout manager and adapter are set on every successful load,
                        // replacing what an earlier resume bound.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).layoutManager =
                            LinearLayoutManager(
                                activity,
                                RecyclerView.VERTICAL,
                                false
                            )
                        val adapter = OrdersAdapter(
                            requireActivity(),
                            orderList
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).adapter = adapter
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility = View.VISIBLE

                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewOrders).visibility = View.GONE
                }
            }
            // This is reached after success, failure and a null reply alike, so the placeholder
            // does not keep running once a reply arrives while the view exists.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
        }
    }
}
