/*
 * Shows each vendor's paid, purchased and balance totals and opens VendorDetailsFragment for a
 * tapped vendor when the network is available. Amounts are rounded to MainActivity.decimalDigit
 * places and prefixed with MainActivity.currencySymbol, both read each time a row is bound. The
 * click handler puts MainActivity.mainAccountId, a fixed projectId and the vendor id into the
 * fragment arguments before replacing frameLayout.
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
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.fragment.VendorDetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import java.math.BigDecimal
import java.math.RoundingMode

class VendorAdapter(private val context: Context, private val vendorList: VendorList) :
    RecyclerView.Adapter<VendorAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvVendorPaid: TextView = view.findViewById(R.id.tvVendorPaid)
        val tvVendorPurchase: TextView = view.findViewById(R.id.tvVendorPurchase)
        val tvVendorBalance: TextView = view.findViewById(R.id.tvVendorBalance)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): VendorAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_vendor_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null vendor list counts as zero rows.
        return if (vendorList.vendorDataArrayList == null) {
            0
        } else {
            vendorList.vendorDataArrayList!!.size
        }
    }

    override fun onBindViewHolder(viewHolder: VendorAdapter.ViewHolder, position: Int) {

        viewHolder.tvTitle.text = vendorList.vendorDataArrayList!![position].vendorName
        // setScale with HALF_DOWN rounds ties toward zero, so with decimalDigit 2 the value 12.345
        // shows as 12.34 while 12.346 shows as 12.35, and the symbol is joined with no space.
        viewHolder.tvVendorPaid.text = MainActivity.currencySymbol + (BigDecimal(vendorList.vendorDataArrayList!![position].totalPaid!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN))
        viewHolder.tvVendorPurchase.text = MainActivity.currencySymbol + (BigDecimal(vendorList.vendorDataArrayList!![position].totalPurchases!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN))
        viewHolder.tvVendorBalance.text = MainActivity.currencySymbol + (BigDecimal(vendorList.vendorDataArrayList!![position].totalBalance!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN))

        viewHolder.itemView.setOnClickListener {
            // The connectivity check runs on each tap, and without a network only a short toast
            // appears and no fragment is opened.
            if (Utils().verifyAvailableNetwork(context)) {
                val fragment = VendorDetailsFragment()
                val transaction =
                    (context as FragmentActivity).supportFragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("accountId", MainActivity.mainAccountId)
                // projectId is always the string "0" from this list.
                bundle.putString("projectId", "0")
                bundle.putString("vendorId", vendorList.vendorDataArrayList!![position].vendorId)
                fragment.arguments = bundle
                transaction.replace(R.id.frameLayout, fragment).addToBackStack(null)
                transaction.commit()
            } else Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }
}
