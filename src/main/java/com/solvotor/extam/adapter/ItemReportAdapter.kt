/*
 * Binds one card per expense in the report and turns taps on a card into fragment navigation. Each
 * row shows the spender's picture loaded by Glide, a bold HTML sentence naming spender, expense
 * head, project and vendor, the date, receipt and paid-by badges, and the item's quantity, price
 * and totals. Tapping the picture opens MemberDetailsFragment and tapping elsewhere on the row
 * opens DetailsFragment. Both taps first check the network, then replace the view in
 * R.id.frameLayout and push onto the back stack, so the context passed in must be a
 * FragmentActivity that hosts that container.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

/**
 * Lists expense report rows from itemReportList.expenseDataList, treating a null list as empty.
 */
class ItemReportAdapter(val context: Context, private val itemReportList: ExpenseList):
    RecyclerView.Adapter<ItemReportAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemReportAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_item_report_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // With a null list the count is 0, so onBindViewHolder, which indexes expenseDataList
        // directly, is never called.
        return if (itemReportList.expenseDataList != null) itemReportList.expenseDataList.size else 0
    }

    override fun onBindViewHolder(holder: ItemReportAdapter.ViewHolder, position: Int) {
        // Binding requires profileDataList, projectDataList and expenseItem to be non-null; the !!
        // operators throw if any of them is missing for the row.
        Glide.with(context).load(itemReportList.expenseDataList[position].profileDataList!!.defaultPictureUrl).into(holder.ivLogo)
        // FROM_HTML_MODE_LEGACY renders the <b> tags as bold, giving text such as "Ann spent for
        // Fuel in Site A from Vendor X" with the name and project in bold.
        holder.tvText.text = Html.fromHtml("<b>" + (itemReportList.expenseDataList[position].profileDataList!!.name) + "</b> spent for " +
                itemReportList.expenseDataList[position].expenseHead + " in <b>" +
                (itemReportList.expenseDataList[position].projectDataList!!.name) + "</b> from " + itemReportList.expenseDataList[position].vendorName, Html.FROM_HTML_MODE_LEGACY)
        holder.tvDateTime.text = Utils().getDate(itemReportList.expenseDataList[position].expenseDate.toString())
        // The receipt icon appears only when the expense has a non-empty invoiceFile.
        holder.ivBills.visibility = if (itemReportList.expenseDataList[position].invoiceFile.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.ivSupport.visibility = View.GONE
        if (itemReportList.expenseDataList[position].paidBy != null) {
            // The card is made visible first because a recycled holder may have had it hidden;
            // code "1" then hides it again, "2" and "3" pick an icon, and any other value leaves
            // the card showing whatever icon the view already held.
            holder.cardPaidBy.visibility = View.VISIBLE
            when(itemReportList.expenseDataList[position].paidBy) {
                "1" -> holder.cardPaidBy.visibility = View.GONE
                "2" -> holder.ivPaidBy.setImageResource(R.drawable.ic_company)
                "3" -> holder.ivPaidBy.setImageResource(R.drawable.ic_credit)
            }
        } else {
            holder.cardPaidBy.visibility = View.GONE
        }
        // Quantity, price and amount belong to the single expense item, while tvBillTotal shows
        // the amount of the whole expense.
        holder.tvQty.text = itemReportList.expenseDataList[position].expenseItem!!.itemQuantity.toString()
        holder.tvPrice.text = itemReportList.expenseDataList[position].expenseItem!!.itemPrice.toString()
        holder.tvTotal.text = itemReportList.expenseDataList[position].expenseItem!!.itemAmount.toString()
        holder.tvBillTotal.text = itemReportList.expenseDataList[position].amount.toString()

        // The listener captures the position from this bind and reads the row's account, project
        // and user ids from the list when tapped.
        holder.imageCard.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                val fragment = MemberDetailsFragment()
                // The cast throws ClassCastException if the adapter was built with a context that
                // is not a FragmentActivity.
                val manager =
                    (context as FragmentActivity).supportFragmentManager
                val transaction = manager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("accountId", itemReportList.expenseDataList[position].accountId.toString())
                bundle.putString("projectId", itemReportList.expenseDataList[position].projectId.toString())
                bundle.putString("userId", itemReportList.expenseDataList[position].profileDataList!!.userId)
                fragment.arguments = bundle
                transaction.replace(R.id.frameLayout, fragment)
                // Adding the transaction to the back stack under the fragment's class name lets
                // Back return to this report list.
                transaction.addToBackStack(fragment.javaClass.name)
                transaction.commit()
            } else
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }

        // A tap anywhere else on the row opens DetailsFragment with type "Expense" and the row's
        // expenseId; with no network a toast is shown instead.
        holder.itemView.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                val fragment = DetailsFragment()
                val manager =
                    (context as FragmentActivity).supportFragmentManager
                val transaction = manager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("type", "Expense")
                bundle.putString("id", itemReportList.expenseDataList[position].expenseId)
                fragment.arguments = bundle
                transaction.replace(R.id.frameLayout, fragment)
                transaction.addToBackStack(fragment.javaClass.name)
                transaction.commit()
            } else
                Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Looks up every row view once when the holder is created, so each rebind only sets values on
     * views it already holds.
     */
    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
        val imageCard: CardView = view.findViewById(R.id.imageCard)
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val tvText: TextView = view.findViewById(R.id.tvText)
        val tvDateTime: TextView = view.findViewById(R.id.tvDateTime)
        val ivBills: ImageView = view.findViewById(R.id.ivBills)
        val ivSupport: ImageView = view.findViewById(R.id.ivSupport)
        val cardPaidBy: MaterialCardView = view.findViewById(R.id.cardPaidBy)
        val ivPaidBy: ImageView = view.findViewById(R.id.ivPaidBy)

        val tvQty: TextView = view.findViewById(R.id.tvQty)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val tvTotal: TextView = view.findViewById(R.id.tvTotal)
        val tvBillTotal: TextView = view.findViewById(R.id.tvBillTotal)
    }
}
