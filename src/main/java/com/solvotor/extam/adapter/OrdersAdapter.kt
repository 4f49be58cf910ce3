/*
 * Lists orders, one row per entry in orderDataList, and opens a details screen for the row tapped.
 * Binding reads the stored country code to choose the currency sign, formats the start date
 * through Utils, and maps the numeric planId to a plan name. A tap puts the order in a Bundle
 * under "data" as a Parcelable. It then replaces the frameLayout container with
 * OrderDetailsFragment and adds the change to the back stack, so Back returns to the list.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.OrderList
import com.solvotor.extam.fragment.OrderDetailsFragment
import com.solvotor.extam.utils.Utils

class OrdersAdapter (
    val context : Context,
    private val orderList : OrderList
) : RecyclerView.Adapter<OrdersAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.custom_orders_layout, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so the !! dereferences in onBindViewHolder are not
        // reached while the list is null.
        return orderList.orderDataList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val sharedPreferences = context.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The plus sign is stripped, so both "+91" and "91" become "91"; a missing value falls
        // back to "0", which takes the dollar branch below.
        val countryCode = sharedPreferences.getString("COUNTRY_CODE","0")!!.replace("+","")

        viewHolder.tvOrderId.text = orderList.orderDataList!![position].orderNo.toString()
        var utils = Utils()
        viewHolder.tvOrderDate.text = utils.getShortDate(orderList.orderDataList!![position].startDate.toString())
        // planId values 1 to 5 map to fixed plan names; any other id sets no plan text in this
        // bind.
        if (orderList.orderDataList!![position].planId == 1){
            viewHolder.tvPlan.text = "Trial Plan"
        }else if (orderList.orderDataList!![position].planId == 2){
            viewHolder.tvPlan.text = "Basic Plan"
        }else if (orderList.orderDataList!![position].planId == 3){
            viewHolder.tvPlan.text = "Standard Plan"
        }else if (orderList.orderDataList!![position].planId == 4){
            viewHolder.tvPlan.text = "Advance Plan"
        }else if (orderList.orderDataList!![position].planId == 5){
            viewHolder.tvPlan.text = "Enterprise Plan"
        }

        // Only country code 91 shows the amount with a rupee sign; any other code, for example "1"
        // or the default "0", gets a dollar sign.
        if (countryCode == "91") {
            viewHolder.tvAmount.text = "₹${orderList.orderDataList!![position].totalAmount}"
        } else {
            viewHolder.tvAmount.text = "$${orderList.orderDataList!![position].totalAmount}"
        }
        viewHolder.tvUsers.text = "${orderList.orderDataList!![position].noOfUsers} Users"
        viewHolder.tvMonths.text = "${orderList.orderDataList!![position].noOfMonths} Months"
        viewHolder.itemView.setOnClickListener {
            val fragment = OrderDetailsFragment()
                    // The cast requires the adapter's context to be a FragmentActivity that holds
                    // the frameLayout container; any other Context throws ClassCastException when
                    // a row is tapped.
                    val fragmentManager = (context as FragmentActivity).supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putParcelable("data", orderList.orderDataList!![position])
                    fragment.arguments = bundle
                    fragmentTransaction.replace(R.id.frameLayout, fragment).addToBackStack(null).commit()
        }
    }
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvOrderId: TextView = view.findViewById(R.id.tvOrderId)
        val tvOrderDate: TextView = view.findViewById(R.id.tvOrderDate)
        val tvPlan: TextView = view.findViewById(R.id.tvPlan)
        val tvUsers: TextView = view.findViewById(R.id.tvUsers)
        val tvMonths: TextView = view.findViewById(R.id.tvMonths)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
    }
}
