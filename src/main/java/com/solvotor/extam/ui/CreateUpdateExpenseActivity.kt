package com.solvotor.extam.ui

import android.app.Dialog
import android.content.SharedPreferences
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.adapter.ExpenseItemAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.SupportingDocsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.SupportingDocumentsList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyInterface
import com.solvotor.extam.request.VolleyRequestService
import java.util.ArrayList

class CreateUpdateExpenseActivity : AppCompatActivity(), View.OnClickListener {

    lateinit var sharedPreferences: SharedPreferences
    private var progressDialog: Dialog? = null
    private val TAG = "CreateUpdateExpenseActivity"
    private var categoriesArrayList = ArrayList<CategoriesAllDataModel>()
    private var vendorsArrayList = ArrayList<CategoriesAllDataModel>()
    private var projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private val service = VolleyRequestService()
    /**
     * The controller is built from the service viewed as its VolleyInterface, so it depends only
     * on that interface; both are created once per activity instance at construction time.
     */
    private val apiController = VolleyController(service as VolleyInterface)
    private var ivBack: ImageView? = null
    private var ivDelete: ImageView? = null
    private var etSearchCategory: EditText? = null
    private var etSearchVendor: EditText? = null
    private var etSearchProject: EditText? = null
    private var recyclerViewCategories: RecyclerView? = null
    private var recyclerViewVendor: RecyclerView? = null
    private var recyclerViewProject: RecyclerView? = null
    private var recyclerViewPopupItems: RecyclerView? = null
    /**
     * Expense line items start empty and are filled in while the screen is open; the lateinit
     * adapters below must be assigned before anything touches them, or an
     * UninitializedPropertyAccessException is thrown.
     */
    private var expenseItemArrayList: java.util.ArrayList<ExpenseItemList> = arrayListOf()
    private var supportingDocumentsArrayList: java.util.ArrayList<SupportingDocumentsList> = arrayListOf()
    private var popupItemsArrayList: ArrayList<String> = ArrayList()
    private var itemSize = 0
    private var categorySize = 0
    private var taxAmount = 0.0
    private var creatingCategory = false
    private var creatingVendor = false
    private var billMandatory = false
    private var bookImage = false
    private var viewbookImage = false
    private var acknowledge = false
    var isAdmin = false
    var updateDraft = false
    private var isDraft = false
    private var actionDelete: MenuItem? = null
    var actionSaveDraft: MenuItem? = null
    private var imageUri: Uri? = null
    private var imageName: String? = null
    private var path: String? = null
    private var projectStartDate: String? = null
    private var invoiceFileUrl: String? = null
    var bookExpense = true

    var strExpanseHead = ""
    private var strDescription = ""
    private var strAmount = ""
    private var strLogoName = ""
    private var strLogo = ""
    /**
     * Nullable unlike the other ids, so a missing payer can be held as null rather than only as 0.
     */
    private var paidBy: Int? = 0
    var categoryId = 0
    var vendorId = 0
    private var accountId = 0
    var projectId = 0
    private var bankId = 0
    /**
     * Kept as a string, unlike the numeric ids, with "0" as its starting value.
     */
    private var expenseId = "0"
    private var tvHeader: TextView? = null
    var categoryDialog: Dialog? = null
    var vendorDialog: Dialog? = null
    private var isItemize = false
    var projectDialog: Dialog? = null
    private var selectedPosition = 0
    private var itemPosi = 0
    var vendorName: String? = null
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0
    private var projectDate: String? = null

    private lateinit var expenseItemAdapter: ExpenseItemAdapter
    private lateinit var supportingDocsAdapter: SupportingDocsAdapter
    private lateinit var categoriesAdapter: ListItemsAdapter
    private lateinit var vendorsAdapter: ListItemsAdapter
    private lateinit var projectsAdapter: ListItemsAdapter

    /**
     * Request codes must differ from each other so permission, camera and gallery results can be
     * told apart when they come back.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202

    private var imageDialog: Dialog? = null
    private var ivBigImage: ImageView? = null

    private var updateItem = false
    /**
     * Starts as "Choose Photo" but is a var, so the image picker title can be changed before the
     * dialog is shown.
     */
    private var dialogTitle = "Choose Photo"
    private var etItemAmount: EditText? = null
    private var etItemSubAmount: EditText? = null
    private var etItemTaxAmount: EditText? = null
    private var etItemRemarks: EditText? = null
    private var etItemTaxPercentage: EditText? = null
    private var etItemQuantity: EditText? = null
    private var etItemPrice: EditText? = null
    private var acItem: EditText? = null
    /**
     * Starts at 0.0 for each new item.
     */
    private var itemTotal = 0.0
    private var amountBeforeTax = 0.0
    private var itemDialog: Dialog? = null

}
