/*
 * Renders a read-only table of items with alternating row colours and currency-formatted money
 * columns, and reports row taps through an optional callback. Formatting reads static state from
 * MainActivity (currencySymbol, decimalDigit) and from DetailsFragment (type), so these must be
 * set before rows bind. Each money value is turned into a BigDecimal from its string form and
 * rounded half-up to decimalDigit places. Callers register the tap handler with setOnItemClick, or
 * with setOnItemClickListener from Java.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.ui.MainActivity

import java.math.BigDecimal
import java.math.RoundingMode

class ExpenseItemListAdapter(
    val context: Context,
    private val expenseItemArrayList: ArrayList<ExpenseItemList>
) : RecyclerView.Adapter<ExpenseItemListAdapter.ViewHolder>() {

    /**
     * The property setter and the explicit setOnItemClick would both compile to setOnItemClick
     * with the same JVM signature. Renaming the setter removes that clash.
     */
    @set:JvmName("setOnItemClickListener")

    var onItemClick: ((ExpenseItemList) -> Unit)? = null

    /**
     * Registering a new listener replaces any earlier one, because only a single callback is
     * stored.
     */
    fun setOnItemClick(listener: ((ExpenseItemList) -> Unit)) { onItemClick = listener }

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.custom_expense_list_item_layout, viewGroup, false)
        )
    }

    override fun getItemCount(): Int {
        return expenseItemArrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Even positions get white and odd positions get reviewBodyColor: row 0 is white, row 1 is
        // tinted, row 2 is white again.
        if (position % 2 == 0) {
            viewHolder.layout.background = ContextCompat.getDrawable(context, R.color.white)
        } else {
            viewHolder.layout.background =
                ContextCompat.getDrawable(context, R.color.reviewBodyColor)
        }

        viewHolder.tvItem.text = expenseItemArrayList[position].itemName
        // A type of "Credit" hides the last-price column and "Expense" shows it. A null or any
        // other type leaves the view's visibility unchanged.
        if (DetailsFragment.type != null) {
            if (DetailsFragment.type.equals("Credit")) {
                viewHolder.tvItemsLastPrice.visibility = View.GONE
            } else if (DetailsFragment.type.equals("Expense")) {
                viewHolder.tvItemsLastPrice.visibility = View.VISIBLE
                // Building the BigDecimal from the value's text keeps the digits as printed. For
                // example, 12.345 with decimalDigit 2 rounds HALF_UP to "12.35", which is prefixed
                // with the currency symbol.
                viewHolder.tvItemsLastPrice.text =
                    "${MainActivity.currencySymbol}${
                        BigDecimal(expenseItemArrayList[position].itemLastPrice.toString())
                            .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                    }"
            }
        }
        // Quantity is shown as-is, with no currency symbol and no rounding.
        viewHolder.tvItemsQty.text = "${expenseItemArrayList[position].itemQuantity}"
        viewHolder.tvItemsPrice.text = "${MainActivity.currencySymbol}" +
                "${
                    BigDecimal(expenseItemArrayList[position].itemPrice.toString())
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                }"
        // The sub amount, tax and total columns follow the same scale and rounding as the price
        // column.
        viewHolder.tvItemsSubAmount.text = "${MainActivity.currencySymbol}" +
                "${
                    BigDecimal(expenseItemArrayList[position].itemSubAmount.toString())
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                }"
        viewHolder.tvItemsTaxAmount.text = "${MainActivity.currencySymbol}" +
                "${
                    BigDecimal(expenseItemArrayList[position].itemTaxAmount.toString())
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                }"
        viewHolder.tvItemsAmount.text = "${MainActivity.currencySymbol}" +
                "${
                    BigDecimal(expenseItemArrayList[position].itemAmount.toString())
                        .setScale(MainActivity.decimalDigit, RoundingMode.HALF_UP)
                }"

        // A tap passes the item at the bound position. Nothing happens if no listener is
        // registered.
        viewHolder.itemView.setOnClickListener {
            onItemClick?.invoke(expenseItemArrayList[position])
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
        val tvItem: TextView = view.findViewById(R.id.tvItem)
        val tvItemsLastPrice: TextView = view.findViewById(R.id.tvItemsLastPrice)
        val tvItemsQty: TextView = view.findViewById(R.id.tvItemsQty)
        val tvItemsPrice: TextView = view.findViewById(R.id.tvItemsPrice)
        val tvItemsSubAmount: TextView = view.findViewById(R.id.tvItemsSubAmount)
        val tvItemsTaxAmount: TextView = view.findViewById(R.id.tvItemsTaxAmount)
        val tvItemsAmount: TextView = view.findViewById(R.id.tvItemsAmount)
    }

}
