package com.solvotor.extam.ui

import android.app.Dialog
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.data.ExpenseItemList
import com.google.android.material.textfield.TextInputEditText

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var acItem: EditText
    private lateinit var etItemQuantity: EditText
    private lateinit var etItemPrice: EditText
    private lateinit var etItemSubAmount: EditText
    private lateinit var etItemTaxPercentage: EditText
    private lateinit var etItemTaxAmount: EditText
    private lateinit var etItemAmount: EditText
    private lateinit var etItemRemarks:EditText
    private var updateItem = false
    private var isItemize = false
    private lateinit var itemDialog:Dialog
    private lateinit var recyclerViewPopupItems: RecyclerView
    private var itemSize = 0
    private  var  itemTotal:Double= 0.0
    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()
    private var expenseItemAdapter: ExpenseItemAdapter? = null
    private var itemPosi = 0
    private var taxAmount =0.0
    private var amountBeforeTax =0.0

    /**
     * Clearing every field and resetting updateItem makes the dialog open in add mode, so a save
     * after a previous edit does not overwrite that earlier row.
     */
    private fun openItemListPopup(){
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
        acItem.requestFocus()
    }

    private fun closeItemListPopup(){
        itemDialog.dismiss()
    }

    private fun addItem(){
        if(updateItem){
            val itemList = ExpenseItemList(xitemPosi = itemPosi,
                xitemImage = "0",
                xitemName = acItem.text.toString(),
                xitemQuantity = etItemQuantity.text.toString().toDouble(),
                xitemPrice = etItemPrice.text.toString().toDouble(),
                xitemAmount = etItemAmount.text.toString().toDouble(),
                xitemSubAmount = etItemSubAmount.text.toString().toDouble(),
                xitemTaxPercent = etItemTaxPercentage.text.toString().toDouble(),
                xitemTaxAmount = etItemTaxAmount.text.toString().toDouble(),
                xitemRemarks = etItemRemarks.text.toString())
            // In update mode itemPosi is the list index set by editItem, so the edited row
            // replaces the old one in place and keeps its position and count.
            expenseItemArrayList[itemPosi] = itemList
        } else{
            // A new row is numbered one past the current size, so the first item gets 1; after
            // removals these numbers can repeat because nothing renumbers existing rows.
            val itemList = ExpenseItemList(expenseItemArrayList.size + 1,
                xitemImage = "0",
                xitemName = acItem.text.toString(),
                xitemQuantity = etItemQuantity.text.toString().toDouble(),
                xitemPrice = etItemPrice.text.toString().toDouble(),
                xitemAmount = etItemAmount.text.toString().toDouble(),
                xitemSubAmount = etItemSubAmount.text.toString().toDouble(),
                xitemTaxPercent = etItemTaxPercentage.text.toString().toDouble(),
                xitemTaxAmount = etItemTaxAmount.text.toString().toDouble(),
                xitemRemarks = etItemRemarks.text.toString())
            expenseItemArrayList.add(itemList)
        }
        closeItemListPopup()
        if(expenseItemArrayList.size > 0){
            // The adapter must already be set before any item is added or removed, since these
            // calls assert it is non-null.
            expenseItemAdapter!!.notifyDataSetChanged()
            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.VISIBLE
            findViewById<View>(R.id.viewTotal).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.VISIBLE
            // Totals are rebuilt from scratch on every change instead of adjusted by the delta, so
            // edits and removals cannot leave stale sums. Example: rows with amounts 110.0 and
            // 55.0 give itemTotal 165.0.
            amountBeforeTax = 0.0
            taxAmount =0.0
            itemTotal = 0.0
            for(i in 0 until expenseItemArrayList.size){
                // The non-null assertions assume every stored row has sub amount, tax amount and
                // amount set, which addItem always does because it parses each of them.
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }
            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          ${itemTotal}"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            // isItemize records whether the form's amount fields are being driven by item rows
            // rather than typed directly.
            isItemize = true
        } else{
            isItemize = false
        }
    }

    fun selectedItem(s: String) {
        // itemSize keeps the length of the chosen suggestion; the suggestion list is hidden once a
        // name is picked.
        itemSize = s.length
        recyclerViewPopupItems.visibility=View.GONE
        acItem.text = Editable.Factory.getInstance().newEditable(s)
    }

    fun removeItem(position: Int){
        expenseItemArrayList.removeAt(position)
        expenseItemAdapter!!.notifyItemRemoved(position)
        // notifyItemRangeChanged after the removal refreshes the rows that shifted up, so their
        // positions in later edit or remove callbacks match the list again.
        expenseItemAdapter!!.notifyItemRangeChanged(position, expenseItemArrayList.size)
        if(expenseItemArrayList.size > 0){
            amountBeforeTax = 0.0
            taxAmount =0.0
            itemTotal = 0.0
            for(i in 0 until expenseItemArrayList.size){
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }
            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          ${itemTotal}"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            isItemize = true
        } else{
            // The empty branch hides the item list and total row, and its loop runs zero times, so
            // the amount fields are written as 0.0.
            findViewById<TextView>(R.id.tvAmountTotal).text = "0"
            findViewById<RecyclerView>(R.id.recyclerViewItems).visibility = View.GONE
            findViewById<View>(R.id.viewTotal).visibility = View.GONE
            findViewById<TextView>(R.id.tvAmountTotal).visibility = View.GONE
            amountBeforeTax = 0.0
            taxAmount =0.0
            itemTotal = 0.0
            for(i in 0 until expenseItemArrayList.size){
                amountBeforeTax += expenseItemArrayList[i].itemSubAmount!!
                taxAmount += expenseItemArrayList[i].itemTaxAmount!!
                itemTotal += expenseItemArrayList[i].itemAmount!!
            }
            findViewById<TextView>(R.id.tvAmountTotal).text = "Total          ${itemTotal}"
            findViewById<TextInputEditText>(R.id.etAmountBeforeTax).text = Editable.Factory.getInstance().newEditable(amountBeforeTax.toString())
            findViewById<TextInputEditText>(R.id.etTaxAmount).text = Editable.Factory.getInstance().newEditable(taxAmount.toString())
            findViewById<TextInputEditText>(R.id.etAmount).text = Editable.Factory.getInstance().newEditable(itemTotal.toString())
            isItemize = false
        }

    }

    /**
     * Loads the row at position into the dialog and switches to update mode, so the next addItem
     * writes back to the same index.
     */
    fun editItem(position: Int){
        updateItem = true
        itemPosi = position
        val itemQuantity = expenseItemArrayList[position].itemQuantity.toString()
        val itemPrice = expenseItemArrayList[position].itemPrice.toString()
        val itemSubAmount = expenseItemArrayList[position].itemSubAmount.toString()
        val itemTaxPercentage = expenseItemArrayList[position].itemTaxPercent.toString()
        val itemTaxAmount = expenseItemArrayList[position].itemTaxAmount.toString()
        val itemAmount = expenseItemArrayList[position].itemAmount.toString()
        // The stored name is trimmed and asserted non-null before it fills the name field.
        acItem.text = Editable.Factory.getInstance().newEditable(expenseItemArrayList[position].itemName!!.trim())
        etItemQuantity.text = Editable.Factory.getInstance().newEditable(itemQuantity)
        etItemPrice.text = Editable.Factory.getInstance().newEditable(itemPrice)
        etItemSubAmount.text = Editable.Factory.getInstance().newEditable(itemSubAmount)
        etItemTaxPercentage.text = Editable.Factory.getInstance().newEditable(itemTaxPercentage)
        etItemTaxAmount.text = Editable.Factory.getInstance().newEditable(itemTaxAmount)
        etItemAmount.text = Editable.Factory.getInstance().newEditable(itemAmount)
        etItemRemarks.text = Editable.Factory.getInstance().newEditable(expenseItemArrayList[position].itemRemarks)
        itemDialog.show()
        acItem.requestFocus()
    }

}
