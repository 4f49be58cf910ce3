/*
 * Records a received payment: the user picks a project, a payment mode, a bank for cheque or
 * online payments, the member who received it, a customer, an amount and a date, and the record is
 * sent to the server. Projects, banks and customers are fetched into three full-screen picker
 * dialogs built from the same dialog layout, while the member dialog is built per project once a
 * project id is known. Submitting runs the onClick checks, then checkExist asks the server whether
 * a matching receipt exists, and receivedPayment posts the full record with the user's answer. The
 * selected ids, paymentMode and paymentDate are shared fields that these steps read and overwrite,
 * and a "data" extra prefills project, amount and customer as the lists arrive.
 */
package com.solvotor.extam.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.CreditEntryData
import com.solvotor.extam.data.CustomerList
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.MembersDataList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity.Companion.mainAccountId
import com.solvotor.extam.ui.MainActivity.Companion.ownerId
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_create_update_payment_receive.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * One onClick handler serves every form view and branches on the clicked view's id, so a new
 * clickable view needs both a listener in onCreate and a branch there.
 */
class CreateUpdatePaymentReceiveActivity : AppCompatActivity(), View.OnClickListener {
    private val TAG = CreateUpdatePaymentReceiveActivity::class.java.simpleName
    /**
     * Opened from the "USER_DATA" file in onCreate; its "USER_ID" entry is the logged-in user's
     * id, sent in every request and compared with ownerId to decide how far back the date picker
     * may go.
     */
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Integer copy of mainAccountId, used in the bank and customer URLs and passed to the customer
     * creation screen; toInt throws if mainAccountId is not numeric.
     */
    private var accountId = 0
    /**
     * ivBack and tvHeader are reassigned by each create…Dialog method, so after setup they point
     * into whichever dialog was built last and are only read during that setup.
     */
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    lateinit var projectDialog: Dialog
    private var projectsAdapter: ListItemsAdapter? = null
    private var recyclerViewProject: RecyclerView? = null
    /**
     * Zero means no project is chosen; it gates the cheque and online modes, the member picker and
     * submission, and is part of the member list URL.
     */
    var projectId = 0
    lateinit var bankDialog: Dialog
    private var bankAdapter: ListItemsAdapter? = null
    private var recyclerViewBank: RecyclerView? = null
    /**
     * Zero means no bank; every mode change resets it, and only modes 2 and 3 require it at
     * submit.
     */
    var bankId = 0
    lateinit var memberDialog: Dialog
    private var memberAdapter: ListItemsAdapter? = null
    private var recyclerViewMember: RecyclerView? = null
    /**
     * The member chosen as "received by", sent as ToUserId; the JVM getter is renamed, so Java
     * callers see getPickedUserId instead of getUserId.
     */
    @get:JvmName("getPickedUserId") var userId = 0
    lateinit var customerDialog: Dialog
    private var customerAdapter: ListItemsAdapter? = null
    private var recyclerViewCustomer: RecyclerView? = null
    /**
     * Zero blocks submission; set either by the prefill in getCustomers or by addCustomerData.
     */
    var customerId = 0
    /**
     * Holds the last parsed member response; it is cleared before each member fetch and when the
     * prefilled project is applied.
     */
    var memberList: MemberList? = null
    /**
     * Stays null until a bank response with IsSuccess true is parsed; the cheque and online
     * branches of onClick check it to choose between the bank field and the noBank message.
     */
    var bankData: BankData? = null
    private lateinit var progressDialog: Dialog
    /**
     * Mode 1 is cash, 2 cheque and 3 online, going by the tiles that set them; updateMode also
     * highlights a wallet tile for 4. Starting at 1 means the form opens in cash mode, which needs
     * a member at submit.
     */
    private var paymentMode = 1
    /**
     * Always in yyyy-MM-dd form; it is the date half of every timestamp sent to the server, while
     * etDate shows the day first.
     */
    private var paymentDate: String? = null
    /**
     * uYear, uMonth and uDay hold the last date shown in the picker, with uMonth zero-based as in
     * Calendar, so the picker reopens on that date.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0
    private val service = VolleyRequestService()
    /**
     * Paths given to apiController.get carry no host, unlike the direct Volley requests in this
     * class, which prefix VolleyRequestService.BASE_URL themselves.
     */
    private val apiController = VolleyController(service)
    /**
     * The three search fields stay null until their dialogs are built, which is why onClick clears
     * them through null-checked calls.
     */
    private var etSearchProject: EditText? = null
    private var etSearchMember: EditText? = null
    private var etSearchCustomer: EditText? = null
    /**
     * Only read here, to choose the message text of the date-issue dialog.
     */
    var isAdmin = false
    /**
     * When either flag is true, onResume rebuilds that dialog and fetches its list again;
     * getCustomers resets creatingCustomer after showing the rebuilt list.
     */
    private var creatingProject = false
    private var creatingCustomer = false
    /**
     * Backing lists for the picker adapters; each fetch clears its list first, and the first
     * CategoriesAllDataModel argument is the 1-based position in the parsed response.
     */
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private val bankArrayList = ArrayList<CategoriesAllDataModel>()
    var memberArrayList = ArrayList<CategoriesAllDataModel>()
    private val customerArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * Parcel from the "data" extra; when it is non-null, the project, amount and customer are
     * prefilled from it.
     */
    private var creditEntryData: CreditEntryData? = null

