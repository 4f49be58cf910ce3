/*
 * Shows the line items of an expense or credit entry in a RecyclerView and sends remove and edit
 * taps back to the screen that hosts it. Each row shows the item name, its amount and a
 * price-times-quantity line. The string s decides which activity the context is cast to: "Expense"
 * selects CreateUpdateExpenseActivity, "Credit" selects CreateUpdateCreditEntriesActivity, and any
 * other value makes taps do nothing. The context must be an instance of the matching activity, or
 * the cast throws ClassCastException when a row is tapped.
 */
package com.solvotor.extam.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.ui.CreateUpdateExpenseActivity

class ExpenseItemAdapter(
    val context: Context,
    private val expenseItemArrayList: ArrayList<ExpenseItemList>,
    val s: String
) :
    RecyclerView.Adapter<ExpenseItemAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.custom_expense_item_layout, viewGroup, false)
        )
    }

    override fun getItemCount(): Int {
        return expenseItemArrayList.size
    }

    /**
     * The tax percent is appended only when it is non-null: price 10, quantity 3 and tax 5 give
     * "10 x 3 (5%Tax)", and a null tax gives "10 x 3".
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.tvItem.text = expenseItemArrayList[position].itemName
        viewHolder.tvAmount.text = "${expenseItemArrayList[position].itemAmount}"
        if (expenseItemArrayList[position].itemTaxPercent != null) {
            viewHolder.tvPriceQuantity.text =
                "${expenseItemArrayList[position].itemPrice} x ${expenseItemArrayList[position].itemQuantity} (${expenseItemArrayList[position].itemTaxPercent}%Tax)"
        } else {
            viewHolder.tvPriceQuantity.text =
                "${expenseItemArrayList[position].itemPrice} x ${expenseItemArrayList[position].itemQuantity}"
        }
        // Both listeners pass the position captured when the row was bound, and the adapter leaves
        // its own list unchanged.
        viewHolder.ivRemove.setOnClickListener {
            if (s.equals("Expense")) {
                (context as CreateUpdateExpenseActivity).removeItem(position)
            } else if (s.equals("Credit")) {
                (context as CreateUpdateCreditEntriesActivity).removeItem(position)
            }
        }
        viewHolder.layout.setOnClickListener {
            if (s.equals("Expense")) {
                (context as CreateUpdateExpenseActivity).editItem(position)
            } else if (s.equals("Credit")) {
                (context as CreateUpdateCreditEntriesActivity).editItem(position)
            }
        }
    }

    /**
     * The views are looked up once for each inflated row. The layout must contain all five ids,
     * because a missing one returns null into a non-null property and throws when the holder is
     * built.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivRemove: ImageView = view.findViewById(R.id.ivRemove)
        val layout: ConstraintLayout = view.findViewById(R.id.layout)
        val tvItem: TextView = view.findViewById(R.id.tvItem)
        val tvPriceQuantity: TextView = view.findViewById(R.id.tvPriceQuantity)
        val tvAmount: TextView = view.findViewById(R.id.tvAmount)
    }

}
