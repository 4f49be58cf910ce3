/*
 * Renders one category's expenses as cards and opens detail screens from them. onBindViewHolder
 * reads each field by position from categoryExpenseList.categoryExpenseDataList. It formats the
 * description as bold HTML and the amount with MainActivity's currency symbol and decimal count,
 * and sets icon visibility from the invoice, supporting-document and paid-by fields. Tapping the
 * avatar card or the whole row with a network connection replaces the content of R.id.frameLayout
 * with a member or expense detail fragment and keeps the list on the back stack. Without a
 * connection, a toast is shown instead.
 */
package com.solvotor.extam.adapter

import android.annotation.SuppressLint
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
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.CategoryExpenseList
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

import java.math.BigDecimal
import java.math.RoundingMode

class CategoryExpenseAdapter(val context: Context, private val categoryExpenseList: CategoryExpenseList) : RecyclerView.Adapter<CategoryExpenseAdapter.ViewHolder>() {

    /**
     * Holds the views of custom_expense_layout, looked up once per inflated row so that binding
     * does no lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
        val imageCard: CardView = view.findViewById(R.id.imageCard)
        val ivLogo: ImageView = view.findViewById(R.id.ivLogo)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
        val tvText: TextView = view.findViewById(R.id.tvText)
        val tvDateTime: TextView = view.findViewById(R.id.tvDateTime)
        val ivBills: ImageView = view.findViewById(R.id.ivBills)
        val ivSupport: ImageView = view.findViewById(R.id.ivSupport)
        val ivType: ImageView = view.findViewById(R.id.ivType)
        val cardPaidBy: MaterialCardView = view.findViewById(R.id.cardPaidBy)
        val cardType: MaterialCardView = view.findViewById(R.id.cardType)
        val ivPaidBy: ImageView = view.findViewById(R.id.ivPaidBy)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_expense_layout, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null data list counts as empty. onBindViewHolder can then assume the list is non-null,
        // because it is only called for positions below this count.
        return categoryExpenseList.categoryExpenseDataList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        // The row's user, project, amount and hasSupportingDocument are dereferenced with !!, so a
        // record missing any of them throws during binding.
        Glide.with(context).load(categoryExpenseList.categoryExpenseDataList!![position].user!!.defaultPictureUrl).into(holder.ivLogo)
        holder.tvText.text = Html.fromHtml("<b>"+categoryExpenseList.categoryExpenseDataList!![position].user!!.name+"</b> Spent for <b>"+categoryExpenseList.categoryExpenseDataList!![position].expenseHead+"</b>" +
                " in <b>"+categoryExpenseList.categoryExpenseDataList!![position].project!!.name+"</b> from <b>"+categoryExpenseList.categoryExpenseDataList!![position].vendorName+"</b>", Html.FROM_HTML_MODE_LEGACY)
        // The amount is rounded to MainActivity.decimalDigit places with HALF_DOWN, which sends
        // exact ties toward zero: with zero digits, 12.5 shows as 12 and 12.6 as 13.
        holder.tvAmount.text = "${MainActivity.currencySymbol}${BigDecimal(categoryExpenseList.categoryExpenseDataList!![position].amount!!).setScale(MainActivity.decimalDigit, RoundingMode.HALF_DOWN)}"
        holder.tvDateTime.text = Utils().getDate(categoryExpenseList.categoryExpenseDataList!![position].expenseDate.toString())
        val invoiceFile = categoryExpenseList.categoryExpenseDataList!![position].invoiceFile
        // Each visibility is set in both directions because RecyclerView reuses holders; otherwise
        // a row would keep the icons of the expense it last showed.
        if (invoiceFile.isNullOrEmpty()){
            holder.ivBills.visibility = View.GONE
        }else{
            holder.ivBills.visibility = View.VISIBLE
        }
        if (categoryExpenseList.categoryExpenseDataList!![position].hasSupportingDocument!!){
            holder.ivSupport.visibility = View.VISIBLE
        }else{
            holder.ivSupport.visibility = View.GONE
        }
        // The type card is hidden for every expense row.
        holder.cardType.visibility = View.GONE
        // Paid-by 1 hides the card, 2 shows the company icon and 3 the credit icon. A null value
        // also hides the card.
        if (categoryExpenseList.categoryExpenseDataList!![position].paidBy != null){
            holder.cardPaidBy.visibility = View.VISIBLE
            when(categoryExpenseList.categoryExpenseDataList!![position].paidBy){
                1->{
                    holder.cardPaidBy.visibility = View.GONE
                }
                2->{
                    holder.ivPaidBy.setImageResource(R.drawable.ic_company)
                }
                3->{
                    holder.ivPaidBy.setImageResource(R.drawable.ic_credit)
                }
            }
        }else{
            holder.cardPaidBy.visibility = View.GONE
        }
        // Opens the member details for this expense's user, passing the account, project and user
        // ids as strings in the fragment arguments.
        holder.imageCard.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                val memberDetailsFragment = MemberDetailsFragment()
                // Assumes the adapter was built with a FragmentActivity context; any other Context
                // makes this cast throw.
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction: FragmentTransaction =
                    fragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putString("accountId", categoryExpenseList.categoryExpenseDataList!![position].accountId.toString())
                bundle.putString("projectId", categoryExpenseList.categoryExpenseDataList!![position].projectId.toString())
                bundle.putString("userId", categoryExpenseList.categoryExpenseDataList!![position].user!!.userId)
                memberDetailsFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, memberDetailsFragment)
                // Adding the transaction to the back stack lets Back return to this list instead
                // of leaving the screen.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        holder.itemView.setOnClickListener {
            if (Utils().verifyAvailableNetwork(context)) {
                val detailsFragment = DetailsFragment()
                val fragmentManager = (context as FragmentActivity).supportFragmentManager
                val fragmentTransaction: FragmentTransaction =
                    fragmentManager.beginTransaction()
                val bundle = Bundle()
                // DetailsFragment receives the record kind "Expense" together with the expense id
                // as a string.
                bundle.putString("type","Expense")
                bundle.putString("id", categoryExpenseList.categoryExpenseDataList!![position].expenseId.toString())
                detailsFragment.arguments = bundle
                fragmentTransaction.replace(R.id.frameLayout, detailsFragment)
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
            } else {
                Toast.makeText(
                    context,
                    context.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    }



}
