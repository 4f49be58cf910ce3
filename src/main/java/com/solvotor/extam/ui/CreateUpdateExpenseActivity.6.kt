package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.utils.Utils
import com.google.android.material.textfield.TextInputEditText
import java.util.ArrayList

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {
    private var categorySize = 0
    private var categoriesAdapter: ListItemsAdapter? = null
    private var vendorsAdapter: ListItemsAdapter? = null
    private var updateItem = false
    private var itemPosi = 0
    private var creatingCategory = false
    private var creatingVendor = false
    private var expenseItemArrayList: ArrayList<ExpenseItemList> = ArrayList()
    private lateinit var itemDialog: Dialog
    internal lateinit var categoryDialog: Dialog
    internal lateinit var vendorDialog: Dialog
    internal lateinit var sharedPreferences: SharedPreferences
    private var accountId = 0
    internal var projectId = 0
    private lateinit var acItem: EditText
    private lateinit var etItemQuantity: EditText
    private lateinit var etItemPrice: EditText
    private lateinit var etItemSubAmount: EditText
    private lateinit var etItemTaxPercentage: EditText
    private lateinit var etItemTaxAmount: EditText
    private lateinit var etItemAmount: EditText
    private lateinit var etItemRemarks: EditText
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    private var etSearchCategory: EditText? = null
    private var etSearchVendor: EditText? = null
    private var recyclerViewCategories: RecyclerView? = null
    private var recyclerViewVendor: RecyclerView? = null

    /**
     * Loads the item at position into the item dialog for editing; position must be a valid index
     * in expenseItemArrayList. updateItem and itemPosi tell the later save to replace this entry
     * rather than append.
     */
    fun editItem(position: Int) {
        updateItem = true
        itemPosi = position
        val itemQuantity = expenseItemArrayList[position].itemQuantity.toString()
        val itemPrice = expenseItemArrayList[position].itemPrice.toString()
        val subAmount = expenseItemArrayList[position].itemSubAmount.toString()
        val taxRate = expenseItemArrayList[position].itemTaxPercent.toString()
        val taxAmount = expenseItemArrayList[position].itemTaxAmount.toString()
        val itemAmount = expenseItemArrayList[position].itemAmount.toString()
        // itemName must be non-null here or the !! throws; surrounding whitespace is trimmed for
        // display.
        acItem.text = Editable.Factory.getInstance()
            .newEditable(expenseItemArrayList[position].itemName!!.trim())
        etItemQuantity.text = Editable.Factory.getInstance()
            .newEditable(itemQuantity)
        etItemPrice.text = Editable.Factory.getInstance()
            .newEditable(itemPrice)
        etItemSubAmount.text = Editable.Factory.getInstance()
            .newEditable(subAmount)
        etItemTaxPercentage.text = Editable.Factory.getInstance()
            .newEditable(taxRate)
        etItemTaxAmount.text = Editable.Factory.getInstance()
            .newEditable(taxAmount)
        etItemAmount.text = Editable.Factory.getInstance()
            .newEditable(itemAmount)
        etItemRemarks.text = Editable.Factory.getInstance()
            .newEditable(expenseItemArrayList[position].itemRemarks)
        itemDialog.show()
        // Focus goes to the name field after show(), when the dialog's views are attached.
        acItem.requestFocus()
    }

    /**
     * Builds the full-screen category picker once; the window's transparent background lets the
     * layout draw its own frame.
     */
    private fun createCategoriesDialog() {

        categoryDialog = Dialog(this)
        categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        categoryDialog.setContentView(R.layout.dialog_layout)
        categoryDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        categoryDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // ivBack and tvHeader are shared fields, so building the vendor dialog later overwrites
        // these references with its own views.
        ivBack = categoryDialog.findViewById(R.id.ivBack) as ImageView
        tvHeader = categoryDialog.findViewById(R.id.tvHeader) as TextView
        etSearchCategory = categoryDialog.findViewById(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.categories)

        // Only the owner may create new categories
        val ivCreate = categoryDialog.findViewById(R.id.ivCreate) as ImageView
        // Falls back to "0" when no USER_ID is stored, so the create icon shows only when the
        // stored id's string equals ownerId's; a numerically equal id with different formatting
        // still fails.
        if (sharedPreferences.getString("USER_ID", "0") == MainActivity.ownerId.toString()) {
            ivCreate.visibility = View.VISIBLE
        }
        else {
            ivCreate.visibility = View.GONE
        }

        recyclerViewCategories = categoryDialog.findViewById(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { categoryDialog.dismiss() }

        ivCreate.setOnClickListener {
            // Creating needs the network; offline, the dialog stays open and only a toast is
            // shown.
            if(Utils().verifyAvailableNetwork(this)) {
                // Set before leaving so the screen can tell, on its return, that a category may
                // have been added and the list needs reloading.
                creatingCategory = true
                categoryDialog.dismiss()
                val intent = Intent(this, CreateUpdateCategoryActivity::class.java)
                startActivity(intent)
            }
            else {
                Toast.makeText(this, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show()
            }
        }

        etSearchCategory!!.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The adapter stays null until getCategories() supplies one, so typing before the
                // list loads is ignored rather than crashing.
                if(categoriesAdapter != null) {
                    // s is non-null for this listener, so the !! holds; an empty query is sent as
                    // "" to restore the full list instead of filtering it.
                    if (s!!.isNotEmpty())
                        categoriesAdapter!!.filter.filter(s.toString())
                    else
                        categoriesAdapter!!.filter.filter("")
                }
            }
            override fun afterTextChanged(editable: Editable?) {}
        })
        // Fetched last, after the search listener exists, so results arriving later can be
        // filtered at once.
        getCategories()
    }

    private fun createVendorDialog() {

        vendorDialog = Dialog(this)
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        vendorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        vendorDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        ivBack = vendorDialog.findViewById(R.id.ivBack) as ImageView
        tvHeader = vendorDialog.findViewById(R.id.tvHeader) as TextView
        etSearchVendor = vendorDialog.findViewById(R.id.etSearch) as EditText

        val ivCreate = vendorDialog.findViewById(R.id.ivCreate) as ImageView
        // Unlike categories, any user may create a vendor, so the icon is always visible.
        ivCreate.visibility = View.VISIBLE
        tvHeader!!.text = getString(R.string.vendors)

        recyclerViewVendor = vendorDialog.findViewById(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { vendorDialog.dismiss() }

        ivCreate.setOnClickListener {

            if(Utils().verifyAvailableNetwork(this)) {
                // Marks that the user went to add a vendor, so the returning screen can reload the
                // vendor list.
                creatingVendor = true
                vendorDialog.dismiss()
                val intent = Intent(this, CreateUpdateVendorActivity::class.java)
                // The vendor screen needs both ids to attach the new vendor to the right account
                // and project.
                intent.putExtra("accountId", accountId)
                intent.putExtra("projectId", projectId)
                startActivity(intent)
            }
            else {
                Toast.makeText(this, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show()
            }
        }

        etSearchVendor!!.addTextChangedListener(object: TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The adapter stays null until getVendors() supplies one; keystrokes before that
                // are ignored.
                if(vendorsAdapter != null) {
                    if (s!!.isNotEmpty())
                        vendorsAdapter!!.filter.filter(s.toString())
                    else
                        vendorsAdapter!!.filter.filter("")
                }
            }
            override fun afterTextChanged(editable: Editable?) { }
        })
        getVendors()
    }

    /**
     * Called with the chosen category name: the picker list is hidden and the name is put in the
     * form field. categorySize keeps the name's length, e.g. 4 for "Food".
     */
    fun setText(s: String) {
        categorySize = s.length
        recyclerViewCategories!!.visibility = View.GONE
        findViewById<TextInputEditText>(R.id.etChooseCategory).text =
            Editable.Factory.getInstance().newEditable(s)
    }
}
