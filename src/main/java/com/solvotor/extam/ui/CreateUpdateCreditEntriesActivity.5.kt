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

class CreateUpdateCreditEntriesActivity : AppCompatActivity(), View.OnClickListener {

    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()

    private lateinit var itemDialog: Dialog
    private lateinit var recyclerViewPopupItems: RecyclerView
    private lateinit var acItem: EditText
    private lateinit var etItemQuantity: EditText
    private lateinit var etItemPrice: EditText
    private lateinit var etItemSubAmount: EditText
    private lateinit var etItemTaxPercentage: EditText
    private lateinit var etItemTaxAmount: EditText
    private lateinit var etItemAmount: EditText
    private lateinit var etItemRemarks: EditText


    private var itemSize: Int = 0
    private var itemPosi: Int = 0

    /**
     * This builds the item dialog and binds its fields. Every lateinit view above is set here, so
     * the watchers and click handlers must not run before this call.
     */
    private fun itemListDialog() {
        itemDialog = Dialog(this, R.style.CustomDialogTheme)
        itemDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        itemDialog.setContentView(R.layout.dialog_expense_items)
        recyclerViewPopupItems = itemDialog.findViewById(R.id.recyclerViewItems) as RecyclerView
        acItem = itemDialog.findViewById(R.id.acItem) as EditText
        etItemQuantity = itemDialog.findViewById(R.id.etQuantity) as EditText
        etItemPrice = itemDialog.findViewById(R.id.etPrice) as EditText
        etItemSubAmount = itemDialog.findViewById(R.id.etSubAmount) as EditText
        etItemTaxPercentage = itemDialog.findViewById(R.id.etTaxPercentage) as EditText
        etItemTaxAmount = itemDialog.findViewById(R.id.etTaxAmount) as EditText
        etItemAmount = itemDialog.findViewById(R.id.etAmount) as EditText
        etItemRemarks = itemDialog.findViewById(R.id.etRemarks) as EditText
        val btnCancel = itemDialog.findViewById(R.id.btnCancel) as TextView
        val btnSave = itemDialog.findViewById(R.id.btnSave) as TextView

        acItem.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This fetches items again when the text is cleared or its length differs from
                // itemSize. When the length equals itemSize, the suggestion list is hidden
                // instead, so typing back to that same length also hides it.
                if (s!!.isEmpty()) {
                    getItems()
                } else if (itemSize != s.length) {
                    getItems()
                } else {
                    recyclerViewPopupItems.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // Quantity and price are recomputed by two near-identical watchers, one on each field, so
        // editing either one refreshes the sub amount. Keep the two in step when changing either.
        etItemQuantity.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    if (etItemPrice.text.trim().isNotEmpty()) {
                        // A price containing "-" is treated as negative. Its first character is
                        // dropped, the magnitude is multiplied, and "-" is put back in front. For
                        // example, quantity 2 and price "-3.5" give sub amount "-7.0".
                        if (etItemPrice.text.contains("-")) {
                            val x = etItemPrice.text.trim().substring(1)
                            // A lone "-" leaves nothing to parse, so the fields stay as they were
                            // until a digit follows.
                            if (x.trim().isNotEmpty()) {
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().substring(1).trim()
                                    .toDouble()
                                // Writing the sub amount fires its own watcher, which recomputes
                                // the tax amount and total. The line after this one can therefore
                                // run after those values have already changed.
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("-$subAmount")
                                // The amount is copied from the sub amount only while no tax
                                // percentage is entered. Otherwise the sub amount and tax watchers
                                // own the total.
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance().newEditable(
                                        "-" + etItemSubAmount.text.trim().toString().toDouble()
                                    )
                                }
                            }
                        } else {
                            // A lone decimal point can't be parsed yet, so show zero
                            if ((etItemPrice.text.trim().contains(".") && etItemPrice.text.trim().length == 1) || (etItemQuantity.text.trim()
                                    .contains(".") && etItemQuantity.text.trim().length == 1)
                            ) {
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                            } else {
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().toString().toDouble()
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("$subAmount")
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance()
                                        .newEditable("${etItemSubAmount.text.trim().toString().toDouble()}")
                                }
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        // This mirrors the quantity watcher, but here it is the quantity field that must be
        // non-empty.
        etItemPrice.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    if (etItemQuantity.text.trim().isNotEmpty()) {
                        if (etItemPrice.text.contains("-")) {
                            val x = etItemPrice.text.trim().substring(1)
                            if (x.trim().isNotEmpty()) {
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().substring(1).trim()
                                    .toDouble()
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("-$subAmount")
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance().newEditable(
                                        "-" + etItemSubAmount.text.trim().toString().toDouble()
                                    )
                                }
                            }
                        } else {
                            if ((etItemPrice.text.trim().contains(".") && etItemPrice.text.trim().length == 1) || (etItemQuantity.text.trim()
                                    .contains(".") && etItemQuantity.text.trim().length == 1)
                            ) {
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                            } else {
                                val subAmount = etItemQuantity.text.trim().toString()
                                    .toDouble() * etItemPrice.text.trim().toString().toDouble()
                                etItemSubAmount.text =
                                    Editable.Factory.getInstance().newEditable("$subAmount")
                                if (etItemTaxPercentage.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance()
                                        .newEditable("${etItemSubAmount.text.trim().toString().toDouble()}")
                                }
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        etItemSubAmount.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    // This runs only once a tax amount already exists. Before that, the total
                    // comes from the quantity, price or tax percentage watchers.
                    if (etItemTaxAmount.text.trim().isNotEmpty()) {
                        if (etItemSubAmount.text.contains("-")) {
                            val x = etItemSubAmount.text.trim().substring(1)
                            if (x.trim().isNotEmpty()) {
                                // The tax is the percentage of the sub amount's magnitude divided
                                // by 100. For example, 18 and "-200" give 36.0 tax and "-236.0" as
                                // the amount.
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().substring(1).trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = "${etItemTaxAmount.text.trim()}".toDouble() + etItemSubAmount.text.trim().substring(1).trim().toDouble()
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("-$totalAmount")
                                // By this point the tax amount has just been written, so this
                                // branch applies only if that write left the field empty.
                                if (etItemTaxAmount.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance().newEditable(
                                        "-" + etItemSubAmount.text.trim().toString().toDouble()
                                    )
                                }
                            }
                        } else {
                            // A lone "." in the sub amount or tax amount resets both the tax
                            // amount and the amount to "0" rather than parsing.
                            if ((etItemSubAmount.text.trim().contains(".") && etItemSubAmount.text.trim().length == 1) || (etItemTaxAmount.text.trim()
                                    .contains(".") && etItemTaxAmount.text.trim().length == 1)
                            ) {
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                                etItemAmount.text = Editable.Factory.getInstance().newEditable("0")
                            } else {
                                // This works the same way without a sign. For example, 200 at 18
                                // gives 36.0 tax and 236.0 as the amount.
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().toString().trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = "${etItemTaxAmount.text.trim()}".toDouble() + etItemSubAmount.text.trim().toString().toDouble()
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("$totalAmount")
                                if (etItemTaxAmount.text.trim().isEmpty()) {
                                    etItemAmount.text = Editable.Factory.getInstance()
                                        .newEditable("${etItemSubAmount.text.trim().toString().toDouble()}")
                                }
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        etItemTaxPercentage.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (!s!!.isEmpty()) {
                    if (etItemSubAmount.text.trim().isNotEmpty()) {
                        // For a negative sub amount, the tax is taken from its magnitude. The
                        // total then adds that tax to the signed sub amount. For example, "-200"
                        // at 18 gives tax 36.0 and amount -164.0.
                        if (etItemSubAmount.text.contains("-")) {
                            val x = etItemSubAmount.text.trim().substring(1)
                            if (x.trim().isNotEmpty()) {
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().substring(1).trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = etItemSubAmount.text.trim().toString().toDouble() + taxAmt
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("$totalAmount")
                            }
                        } else {
                            if ((etItemPrice.text.trim().contains(".") && etItemPrice.text.trim().length == 1) || (etItemQuantity.text.trim()
                                    .contains(".") && etItemQuantity.text.trim().length == 1)
                            ) {
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("0")
                            } else {
                                val taxAmt = etItemTaxPercentage.text.trim().toString().trim()
                                    .toDouble() * etItemSubAmount.text.trim().toString().trim()
                                    .toDouble() / 100
                                etItemTaxAmount.text =
                                    Editable.Factory.getInstance().newEditable("$taxAmt")
                                var totalAmount = 0.0
                                totalAmount = etItemSubAmount.text.trim().toString()
                                    .toDouble() + taxAmt
                                etItemAmount.text =
                                    Editable.Factory.getInstance().newEditable("$totalAmount")
                            }
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })

        btnCancel.setOnClickListener {
            closeItemListPopup()
        }

        btnSave.setOnClickListener {
            // The fields are checked in this order, so only the first missing one is reported.
            if (TextUtils.isEmpty(acItem.text)) {
                Toast.makeText(applicationContext, "Enter item", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(etItemQuantity.text)) {
                Toast.makeText(applicationContext, "Enter item quantity", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(etItemPrice.text)) {
                Toast.makeText(applicationContext, "Enter item price", Toast.LENGTH_SHORT).show()
            } else if (TextUtils.isEmpty(etItemSubAmount.text)) {
                Toast.makeText(applicationContext, "Enter item amount", Toast.LENGTH_SHORT).show()
            } else {
                var isUniqueItem = false

                // The entry at itemPosi is skipped, so re-saving an item under its own name is not
                // reported as a duplicate. Names are compared after trimming and are
                // case-sensitive.
                for (x in 0 until expenseItemArrayList.size) {
                    if (x != itemPosi) {
                        // itemName!! throws if any stored entry has a null name.
                        if (acItem.text.trim().toString() == expenseItemArrayList[x].itemName!!.trim()
                                .toString()
                        ) {
                            // Despite its name, isUniqueItem becomes true when a matching name is
                            // found, and that blocks the save.
                            isUniqueItem = true
                            break
                        }
                    }
                }

                if (isUniqueItem) {
                    Toast.makeText(applicationContext, "Item already exist in this expense", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Blank tax fields are filled with "0.0" before addItem reads them. Setting
                    // the tax percentage fires its watcher, which can recompute the tax amount and
                    // amount from the current sub amount before the later defaults are checked.
                    if (etItemTaxPercentage.text.trim().isEmpty()) {
                        etItemTaxPercentage.text = Editable.Factory.getInstance().newEditable("0.0")
                    }

                    if (etItemTaxAmount.text.trim().isEmpty()) {
                        etItemTaxAmount.text = Editable.Factory.getInstance().newEditable("0.0")
                    }

                    // The amount is defaulted last, so it is only filled with "0.0" if neither the
                    // earlier writes nor the watchers they fired gave it a value.
                    if (etItemAmount.text.trim().isEmpty()) {
                        etItemAmount.text = Editable.Factory.getInstance().newEditable("0.0")
                    }

                    addItem()
                }
            }
        }
    }

}
