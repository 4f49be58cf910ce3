/*
 * Binds each entry of an expense list to a recycler row showing the member's picture and name, a
 * bold-styled sentence naming the expense head, project and vendor, the amount, a formatted
 * creation date and an optional bill icon. The row count and the bound data both come from the
 * same list inside the given ExpenseList, read by position. Whenever rows are bound, that list
 * must be non-null, and every entry must carry profile and project data.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide

class RecentExpenseAdapter(
    val context: Context,
    private val expenseList: ExpenseList,
    private val fromPage: Int
) :
    RecyclerView.Adapter<RecentExpenseAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(context)
                .inflate(R.layout.custom_recent_expense_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder, which forces the list with !!, is
        // never reached for it.
        return if (expenseList.expenseDataList == null) 0 else expenseList.expenseDataList!!.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Glide loads the profile picture asynchronously into ivLogo; an entry without profile
        // data throws here before any text is set.
        Glide.with(context).load(expenseList.expenseDataList!![position].profileDataList!!.defaultPictureUrl).into(holder.ivLogo)
        holder.tvMemberName.text = expenseList.expenseDataList!![position].profileDataList!!.name
        // Head, project and vendor are concatenated into HTML unescaped, so markup characters in
        // them are rendered as tags.
        holder.tvText.text =
            Html.fromHtml(
                "Spent for <b>"+expenseList.expenseDataList!![position].expenseHead+"</b>"+
                    " in "+"<b>"+
                    expenseList.expenseDataList!![position].projectDataList!!.name+"</b>"+
                    " from <b>"+
                    expenseList.expenseDataList!![position].vendorName+"</b>",
                Html.FROM_HTML_MODE_LEGACY
            )
        holder.tvAmount.text = expenseList.expenseDataList!![position].amount
        // The date passes through string interpolation, so a null createdDate reaches getDate as
        // the text "null".
        holder.tvDateTime.text = Utils().getDate("${expenseList.expenseDataList!![position].createdDate}")
        // The bill icon is shown only when an invoice file is attached
        if (expenseList.expenseDataList!![position].invoiceFile.isNullOrEmpty())
            // GONE frees the icon's space in the row, and the else branch is needed because a
            // recycled row may still show the icon from an earlier entry.
            holder.ivBills.visibility = View.GONE
        else
            holder.ivBills.visibility = View.VISIBLE
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivLogo: ImageView = itemView.findViewById(R.id.ivLogo)
        val tvMemberName: TextView = itemView.findViewById(R.id.tvMemberName)
        val tvText: TextView = itemView.findViewById(R.id.tvText)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        val tvDateTime: TextView = itemView.findViewById(R.id.tvDateTime)
        val ivBills: ImageView = itemView.findViewById(R.id.ivBills)

    }
}
