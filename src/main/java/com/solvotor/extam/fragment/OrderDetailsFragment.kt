/*
 * Shows a read-only summary of a single order, passed in as the parcelable "data" argument, and
 * makes the action bar and MainActivity's bottom navigation visible. onViewCreated fills every
 * field in one pass. It maps the numeric plan id to a plan name and picks the currency symbol from
 * the country code stored in "USER_DATA". Nothing is reloaded afterwards, so the screen shows the
 * argument exactly as it was received.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.solvotor.extam.R
import com.solvotor.extam.data.OrderData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils

class OrderDetailsFragment : Fragment() {
    private val TAG: String = OrderDetailsFragment::class.java.simpleName

    private lateinit var sharedPreferences: SharedPreferences

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    private var progressDialog: Dialog? = null

    /**
     * Holds the country code without its "+". onViewCreated replaces the "91" default with the
     * stored value, and that value alone decides the currency symbol.
     */
    private var country: String = "91"
    private var orderData: OrderData? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).supportActionBar!!.show()
        // The bottom navigation view is held statically on MainActivity and is made visible here
        // whenever this screen opens.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.title = "Orders Details"
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        // A stored "+91" becomes "91". A missing key gives "0", which falls through to the dollar
        // branch below.
        country = sharedPreferences.getString("COUNTRY_CODE", "0")!!.replace("+", "")

        // The caller must supply an OrderData parcelable under the key "data", because every field
        // below is read from it.
        orderData = arguments!!.getParcelable("data")

        requireView().findViewById<TextView>(R.id.tvOrderId).text = orderData!!.orderNo.toString()
        // startDate is converted to a string and reformatted by Utils().getShortDate before it is
        // displayed.
        requireView().findViewById<TextView>(R.id.tvOrderDate).text =
            Utils().getShortDate(orderData!!.startDate.toString())
        requireView().findViewById<TextView>(R.id.tvUsers).text =
            orderData!!.noOfUsers.toString()
        requireView().findViewById<TextView>(R.id.tvMonths).text =
            orderData!!.noOfMonths.toString()

        // Plan ids 1 to 5 map to Trial, Basic, Standard, Advance and Enterprise. Any other id
        // leaves tvPlan with whatever text the layout gives it.
        when {
            orderData!!.planId == 1 -> {
                requireView().findViewById<TextView>(R.id.tvPlan).text = "Trial Plan"
            }
            orderData!!.planId == 2 -> {
                requireView().findViewById<TextView>(R.id.tvPlan).text = "Basic Plan"
            }
            orderData!!.planId == 3 -> {
                requireView().findViewById<TextView>(R.id.tvPlan).text = "Standard Plan"
            }
            orderData!!.planId == 4 -> {
                requireView().findViewById<TextView>(R.id.tvPlan).text = "Advance Plan"
            }
            orderData!!.planId == 5 -> {
                requireView().findViewById<TextView>(R.id.tvPlan).text = "Enterprise Plan"
            }
        }

        // Only "91" shows amounts in rupees, and every other code shows dollars. For example, a
        // stored "+91" with a discountAmount of 50 displays "₹50", while "+1" displays "$50".
        if (country == "91") {
            requireView().findViewById<TextView>(R.id.tvDiscount).text =
                "₹" + orderData!!.discountAmount
            requireView().findViewById<TextView>(R.id.tvTax).text =
                "₹" + orderData!!.taxAmount
            requireView().findViewById<TextView>(R.id.tvPaid).text =
                "₹" + orderData!!.totalAmount
        } else {
            requireView().findViewById<TextView>(R.id.tvDiscount).text =
                "$" + orderData!!.discountAmount
            requireView().findViewById<TextView>(R.id.tvTax).text =
                "$" + orderData!!.taxAmount
            requireView().findViewById<TextView>(R.id.tvPaid).text =
                "$" + orderData!!.totalAmount
        }

    }

}
