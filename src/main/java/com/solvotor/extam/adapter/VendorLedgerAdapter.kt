/*
 * Shows a ledger's entries as rows in a list. Each row gets a reformatted date, the entity number,
 * and debit, credit and net amounts. The amounts are prefixed and rounded using the currency
 * symbol and decimal digit count held on MainActivity. The row's entity table picks its background
 * colour. Tapping a row opens DetailsFragment for that entity, but only when a network is
 * available; otherwise a toast is shown.
 */
package com.solvotor.extam.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.LedgerData
import com.solvotor.extam.data.LedgerDataList
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * Tapping a row casts context to FragmentActivity, so the adapter needs an activity context for
 * rows to open details.
 */
class VendorLedgerAdapter(
    val context: Context,
    private val ledgerData: LedgerData
) :
    RecyclerView.Adapter<VendorLedgerAdapter.ViewHolder>() {

    /**
     * Looks up each row view once per inflated row, so binding does not search the view tree
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvDebit: TextView = view.findViewById(R.id.tvDebit)
        val tvCredit: TextView = view.findViewById(R.id.tvCredit)
        val tvNet: TextView = view.findViewById(R.id.tvNet)
        val bottomLine: View = view.findViewById(R.id.bottomLine)
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Passes false for attachToRoot because RecyclerView attaches the row itself; the parent
        // is only used for layout params.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.custom_vendor_ledger_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so onBindViewHolder never runs against a null list.
        return ledgerData.ledgerDataArrayList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // Holders are never reused. This keeps the hidden bottom line from carrying over to other
        // rows, since visibility is only ever set to INVISIBLE and never restored.
        viewHolder.setIsRecyclable(false)
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss")
        val simpleDateFormatModify = SimpleDateFormat("dd/MM/yyyy")
        // The value is interpolated into a string, so a null entityDate becomes the text "null".
        // That text fails to parse, and the date shows as empty.
        val date = try {
            simpleDateFormatModify.format(simpleDateFormat.parse("${ledgerData.ledgerDataArrayList!![position].entityDate}"))
        } catch (e: ParseException) {
            null
        }
        viewHolder.tvDate.text = date
        viewHolder.tvTitle.text = ledgerData.ledgerDataArrayList!![position].entityNo
        // HALF_DOWN rounds exact ties toward zero. With two decimal digits, 2.125 shows as 2.12
        // and 2.375 shows as 2.37, while 2.126 rounds up to 2.13. A null amount throws here.
        viewHolder.tvDebit.text = MainActivity.currencySymbol + BigDecimal(ledgerData.ledgerDataArrayList!![position].invoiceAmount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN)
        viewHolder.tvCredit.text = MainActivity.currencySymbol + BigDecimal(ledgerData.ledgerDataArrayList!![position].paidAmount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN)
        viewHolder.tvNet.text = MainActivity.currencySymbol + BigDecimal(ledgerData.ledgerDataArrayList!![position].entityRemaining!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN)
        // Only these four table names change the background; any other value, such as CreditEntry,
        // keeps the layout's own background.
        when(ledgerData.ledgerDataArrayList!![position].entityTable){
            "PaymentReceive" -> {viewHolder.layout.setBackgroundResource(R.color.approvedBodyColor)}
            "VendorPayment" -> {viewHolder.layout.setBackgroundResource(R.color.revisedBodyColor)}
            "Transfer" -> {viewHolder.layout.setBackgroundResource(R.color.reviewBodyColor)}
            "Expense" -> {viewHolder.layout.setBackgroundResource(R.color.white)}
        }
        // Hides the separator under the final row only.
        if (position==ledgerData.ledgerDataArrayList!!.size-1) viewHolder.bottomLine.visibility=View.INVISIBLE
        // The listener captures the position from bind time, which holds because holders are not
        // recycled.
        viewHolder.itemView.setOnClickListener {
            // Navigation is checked against connectivity at tap time, not at bind time.
            if (Utils().verifyAvailableNetwork(context)) {
                // Each known table opens DetailsFragment with a type equal to the table name and
                // the row's entityId. A table name not listed does nothing.
                when (ledgerData.ledgerDataArrayList!![position].entityTable) {
                    "PaymentReceive" ->{
                        val fragment = DetailsFragment()
                        val f = (context as FragmentActivity).supportFragmentManager
                        val fragmentTransaction = f.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "PaymentReceive")
                        bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                        fragment.arguments = bundle
                        // Replacing frameLayout and adding the transaction to the back stack lets
                        // Back return to this ledger list.
                        fragmentTransaction.replace(R.id.frameLayout, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                    "Expense" ->{
                        val fragment = DetailsFragment()
                        val f = (context as FragmentActivity).supportFragmentManager
                        val fragmentTransaction = f.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "Expense")
                        bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                        fragment.arguments = bundle
                        fragmentTransaction.replace(R.id.frameLayout, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                    "CreditEntry" ->{
                        val fragment = DetailsFragment()
                        val f = (context as FragmentActivity).supportFragmentManager
                        val fragmentTransaction = f.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "CreditEntry")
                        bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                        fragment.arguments = bundle
                        fragmentTransaction.replace(R.id.frameLayout, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                    "Transfer" ->{
                        val fragment = DetailsFragment()
                        val f = (context as FragmentActivity).supportFragmentManager
                        val fragmentTransaction = f.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "Transfer")
                        bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                        fragment.arguments = bundle
                        fragmentTransaction.replace(R.id.frameLayout, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                    "VendorPayment" ->{
                        val fragment = DetailsFragment()
                        val f = (context as FragmentActivity).supportFragmentManager
                        val fragmentTransaction = f.beginTransaction()
                        val bundle = Bundle()
                        bundle.putString("type", "VendorPayment")
                        bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                        fragment.arguments = bundle
                        fragmentTransaction.replace(R.id.frameLayout, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    }
                }
            } else {
                // Shown instead of navigating when verifyAvailableNetwork reports no network.
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
