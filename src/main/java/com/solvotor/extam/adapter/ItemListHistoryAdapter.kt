/*
 * Shows past purchases of an item, one row per ItemHistoryList entry: user and project, a short
 * date, quantity, unit price and line amount. onCreateViewHolder inflates the row layout and
 * ViewHolder looks up its views once, then onBindViewHolder fills them for each position. Money is
 * formatted with the currency symbol and decimal count read from MainActivity, so those values
 * must be set before any row binds.
 */
package com.solvotor.extam.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ItemHistoryList
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import java.math.RoundingMode

class ItemListHistoryAdapter(val context: Context, private val itemHistoryList: ArrayList<ItemHistoryList>):
    RecyclerView.Adapter<ItemListHistoryAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemListHistoryAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_expense_history_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemHistoryList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ItemListHistoryAdapter.ViewHolder, position: Int) {
        // Even rows get white and odd rows reviewBodyColor, which stripes the list; both branches
        // assign, so a recycled holder never keeps the colour of the row it showed before.
        if (position % 2 == 0) {
            holder.layout.background = ContextCompat.getDrawable(context, R.color.white)
        } else {
            holder.layout.background = ContextCompat.getDrawable(context, R.color.reviewBodyColor)
        }
        holder.tvUser.text = itemHistoryList[position].userName + " (" + itemHistoryList[position].projectName + ")"
        holder.tvDate.text = Utils().getShortDate(itemHistoryList[position].expenseDate.toString())
        holder.tvQty.text = itemHistoryList[position].qty.toString()
        // The rate goes through its string form into a BigDecimal and is rounded HALF_UP to
        // decimalDigit places, so 2.345 with two digits shows as 2.35.
        holder.tvPrice.text = MainActivity.currencySymbol + itemHistoryList[position].rate.toString().toBigDecimal()
            .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
        // The amount is the rounded rate times the rounded quantity, so rounding happens before
        // multiplying: rate 1.005 and quantity 3 at two digits become 1.01 × 3.00 rather than
        // 3.015 rounded.
        holder.tvAmount.text = MainActivity.currencySymbol + itemHistoryList[position].rate.toString().toBigDecimal()
            .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP) *
                itemHistoryList[position].qty.toString().toBigDecimal()
                    .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
    }

    class ViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
        val tvUser: TextView = view.findViewById(R.id.tvUser)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val tvQty: TextView = view.findViewById(R.id.tvQty)
        val tvPrice: TextView = view.findViewById(R.id.tvPrice)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
    }
}