    /**
     * Sets up the toolbar, reads the prefill parcel, starts the three list fetches when a network
     * is available, seeds the date field with today, and wires every clickable view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_payment_receive)
        toolbar!!.title = getString(R.string.create_payment_receive)
        toolbar!!.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar!!.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar!!.setNavigationOnClickListener { finish() }
        accountId = mainAccountId.toInt()
        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        if (intent != null) {
            // getParcelableExtra returns null when the extra is absent, which leaves the form
            // empty.
            creditEntryData = intent.getParcelableExtra("data")
        }
        if (creditEntryData != null) {
            // The !! throws if a prefill parcel has no project id; the project name is filled in
            // later by getProjects once the list arrives.
            projectId = creditEntryData!!.projectId!!
            etAmount.text = Editable.Factory.getInstance().newEditable("${creditEntryData!!.amount}")
        }
        // The member picker stays disabled until a project id exists, because member lists are
        // fetched per project.
        if (projectId == 0) {
            tilChooseMember.isEnabled = false
        }
        val utils = Utils()
        val context = applicationContext
        // Without a network the dialogs are not built here, which is why the project, member and
        // customer branches of onClick check isInitialized before showing them.
        if (utils.verifyAvailableNetwork(context)) {
            // One progress dialog covers all three fetches, and each response handler dismisses
            // it, so it hides as soon as the first of them is handled.
            progressDialog.show()
            createProjectDialog()
            createBankDialog()
            createCustomerDialog()
        } else {
            progressDialog.dismiss()
            Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        }
        // The field shows dd-MM-yyyy while paymentDate gets yyyy-MM-dd for the server; both
        // formats use the default locale.
        val simpleDateFormat = SimpleDateFormat("dd-MM-yyyy")
        etDate.text = Editable.Factory.getInstance().newEditable(simpleDateFormat.format(Date()))
        paymentDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        val date = simpleDateFormat.format(Date())
        // Splitting today's formatted text seeds the picker fields: "05-03-…" gives uDay 5, uMonth
        // 2 after the minus one, and uYear the year part.
        val dateParts = date.split("-").toTypedArray()
        uDay = dateParts[0].toInt()
        uMonth = dateParts[1].toInt() - 1
        uYear = dateParts[2].toInt()
        etDate.setOnClickListener {
            // These values only build the dialog; updateDate below replaces them with the last
            // stored pick.
            val calendar = Calendar.getInstance()
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val dayOfMonth = calendar[Calendar.DAY_OF_MONTH]
            val datePickerDialog = DatePickerDialog(this, { view: DatePicker?, year1: Int, month1: Int, dayOfMonth1: Int ->
                etDate.text = Editable.Factory.getInstance()
                    .newEditable(dayOfMonth1.toString() + "-" + (month1 + 1) + "-" + year1)
                // Built with zero padding. Picking March 5 gives "year-03-05", while the field
                // shows "5-3-year".
                paymentDate = String.format(Locale.US, "%04d-%02d-%02d", year1, month1 + 1, dayOfMonth1)
                // The picker's month is zero-based, so it is stored as is here and shown with +1
                // in the field; March gives uMonth 2.
                uYear = year1
                uMonth = month1
                uDay = dayOfMonth1
            }, year, month, dayOfMonth)
            // Only users whose USER_ID differs from ownerId get a lower bound: with
            // allowTransactionDays 7, the earliest date is seven days before now. A missing pref
            // yields the text "null", and toInt throws on it.
            if (ownerId != sharedPreferences.getString("USER_ID", "null")!!.toInt()) {
                val minDateProject = Calendar.getInstance()
                minDateProject.add(Calendar.DAY_OF_YEAR, -HomeFragment.allowTransactionDays)
                datePickerDialog.datePicker.minDate = minDateProject.timeInMillis
            }
            // Future dates are blocked for everyone, owner included.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }
        // All these views route to onClick, which branches on the view id.
        etProject.setOnClickListener(this)
        mcvCash.setOnClickListener(this)
        mcvCheque.setOnClickListener(this)
        mcvOnline.setOnClickListener(this)
        etMember.setOnClickListener(this)
        etBank.setOnClickListener(this)
        etCustomerName.setOnClickListener(this)
        btnCancel.setOnClickListener(this)
        btnCreatePaymentReceive.setOnClickListener(this)
    }

    /**
     * onResume also runs on first start, but both flags are false then, so nothing is fetched
     * twice; after returning from the customer creation screen the customer list is rebuilt.
     */
    override fun onResume() {
        super.onResume()
        if (creatingProject) {
            progressDialog.show()
            createProjectDialog()
        }
        if (creatingCustomer) {
            progressDialog.show()
            createCustomerDialog()
        }
    }

