/*
 * Lists customers with their name and their paid, purchase and balance totals, each shown after
 * MainActivity.currencySymbol and rounded to MainActivity.decimalDigit places. Tapping a row while
 * the network is available swaps CustomerDetailFragment into R.id.frameLayout for that customer.
 * Without a network connection it only shows a toast.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.CustomerList
import com.solvotor.extam.fragment.CustomerDetailFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils

import java.math.BigDecimal
import java.math.RoundingMode

class CustomerAdapter(private val context : Context, private val customerList: CustomerList) : RecyclerView.Adapter<CustomerAdapter.ViewHolder>() {


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_customer_layout, viewGroup, false))

    /**
     * A null customer list gives zero rows, so onBindViewHolder is never called with it.
     */
    override fun getItemCount(): Int = customerList.customerDataArrayList?.size ?: 0

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        viewHolder.tvTitle.text = customerList.customerDataArrayList!![position].customerName

        // HALF_DOWN rounds exact ties toward zero. With decimalDigit 2, 10.125 shows as 10.12 and
        // 10.126 as 10.13.
        viewHolder.tvVendorPaid.text = MainActivity.currencySymbol + BigDecimal(customerList.customerDataArrayList!![position].totalPaid!!).setScale(MainActivity.decimalDigit,
            RoundingMode.HALF_DOWN)

        viewHolder.tvVendorPurchase.text = MainActivity.currencySymbol + BigDecimal(customerList.customerDataArrayList!![position].totalPurchases!!).setScale(MainActivity.decimalDigit,
            RoundingMode.HALF_DOWN)

        viewHolder.tvVendorBalance.text = MainActivity.currencySymbol + BigDecimal(customerList.customerDataArrayList!![position].totalBalance!!).setScale(MainActivity.decimalDigit,
            RoundingMode.HALF_DOWN)


        viewHolder.itemView.setOnClickListener {

            if(Utils().verifyAvailableNetwork(context)) {

                val customerDetailFragment = CustomerDetailFragment()
                // The context must be a FragmentActivity, or this cast throws when the row is
                // tapped.
                val ft = (context as FragmentActivity).supportFragmentManager.beginTransaction()
                val args = Bundle()
                // The detail fragment reads the id from its arguments under the key customerId.
                args.putInt("customerId",customerList.customerDataArrayList!![position].customerId!!.toInt()) // Sending customer Id
                customerDetailFragment.arguments = args
                ft.replace(R.id.frameLayout, customerDetailFragment)
                // Adding to the back stack lets Back return to this list.
                ft.addToBackStack(null)
                ft.commit()

            }else{
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvVendorPaid: TextView = view.findViewById(R.id.tvVendorPaid)
        val tvVendorPurchase: TextView = view.findViewById(R.id.tvVendorPurchase)
        val tvVendorBalance: TextView = view.findViewById(R.id.tvVendorBalance)
    }
}
