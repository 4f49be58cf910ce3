/*
 * Shows ledger entries as rows of a RecyclerView, each with a formatted date, entity number, an
 * amount in one of two columns, the remaining balance and a background color chosen by the entry's
 * source table. Every value is read from ledgerData.ledgerDataArrayList by position, and money is
 * formatted with MainActivity.currencySymbol and MainActivity.decimalDigit. Tapping a row of a
 * known source table swaps DetailsFragment into R.id.frameLayout, passing that table name and the
 * entry id. The ViewHolder looks up the row's views once, and onBindViewHolder fills them on each
 * bind.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.LedgerData
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.ui.MainActivity
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat

class LedgerAdapter(val context: Context, private val ledgerData: LedgerData) :
    RecyclerView.Adapter<LedgerAdapter.ViewHolder>() {
    /**
     * The row is inflated without attaching it to viewGroup, because RecyclerView attaches the
     * returned holder's view itself.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): LedgerAdapter.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.custom_ledger_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder and its non-null assertions on the
        // list are never reached for it.
        return ledgerData.ledgerDataArrayList?.size ?: 0
    }

    override fun onBindViewHolder(viewHolder: LedgerAdapter.ViewHolder, position: Int) {
        // Later steps write tvCredit or tvDebit only for some entry types and hide bottomLine only
        // for the last row, without resetting them. With recycling turned off, a holder is not
        // reused for another position, so those one-way changes do not carry over.
        viewHolder.setIsRecyclable(false)
        // The text of entityDate is parsed with the input pattern, then reformatted as
        // day/month/year for display.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss")
        val outputFormat = SimpleDateFormat("dd/MM/yyyy")
        var date: String? = null
        // If parsing fails, the ParseException is swallowed and date stays null, so tvDate is
        // given null.
        try {
            date =
                outputFormat.format(inputFormat.parse(ledgerData.ledgerDataArrayList!![position].entityDate.toString()))
        } catch (e: ParseException) {
        }
        viewHolder.tvDate.text = date
        viewHolder.tvTitle.text = ledgerData.ledgerDataArrayList!![position].entityNo
        // "Spent" amounts are written to tvCredit and "Received" amounts to tvDebit. Any other
        // entityType leaves both columns untouched.
        if (ledgerData.ledgerDataArrayList!![position].entityType == "Spent") {
            // The amount is rounded to decimalDigit places with HALF_DOWN, where exact ties round
            // toward zero. With decimalDigit 2, an exact 12.345 gives 12.34, while 12.346 gives
            // 12.35. entityAmount must be non-null here.
            viewHolder.tvCredit.text = MainActivity.currencySymbol + BigDecimal(
                ledgerData.ledgerDataArrayList!![position].entityAmount!!
            ).setScale(
                MainActivity.decimalDigit, RoundingMode.HALF_DOWN
            )
        } else if (ledgerData.ledgerDataArrayList!![position].entityType == "Received") {
            viewHolder.tvDebit.text = MainActivity.currencySymbol + BigDecimal(
                ledgerData.ledgerDataArrayList!![position].entityAmount!!
            ).setScale(
                MainActivity.decimalDigit, RoundingMode.HALF_DOWN
            )
        }
        // The remaining balance is always shown, with the same scale and rounding as the amount,
        // and entityRemaining must be non-null.
        viewHolder.tvNet.text = MainActivity.currencySymbol + BigDecimal(
            ledgerData.ledgerDataArrayList!![position].entityRemaining!!
        ).setScale(
            MainActivity.decimalDigit, RoundingMode.HALF_DOWN
        )
        // Only these four table names set a background, and any other value keeps the layout's own
        // background.
        when (ledgerData.ledgerDataArrayList!![position].entityTable) {
            "PaymentReceive" -> viewHolder.layout.setBackgroundResource(R.color.approvedBodyColor)
            "Expense" -> viewHolder.layout.setBackgroundResource(R.color.white)
            "Transfer" -> viewHolder.layout.setBackgroundResource(R.color.reviewBodyColor)
            "VendorPayment" -> viewHolder.layout.setBackgroundResource(R.color.revisedBodyColor)
        }
        // The divider under the final row is hidden, so the list ends without a trailing line.
        if (position == ledgerData.ledgerDataArrayList!!.size - 1) {
            viewHolder.bottomLine.visibility = View.INVISIBLE
        }
        // The listener captures the position given at bind time. Each branch below differs only in
        // the "type" string, which always equals the matched entityTable. Context must be a
        // FragmentActivity for the cast to succeed. Adding the replacement to the back stack lets
        // Back return to the ledger. Rows from any other table do nothing on tap.
        viewHolder.itemView.setOnClickListener {
            if (ledgerData.ledgerDataArrayList!![position].entityTable == "PaymentReceive") {
                val detailsFragment: Fragment = DetailsFragment()
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("type", "PaymentReceive")
                bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                detailsFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, detailsFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else if (ledgerData.ledgerDataArrayList!![position].entityTable == "Transfer") {
                val detailsFragment: Fragment = DetailsFragment()
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("type", "Transfer")
                bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                detailsFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, detailsFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else if (ledgerData.ledgerDataArrayList!![position].entityTable == "Expense") {
                val detailsFragment: Fragment = DetailsFragment()
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("type", "Expense")
                bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                detailsFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, detailsFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else if (ledgerData.ledgerDataArrayList!![position].entityTable == "VendorPayment") {
                val detailsFragment: Fragment = DetailsFragment()
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("type", "VendorPayment")
                bundle.putString("id", ledgerData.ledgerDataArrayList!![position].entityId)
                detailsFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, detailsFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            }
        }
    }

    /**
     * Holds the row's child views, looked up once per inflated row.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDate: TextView
        val tvTitle: TextView
        val tvDebit: TextView
        val tvCredit: TextView
        val tvNet: TextView
        val bottomLine: View
        val layout: ConstraintLayout

        init {
            tvDate = itemView.findViewById(R.id.tvDate)
            tvTitle = itemView.findViewById(R.id.tvTitle)
            tvDebit = itemView.findViewById(R.id.tvDebit)
            tvCredit = itemView.findViewById(R.id.tvCredit)
            tvNet = itemView.findViewById(R.id.tvNet)
            bottomLine = itemView.findViewById(R.id.bottomLine)
            layout = itemView.findViewById(R.id.layout)
        }
    }
}
