package com.solvotor.extam.ui

import android.app.Dialog
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {
    private var isDraft: Boolean = false
    private lateinit var itemDialog: Dialog
    private var updateItem: Boolean = false
    private var itemPosi: Int = 0
    private lateinit var acItem: EditText
    private lateinit var etItemQuantity: EditText
    private lateinit var etItemPrice: EditText
    private lateinit var etItemSubAmount: EditText
    private lateinit var etItemTaxPercentage: EditText
    private lateinit var etItemTaxAmount: EditText
    private lateinit var etItemAmount: EditText
    private lateinit var etItemRemarks: EditText
    private var itemSize = 0
    private var isItemize: Boolean = false
    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private lateinit var recyclerViewPopupItems: RecyclerView
    private var amountBeforeTax: Double = 0.0
    private var taxAmount: Double = 0.0
    private var itemTotal: Double = 0.0
    var vendorName: String = ""
    var strExpanseHead: String  = ""
    private var strDescription: String = ""
    private var strAmount: String = ""
    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()
    var isAdmin: Boolean = false

    private fun openItemListPopup() {
        // Clearing updateItem makes the next addItem append a new row instead of replacing the one
        // at itemPosi.
        updateItem = false

        acItem.text.clear()
        etItemQuantity.text.clear()
        etItemPrice.text.clear()
        etItemSubAmount.text.clear()
        etItemTaxPercentage.text.clear()
        etItemTaxAmount.text.clear()
        etItemAmount.text.clear()
        etItemRemarks.text.clear()

        itemDialog.show()
        // Focus goes to the item field once the dialog is visible.
        acItem.requestFocus()
    }

    private fun closeItemListPopup() {
        itemDialog.dismiss()
    }

    /**
     * itemSize records the length of the chosen text, and the suggestion list is hidden once a
     * choice is made.
     */
    fun selectedItem(s: String) {
        itemSize = s.length
        recyclerViewPopupItems.visibility = View.GONE
        acItem.text = Editable.Factory.getInstance().newEditable(s)
    }

    private fun addItem() {
        if (updateItem) {
            // On update, itemPosi is used both as the stored id and as the list index, so the row
            // keeps the slot it was edited from.
            val rPosi = itemPosi
            val rItemName = acItem.text.toString()
            val rQty = etItemQuantity.text.toString().toDouble()
            val rPrice = etItemPrice.text.toString().toDouble()
            val rAmount = etItemAmount.text.toString().toDouble()
            val rSubAmount = etItemSubAmount.text.toString().toDouble()
            val rTaxPer = etItemTaxPercentage.text.toString().toDouble()
            val rTaxAmount = etItemTaxAmount.text.toString().toDouble()
            val rRemarks = etItemRemarks.text.toString()

            val row = (ExpenseItemList(rPosi,
                "0", rItemName, itemQuantity = rQty, itemPrice = rPrice, itemAmount = rAmount,
                itemSubAmount = rSubAmount, itemTaxPercentage = rTaxPer, itemTaxAmount = rTaxAmount,
                itemRemarks = rRemarks))
            expenseItemArrayList[itemPosi] = row
        } else {
            // New rows get a one-based id of size + 1, e.g. the third item added gets 3, while
            // list indices stay zero-based.
            val rPosi = expenseItemArrayList.size + 1
            val rItemName = acItem.text.toString()
            val rQty = etItemQuantity.text.toString().toDouble()
            val rPrice = etItemPrice.text.toString().toDouble()
            val rAmount = etItemAmount.text.toString().toDouble()
            val rSubAmount = etItemSubAmount.text.toString().toDouble()
            val rTaxPer = etItemTaxPercentage.text.toString().toDouble()
            val rTaxAmount = etItemTaxAmount.text.toString().toDouble()
            val rRemarks = etItemRemarks.text.toString()

            val row = (ExpenseItemList(rPosi,
                "0", rItemName, itemQuantity = rQty, itemPrice = rPrice, itemAmount = rAmount,
                itemSubAmount = rSubAmount, itemTaxPercentage = rTaxPer, itemTaxAmount = rTaxAmount,
                itemRemarks = rRemarks))
            expenseItemArrayList.add(row)
        }

        closeItemListPopup()

        // This is always true after either branch above, since an update replaces a row and an add
        // appends one.
        if (expenseItemArrayList.size > 0) {
            // The adapter must already be set, or the !! throws here.
            expenseItemAdapter!!.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.VISIBLE
            findViewById<View>(R.id.viewTotal).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.VISIBLE
            // Totals are reset and recomputed from every row rather than adjusted by the one
            // changed row, so an edit never double-counts its old values.
            amountBeforeTax = 0.0
            taxAmount = 0.0
            itemTotal = 0.0
            for (i in 0 until expenseItemArrayList.size) {
                // A null sub amount, tax amount or amount on any row throws here via !!.
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }

            // itemTotal is the sum of row amounts, e.g. rows of 110.0 and 55.0 show "SubTotal
            // 165.0".
            findViewById<TextView>(R.id.tvAmountTotal).text = "SubTotal          $itemTotal"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax)
                .text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount)
                .text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            // etAmount is overwritten with the item total before strAmount is read below, so the
            // draft carries the summed amount.
            findViewById<TextInputEditText>(R.id.etAmount)
                .text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            isItemize = true
        } else {
            isItemize = false
        }

        // isDraft is set before any check passes, so it stays true even when the category is
        // empty, there is no network, or the date is refused.
        isDraft = true
        strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
        strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
        vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
        strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

        // An empty category only marks the field with an error; the item change stays in the list
        // and totals but no draft is sent.
        if (strExpanseHead.isEmpty()) {
            findViewById<TextInputEditText>(R.id.etChooseCategory).error = "Please enter Category"
        } else {
            if (!Utils().verifyAvailableNetwork(applicationContext)) {
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            } else {
                val strExpenseDate = findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString()
                val isoDateAcceptable: Boolean = Utils().checkDate(strExpenseDate)

                // draftExpense runs only when checkDate accepts the date; otherwise the dialog
                // offers only Dismiss, so nothing is booked from here.
                when {
                    isoDateAcceptable -> {
                        draftExpense()
                    }
                    else -> {
                        // Admins get the refusal text and others the old-date question.
                        val messageString: String = if (isAdmin) {
                            "Expense can't be booked for this date, please contact your admin."
                        } else {
                            "Do you want to book this transaction in old date?"
                        }
                        MaterialAlertDialogBuilder(this).setTitle("Expense Date Issue")
                            .setMessage(messageString)
                            .setNegativeButton("Dismiss") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }
    }

    /**
     * position is a zero-based list index and must be in range, or removeAt throws.
     */
    fun removeItem(position: Int) {
        expenseItemArrayList.removeAt(position)
        expenseItemAdapter!!.notifyItemRemoved(position)
        // Rows after the removed one are rebound so their positions in the adapter stay current.
        expenseItemAdapter!!.notifyItemRangeChanged(position, expenseItemArrayList.size)

        // The loop in this branch runs zero times because the list is empty, so all three totals
        // come out as 0.0.
        if (expenseItemArrayList.size <= 0) {
            findViewById<TextView>(R.id.tvAmountTotal).text = "0"
            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.GONE
            findViewById<View>(R.id.viewTotal).visibility = View.GONE
            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.GONE
            amountBeforeTax = 0.0
            taxAmount = 0.0
            itemTotal = 0.0
            for (i in 0 until expenseItemArrayList.size) {
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }

            // This replaces the "0" set above, so the hidden total view ends up reading "SubTotal
            // 0.0".
            findViewById<TextView>(R.id.tvAmountTotal).text = "SubTotal          $itemTotal"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax)
                .text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount)
                .text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount)
                .text = Editable.Factory.getInstance().newEditable(itemTotal.toString())

            // With no rows left the expense is no longer itemised.
            isItemize = false
        } else {
            amountBeforeTax = 0.0
            taxAmount = 0.0
            itemTotal = 0.0
            // Same full recompute as in addItem, so removing a 55.0 row from rows of 110.0 and
            // 55.0 leaves a total of 110.0.
            for (i in 0 until expenseItemArrayList.size) {
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }

            findViewById<TextView>(R.id.tvAmountTotal).text = "SubTotal          $itemTotal"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax)
                .text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount)
                .text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount)
                .text = Editable.Factory.getInstance().newEditable(itemTotal.toString())

            isItemize = true
        }

        // As in addItem, removing a row also tries to save the draft with the same category,
        // network and date checks.
        isDraft = true
        strExpanseHead = findViewById<TextInputEditText>(R.id.etChooseCategory).text.toString()
        strDescription = findViewById<TextInputEditText>(R.id.etDescription).text.toString()
        vendorName = findViewById<TextInputEditText>(R.id.etVendorName).text.toString()
        strAmount = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

        if (strExpanseHead.isEmpty()) {
            // An empty category stops the draft but the row is already removed.
            findViewById<TextInputEditText>(R.id.etChooseCategory).error = "Please enter Category"
        } else {
            if (!Utils().verifyAvailableNetwork(applicationContext)) {
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            } else {
                val strExpenseDate = findViewById<TextInputEditText>(R.id.etExpenseDate).text.toString()
                val isoDateAcceptable: Boolean = Utils().checkDate(strExpenseDate)

                when {
                    isoDateAcceptable -> {
                        draftExpense()
                    }
                    else -> {
                        // Admins get the refusal text and others the old-date question.
                        val messageString: String = if (isAdmin) {
                            "Expense can't be booked for this date, please contact your admin."
                        } else {
                            "Do you want to book this transaction in old date?"
                        }
                        MaterialAlertDialogBuilder(this).setTitle("Expense Date Issue")
                            .setMessage(messageString)
                            .setNegativeButton("Dismiss") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .setCancelable(false)
                            .show()
                    }
                }
            }
        }
    }
}