    /**
     * Mode tiles reset the member and bank choices, the picker fields open their dialogs, and the
     * submit button runs the checks in a fixed order, stopping at the first that fails.
     */
    override fun onClick(view: View?) {
        // Cash needs no project and no bank, so the bank field is hidden and bankId cleared, while
        // the member picker stays enabled only if a project is chosen.
        if (view!!.id == R.id.mcvCash) {
            etMember.text!!.clear()
            userId = 0
            tilChooseMember.isEnabled = projectId != 0
            paymentMode = 1
            updateMode()
            bankId = 0
            etBank.visibility = View.GONE
            tilChooseBank.visibility = View.GONE
            etMember.text!!.clear()
            userId = 0
            tilChooseMember.isEnabled = projectId != 0
        } else if (view.id == R.id.mcvCheque) {
            if (projectId != 0) {
                etMember.text!!.clear()
                userId = 0
                tilChooseMember.isEnabled = projectId != 0
                paymentMode = 2
                updateMode()
                etBank.visibility = View.VISIBLE
                etBank.text!!.clear()
                bankId = 0
                if (bankData != null) {
                    if (bankData!!.bankDataArrayList.size > 0) {
                        tilChooseBank.visibility = View.VISIBLE
                        tilChooseBank.isEnabled = projectId != 0
                        tilChooseMember.isEnabled = false
                    } else {
                        noBank.visibility = View.VISIBLE
                    }
                } else {
                    noBank.visibility = View.VISIBLE
                }
            } else {
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT)
                    .show()
            }
        } else if (view.id == R.id.mcvOnline) {
            if (projectId != 0) {
                etMember.text!!.clear()
                userId = 0
                tilChooseMember.isEnabled = projectId != 0
                paymentMode = 3
                updateMode()
                etBank.visibility = View.VISIBLE
                etBank.text!!.clear()
                bankId = 0
                if (bankData != null) {
                    if (bankData!!.bankDataArrayList.size > 0) {
                        tilChooseBank.visibility = View.VISIBLE
                        tilChooseBank.isEnabled = projectId != 0
                        tilChooseMember.isEnabled = false
                    } else {
                        noBank.visibility = View.VISIBLE
                    }
                } else {
                    noBank.visibility = View.VISIBLE
                }
            } else {
                Toast.makeText(applicationContext, "Please select project", Toast.LENGTH_SHORT)
                    .show()
            }
        } else if (view.id == R.id.etProject) {
            etSearchProject?.text?.clear()
            if (projectsAdapter != null) {
                projectsAdapter!!.filter.filter("")
            }
            if (::projectDialog.isInitialized) projectDialog.show()
        } else if (view.id == R.id.etBank) {
            bankDialog.show()
        } else if (view.id == R.id.etMember) {
            etSearchMember?.text?.clear()
            if (memberAdapter != null) {
                memberAdapter!!.filter.filter("")
            }
            if (::memberDialog.isInitialized) memberDialog.show()
        } else if (view.id == R.id.etCustomerName) {
            etSearchCustomer?.text?.clear()
            if (customerAdapter != null) {
                customerAdapter!!.filter.filter("")
            }
            if (::customerDialog.isInitialized) customerDialog.show()
        } else if (view.id == R.id.btnCancel) {
            cancelPopup()
        } else if (view.id == R.id.btnCreatePaymentReceive) {
            if (projectId == 0) {
                Toast.makeText(applicationContext, "Please choose project", Toast.LENGTH_SHORT)
                    .show()
            } else if (paymentMode == 0) {
                Toast.makeText(applicationContext, "Please select payment mode", Toast.LENGTH_SHORT)
                    .show()
            } else if ((paymentMode == 1 || paymentMode == 4) && userId == 0) {
                Toast.makeText(applicationContext, "Please select received by", Toast.LENGTH_SHORT)
                    .show()
            } else if ((paymentMode == 2 || paymentMode == 3) && bankId == 0) {
                Toast.makeText(applicationContext, "Please select bank", Toast.LENGTH_SHORT)
                    .show()
            } else if ((paymentMode == 2 || paymentMode == 3) && userId == 0) {
                Toast.makeText(applicationContext, "Please select received by", Toast.LENGTH_SHORT)
                    .show()
            } else if (customerId == 0) {
                Toast.makeText(applicationContext, "Please select customer", Toast.LENGTH_SHORT)
                    .show()
            } else if (etAmount.text!!.length == 0) {
                etAmount.error = "Please enter amount"
                etAmount.requestFocus()
            } else {
                val utils = Utils()
                val context = applicationContext
                if (utils.verifyAvailableNetwork(context)) {
                    val utils = Utils()
                    val dateTxt = etDate.text.toString()
                    // Utils.checkDate receives the displayed dd-MM-yyyy text, not paymentDate;
                    // when it returns false, only the date-issue dialog is shown and nothing is
                    // sent.
                    if (utils.checkDate(dateTxt)) {
                        progressDialog.show()
                        // The progress dialog stays up through checkExist and, when no match is
                        // found, through receivedPayment, which dismisses it.
                        checkExist()
                    } else {
                        MaterialAlertDialogBuilder(this)
                            .setTitle("Payment Receive Date Issue")
                            .setMessage(if (isAdmin) "Payment receive can't be booked for this date, please contact your admin." else "Do you want to book this transaction in old date?")
                            .setNegativeButton("Dismiss") { dialog: DialogInterface, which: Int ->
                                dialog.dismiss()
                            }.setCancelable(false).show()
                    }
                } else {
                    progressDialog.dismiss()
                    Toast.makeText(context, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    /**
     * Each of the four tiles gets white text on the primary color when it matches paymentMode, and
     * black text on defaultColor otherwise, so at most one tile is highlighted and a mode outside
     * 1 to 4 highlights none.
     */
    private fun updateMode() {
        if (paymentMode == 1) {
            tvCash.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            tvCash.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvCash.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            tvCash.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
        if (paymentMode == 2) {
            tvCheque.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            tvCheque.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvCheque.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            tvCheque.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
        if (paymentMode == 3) {
            tvOnline.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            tvOnline.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvOnline.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            tvOnline.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
        if (paymentMode == 4) {
            tvWallet.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.white
                )
            )
            tvWallet.setBackgroundResource(R.color.colorPrimary)
        } else {
            tvWallet.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
            tvWallet.setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.defaultColor
                )
            )
        }
    }

    /**
     * Public entry for setting the customer from outside this class; toInt throws if id is not
     * numeric.
     */
    fun addCustomerData(id: String, name: String) {
        customerId = id.toInt()
        etCustomerName.text = Editable.Factory.getInstance().newEditable(name)
    }

    /**
     * Asks for confirmation, and only Yes closes the screen, without saving anything.
     */
    private fun cancelPopup() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.cancel).setMessage(R.string.cancel_message)
            .setCancelable(false)
            .setPositiveButton(
                R.string.yes
            ) { _: DialogInterface?, _: Int -> finish() }
            .setNegativeButton(
                R.string.no
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }.show()
    }

    /**
     * Builds a fresh full-screen project picker each time, replacing the previous dialog and its
     * search field, and then starts the project fetch that fills it.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(this)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        // ColorDrawable(0) is fully transparent, so only the layout's own background is drawn.
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        projectDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { projectDialog.dismiss() }
        // Until the first response creates projectsAdapter, typing does nothing; an empty text
        // resets the filter to "" so every item shows again.
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (text!!.isNotEmpty()) {
                        projectsAdapter!!.filter.filter(text.toString())
                    } else {
                        projectsAdapter!!.filter.filter("")
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        getProjects()
    }

    /**
     * Requests every project (pageSize 0, pageNo 1) for the account and user, drops entries with
     * no id and those that the finished-project filter object matches, and builds the picker
     * entries, applying the prefill when an entry's id matches it.
     */
    private fun getProjects() {
        projectsArrayList.clear()
        val urlServer =
            "projects/GetProjects/?accountId=${mainAccountId}&loginUserId=${sharedPreferences.getString("USER_ID", "null")}&pageSize=0&pageNo=1"
        projectsArrayList.clear()
        apiController.get(urlServer, this) { response: JSONObject? ->
            if (recyclerViewProject != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val gson = Gson()
                        val projectList =
                            gson.fromJson(response.toString(), ProjectList::class.java)
                        // The removals run before the loop, so positions count only the entries
                        // left after filtering.
                        projectList.projectDataList.removeAll { it.projectId == null }
                        projectList.projectDataList.removeAll(CreateUpdatePaymentReceiveFinishedProjectFilter)
                        for (i in projectList.projectDataList.indices) {
                            // Unnamed entries are skipped but still use up an index: if the second
                            // entry has no name, the third is added with position 3.
                            if (projectList.projectDataList[i].name != null) {
                                projectsArrayList.add(
                                    CategoriesAllDataModel(i + 1,
                                        Integer.parseInt(projectList.projectDataList[i].projectId!!),
                                        projectList.projectDataList[i].name,
                                        imageUrl = projectList.projectDataList[i].logoUrl)
                                )
                                // When the prefill matches, the project is selected, the date
                                // field is enabled, any earlier member choice is cleared, and a
                                // member dialog is built and fetched for that project.
                                if (creditEntryData != null) {
                                    if (creditEntryData!!.projectId!! == Integer.parseInt(projectList.projectDataList[i].projectId!!)) {
                                        projectId =
                                            Integer.parseInt(projectList.projectDataList[i].projectId!!)
                                        etProject.text =
                                            Editable.Factory.getInstance()
                                                .newEditable(projectList.projectDataList[i].name)
                                        tilDate.isEnabled = true
                                        memberList = null
                                        etMember.text!!.clear()
                                        userId = 0
                                        createMemberDialog()
                                    }
                                }
                            }
                        }
                        // Each successful response creates a new adapter over projectsArrayList,
                        // which drops any filter text from the previous adapter.
                        recyclerViewProject!!.layoutManager = LinearLayoutManager(this)
                        projectsAdapter = ListItemsAdapter(
                            this, projectsArrayList,
                            "Project"
                        )
                        recyclerViewProject!!.adapter = projectsAdapter
                        // Item clicks go to the project action object, which receives this
                        // activity and the parsed list wrapped in a Ref.ObjectRef.
                        projectsAdapter!!.setOnItemClick(CreateUpdatePaymentReceiveProjectSelectedAction(this, Ref.ObjectRef<ProjectList?>().apply { element = projectList }))
                    }
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * The bank dialog uses the same layout with the search field hidden, so it has no text
     * watcher.
     */
    private fun createBankDialog() {
        bankDialog = Dialog(this)
        bankDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bankDialog.setContentView(R.layout.dialog_layout)
        bankDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        bankDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = bankDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = bankDialog.findViewById<View>(R.id.tvHeader) as TextView
        (bankDialog.findViewById<View>(R.id.etSearch) as EditText).visibility = View.GONE
        tvHeader!!.text = getString(R.string.banks)
        recyclerViewBank = bankDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { bankDialog.dismiss() }
        getBanks()
    }

    /**
     * Uses a direct StringRequest with the base URL rather than apiController, and parses the body
     * text with JSONObject, which throws on a body that is not JSON.
     */
    private fun getBanks() {
        bankArrayList.clear()
        val urlServer = "${VolleyRequestService.BASE_URL}Banks/GetBanks/?accountId=$accountId"
        val stringRequest = StringRequest(Request.Method.GET, urlServer, Response.Listener {
            if (JSONObject(it.toString()).getBoolean("IsSuccess")) {
                val gson = Gson()
                bankData = gson.fromJson(it.toString(), BankData::class.java)
                // Banks with no id, and those that the inactive-bank filter object matches, are
                // removed before labels are built; a holder "A" with account number "123" gets the
                // label "A (123)".
                bankData!!.bankDataArrayList.removeAll { bank -> bank.bankId == null }
                bankData!!.bankDataArrayList.removeAll(CreateUpdatePaymentReceiveInactiveBankFilter)
                for (i in bankData!!.bankDataArrayList.indices) {
                    bankArrayList.add(
                        CategoriesAllDataModel(i + 1,
                            Integer.parseInt(bankData!!.bankDataArrayList[i].bankId!!),
                            bankData!!.bankDataArrayList[i].accountHolderName + " (" + bankData!!.bankDataArrayList[i].accountNo + ")",
                            colorCode = "#ADADAD",
                            iconName = "ic_bank")
                    )
                }
            }
            // The adapter is built even when IsSuccess is false, over the list that was cleared at
            // the start, so the dialog then shows no banks.
            recyclerViewBank!!.layoutManager = LinearLayoutManager(this)
            bankAdapter =
                ListItemsAdapter(this, bankArrayList, "Bank")
            recyclerViewBank!!.adapter = bankAdapter
            bankAdapter!!.setOnItemClick(CreateUpdatePaymentReceiveBankSelectedAction(this))
            progressDialog.dismiss()
        }, Response.ErrorListener {
            // A network error only hides the progress dialog; bankData stays as it was, so the
            // mode tiles show the noBank message.
            progressDialog.dismiss()
        })
        // One attempt with a 6 second timeout and no retries.
        stringRequest.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(applicationContext!!).addToRequestQueue(stringRequest)
    }

    /**
     * Public, so it can be called again when the project changes; each call builds a new dialog
     * and fetches members for the current projectId.
     */
    fun createMemberDialog() {
        memberDialog = Dialog(this)
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        memberDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = memberDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = memberDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchMember = memberDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.members)
        recyclerViewMember = memberDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { memberDialog.dismiss() }
        etSearchMember!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (memberAdapter != null) {
                    if (text!!.isNotEmpty()) {
                        memberAdapter!!.filter.filter(
                            text.toString()
                        )
                    } else {
                        memberAdapter!!.filter.filter("")
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        getMembers()
    }

    /**
     * Clears the previous member state first, so a slow response for an older project cannot leave
     * stale entries ahead of the new ones.
     */
    private fun getMembers() {
        memberList = null
        memberArrayList.clear()
        val url =
            "ProjectMembers/GetMembers/?projectId=$projectId&userId=${sharedPreferences.getString("USER_ID", "0")}"
        apiController.get(url, this) { response: JSONObject? ->
            if (recyclerViewMember != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val data = Gson().fromJson(response.toString(), MemberList::class.java)
                        memberList = data

                        /* Skip members whose mobile number was already listed */
                        val list = data.membersDataList
                        var result = ArrayList<MembersDataList>()
                        val set = HashSet<String?>()
                        for (entry in list) {
                            // HashSet.add returns false for a repeated key, so the first entry for
                            // each mobile number wins, and all entries with a null number count as
                            // one key.
                            if (set.add(entry.mobileNo)) {
                                result.add(entry)
                            }
                        }
                        for (i in 0 until result.size) {
                            // Only members with status 1 whose projectId equals the current one
                            // are listed; positions come from the deduplicated list, so filtered
                            // members leave gaps.
                            if (result[i].status != null && result[i].status == 1 && projectId == result[i].projectId!!.toInt()
                            ) {
                                memberArrayList.add(
                                    CategoriesAllDataModel(i + 1,
                                        result[i].toUserId!!,
                                        result[i].profileDataList!!.name,
                                        imageUrl = result[i].profileDataList!!.defaultPictureUrl)
                                )
                            }
                        }
                        recyclerViewMember!!.layoutManager = LinearLayoutManager(this)
                        memberAdapter =
                            ListItemsAdapter(this, memberArrayList, "Member")
                        recyclerViewMember!!.adapter = memberAdapter
                        // The picker is enabled whenever the deduplicated list is non-empty, even
                        // if the status and project check left memberArrayList empty.
                        if (result.isNotEmpty()) {
                            tilChooseMember.isEnabled = true
                        } else {
                            etMember.text!!.clear()
                            userId = 0
                            tilChooseMember.isEnabled = false
                        }
                        memberAdapter!!.setOnItemClick(CreateUpdatePaymentReceiveMemberSelectedAction(this))
                    }
                    // As in the project fetch, only a non-null response dismisses the progress
                    // dialog.
                    progressDialog.dismiss()
                }
            }
        }
    }

    /**
     * Same layout as the other pickers, plus a visible create button that opens the customer
     * creation screen.
     */
    private fun createCustomerDialog() {
        customerDialog = Dialog(this)
        customerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customerDialog.setContentView(R.layout.dialog_layout)
        customerDialog.window!!.setBackgroundDrawable(ColorDrawable(0))
        customerDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = customerDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = customerDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchCustomer = customerDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.customers)
        val ivCreate = customerDialog.findViewById<View>(R.id.ivCreate) as ImageView
        ivCreate.visibility = View.VISIBLE
        recyclerViewCustomer = customerDialog.findViewById<View>(R.id.recyclerView) as RecyclerView
        ivBack!!.setOnClickListener { customerDialog.dismiss() }
        // Setting creatingCustomer before leaving makes onResume rebuild this dialog and fetch
        // again, and getCustomers then reopens it so the new customer can be picked.
        ivCreate.setOnClickListener {
            if (Utils().verifyAvailableNetwork(this)) {
                creatingCustomer = true
                customerDialog.dismiss()
                val i = Intent(
                    this,
                    CreateUpdateCustomerActivity::class.java
                )
                i.putExtra("accountId", accountId)
                i.putExtra("projectId", projectId)
                startActivity(i)
            } else {
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
        etSearchCustomer!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                if (customerAdapter != null) {
                    if (text!!.isNotEmpty()) {
                        customerAdapter!!.filter.filter(
                            text.toString()
                        )
                    } else {
                        customerAdapter!!.filter.filter("")
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        getCustomers()
    }

    /**
     * Fetches the account's customers, sorts them with the name comparator when there are at least
     * two, drops entries with no id and those that the empty-name filter object matches, and
     * applies the customer prefill.
     */
    private fun getCustomers() {
        customerArrayList.clear()
        val url =
            "Customers/getCustomers/?accountId=$accountId&loginUserId=${sharedPreferences.getString(
                "USER_ID",
                "null"
            )}"
        apiController.get(url, this) { response: JSONObject? ->
            if (recyclerViewCustomer != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val data = Gson().fromJson(response.toString(), CustomerList::class.java)

                        if (data.customerDataArrayList.size > 1) {
                            // Sorting happens before the removals, so the positions given to the
                            // entries follow the sorted and filtered order.
                            data.customerDataArrayList.sortWith(CreateUpdatePaymentReceiveCustomerNameComparator())
                        }

                        data.customerDataArrayList.removeAll { it.customerId == null }
                        data.customerDataArrayList.removeAll(CreateUpdatePaymentReceiveEmptyCustomerNameFilter)
                        for (i in data.customerDataArrayList.indices) {
                            customerArrayList.add(
                                CategoriesAllDataModel(i + 1,
                                    data.customerDataArrayList[i].customerId!!.toInt(),
                                    data.customerDataArrayList[i].customerName,
                                    imageUrl = data.customerDataArrayList[i].defaultPictureUrl)
                            )
                            if (creditEntryData != null) {
                                // The !! throws when a prefill parcel is present but has no
                                // customer id.
                                if (creditEntryData!!.customerId!! == data.customerDataArrayList[i].customerId!!.toInt()) {
                                    customerId =
                                        data.customerDataArrayList[i].customerId!!.toInt()
                                    etCustomerName.text = Editable.Factory.getInstance()
                                        .newEditable(data.customerDataArrayList[i].customerName)
                                }
                            }
                        }
                        recyclerViewCustomer!!.layoutManager = LinearLayoutManager(this)
                        customerAdapter =
                            ListItemsAdapter(this, customerArrayList, "Customer")
                        recyclerViewCustomer!!.adapter = customerAdapter
                        customerAdapter!!.setOnItemClick(CreateUpdatePaymentReceiveCustomerSelectedAction(this))
                    }
                    progressDialog.dismiss()
                    // Shows the rebuilt dialog once and clears the flag, so later resumes do not
                    // fetch again.
                    if (creatingCustomer) {
                        customerDialog.show()
                        creatingCustomer = false
                    }
                }
            }
        }
    }

    /**
     * Posts the project, the date and time, and the amount so the server can say whether a
     * matching receipt exists; Data true asks the user, and Data false saves straight away.
     */
    private fun checkExist() {
        val map = HashMap<String, String>()
        map["PaymentReceiveId"] = "0"
        map["ProjectId"] = "$projectId"
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // The chosen date is joined with the current clock time: a paymentDate ending "-03-05" at
        // 14:07 gives "…-03-05T14:07:00.000".
        map["PaymentReceiveDate"] =
            "$paymentDate" + "T" + simpleDateFormat.format(Date()) + ":00.000"
        map["Amount"] = "${etAmount.text}"
        val jsonObject = JSONObject(map)
        val request = JsonObjectRequest(
            Request.Method.POST,
            "${VolleyRequestService.BASE_URL}PaymentReceives/IsExistsPaymentReceive",
            jsonObject,
            Response.Listener {
                val jsonResponseIsExist = JSONObject(it.toString())
                if (jsonResponseIsExist.getBoolean("IsSuccess")) {
                    // Before the question is asked the progress dialog is hidden; YES shows it
                    // again and saves with InsertIfExists true, while NO only closes the question
                    // and leaves the form as it was.
                    if (jsonResponseIsExist.getBoolean("Data")) {
                        progressDialog.dismiss()
                        val dialog = AlertDialog.Builder(this)
                        dialog.setTitle("Exist?")
                        dialog.setMessage("This payment is already exist. Are you sure you want to update it?")
                        dialog.setCancelable(false)
                        dialog.setPositiveButton(
                            "YES"
                        ) { dialog2: DialogInterface, _: Int ->
                            dialog2.dismiss()
                            progressDialog.show()
                            receivedPayment(true)
                        }
                        dialog.setNegativeButton(
                            "NO"
                        ) { dialog12: DialogInterface, _: Int -> dialog12.dismiss() }
                        dialog.create()
                        dialog.show()
                    } else {
                        // The progress dialog is still showing here, and receivedPayment's
                        // handlers dismiss it.
                        receivedPayment(false)
                    }
                } else {
                    // On an IsSuccess false answer the progress dialog is hidden and nothing
                    // is saved.
                    progressDialog.dismiss()
                    Toast.makeText(this, "Server error, Please try after some time", Toast.LENGTH_SHORT).show()
                }
            },
            Response.ErrorListener { error ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: " + error.message, Toast.LENGTH_SHORT).show()
            }
        )
        // Up to three retries after the first 6 second attempt, each with a longer timeout as set
        // by Volley's default backoff.
        request.retryPolicy = DefaultRetryPolicy(
            6000, 3,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }

    /**
     * Builds the full record as strings and posts it; isExist comes from checkExist and is true
     * only when the user confirmed YES on the existing-payment question.
     */
    private fun receivedPayment(isExist: Boolean) {
        val map = HashMap<String, String>()
        map["PaymentReceiveId"] = "0"
        // PaymentReceiveId "0", together with the current account and project, is what every
        // record from this screen is sent with.
        map["AccountId"] = mainAccountId
        map["ProjectId"] = "$projectId"
        val simpleDateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        map["PaymentReceiveDate"] =
            "$paymentDate" + "T" + simpleDateFormat.format(Date()) + ":00.000"
        map["PaymentMode"] = "$paymentMode"
        map["BankId"] = "$bankId"
        // Every user-id field takes the logged-in user from the pref; a missing pref becomes the
        // text "null" through the string template.
        map["UserId"] = "${sharedPreferences.getString("USER_ID", null)}"
        map["FromUserId"] = "${sharedPreferences.getString("USER_ID", null)}"
        map["ToUserId"] = "$userId"
        map["Amount"] = "${etAmount.text}"
        map["CreatedBy"] = "${sharedPreferences.getString("USER_ID", null)}"
        map["ModifiedBy"] = "${sharedPreferences.getString("USER_ID", null)}"
        map["SubmittedBy"] = "${sharedPreferences.getString("USER_ID", null)}"
        // Keys in a HashMap keep their last value, so CustomerId is sent with the customerId value
        // put two lines below.
        map["CustomerId"] = "0"
        map["CustomerName"] = "${etCustomerName.text}"
        map["CustomerId"] = "$customerId"
        map["Remarks"] = "${etDescription.text}"
        map["InsertIfExists"] = "$isExist"
        map["ActionType"] = "0"
        // ActionOn and SubmittedOn use the same date-plus-time pattern as PaymentReceiveDate, each
        // formatting the clock separately.
        map["ActionOn"] = "$paymentDate" + "T" + simpleDateFormat.format(Date()) + ":00.000"
        map["SubmittedOn"] = "$paymentDate" + "T" + simpleDateFormat.format(Date()) + ":00.000"
        val jsonObject = JSONObject(map)
        val request = JsonObjectRequest(
            Request.Method.POST,
            "${VolleyRequestService.BASE_URL}PaymentReceives/AddUpdatePaymentReceive",
            jsonObject,
            Response.Listener {
                val jsonResponsePaymentReceived = JSONObject(it.toString())
                val boolPaymentReceived = jsonResponsePaymentReceived.getBoolean("IsSuccess")
                // On success the server's Message is shown and the screen closes; getString throws
                // if the response has no Message key.
                if (boolPaymentReceived) {
                    progressDialog.dismiss()
                    Toast.makeText(
                        this,
                        jsonResponsePaymentReceived.getString("Message"),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    // On failure the same Message toast is shown and the form stays open with
                    // every choice kept, so the user can submit again.
                    progressDialog.dismiss()
                    Toast.makeText(
                        this,
                        jsonResponsePaymentReceived.getString("Message"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            Response.ErrorListener { error ->
                progressDialog.dismiss()
                Toast.makeText(this, "Volley error: " + error.message, Toast.LENGTH_SHORT).show()
            }
        )
        // 6 second timeout and no retries, so the save is sent to the server only once.
        request.retryPolicy = DefaultRetryPolicy(
            6000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(this).addToRequestQueue(request)
    }
}
