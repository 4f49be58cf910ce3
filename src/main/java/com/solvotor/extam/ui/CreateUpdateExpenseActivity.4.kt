package com.solvotor.extam.ui

import android.app.Dialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.data.ExpenseItemList
import java.util.ArrayList

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()
    private lateinit var itemDialog: Dialog
    private lateinit var recyclerViewPopupItems: RecyclerView
    private lateinit var etItemTaxPercentage: EditText
    private lateinit var etItemTaxAmount: EditText
    private lateinit var etItemAmount: EditText
    private lateinit var etItemRemarks: EditText
    private lateinit var etItemQuantity: EditText
    private lateinit var etItemPrice: EditText
    private lateinit var acItem: EditText
    private lateinit var etItemSubAmount: EditText
    private var itemSize = 0
    private var itemPosi = 0
    
    /**
     * Builds the item dialog and binds its fields. Each edit recalculates the dependent fields:
     * quantity and price set the sub amount, and the sub amount and tax percentage set the tax
     * amount and total. Each watcher reads the other fields directly, so the fields must be bound
     * before any listener is attached.
     */
    private fun itemListDialog() {

        itemDialog = Dialog(this, R.style.CustomDialogTheme)
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        itemDialog.setContentView(R.layout.dialog_expense_items)

        recyclerViewPopupItems = itemDialog.findViewById(R.id.recyclerViewItems)
        acItem  = itemDialog.findViewById(R.id.acItem)
        etItemQuantity  = itemDialog.findViewById(R.id.etQuantity)
        etItemPrice  = itemDialog.findViewById(R.id.etPrice)
        etItemSubAmount  = itemDialog.findViewById(R.id.etSubAmount)
        etItemTaxPercentage  = itemDialog.findViewById(R.id.etTaxPercentage)
        etItemTaxAmount  = itemDialog.findViewById(R.id.etTaxAmount)
        etItemAmount  = itemDialog.findViewById(R.id.etAmount)
        etItemRemarks  = itemDialog.findViewById(R.id.etRemarks)

        val btnCancel  = itemDialog.findViewById<TextView>(R.id.btnCancel)
        val btnSave  = itemDialog.findViewById<TextView>(R.id.btnSave)

        acItem.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {
                // onTextChanged assumes the text is never null. The item list reloads when the
                // field is cleared, or when its length differs from itemSize. When the length
                // equals itemSize, the suggestion list is hidden instead.
                if (s!!.isEmpty()){
                    getItems()
                }else{
                    if (itemSize!=s.length){
                        getItems()
                    }else{
                        recyclerViewPopupItems.visibility = View.GONE
                    }

                }
            }
        })

        etItemQuantity.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                // Both quantity and price must be non-empty before any product is computed.
                // Otherwise the sub amount keeps its previous value.
                if (s!!.isNotEmpty() && etItemPrice.text.trim().isNotEmpty()) {
                    // A price containing "-" is treated as negative. The first character is
                    // dropped, the remainder is multiplied, and the sign is added back. For
                    // example, quantity 2 and price "-15" give sub amount "-30.0".
                    if (etItemPrice.text.contains("-")) {
                        val amt = etItemPrice.text.trim().toString().substring(1)
                        // A lone "-" leaves nothing after the sign, so no calculation is made
                        // until a digit follows.
                        if (amt.trim().toString().isNotEmpty()) {
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .substring(1).trim().toString().toDouble()
                            etItemSubAmount.text = "-$value".toEditable()

                            // Without a tax percentage, the total mirrors the sub amount, with the
                            // sign kept.
                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = ("-" + etItemSubAmount.text.trim().toString()
                                    .toDouble()).toEditable()
                            }

                        }
                    } else {
                        // A lone "." cannot be parsed yet, so the subtotal falls back to zero
                        if (etItemPrice.text.trim().contains(".") && etItemPrice.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else if (etItemQuantity.text.trim().contains(".") && etItemQuantity.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else {
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .toString().toDouble()
                            etItemSubAmount.text = value.toString().toEditable()

                            // When a tax percentage is present, the total is left to the sub
                            // amount watcher, which runs because the sub amount text was just
                            // replaced.
                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = etItemSubAmount.text.trim()
                                    .toString().toDouble().toString().toEditable()
                            }
                        }
                    }
                }
            }
        })

        etItemPrice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                // This mirrors the quantity watcher, so editing either field gives the same sub
                // amount.
                if (s!!.isNotEmpty() && etItemQuantity.text.trim().isNotEmpty()) {
                    if (etItemPrice.text.contains("-")) {
                        val amt = etItemPrice.text.trim().toString().substring(1)
                        if (amt.trim().toString().isNotEmpty()) {
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .substring(1).trim().toString().toDouble()
                            etItemSubAmount.text = "-$value".toEditable()

                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = ("-" + etItemSubAmount.text.trim().toString()
                                    .toDouble()).toEditable()
                            }

                        }
                    } else {
                        // A lone "." in either field cannot be parsed yet, so the sub amount falls
                        // back to "0".
                        if (etItemPrice.text.trim().contains(".") && etItemPrice.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else if (etItemQuantity.text.trim().contains(".") && etItemQuantity.text.trim()
                                .length == 1
                        ) {
                            etItemSubAmount.text = "0".toEditable()
                        } else {
                            val value = etItemQuantity.text.trim()
                                .toString().toDouble() * etItemPrice.text.trim()
                                .toString().toDouble()
                            etItemSubAmount.text = value.toString().toEditable()

                            if (etItemTaxPercentage.text.trim().isEmpty()) {
                                etItemAmount.text = etItemSubAmount.text.trim()
                                    .toString().toDouble().toString().toEditable()
                            }
                        }
                    }
                }
            }
        })

        // Runs whenever the sub amount changes, including changes made by the quantity and price
        // watchers. It only recalculates once a tax amount already exists, so the first tax value
        // must come from the tax percentage watcher.
        etItemSubAmount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                if (s!!.isNotEmpty() && etItemTaxAmount.text.trim().isNotEmpty()) {
                    if (etItemSubAmount.text.contains("-")) {
                        val amt = etItemPrice.text.trim().toString().substring(1)
                        if (amt.trim().toString().isNotEmpty()) {

                            // Tax is the percentage of the unsigned sub amount. For example, 18
                            // and "-200" give 36.0, and the total becomes "-236.0".
                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().substring(1).trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            // The total is rebuilt from the tax text just written, not from the
                            // local value, so both fields stay in step.
                            val itemAmountCurrent = etItemTaxAmount.text.trim().toString()
                                .toDouble() + etItemSubAmount.text.trim().substring(1).trim().toString()
                                .trim().toDouble()
                            etItemAmount.text = "-$itemAmountCurrent".toEditable()

                            if (etItemTaxAmount.text.trim().isEmpty()) {
                                etItemAmount.text = ("-" + etItemSubAmount.text.trim().toString()
                                    .toDouble()).toEditable()
                            }

                        }
                    } else {
                        // A sub amount of just "." cannot be parsed, so the tax and the total are
                        // both reset to "0".
                        if (etItemSubAmount.text.trim().contains(".") && etItemSubAmount.text.trim()
                                .length == 1
                        ) {

                            etItemTaxAmount.text = "0".toEditable()
                            etItemAmount.text = "0".toEditable()

                        } else if (etItemTaxAmount.text.trim().contains(".") && etItemTaxAmount.text.trim()
                                .length == 1
                        ) {

                            etItemTaxAmount.text = "0".toEditable()
                            etItemAmount.text = "0".toEditable()

                        } else {
                            // For example, 18% of 200.0 gives a tax of 36.0 and a total of 236.0.
                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().toString().trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            val itemAmountCurrent = etItemTaxAmount.text.trim().toString()
                                .toDouble() + etItemSubAmount.text.trim().toString()
                                .toDouble()
                            etItemAmount.text = itemAmountCurrent.toString().toEditable()

                            // Writing "0" into the tax field re-enters this watcher only through
                            // the tax field's own listeners. This branch covers a tax field that
                            // is still empty after the update.
                            if (etItemTaxAmount.text.trim().isEmpty()) {
                                etItemAmount.text = etItemSubAmount.text.trim()
                                    .toString().toDouble().toString().toEditable()
                            }
                        }
                    }
                }
            }
        })

        etItemTaxPercentage.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

                // Tax is computed only when both the percentage and the sub amount are present.
                // Clearing the percentage leaves the last tax and total in place.
                if (s!!.isNotEmpty() && etItemSubAmount.text.trim().isNotEmpty() ) {
                    if (etItemSubAmount.text.contains("-")) {
                        val amt = etItemSubAmount.text.trim().toString().substring(1)
                        if (amt.trim().toString().isNotEmpty()) {

                            // The percentage applies to the sub amount without its sign. For
                            // example, 10 and "-50" give 5.0.
                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().toString().substring(1).trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            // The signed sub amount is parsed here and the tax is added to it
                            // directly.
                            val itemAmountCurrent = etItemSubAmount.text.trim().toString()
                                .toDouble() + itemTaxPercentage
                            etItemAmount.text = itemAmountCurrent.toString().toEditable()


                        }
                    } else {
                        // These guards test price and quantity, not the sub amount. A lone "." in
                        // either one resets only the tax amount to "0".
                        if (etItemPrice.text.trim().contains(".") && etItemPrice.text.trim()
                                .length == 1
                        ) {
                            etItemTaxAmount.text = "0".toEditable()
                        } else if (etItemQuantity.text.trim().contains(".") && etItemQuantity.text.trim()
                                .length == 1
                        ) {
                            etItemTaxAmount.text = "0".toEditable()
                        } else {
                            // For example, 5% of 120.0 gives a tax of 6.0 and a total of 126.0.
                            val itemTaxPercentage = (etItemTaxPercentage.text.trim().toString().trim().toString()
                                .toDouble() * etItemSubAmount.text.trim().toString().trim().toString()
                                .toDouble()) / 100

                            etItemTaxAmount.text = itemTaxPercentage.toString().toEditable()

                            val itemAmountCurrent = etItemSubAmount.text.trim().toString()
                                .toDouble() + itemTaxPercentage
                            etItemAmount.text = itemAmountCurrent.toString().toEditable()


                        }
                    }
                }
            }
        })



        btnCancel.setOnClickListener {
            closeItemListPopup()
        }

        btnSave.setOnClickListener {
            // Fields are validated in form order, and only the first missing one is reported.
            if (TextUtils.isEmpty(acItem.text)) {
                Toast.makeText(applicationContext, "Enter item",
                    Toast.LENGTH_SHORT).show()
            }else{
                if (TextUtils.isEmpty(etItemQuantity.text)) {
                    Toast.makeText(applicationContext, "Enter item quantity",
                        Toast.LENGTH_SHORT).show()
                }else{
                    if (TextUtils.isEmpty(etItemPrice.text)) {
                        Toast.makeText(applicationContext, "Enter item price",
                            Toast.LENGTH_SHORT).show()
                    }else{
                        // A missing sub amount usually means quantity or price was never parsed,
                        // for example when either one is just "-".
                        if (TextUtils.isEmpty(etItemSubAmount.text)) {
                            Toast.makeText(applicationContext, "Enter item amount",
                                Toast.LENGTH_SHORT).show()
                        }else{
                            var isAvailable = false
                            // The duplicate check compares trimmed names exactly, so it is
                            // case-sensitive. Index itemPosi is skipped so the entry being edited
                            // can keep its own name. itemPosi must point at that entry when
                            // editing, or at an index outside the list when adding.
                            for (i in 0 until expenseItemArrayList.size){
                                if (i!=itemPosi){
                                    // This line assumes every stored item has a non-null itemName.
                                    if (acItem.text.trim().toString()==expenseItemArrayList[i].itemName!!.trim().toString()){
                                        isAvailable = true
                                        break
                                    }
                                }
                            }

                            if (isAvailable){
                                Toast.makeText(applicationContext, "Item already exist in this expense",
                                    Toast.LENGTH_SHORT).show()
                            }else{
                                // Optional tax fields are filled with "0.0" before saving, so
                                // addItem always reads parsable numbers. Writing these values
                                // fires the watchers above, and they may recalculate the amounts
                                // first.
                                if (etItemTaxPercentage.text.trim().isEmpty()){
                                    etItemTaxPercentage.text = "0.0".toEditable()
                                }

                                if (etItemTaxAmount.text.trim().isEmpty()){
                                    etItemTaxAmount.text = "0.0".toEditable()
                                }

                                // The total is defaulted last, so any value the watchers produce
                                // from the filled tax fields takes precedence.
                                if (etItemAmount.text.trim().isEmpty()){
                                    etItemAmount.text = "0.0".toEditable()
                                }

                                addItem()
                            }
                        }
                    }
                }
            }
        }
    }


}
