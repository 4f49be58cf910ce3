/*
 * Lets a user create a vendor payment, or reopen a saved one by its id, and send it to the server
 * as a draft or as a final payment. onCreate fills in today's date and reads the launch extras.
 * When online, it builds three full-screen list dialogs, and their requests fill the project,
 * vendor and bank pickers; the bank response then loads any existing payment into the same shared
 * fields: projectId, vendorId, bankId, paymentMode, paymentDate and the voucher pair. The click
 * handler checks those fields and calls vendorPayment, which posts them as one JSON body and
 * closes the screen on success. Leaving with both a project and a vendor chosen first offers to
 * save a draft.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseDataList
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.data.LoginUserData
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

class CreateUpdateVendorPaymentActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * ivBack and tvHeader are shared by the three list dialogs. Each create*Dialog method points
     * them at its own dialog's views and wires them at once, so afterwards they refer to whichever
     * dialog was built last.
     */
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    /**
     * Stays null until createProjectDialog has run. That method assigns projectDialog before this
     * field, so a non-null value here also means projectDialog is initialised, which is what
     * pickerBuilt relies on before the lateinit dialog is shown.
     */
    private var etSearchProject: EditText? = null
    /**
     * Same role for the vendor picker: it is set inside createVendorDialog right after
     * vendorDialog, so it is non-null only once that lateinit dialog exists.
     */
    private var etSearchVendor: EditText? = null
    private var recyclerViewProject: RecyclerView? = null
    private var recyclerViewVendor: RecyclerView? = null
    private var recyclerViewBank: RecyclerView? = null
    lateinit var sharedPreferences: SharedPreferences
    private var projectsAdapter: ListItemsAdapter? = null
    private var vendorAdapter: ListItemsAdapter? = null
    private var bankAdapter: ListItemsAdapter? = null
    /**
     * Current account id from MainActivity.loginUser, set in onCreate. It builds the bank list URL
     * and is passed to the vendor creation screen, while the project and vendor lists and the
     * saved payment use MainActivity.mainAccountId instead.
     */
    private var accountId = "0"
    /**
     * 1 is set by the cash card, 2 by the cheque card and 3 by the online card; updateMode also
     * highlights a wallet tile for 4. On submit, modes 2 and 3 need a non-zero bankId, while 0, 1
     * and 4 go ahead without a bank.
     */
    private var paymentMode = 1
    /**
     * Set only by getVendorPaymentDetails: true when the loaded payment reports ActionType 3,
     * false for 0, and left unchanged for any other value. While true, a final submit sends
     * ActionType 4 instead of 1.
     */
    private var updateVendorPayment: Boolean = false
    /**
     * Zero for a new payment. A non-zero id parsed from the launch intent makes the bank response
     * load that payment, and the same id is sent as VendorPaymentId on save and on delete.
     */
    private var vendorPaymentId: Int = 0
    /**
     * Sent as PaidByUserId. Every payment mode change resets it to the logged-in user's id, and a
     * loaded cheque or online payment replaces it with the matched bank row's position value. Java
     * callers read it through getPickedUserId().
     */
    @get:JvmName("getPickedUserId") var userId = 0
    /**
     * Zero means no bank is chosen. Cash clears it, switching to cheque or online clears it, and a
     * loaded payment sets it from the matching bank row; it is sent as BankId in every save.
     */
    var bankId = 0
    /**
     * onResume checks these flags to rebuild a picker after returning from a create screen;
     * getVendors clears creatingVendor once it has reopened the vendor list.
     */
    private var creatingProject: Boolean = false
    private var creatingVendor: Boolean = false
    lateinit var projectDialog: Dialog
    lateinit var vendorDialog: Dialog
    lateinit var bankDialog: Dialog
    private val TAG = "CreateUpdateVendorPaymentActivity"
    /**
     * The parcel passed as "data". When present, its amount is filled in at once, and its project
     * and vendor ids are matched as each list response arrives.
     */
    private var expenseDataList: ExpenseDataList? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * The last parsed project response. getVendorPaymentDetails reads the chosen project's start
     * date and allowed transaction days from it, and skips that step while it is still null.
     */
    var projectList: ProjectList? = null
    private lateinit var progressDialog: Dialog
    /**
     * projectId and vendorId are zero until chosen or loaded. Both non-zero makes leaving the
     * screen ask about a draft, and cheque or online mode refuses to open while projectId is zero.
     */
    var projectId = 0
    var vendorId = 0
    var vendorName: String? = null
    /**
     * 0 for a draft (menu save, or the draft prompt), 1 for a new final payment, and 4 for a final
     * submit of a payment loaded with ActionType 3. vendorPayment sends it as ActionType.
     */
    var actionType = 0
    /**
     * Both menu items are hidden when the menu is built and shown only after an existing payment
     * loads with a project or a vendor.
     */
    var actionDelete: MenuItem? = null
    var actionSaveDraft: MenuItem? = null
    /**
     * Always yyyy-MM-dd. It is set from today in onCreate, from the picker, or from a loaded
     * payment, and vendorPayment appends the current time of day to it.
     */
    private var paymentDate: String? = null
    /**
     * Base64 text of the voucher image, paired with strLogoName below. vendorPayment sends the two
     * together only when the name is non-null; a voucher loaded from the server keeps its name and
     * sets this to an empty string.
     */
    private var strLogo: String? = null
    private var strLogoName: String? = null
    /**
     * Name of the temporary file handed to the camera app. It is copied into strLogoName only when
     * the capture returns RESULT_OK.
     */
    private var imageName: String? = null
    private var bankData: BankData? = null
    private var acknowledge: Boolean = false

    /**
     * Request codes that link permission and activity results back to their callers. TAKE_PHOTO
     * and PICK_PHOTO are checked in onActivityResult, and REQUEST_PERMISSION_CODE in
     * onRequestPermissionsResult.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private val TAKE_PHOTO = 101
    private val PICK_PHOTO = 202

    private var imageUri: Uri? = null
    /**
     * Rows for the three pickers. Each fetch clears its own list before refilling it, so a rebuilt
     * dialog never shows stale rows next to new ones.
     */
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private val bankArrayList = ArrayList<CategoriesAllDataModel>()
    private val vendorArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * Year, zero-based month and day of the last chosen date. The date picker is moved back to
     * them each time it opens.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0
    private var strFromDate: String? = null
    private var strToDate: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_vendor_payment)

        // The "USER_DATA" preferences hold the logged-in user id as the string USER_ID. Many lines
        // below parse it with toInt after !!, so it must be present and numeric while this screen
        // is open.
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)

        // "vendorPaymentId" arrives as a String extra and is parsed to Int. A missing or empty
        // extra leaves 0, which means a new payment.
        if (intent != null) {
            if (!intent.getStringExtra("vendorPaymentId").isNullOrEmpty()) {
                vendorPaymentId = intent.getStringExtra("vendorPaymentId")!!.toInt()
            }
        }

        if (intent != null) {
            // Only the amount can be filled in straight away; the parcel's project and vendor need
            // the lists and are matched in getProjects and getVendors.
            expenseDataList = intent.getParcelableExtra("data")
            if (expenseDataList != null) {
                findViewById<TextInputEditText>(R.id.etAmount).setText(Editable.Factory.getInstance().newEditable(expenseDataList!!.amount))
            }
            // The form starts in cash mode with the logged-in user as the payer.
            paymentMode = 1
            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
        }

        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.create_vendor_payment)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(resources.getColor(R.color.colorText))
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Toolbar back follows the same rule as the back key: ask about a draft only when both a
        // project and a vendor are chosen, otherwise close without asking.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            if (projectId != 0 && vendorId != 0) {
                draftPopup()
            } else {
                finish()
            }
        }

        // MainActivity.loginUser and its loginUserData must both be set before this screen opens;
        // the !! operators throw otherwise.
        val loginUser: LoginUser = MainActivity.loginUser!!
        val loginUserData: LoginUserData = loginUser.loginUserData!!
        accountId = loginUserData.currentAccountId.toString()

        // The field shows dd-MM-yyyy, while paymentDate keeps yyyy-MM-dd for the server. Both
        // start from the same current Date.
        val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
        findViewById<TextInputEditText>(R.id.etDate).setText(Editable.Factory.getInstance().newEditable(simpleDateFormat.format(Date())))
        paymentDate = SimpleDateFormat("yyyy-MM-dd").format(Date())

        // Splitting today's field text gives the picker's start values. For "05-03-yyyy", uDay is
        // 5 and uMonth is 2, because Calendar months count from 0.
        var strDate: String = simpleDateFormat.format(Date())
        val listDate: List<String> = strDate.split("-")
        uDay = listDate[0].toInt()
        uMonth = listDate[1].toInt().minus(1)
        uYear = listDate[2].toInt()

        // Each tap builds a new DatePickerDialog. Choosing a date updates the field, paymentDate
        // and the u* fields together.
        findViewById<TextInputEditText>(R.id.etDate).setOnClickListener {
            val mYear: Int
            val mMonth: Int
            val mDay: Int
            val c = Calendar.getInstance()
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)

            // The dialog is built on today's date and then moved to the last chosen date by
            // updateDate below.
            var dpd = DatePickerDialog(
                this,
                OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    findViewById<TextInputEditText>(R.id.etDate).setText(
                        Editable.Factory.getInstance().newEditable("${dayOfMonth}-${monthOfYear + 1}-${year}")!!
                    )
                    // Picker values are zero-padded here, like the initial SimpleDateFormat
                    // values. Day 5 of month 3 gives "5-3-yyyy" on screen and "yyyy-03-05" here.
                    // monthOfYear is zero-based, hence the +1.
                    paymentDate = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth)
                    uYear = year
                    uMonth = monthOfYear
                    uDay = dayOfMonth
                },
                mYear,
                mMonth,
                mDay
            )
            // Users other than the owner may only book within the allowed number of past days
            if (
                MainActivity.ownerId != sharedPreferences.getString("USER_ID", "null")!!.toInt()
            ) {
                // For example, with allowTransactionDays set to 7, the earliest selectable day is
                // seven days before now. getVendorPaymentDetails can overwrite that shared value
                // for the loaded project.
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_YEAR, -HomeFragment.allowTransactionDays)
                dpd.datePicker.minDate = calendar.timeInMillis
            }
            // Today is the upper bound, so a future date can never be picked here.
            dpd.datePicker.maxDate = System.currentTimeMillis()
            // Reopens the picker on the previous choice instead of today.
            dpd.updateDate(uYear, uMonth, uDay)
            dpd.show()
        }

        val utils: Utils = Utils()
        // The three lateinit list dialogs are assigned on this branch and in onResume, and the
        // project and vendor dialogs also on a tap once online. The bank field relies on this having
        // run before it is tapped.
        if (utils.verifyAvailableNetwork(applicationContext)) {
            // One progress dialog covers all three fetches. The responses call dismiss on it, so
            // the first reply to arrive hides it while the others may still be loading.
            progressDialog.show()
            createProjectDialog()
            createVendorDialog()
            createBankDialog()
        } else {
            // Offline, none of the dialogs is built; pickerBuilt can build the project and vendor
            // pickers later, on a tap.
            progressDialog.dismiss()
            Toast.makeText(
                applicationContext,
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }

        // The checkbox value is kept in acknowledge and sent as IsSentForVendorApproval.
        findViewById<CheckBox>(R.id.cbPaymentAcknowledge).setOnCheckedChangeListener { _, isChecked ->
            acknowledge = isChecked
        }

        // The mode cards, picker fields, buttons and voucher link all go to onClick, which this
        // activity implements.
        findViewById<MaterialCardView>(R.id.mcvCash).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.mcvCheque).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.mcvOnline).setOnClickListener(this)

        findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.etBank).setOnClickListener(this)
        findViewById<TextInputEditText>(R.id.etVendor).setOnClickListener(this)

        findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btnCreateVendorPayment).setOnClickListener(this)
        findViewById<TextView>(R.id.tvAddVoucher).setOnClickListener(this)
    }

    /**
     * Also runs after the first onCreate, but both flags start false, so a picker is rebuilt only
     * after a create flow has set its flag. The rebuild replaces the Dialog object and fetches its
     * list again.
     */
    override fun onResume() {
        super.onResume()
        if (creatingProject) {
            progressDialog.show()
            createProjectDialog()
        }

        if (creatingVendor) {
            progressDialog.show()
            createVendorDialog()
        }
    }

    /**
     * Hides delete and save draft. getVendorPaymentDetails shows them later, which needs this
     * method to have run first, because it calls the items through !!.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.expense_menu, menu)
        actionDelete = menu.findItem(R.id.action_delete)
        actionDelete!!.setVisible(false)
        actionSaveDraft = menu.findItem(R.id.action_save_draft)
        actionSaveDraft!!.setVisible(false)
        return true
    }

    /**
     * Save draft runs the same network and date checks as the Yes button of draftPopup, without
     * asking, and saves with actionType 0.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save_draft -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(applicationContext)) {
                    // Utils.checkDate decides whether the date text may be booked. When it
                    // refuses, a non-cancelable dialog explains this and nothing is sent.
                    if (utils.checkDate(findViewById<TextInputEditText>(R.id.etDate).text.toString())) {
                        progressDialog.show()
                        actionType = 0
                        vendorPayment()
                    } else {
                        MaterialAlertDialogBuilder(this)
                            .setTitle("Vendor Payment Date Issue")
                            .setMessage("Vendor Payment can't be booked for this date, please contact your admin.")
                            .setNegativeButton("Dismiss") { di, wh ->
                                di.dismiss()
                            }
                            .setCancelable(false)
                            .show()
                    }
                } else {
                    progressDialog.dismiss()

                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
                true
            }
            // Delete first asks for confirmation; deleteDraft runs only on Yes.
            R.id.action_delete -> {
                deleteDraftPopup()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Cash needs no bank. It clears the bank field and bankId, hides every bank view, and
            // makes the logged-in user the payer again.
            R.id.mcvCash -> {
                paymentMode = 1
                updateMode()
                bankId = 0
                this.findViewById<TextInputEditText>(R.id.etBank).setVisibility(View.GONE)
                this.findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                this.findViewById<TextView>(R.id.noBank).setVisibility(View.GONE)
                findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                bankId = 0
                this.userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
            }
            // Cheque needs a project first. It drops any earlier bank choice, then shows the bank
            // chooser when banks were loaded, or the noBank message when bankData is null or
            // empty.
            R.id.mcvCheque -> {
                if (projectId != 0) {
                    paymentMode = 2
                    this.userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                    updateMode()
                    this.findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                    findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                    bankId = 0
                    if (bankData != null) {
                        if (bankData!!.bankDataArrayList.size > 0) {
                            this.findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                            this.findViewById<TextInputLayout>(R.id.tilChooseBank).setEnabled(projectId != 0)
                        } else {
                            this.findViewById<TextView>(R.id.noBank).setVisibility(View.VISIBLE)
                        }
                    } else {
                        this.findViewById<TextView>(R.id.noBank).setVisibility(View.VISIBLE)
                    }
                } else {
                    Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Online works like cheque but sets mode 3. Both clear bankId, so a bank has to be
            // chosen again after switching.
            R.id.mcvOnline -> {
                if (projectId != 0) {
                    paymentMode = 3
                    this.userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                    updateMode()
                    this.findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE
                    findViewById<TextInputEditText>(R.id.etBank).text!!.clear()
                    bankId = 0
                    if (bankData != null) {
                        if (bankData!!.bankDataArrayList.size > 0) {
                            this.findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                            this.findViewById<TextInputLayout>(R.id.tilChooseBank).setEnabled(projectId != 0)
                        } else {
                            this.findViewById<TextView>(R.id.noBank).setVisibility(View.VISIBLE)
                        }
                    } else {
                        this.findViewById<TextView>(R.id.noBank).setVisibility(View.VISIBLE)
                    }
                } else {
                    Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // pickerBuilt builds the picker now if it was skipped offline. Clearing the search
            // text and filtering with "" brings back the full list each time the dialog opens.
            R.id.etProject -> {
                if (pickerBuilt({ etSearchProject }) { progressDialog.show(); createProjectDialog() }) {
                    etSearchProject!!.text!!.clear()
                    projectsAdapter?.filter?.filter("")
                    projectDialog.show()
                }
            }
            R.id.etBank -> {
                bankDialog.show()
            }
            R.id.etVendor -> {
                // Same as the project picker. Here the build step does not show the progress
                // dialog, but getVendors still dismisses it when its reply arrives.
                if (pickerBuilt({ etSearchVendor }) { createVendorDialog() }) {
                    etSearchVendor!!.text!!.clear()
                    vendorAdapter?.filter?.filter("")
                    vendorDialog.show()
                }
            }
            // Cancel asks about a draft only when both a project and a vendor are chosen;
            // otherwise it asks to confirm leaving.
            R.id.btnCancel -> {
                if (projectId != 0 && vendorId != 0) {
                    draftPopup()
                } else {
                    cancelPopup()
                }
            }
            // Checks run in this order: vendor, project, bank (modes 2 and 3 only), amount,
            // network, date. The first check that fails shows its message and stops, so for
            // example a missing vendor is reported even when the project is missing too.
            R.id.btnCreateVendorPayment -> {
                Log.e(
                    TAG,
                    paymentMode.toString()
                )
                // A mode of 0 is treated as cash before the checks run.
                if (paymentMode == 0) {
                    paymentMode = 1
                }
                if (vendorId == 0) {
                    Toast.makeText(applicationContext, "Please select vendor", Toast.LENGTH_SHORT)
                        .show()
                } else if (projectId == 0) {
                    Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Cheque and online payments need a bank
                    if (paymentMode == 0 || paymentMode == 1 || paymentMode == 4 || bankId != 0) {
                        // Only emptiness is checked here. Any other amount text is sent as typed,
                        // and the server reply decides.
                        if (findViewById<TextInputEditText>(R.id.etAmount).text!!.isEmpty()) {
                            findViewById<TextInputEditText>(R.id.etAmount).setError("Please enter amount")
                            findViewById<TextInputEditText>(R.id.etAmount).requestFocus()
                        } else {
                            val utils = Utils()
                            if (utils.verifyAvailableNetwork(applicationContext)) {
                                if (utils.checkDate(findViewById<TextInputEditText>(R.id.etDate).text.toString())) {
                                    progressDialog.show()
                                    // A payment loaded with ActionType 3 submits as 4; a new
                                    // payment, or one loaded with ActionType 0, submits as 1.
                                    actionType = if (updateVendorPayment) {
                                        4
                                    } else {
                                        1
                                    }
                                    vendorPayment()
                                } else {
                                    MaterialAlertDialogBuilder(this)
                                        .setTitle("Vendor Payment Date Issue")
                                        .setMessage("Vendor Payment can't be booked for this date, please contact your admin.")
                                        .setNegativeButton("Dismiss") { di, wh ->
                                            di.dismiss()
                                        }
                                        .setCancelable(false)
                                        .show()
                                }
                            } else {
                                progressDialog.dismiss()

                                Toast.makeText(
                                    applicationContext,
                                    getString(R.string.no_internet),
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        }
                    } else {
                        // The bank check failed, for example cheque mode with bankId 0. The
                        // message depends on whether any bank rows were loaded: "select bank" when
                        // there are some, "add bank first" when bankData is null or empty.
                        if (bankData != null) {
                            if (bankData!!.bankDataArrayList.size > 0) {
                                Toast.makeText(
                                    applicationContext,
                                    "Please select bank",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            } else {
                                Toast.makeText(
                                    applicationContext,
                                    "Please add bank first",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }
                        } else {
                            Toast.makeText(
                                applicationContext,
                                "Please add bank first",
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }
                    }
                }
            }
            // Adding a voucher starts with the permission check; the picker popup opens only once
            // all three permissions are granted.
            R.id.tvAddVoucher -> {
                checkPermissions()
            }
        }
    }

    /**
     * Repaints the four mode tiles from paymentMode: the matching tile gets white text on
     * colorPrimary, and every other tile gets black on defaultColor. Values 1 to 4 highlight
     * exactly one tile, and any other value highlights none. Call it after each change to
     * paymentMode.
     */
    private fun updateMode() {
        if (paymentMode == 1) {
            this.findViewById<TextView>(R.id.tvCash).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            this.findViewById<TextView>(R.id.tvCash)
                .setBackgroundResource(R.color.colorPrimary)
        } else {
            this.findViewById<TextView>(R.id.tvCash)
                .setTextColor(ContextCompat.getColor(this, R.color.black))
            this.findViewById<TextView>(R.id.tvCash).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
        if (paymentMode == 2) {
            this.findViewById<TextView>(R.id.tvCheque).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            this.findViewById<TextView>(R.id.tvCheque)
                .setBackgroundResource(R.color.colorPrimary)
        } else {
            this.findViewById<TextView>(R.id.tvCheque)
                .setTextColor(ContextCompat.getColor(this, R.color.black))
            this.findViewById<TextView>(R.id.tvCheque).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
        if (paymentMode == 3) {
            this.findViewById<TextView>(R.id.tvOnline).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            this.findViewById<TextView>(R.id.tvOnline)
                .setBackgroundResource(R.color.colorPrimary)
        } else {
            this.findViewById<TextView>(R.id.tvOnline)
                .setTextColor(ContextCompat.getColor(this, R.color.black))
            this.findViewById<TextView>(R.id.tvOnline).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
        if (paymentMode == 4) {
            this.findViewById<TextView>(R.id.tvWallet).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            this.findViewById<TextView>(R.id.tvWallet)
                .setBackgroundResource(R.color.colorPrimary)
        } else {
            this.findViewById<TextView>(R.id.tvWallet)
                .setTextColor(ContextCompat.getColor(this, R.color.black))
            this.findViewById<TextView>(R.id.tvWallet).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
    }

    /**
     * Non-cancelable prompt. Yes saves a draft through vendorPayment, and the screen then closes
     * only when the server reports success. No closes the screen without saving.
     */
    private fun draftPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.draft)
            .setMessage(R.string.vendor_payment_draft_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { di, wh ->
                di.dismiss()
                val utils = Utils()
                if (utils.verifyAvailableNetwork(applicationContext)) {
                    if (utils.checkDate(findViewById<TextInputEditText>(R.id.etDate).text.toString())) {
                        progressDialog.show()
                        actionType = 0
                        vendorPayment()
                    } else {
                        MaterialAlertDialogBuilder(this)
                            .setTitle("Vendor Payment Date Issue")
                            .setMessage("Vendor Payment can't be booked for this date, please contact your admin.")
                            .setNegativeButton("Dismiss") { di, wh ->
                                di.dismiss()
                            }
                            .setCancelable(false)
                            .show()
                    }
                } else {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(R.string.no) { di, wh ->
                di.dismiss()
                finish()
            }
            .show()
    }

    /**
     * Yes closes the screen and nothing is sent; No only dismisses the prompt.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel)
            .setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { di, wh ->
                finish()
            }
            .setNegativeButton(R.string.no) { di, wh ->
                di.dismiss()
            }
            .show()
    }

    /**
     * On Yes, and only when online, the progress dialog is shown and deleteDraft posts the delete;
     * offline, a toast is shown and nothing is sent.
     */
    private fun deleteDraftPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.delete_draft)
            .setMessage(R.string.delete_draft_message)
            .setCancelable(false)
            .setPositiveButton(R.string.yes) { di, wh ->
                di.dismiss()
                val utils = Utils()
                if (utils.verifyAvailableNetwork(applicationContext)) {
                    progressDialog.show()
                    deleteDraft()
                } else {
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            .setNegativeButton(R.string.no) { di, wh ->
                di.dismiss()
            }
            .show()
    }

    /**
     * Builds a new full-screen, transparent Dialog each time it is called, wires its back button
     * and search box, then starts the project fetch. The list appears only when that response
     * arrives.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(this)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        ivBack = projectDialog.findViewById(R.id.ivBack)
        tvHeader = projectDialog.findViewById(R.id.tvHeader)
        etSearchProject = projectDialog.findViewById(R.id.etSearch)

        tvHeader!!.text = getString(R.string.projects)

        recyclerViewProject = projectDialog.findViewById(R.id.recyclerView)

        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }

        // projectsAdapter is null until the first project response, so typing before then does
        // nothing. Empty text filters with "" to show every row.
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s.isNotEmpty()) {
                        projectsAdapter!!.filter.filter(s.toString())
                    } else {
                        projectsAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        getProjects()
    }

    /**
     * Fetches the projects of MainActivity.mainAccountId for the logged-in user and turns them
     * into picker rows. For a launch parcel, it also preselects the parcel's project.
     */
    private fun getProjects() {
        projectsArrayList.clear()

        val projectGetUrl =
            "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${
                sharedPreferences.getString(
                    "USER_ID",
                    "null"
                )
            }&pageSize=0&pageNo=1"

        projectsArrayList.clear()

        // The reply is ignored while recyclerViewProject is null, and it is set only inside
        // createProjectDialog.
        apiController.get(projectGetUrl, this) { response ->
            if (recyclerViewProject != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val projectsResponse = response.toString()
                        projectList = Gson().fromJson(projectsResponse, ProjectList::class.java)
                        // Entries without a projectId are removed first, so projectId!! in the
                        // loop cannot throw for a null id.
                        projectList!!.projectDataList.removeAll { it.projectId == null }

                        // Rows take i + 1 from the filtered project list, and entries with a null
                        // name are skipped without renumbering. With three projects where the
                        // second has no name, the rows get positions 1 and 3.
                        for (i in 0 until projectList!!.projectDataList.size) {
                            if (projectList!!.projectDataList[i].name != null) {
                                projectsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        projectList!!.projectDataList[i].projectId!!.toInt(),
                                        projectList!!.projectDataList[i].name,
                                        null,
                                        null,
                                        null,
                                        null,
                                        false,
                                        false,
                                        false,
                                        projectList!!.projectDataList[i].logoUrl
                                    )
                                )
                                // The parcel's project id is compared with each project's id. A
                                // match sets projectId, fills the project field and enables the
                                // date field.
                                if (expenseDataList != null) {
                                    if (expenseDataList!!.projectId!! == projectList!!.projectDataList[i].projectId!!) {
                                        projectId =
                                            projectList!!.projectDataList[i].projectId!!.toInt()
                                        findViewById<TextInputEditText>(R.id.etProject).setText(
                                            Editable.Factory.getInstance()
                                                .newEditable(projectList!!.projectDataList[i].name)
                                        )
                                        findViewById<TextInputLayout>(R.id.tilDate).isEnabled =
                                            true
                                    }
                                }
                            }
                        }

                        // A new adapter replaces the old one on every response, and
                        // ProjectSelectHandler receives its item clicks.
                        recyclerViewProject!!.layoutManager = LinearLayoutManager(this)
                        projectsAdapter = ListItemsAdapter(this, projectsArrayList, "Project")
                        recyclerViewProject!!.adapter = projectsAdapter
                        projectsAdapter!!.setOnItemClick(ProjectSelectHandler(this))
                    }
                    // Dismissed only inside the non-null branch, whether or not IsSuccess was
                    // true.
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * A picker the form could not build offline is built on a tap once online. Says whether its search
     * field, and so the dialog, is there; if not, the user is told there is no internet.
     */
    private fun pickerBuilt(searchField: () -> EditText?, build: () -> Unit): Boolean {
        // The lambda reads the field fresh on each call, so the second and third checks see what
        // build() assigned. Example: offline in onCreate, etSearchVendor stays null; tapping the
        // field once online runs createVendorDialog, which sets it, so no toast is shown and true
        // is returned.
        if (searchField() == null && Utils().verifyAvailableNetwork(applicationContext)) build()
        if (searchField() == null) {
            Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
        return searchField() != null
    }

    /**
     * Builds the vendor picker the same way as the project picker, and also shows a create icon
     * that leads to vendor creation. It ends by starting the vendor fetch.
     */
    private fun createVendorDialog() {
        vendorDialog = Dialog(this)
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        vendorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        vendorDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        ivBack = vendorDialog.findViewById(R.id.ivBack)
        tvHeader = vendorDialog.findViewById(R.id.tvHeader)
        etSearchVendor = vendorDialog.findViewById(R.id.etSearch)

        val ivCreate = vendorDialog.findViewById<ImageView>(R.id.ivCreate)
        ivCreate.visibility = View.VISIBLE

        tvHeader!!.text = getString(R.string.vendors)
        recyclerViewVendor = vendorDialog.findViewById(R.id.recyclerView)
        ivBack!!.setOnClickListener {
            vendorDialog.dismiss()
        }

        // Creating a vendor sets creatingVendor, closes the list and opens
        // CreateUpdateVendorActivity with accountId and projectId. On return, onResume rebuilds
        // this dialog, and getVendors reopens it.
        ivCreate.setOnClickListener {
            val utils: Utils = Utils()
            if (utils.verifyAvailableNetwork(this)) {
                creatingVendor = true
                vendorDialog.dismiss()
                val intent = Intent(this, CreateUpdateVendorActivity::class.java)
                intent.putExtra("accountId", accountId)
                intent.putExtra("projectId", projectId)
                startActivity(intent)
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }

        // Same filtering rule as the project search, with "" showing all rows.
        etSearchVendor!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (vendorAdapter != null) {
                    if (s.isNotEmpty()) {
                        vendorAdapter!!.filter.filter(s.toString())
                    } else {
                        vendorAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {}
        })
        getVendors()
    }

    /**
     * Fetches the vendors of MainActivity.mainAccountId for the logged-in user, sorts and filters
     * them, builds the rows, and restores any vendor already chosen or given by the launch parcel.
     */
    private fun getVendors() {
        val vendorsGetUrl =
            "Vendors/getVendors/?accountId=${MainActivity.mainAccountId}&loginUserId=${
                sharedPreferences.getString(
                    "USER_ID",
                    "null"
                )
            }"
        // Cleared before the request starts, so a late reply refills an empty list.
        vendorArrayList.clear()
        apiController.get(
            vendorsGetUrl,
            applicationContext
        ) { response ->
            if (recyclerViewVendor != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val vendorList =
                            Gson().fromJson(response.toString(), VendorList::class.java)
                        // Sorted by vendorName before the filters run. Kotlin's compareBy orders
                        // null names before all others.
                        if (vendorList.vendorDataArrayList.size > 1) {
                            vendorList.vendorDataArrayList.sortWith(compareBy { it.vendorName })
                        }
                        // Null ids go first, so the vendorId!! calls in the loop cannot throw for
                        // a null id. The list then goes through VendorNameEmptyFilter.
                        vendorList.vendorDataArrayList.removeAll { it.vendorId == null }
                        vendorList.vendorDataArrayList.removeAll(VendorNameEmptyFilter)

                        if (vendorList.vendorDataArrayList.size > 0) {
                            // Rows are numbered i + 1 in the sorted, filtered order.
                            for (i in 0 until vendorList.vendorDataArrayList.size) {
                                vendorArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        vendorList.vendorDataArrayList[i].vendorId!!.toInt(),
                                        vendorList.vendorDataArrayList[i].vendorName,
                                        null,
                                        null,
                                        null,
                                        null,
                                        false,
                                        false,
                                        false,
                                        vendorList.vendorDataArrayList[i].defaultPictureUrl
                                    )
                                )
                                // When vendorId already holds an id, for example from
                                // getVendorPaymentDetails, the field and vendorName are refreshed
                                // from this list.
                                if (vendorList.vendorDataArrayList[i].vendorId!!.toInt() == vendorId) {
                                    findViewById<TextInputEditText>(R.id.etVendor).setText(
                                        Editable.Factory.getInstance()
                                            .newEditable(vendorList.vendorDataArrayList[i].vendorName)
                                    )
                                    vendorName = vendorList.vendorDataArrayList[i].vendorName
                                }
                                // The parcel's vendor id is compared with each vendor's id; a
                                // match sets vendorId and the vendor field.
                                if (expenseDataList != null) {
                                    if (expenseDataList!!.vendorId!! == vendorList.vendorDataArrayList[i].vendorId!!) {
                                        vendorId =
                                            vendorList.vendorDataArrayList[i].vendorId!!.toInt()
                                        findViewById<TextInputEditText>(R.id.etVendor).setText(
                                            Editable.Factory.getInstance()
                                                .newEditable(vendorList.vendorDataArrayList[i].vendorName)
                                        )
                                    }
                                }
                            }
                        }
                        recyclerViewVendor!!.layoutManager = LinearLayoutManager(applicationContext)
                        vendorAdapter =
                            ListItemsAdapter(applicationContext, vendorArrayList, "Vendor")
                        recyclerViewVendor!!.adapter = vendorAdapter
                        // VendorSelectHandler receives item clicks from the new adapter.
                        vendorAdapter!!.setOnItemClick(VendorSelectHandler(this))
                    }
                    progressDialog.dismiss()

                    // Reopen the vendor list after returning from vendor creation
                    if (creatingVendor) {
                        vendorDialog.show()
                        creatingVendor = false
                    }
                }
            }
        }
    }

    /**
     * Same full-screen list as the other pickers, but the search box is hidden and no text watcher
     * is attached. It ends by starting the bank fetch.
     */
    private fun createBankDialog() {
        bankDialog = Dialog(this)
        bankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bankDialog.setContentView(R.layout.dialog_layout)
        bankDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        bankDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        ivBack = bankDialog.findViewById(R.id.ivBack)
        tvHeader = bankDialog.findViewById(R.id.tvHeader)

        var etSearch = bankDialog.findViewById<EditText>(R.id.etSearch)
        etSearch.visibility = View.GONE

        tvHeader!!.text = getString(R.string.banks)
        recyclerViewBank = bankDialog.findViewById(R.id.recyclerView)
        ivBack!!.setOnClickListener {
            bankDialog.dismiss()
        }
        getBanks()
    }

    /**
     * Fetches the banks of accountId with its own StringRequest on VolleySingleton's queue, not
     * through apiController. It builds masked rows and then, for an existing payment, starts
     * loading that payment.
     */
    private fun getBanks() {
        bankArrayList.clear()
        val url =
            "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=$accountId"

        val request = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                val data = JSONObject(response.toString())

                // Only a successful reply sets bankData. Otherwise bankData keeps its previous
                // value, and the cleared list stays empty.
                if (data.getBoolean("IsSuccess")) {
                    bankData =
                        Gson().fromJson(response.toString(), BankData::class.java)

                    // Banks without an id are dropped, then BankInactiveFilter is applied, so
                    // bankId!! in the loop cannot throw for a null id.
                    bankData!!.bankDataArrayList.removeAll { it.bankId == null }
                    bankData!!.bankDataArrayList.removeAll(BankInactiveFilter)

                    // In the label, each word character with at least four more word characters
                    // after it becomes X: "12345678" turns into "XXXX5678". A non-word character
                    // such as a dash starts the count again. The first argument carries
                    // handleByUserId, which getVendorPaymentDetails later reads back as position.
                    for (i in 0 until bankData!!.bankDataArrayList.size) {

                        // Mask all but the last four characters of the account number
                        bankArrayList.add(
                            CategoriesAllDataModel(
                                bankData!!.bankDataArrayList[i].handleByUserId!!.toInt(),
                                bankData!!.bankDataArrayList[i].bankId!!.toInt(),
                                bankData!!.bankDataArrayList[i].accountHolderName + " (" + "\\w(?=\\w{4})".toRegex().replace(
                                    bankData!!.bankDataArrayList[i].accountNo!!, "X"
                                ) + ")",
                                "#ADADAD",
                                "ic_bank"
                            )
                        )
                    }
                }
                // The adapter is attached whether or not the reply succeeded, so the bank dialog
                // always has a list, empty on failure.
                recyclerViewBank!!.layoutManager = LinearLayoutManager(this)
                bankAdapter = ListItemsAdapter(this, bankArrayList, "Bank")
                recyclerViewBank!!.adapter = bankAdapter
                bankAdapter!!.setOnItemClick(BankSelectHandler(this))
                progressDialog.dismiss()
                // The payment is loaded only after the bank rows exist, so its BankId can be
                // matched against bankArrayList when it arrives.
                if (vendorPaymentId != 0) {
                    progressDialog.show()
                    getVendorPaymentDetails()
                }
            },
            Response.ErrorListener { volleyError ->
                progressDialog.dismiss()
            })
        request.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(request)
    }

    /**
     * Loads one payment by vendorPaymentId for the logged-in user and copies it into the form:
     * project, date, vendor, amount, remarks, approval flag, mode, bank and voucher. It also
     * applies the project's date rules and shows the draft menu items.
     */
    private fun getVendorPaymentDetails() {
        val vendorPaymentGetUrl =
            "${VolleyRequestService.BASE_URL}VendorPayments/GetVendorPayment/?vendorPaymentId=${vendorPaymentId}&loginUserId=${
                sharedPreferences.getString(
                    "USER_ID",
                    "null"
                )
            }&isWithActions=true"

        val request = StringRequest(Request.Method.GET, vendorPaymentGetUrl,
            Response.Listener { response ->
                val data = JSONObject(response.toString())
                // An unsuccessful reply only hides the progress dialog and leaves the form as it
                // was.
                if (data.getBoolean("IsSuccess")) {
                    val dataObj = data.getJSONObject("Data")
                    dataObj.getJSONObject("Account")
                    val project = dataObj.getJSONObject("Project")
                    val vendor = dataObj.getJSONObject("Vendor")
                    dataObj.getJSONObject("PaidByUser")

                    // The ids arrive as strings and are parsed to Int; a non-numeric value throws
                    // inside this listener.
                    projectId = project.getString("ProjectId").toInt()
                    findViewById<TextInputEditText>(R.id.etProject).setText(
                        Editable.Factory.getInstance().newEditable(project.getString("Name"))
                    )

                    // paymentDate is rebuilt by parsing the field text as dd-MM-yyyy, so
                    // Utils.getExpenseDate has to produce that format here.
                    findViewById<TextInputEditText>(R.id.etDate).setText(
                        Editable.Factory.getInstance().newEditable(Utils().getExpenseDate(dataObj.getString("VendorPaymentDate")))
                    )

                    var formatter = SimpleDateFormat("dd-MM-yyyy")
                    val outputFormat = SimpleDateFormat("yyyy-MM-dd")
                    paymentDate = outputFormat.format(formatter.parse(findViewById<TextInputEditText>(R.id.etDate).text!!.trim().toString()))

                    vendorId = vendor.getString("VendorId").toInt()
                    vendorName = vendor.getString("VendorName")
                    findViewById<TextInputEditText>(R.id.etVendor).setText(
                        Editable.Factory.getInstance().newEditable(vendor.getString("VendorName"))
                    )

                    findViewById<TextInputEditText>(R.id.etAmount).setText(
                        Editable.Factory.getInstance().newEditable(dataObj.getString("Amount"))
                    )

                    findViewById<TextInputEditText>(R.id.etRemarks).setText(
                        Editable.Factory.getInstance().newEditable(dataObj.getString("Remarks"))
                    )

                    // Once the payment has been sent for vendor approval, the box is checked and
                    // locked; otherwise the checkbox stays as the user left it.
                    if (dataObj.getBoolean("IsSentForVendorApproval")) {
                        findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isChecked = dataObj.getBoolean("IsSentForVendorApproval")
                        acknowledge = dataObj.getBoolean("IsSentForVendorApproval")
                        findViewById<CheckBox>(R.id.cbPaymentAcknowledge).isEnabled = false
                    }

                    // Skipped while getProjects has not yet stored projectList. The loop stops at
                    // the first project whose id matches projectId.
                    if (projectList != null) {
                        for (i in 0 until projectList!!.projectDataList.size) {
                            if (projectList!!.projectDataList[i].projectId == projectId.toString()) {
                                // The pattern depends on the length of startDate. A value like
                                // "yyyy-MM-ddTHH:mm:ss" has 19 characters and is parsed without
                                // milliseconds, while one ending in ".SSS" has 23 and uses the
                                // longer pattern.
                                val createdOn =
                                    if (projectList!!.projectDataList[i].startDate!!.length < 22) {
                                        SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss"
                                        )
                                    } else {
                                        SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ss.SSS"
                                        )
                                    }
                                formatter = SimpleDateFormat("dd-MM-yyyy")
                                val onlyDate: String =
                                    formatter.format(createdOn.parse(projectList!!.projectDataList[i].startDate))
                                // Both dates go through dd-MM-yyyy and back, which drops the time
                                // of day, so a project starting later today does not count as
                                // after today.
                                val finalDate: Date =
                                    formatter.parse(formatter.format(createdOn.parse(projectList!!.projectDataList[i].startDate)))
                                val today: Date =
                                    formatter.parse(formatter.format(Date()))
                                // A project that starts in the future fixes the date to its start date
                                if (finalDate.after(today)) {
                                    findViewById<TextInputEditText>(R.id.etDate).setText(
                                        Editable.Factory.getInstance()
                                            .newEditable(onlyDate)
                                    )
                                    // HomeFragment.allowTransactionDays is the shared value the
                                    // date picker uses for its minimum. A project starting in the
                                    // future sets it to 0 and disables the date field.
                                    HomeFragment.allowTransactionDays = 0
                                    findViewById<TextInputLayout>(R.id.tilDate).isEnabled =
                                        false
                                    break
                                } else {
                                    // For a project that has already started, the date field is
                                    // enabled unless its allowTransactionDays is "0", and that
                                    // number is copied into the shared value.
                                    findViewById<TextInputLayout>(R.id.tilDate).isEnabled =
                                        projectList!!.projectDataList[i].allowTransactionDays != "0"
                                    HomeFragment.allowTransactionDays =
                                        projectList!!.projectDataList[i].allowTransactionDays!!.toInt()
                                    break
                                }
                            } else {
                                // Each non-matching project passed before the match makes tilDate
                                // visible.
                                findViewById<TextInputLayout>(R.id.tilDate).visibility =
                                    View.VISIBLE
                            }
                        }
                    }

                    // ActionType 0 keeps this payment submitting as new (1); ActionType 3 makes a
                    // final submit send 4.
                    if (dataObj.getInt("ActionType") == 0) {
                        updateVendorPayment = false
                    } else if (dataObj.getInt("ActionType") == 3) {
                        updateVendorPayment = true
                    }

                    // The draft actions appear once the payment has a project or a vendor.
                    // actionDelete and actionSaveDraft must already exist from
                    // onCreateOptionsMenu.
                    if (projectId != 0 || vendorId != 0) {
                        actionDelete!!.setVisible(true)
                        actionSaveDraft!!.setVisible(true)
                    }

                    // A non-empty Remarks value is shown as "Reason : " plus the text, and it also
                    // fills the editable remarks field above.
                    if (dataObj.getString("Remarks")
                            .isNullOrEmpty()
                    ) {
                        findViewById<TextView>(R.id.tvRemarks).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tvRemarks).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvRemarks).text = "Reason : " + dataObj.getString("Remarks")
                    }

                    // PaymentMode is checked for emptiness before it is read as an Int. Mode 1
                    // hides the bank views; modes 2 and 3 show them and try to restore the bank.
                    if (!dataObj.getString("PaymentMode").isNullOrEmpty()) {
                        if (dataObj.getInt("PaymentMode") == 1) {
                            paymentMode = 1
                            updateMode()
                            bankId = 0
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.GONE
                            findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.GONE
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                        } else if (dataObj.getInt("PaymentMode") == 2 || dataObj.getInt("PaymentMode") == 3) {
                            paymentMode = dataObj.getInt("PaymentMode")
                            userId = sharedPreferences.getString("USER_ID", null)!!.toInt()
                            updateMode()
                            findViewById<TextInputEditText>(R.id.etBank).visibility = View.VISIBLE

                            if (bankData != null) {
                                if (bankData!!.bankDataArrayList.size > 0) {
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).visibility = View.VISIBLE
                                    findViewById<TextInputLayout>(R.id.tilChooseBank).setEnabled(projectId != 0)
                                    // The payment's BankId is compared as a string with each row
                                    // id. The first match fills the bank field and sets bankId,
                                    // and sets userId from that row's position value.
                                    for (i in 0 until bankArrayList.size) {
                                        if (bankArrayList[i].id.toString() == dataObj.getString("BankId")) {
                                            findViewById<TextInputEditText>(R.id.etBank).setText(Editable.Factory.getInstance().newEditable(bankArrayList[i].name))
                                            bankId = bankArrayList[i].id
                                            userId = bankArrayList[i].position
                                            break
                                        }
                                    }
                                } else {
                                    findViewById<TextView>(R.id.noBank).setVisibility(View.VISIBLE)
                                }
                            } else {
                                findViewById<TextView>(R.id.noBank).setVisibility(View.VISIBLE)
                            }
                        }
                    }

                    // An existing voucher keeps only its file name, and strLogo becomes "", so a
                    // later save sends that name with empty Base64 unless a new image is chosen.
                    // The image itself is loaded from VoucherFileUrl with Glide.
                    if (!dataObj.getString("VoucherFile").isNullOrEmpty()) {
                        strLogoName = dataObj.getString("VoucherFile")
                        strLogo = ""
                        findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                        Glide.with(this)
                            .load(dataObj.getString("VoucherFileUrl"))
                            .into(findViewById<ImageView>(R.id.ivImage))
                    }
                    progressDialog.dismiss()
                } else {
                    progressDialog.dismiss()
                }
            },
            Response.ErrorListener { volleyError ->
                progressDialog.dismiss()
                Toast.makeText(this, "Server error please try again", Toast.LENGTH_SHORT)
                    .show()
            })
        request.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // The request is queued with the activity as context, while getBanks passes
        // applicationContext.
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only when all
     * three are granted. Then the picker popup opens; otherwise all three are requested and the
     * answer comes to onRequestPermissionsResult.
     */
    private fun checkPermissions() {
        val result: Int = ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA)
        val result1: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val result2: Int = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (result + result1 + result2 != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            }
        } else {
            getImagesPopup()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        per: Array<String>,
        PResult: IntArray
    ) {
        when (requestCode) {
            // The result uses the same sum: the three entries add up to 0 only when every one was
            // granted, and then the picker popup opens. Any refusal shows the explanation dialog
            // instead.
            REQUEST_PERMISSION_CODE -> if (PResult.isNotEmpty() && PResult[0] + PResult[1] + PResult[2] == PackageManager.PERMISSION_GRANTED) {
                getImagesPopup()
            } else {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setTitle("Please Grant Permissions")
                alertDialog.setMessage("To upload bill please grant Camera & Gallery permissions, Tap YES for allow permissions to access photos, media and files on your device.")

                // YES runs checkPermissions again when the rationale check on READ_CONTACTS
                // returns true; otherwise it opens this app's system settings page.
                alertDialog.setPositiveButton(
                    "YES"
                ) { dialog, which ->
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.READ_CONTACTS
                        )
                    ) {
                        checkPermissions()
                    } else {
                        // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" Uri opens the
                        // system details page for this package. The flags keep that page out of
                        // the back stack and the recents list.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + applicationContext.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)

                        startActivity(intent)
                    }
                }
                alertDialog.setNegativeButton(
                    "No"
                ) { dialog, which -> Toast.makeText(applicationContext, "You can't add image in account.", Toast.LENGTH_SHORT).show() }

                val alert = alertDialog.create()
                alert.show()
            }
            else -> {
            }
        }
    }

    /**
     * Bottom-aligned popup offering gallery or camera. Each choice starts its flow first and then
     * closes the popup.
     */
    private fun getImagesPopup() {
        val imageDialog = Dialog(this)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(R.layout.dialog_image_picker)
        imageDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        imageDialog.window!!.setGravity(Gravity.BOTTOM)
        imageDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        imageDialog.findViewById<TextView>(R.id.tvTitle).text = "Choose Bill"

        val clGallery = imageDialog.findViewById<ConstraintLayout>(R.id.clGallery)
        val clCamera = imageDialog.findViewById<ConstraintLayout>(R.id.clCamera)

        clGallery.setOnClickListener(View.OnClickListener {
            chooseFromGallery()
            imageDialog.dismiss()
        })

        clCamera.setOnClickListener(View.OnClickListener {
            takeFromCamera()
            imageDialog.dismiss()
        })
        imageDialog.show()
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE with request code 1 when it is missing; otherwise it goes on
     * to openGallery.
     */
    private fun chooseFromGallery() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1
            )
        } else {
            openGallery()
        }
    }

    /**
     * Requests READ_EXTERNAL_STORAGE with REQUEST_PERMISSION_CODE when it is denied; otherwise it
     * opens the gallery.
     */
    private fun openGallery() {
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            this.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_PERMISSION_CODE
            )
        } else {
            pickImageFromGallery()
        }
    }

    private fun takeFromCamera() {
        val calendar = Calendar.getInstance()

        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a random part between the millisecond prefix and ".jpg", so two
        // captures in the same millisecond still get different files. The file is created before
        // the camera check below.
        val tempFile = File.createTempFile(
            "${calendar.timeInMillis}",
            ".jpg",
            storageDir
        )

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that handles ACTION_IMAGE_CAPTURE, nothing is started and imageName and
        // imageUri keep their earlier values.
        if (intent.resolveActivity(packageManager) != null) {
            imageName = tempFile.name
            // The authority, package name plus ".files", has to match a FileProvider declared for
            // the app; otherwise getUriForFile throws.
            imageUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".files",
                tempFile
            )
            // With EXTRA_OUTPUT, the camera writes the full image to imageUri, which is why
            // onActivityResult does not read the returned Intent for this request.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
            startActivityForResult(intent, TAKE_PHOTO)
        }
    }

    private fun pickImageFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK)
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, PICK_PHOTO)
    }

    /**
     * Both branches show the image in ivBill and ivImage, then encode ivBill's drawing cache. The
     * Base64 therefore holds the image as rendered in that view, not the original file bytes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                strLogoName = imageName
                findViewById<ImageView>(R.id.ivBill).setImageURI(imageUri)

                findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivImage).setImageURI(imageUri)


                // strLogo is set only when the name is non-empty; for a camera capture the name is
                // the temp file's name.
                if (strLogoName!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap: Bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    strLogo = Utils().getStringImage(bitmap)
                }
            }
        } else if (requestCode == PICK_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // For a gallery pick, the name comes from Utils.getImageName for the returned Uri,
                // and the bitmap is loaded twice through Utils.getBitmap, once for each view.
                strLogoName = Utils().getImageName(this, data!!.data)
                findViewById<ImageView>(R.id.ivBill).setImageBitmap(
                    Utils().getBitmap(
                        this,
                        data.data
                    )
                )

                findViewById<ImageView>(R.id.ivImage).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivImage).setImageBitmap(
                    Utils().getBitmap(
                        this,
                        data.data
                    )
                )

                if (strLogoName!!.isNotEmpty()) {
                    findViewById<ImageView>(R.id.ivBill).buildDrawingCache()
                    val bitmap: Bitmap = findViewById<ImageView>(R.id.ivBill).drawingCache
                    strLogo = Utils().getStringImage(bitmap)
                }
            }
        }
    }

    /**
     * Posts every form field as one JSON body to AddUpdateVendorPayment. The same call serves
     * drafts, new payments and updates, chosen by actionType and vendorPaymentId.
     */
    private fun vendorPayment() {
        val vendorPaymentAddUrl =
            "${VolleyRequestService.BASE_URL}VendorPayments/AddUpdateVendorPayment"

        val params: MutableMap<String, String> = HashMap()
        params["VendorPaymentId"] = vendorPaymentId.toString()

        params["AccountId"] = MainActivity.mainAccountId

        params["ProjectId"] = projectId.toString()

        // Adds the current local time to the chosen day: paymentDate "yyyy-03-05" at 14:30 is sent
        // as "yyyy-03-05T14:30:00.000".
        params["VendorPaymentDate"] = "${paymentDate}T${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())}:00.000"

        params["PaymentMode"] = paymentMode.toString()

        // Cash sends BankId 0, because both cash paths reset bankId.
        params["BankId"] = bankId.toString()

        params["UserId"] = sharedPreferences.getString("USER_ID", null).toString()

        params["VendorId"] = vendorId.toString()

        params["PaidByUserId"] = userId.toString()

        params["Amount"] = findViewById<TextInputEditText>(R.id.etAmount).text.toString()

        // The name and Base64 go out together; strLogo!! requires that strLogo is set whenever
        // strLogoName is.
        if (strLogoName != null) {
            params["VoucherFile"] = strLogoName!!
            params["VoucherFileBase64"] = strLogo!!
        }

        params["Remarks"] = findViewById<TextInputEditText>(R.id.etRemarks).text.toString()

        params["ActionType"] = actionType.toString()

        // Sent as the text "true" or "false", like every other value in this map.
        params["IsSentForVendorApproval"] = acknowledge.toString()

        // ActionOn and SubmittedOn both use the current date time from Utils.
        params["ActionOn"] = Utils().getCurrentDateTime()
        params["SubmittedOn"] = Utils().getCurrentDateTime()

        params["ActionBy"] =
            sharedPreferences.getString("USER_ID", null).toString()

        params["SubmittedBy"] =
            sharedPreferences.getString("USER_ID", "0").toString()

        // JSONObject built from this map of strings sends every id, amount and flag as a JSON
        // string.
        val jsonObject = JSONObject(params)
        val request = JsonObjectRequest(Request.Method.POST, vendorPaymentAddUrl, jsonObject,
            Response.Listener { response ->
                try {
                    val data =
                        JSONObject(response.toString())
                    // On success, the server message is shown and the screen closes. On failure,
                    // the message is shown and the form stays open for correction.
                    if (data.getBoolean("IsSuccess")) {
                        progressDialog.dismiss()
                        Toast.makeText(this, data.getString("Message"), Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(this, data.getString("Message"), Toast.LENGTH_SHORT).show()
                    }
                } catch (error: Exception) {
                    // A reply that cannot be read, for example one without IsSuccess, lands here
                    // and shows the exception text.
                    progressDialog.dismiss()
                    Toast.makeText(this, "Exception: ${error.message}", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: ${error.message}", Toast.LENGTH_SHORT).show()
            })
        // 6 s timeout with no retries, so the POST is sent once and a slow response goes straight
        // to the error listener.
        request.retryPolicy = DefaultRetryPolicy(
            6000, // 6 seconds timeout
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Posts the VendorPaymentId together with the logged-in user's id as SubmittedBy, and closes
     * the screen when the server confirms the delete.
     */
    private fun deleteDraft() {
        val vendorPaymentDeleteUrl =
            "${VolleyRequestService.BASE_URL}VendorPayments/DeleteVendorPayment"

        val params: MutableMap<String, String> = HashMap()
        params["VendorPaymentId"] = vendorPaymentId.toString()
        params["SubmittedBy"] =
            sharedPreferences.getString("USER_ID", "0").toString()

        val jsonObject = JSONObject(params)
        val request = JsonObjectRequest(Request.Method.POST, vendorPaymentDeleteUrl, jsonObject,
            Response.Listener { response ->
                val data =
                    JSONObject(response.toString())
                // The progress dialog is hidden before the result is checked, so both outcomes
                // clear it.
                progressDialog.dismiss()
                if (data.getBoolean("IsSuccess")) {
                    finish()
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(this, data.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error: VolleyError ->
                progressDialog.dismiss()
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT)
                    .show()
            })
        // With 3 retries and Volley's default backoff multiplier of 1, up to four attempts are
        // made, with timeouts of 6, 12, 24 and 48 seconds. The delete POST can therefore reach the
        // server more than once.
        request.retryPolicy = DefaultRetryPolicy(
            6000,
            3,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * The back key follows the toolbar's rule: a draft prompt when both a project and a vendor are
     * chosen, otherwise the usual back handling and finish.
     */
    override fun onBackPressed() {
        if (projectId != 0 && vendorId != 0) {
            draftPopup()
        } else {
            super.onBackPressed()
            finish()
        }
    }
}
