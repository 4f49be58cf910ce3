/*
 * Shows a paged list of account transactions under a filter panel for project, member, vendor,
 * transaction type, invoice status, date range and a supporting-document flag. onViewCreated turns
 * optional arguments into starting filter ids and builds five picker dialogs, three of which fill
 * from the network. loadData then builds the GetTransactions query into the url field, and
 * getRecentTransaction fills the list from the response. loadMoreRecentTransaction appends a
 * further page to that same list using url exactly as loadData last built it. The filter ids,
 * names, dates and paging flags are fields shared by all these steps; apiDataReceived keeps setup
 * and loading from running twice while the retained root view is reused.
 */
package com.solvotor.extam.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.TransactionAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectDataList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.TransactionList
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref

class HistoryFragment : Fragment(), View.OnClickListener {

    private val TAG = "HistoryFragment"
    private lateinit var progressDialog: Dialog
    /**
     * Inflated once and returned on every later onCreateView, so views, listeners and filter text
     * survive while this fragment instance lives.
     */
    private var root: View? = null
    /**
     * Reassigned by each create*Dialog call, so it holds the views of whichever dialog was built
     * last; it is only used while a dialog is being built.
     */
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    /**
     * The three search fields are set by their create*Dialog methods; onClick dereferences them
     * with !!, so the dialogs must exist before any filter field is tapped.
     */
    private var etSearchMember: EditText? = null
    private var etSearchVendor: EditText? = null
    private var etSearchProject: EditText? = null
    lateinit var sharedPreferences: SharedPreferences
    private var transactionList: TransactionList? = null
    private var loginUser: LoginUser? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Holds the most recent extra page only until its rows are copied into transactionList.
     */
    private var loadMoreTransactionList: TransactionList? = null
    /**
     * Set to true as soon as loadData starts a request; it gates both loadData and the first-time
     * setup in onViewCreated, and only refresh and Apply reset it.
     */
    private var apiDataReceived = false
    lateinit var url: String
    /**
     * Taken from the logged-in user's current account and sent as accountId; the picker lists use
     * MainActivity.mainAccountId instead.
     */
    var accountId = "0"
    private var membersAdapter: ListItemsAdapter? = null
    private var vendorsAdapter: ListItemsAdapter? = null
    private var projectsAdapter: ListItemsAdapter? = null
    private var transactionsAdapter: ListItemsAdapter? = null
    private var invoicesAdapter: ListItemsAdapter? = null
    lateinit var memberDialog: Dialog
    lateinit var vendorDialog: Dialog
    lateinit var projectDialog: Dialog
    private lateinit var invoiceDialog: Dialog
    private lateinit var transactionDialog: Dialog
    private var recyclerViewMember: RecyclerView? = null
    private var recyclerViewVendor: RecyclerView? = null
    private var recyclerViewProject: RecyclerView? = null
    private var recyclerViewTransactions: RecyclerView? = null
    private var recyclerViewInvoice: RecyclerView? = null
    var memberName: String? = null
    var vendorName: String? = null
    var projectName: String? = null
    /**
     * For memberId, vendorId, projectId and transactionId, 0 means no filter: the header skips
     * zero ids, while the query still sends the 0.
     */
    var memberId = 0
    var vendorId = 0
    /**
     * Holds the id of the last tapped transaction type; only whether it is zero matters to the
     * headers.
     */
    private var transactionId = 0
    var projectId = 0
    /**
     * Sent as invoiceFileStatus: 0 for All, 1 for Has Invoice, 2 for Pending Invoice, matching the
     * invoice dialog entries.
     */
    var invoiceId = 0
    /**
     * Shown in the header by updateFilter, while loadData uses typeText instead.
     */
    private var transactionName = "All Transactions"
    private var invoiceName = "All"
    /**
     * Sent as transactionType; either "All" or one or more server keys joined by commas, such as
     * "Expense,Transfer".
     */
    var typeId = "All"
    private var typeText = ""
    /**
     * Written as yyyy-MM-dd at setup, but refreshed from the date fields on each loadData, where
     * the picker may have written an unpadded form.
     */
    lateinit var strStartDate: String
    lateinit var strEndDate: String
    var hasSupportingDoc = false
    /**
     * Start date the start picker reopens on; the month is 0-based, as DatePicker expects.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0
    private var transactionAdapter: TransactionAdapter? = null

    /**
     * Paging state; refresh sets all three back to their start values, and
     * loadMoreRecentTransaction sets loadMore and increaseCount from each extra page's result.
     */
    var pageNo = 1
    var increaseCount = true
    var loadMore = true

    /**
     * Lists backing the picker dialogs; in each one, index 0 is an "All" entry whose id is 0.
     */
    private val membersArrayList = ArrayList<CategoriesAllDataModel>()
    private val vendorsArrayList = ArrayList<CategoriesAllDataModel>()
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private val transactionsArrayList = ArrayList<CategoriesAllDataModel>()
    private val invoicesArrayList = ArrayList<CategoriesAllDataModel>()

    private var projectDataList: ProjectDataList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed so onCreateOptionsMenu runs and the filter icon shows in the action bar.
        setHasOptionsMenu(true)
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_history, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.title = getString(R.string.title_history)

        // These preferences supply USER_ID for every request URL built below.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        progressDialog = Utils.progressDialog(activity!!)
        loginUser = MainActivity.loginUser
        // Throws if no user is logged in, because both nullable steps are forced with !!.
        accountId = loginUser!!.loginUserData!!.currentAccountId.toString()

        // Runs only before the first request, so a view reused after returning from the back stack
        // keeps its filters, dates and dialogs.
        if (!apiDataReceived) {
            if (arguments != null) {
                // Arguments arrive as strings and are parsed with toInt, so a non-numeric value
                // throws NumberFormatException.
                if (arguments!!.getString("project_Id") != null) {
                    projectId = arguments!!.getString("project_Id")!!.toInt()
                }
                if (arguments!!.getString("type_id") != null) {
                    transactionId = arguments!!.getString("type_id")!!.toInt()
                }
                if (arguments!!.getString("member_id") != null) {
                    memberId = arguments!!.getString("member_id")!!.toInt()
                }
                if (arguments!!.getString("vendor_id") != null) {
                    vendorId = arguments!!.getString("vendor_id")!!.toInt()
                }
            }
            // Maps the numeric type argument to its server key; for example type_id "2" gives
            // transactionId 2 and typeId "VendorPayment". Ids outside 0 to 5 leave typeId at its
            // current value.
            when (transactionId) {
                1 -> {
                    typeId = "Expense"
                }
                2 -> {
                    typeId = "VendorPayment"
                }
                3 -> {
                    typeId = "Transfer"
                }
                4 -> {
                    typeId = "Receive"
                }
                5 -> {
                    typeId = "PaymentReceive"
                }
                0 -> {
                    typeId = "All"
                }
            }
            // End date defaults to today and start to a fixed first day, both in the yyyy-MM-dd
            // form the query sends.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            strEndDate = simpleDateFormat.format(Date())
            strStartDate = "2019-01-01"
            requireView().findViewById<TextInputEditText>(R.id.etStartDate).text = Editable.Factory.getInstance().newEditable(strStartDate)
            requireView().findViewById<TextInputEditText>(R.id.etEndDate).text = Editable.Factory.getInstance().newEditable(strEndDate)

            // Only updates the field; the choice takes effect on the next loadData.
            requireView().findViewById<CheckBox>(R.id.cbHasSupportingDoc).setOnCheckedChangeListener { _, b ->
                hasSupportingDoc = b
            }

            // The five picker dialogs are always created, so the filter fields can open them.
            // Their lists are requested while they are built.
            createMemberDialog()
            createVendorDialog()
            createProjectDialog()
            createTransactionDialog()
            createInvoiceDialog()
            // Without a network the dialogs still exist, but no transactions are requested until
            // refresh or Apply.
            if (Utils().verifyAvailableNetwork(activity!!)) {
                loadData()
            } else {
                Toast.makeText(activity!!, activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }

        // Runs on every view creation, so the start picker reopens on the stored start date;
        // "2019-01-01" gives uYear 2019, uMonth 0 and uDay 1.
        val str = strStartDate.split("-")
        uYear = str[0].toInt()
        uMonth = str[1].toInt() - 1
        uDay = str[2].toInt()
        // The picker is created on today's date, then updateDate moves it to the last chosen start
        // date.
        requireView().findViewById<TextInputEditText>(R.id.etStartDate).setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val day = calendar[Calendar.DAY_OF_MONTH]
            // Writes the date without zero padding, so year 2023, monthOfYear 2 and day 5 become
            // "2023-3-5"; monthOfYear is 0-based, hence the +1.
            val datePickerDialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { view1, year1, monthOfYear, dayOfMonth ->
                requireView().findViewById<TextInputEditText>(R.id.etStartDate).text = Editable.Factory.getInstance().newEditable("$year1-${monthOfYear + 1}-$dayOfMonth")
                uYear = year1
                uMonth = monthOfYear
                uDay = dayOfMonth
            }, year, month, day)

            // Stops either date from being set later than now.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }
        // Unlike the start picker, this one opens on today each time, not on the last chosen end
        // date.
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).setOnClickListener {
            val calendar = Calendar.getInstance()
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val day = calendar[Calendar.DAY_OF_MONTH]
            val datePickerDialog = DatePickerDialog(activity!!, DatePickerDialog.OnDateSetListener { view1, year1, monthOfYear, dayOfMonth ->
                requireView().findViewById<TextInputEditText>(R.id.etEndDate).text = Editable.Factory.getInstance().newEditable("$year1-${monthOfYear + 1}-$dayOfMonth")
            }, year, month, day)
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        // Pull-to-refresh starts again from page 1 with the current filters and re-arms paging.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            if (Utils().verifyAvailableNetwork(activity!!)) {
                apiDataReceived = false
                increaseCount = true
                loadMore = true
                pageNo = 1
                loadData()
            } else {
                Toast.makeText(activity!!, activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
            // Cleared at once because the shimmer layout shows loading progress instead.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }
        // Each of these views is handled by onClick below, keyed on its id.
        requireView().findViewById<TextInputEditText>(R.id.etMember).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etVendor).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etTransaction).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etInvoice).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The root must be focusable and focused, or its key listener never receives the back key.
        root!!.also {
            it.isFocusableInTouchMode = true
            it.requestFocus()
        }.setOnKeyListener { _, keyCode, event ->
            if (event.action === KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // The first back press closes an open filter panel; only a second one leaves
                    // the screen. Returning true consumes the event.
                    if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                        requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                    } else {
                        activity!!.onBackPressed()
                    }
                    return@setOnKeyListener true
                }
            }
            // Any other key or action passes on to default handling.
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.filter_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_filter -> {
                // The filter menu item toggles the filter panel between shown and gone.
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.VISIBLE
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.etMember -> {
                // Clearing the search text and filtering with "" makes each dialog open on its
                // full list. The adapters stay null until the list arrives, so a dialog opened
                // earlier shows an empty list.
                etSearchMember!!.text.clear()
                if (membersAdapter != null) {
                    membersAdapter!!.filter.filter("")
                }
                memberDialog.show()
            }
            R.id.etVendor -> {
                etSearchVendor!!.text.clear()
                if (vendorsAdapter != null) {
                    vendorsAdapter!!.filter.filter("")
                }
                vendorDialog.show()
            }
            R.id.etProject -> {
                etSearchProject!!.text.clear()
                if (projectsAdapter != null) {
                    projectsAdapter!!.filter.filter("")
                }
                projectDialog.show()
            }
            R.id.etTransaction -> {
                transactionDialog.show()
            }
            R.id.etInvoice -> {
                invoiceDialog.show()
            }
            // Apply hides the panel and reloads page 1 with the current field values, but unlike
            // refresh it leaves loadMore and increaseCount as they are.
            R.id.btnApplyNow -> {
                if (Utils().verifyAvailableNetwork(activity!!)) {
                    apiDataReceived = false
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                    pageNo = 1
                    loadData()
                } else {
                    Toast.makeText(activity!!, activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
            // A tap on the area outside the panel closes it, if it is open.
            R.id.bottomView -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                }
            }
        }
    }

    private fun loadData() {
        // Skips the call while a request from an earlier call is still the current one; callers
        // reset apiDataReceived to force a reload.
        if (!apiDataReceived) {
            if (Utils().verifyAvailableNetwork(activity!!)) {
                // Clears the old list and shows the shimmer until getRecentTransaction answers.
                transactionList = null
                requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()

                // Set before the request starts, so repeated taps cannot queue duplicate loads.
                apiDataReceived = true
                // Dates are read from the text fields, so picker changes apply here and not when
                // they are picked.
                strStartDate = requireView().findViewById<TextInputEditText>(R.id.etStartDate).text.toString()
                strEndDate = requireView().findViewById<TextInputEditText>(R.id.etEndDate).text.toString()

                // Builds the summary line from non-zero filters; projectId 7 named "Site A",
                // vendorId 3 named "Vendor B" and other ids 0 give "For Site A, Vendor B, From
                // <start> To <end>".
                var header = ""
                if (projectId != 0) {
                    header = "For $projectName, "
                }
                if (memberId != 0) {
                    header += "$memberName, "
                }
                if (vendorId != 0) {
                    header += "$vendorName, "
                }
                if (transactionId != 0) {
                    header += "$typeText "
                }
                header += "From $strStartDate To $strEndDate"
                requireView().findViewById<TextView>(R.id.tvFilterBy).text = header

                // Values are joined without URL encoding; only ids, dates, type keys and booleans
                // go in. Every id is sent even when 0, 20 rows are asked per page, and a missing
                // USER_ID becomes the text "null".
                url = "Commons/GetTransactions/?loginUserId=" + sharedPreferences.getString("USER_ID", "null") + "&accountId=" + accountId +
                        "&projectId=$projectId&userId=$memberId&vendorId=$vendorId&fromDate=$strStartDate&toDate=$strEndDate&pageSize=20&pageNo=$pageNo&transactionType=$typeId&invoiceFileStatus=$invoiceId&hasSupportingDocument=$hasSupportingDoc"
                Log.e(TAG, "loadData-->: $url")

                // The url field set above is also what loadMoreRecentTransaction requests later.
                getRecentTransaction()
            } else {
                Toast.makeText(activity, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getRecentTransaction() {
        // The callback can arrive after the user has left the screen, hence the null checks on the
        // response and the list view.
        apiController.get(url, activity!!) { response: JSONObject? ->
            Log.e(TAG, response.toString())
            if (response != null && view?.findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions) != null) {
                if (response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                    // Reads "Data" as a JSON array, which throws JSONException if a successful
                    // response lacks it.
                    if (response.getJSONArray("Data").length() > 0) {
                        // The whole response is parsed again by Gson into the TransactionList
                        // model that the adapter shows.
                        transactionList = Gson().fromJson(response.toString(), TransactionList::class.java)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE

                        // Each successful first page gets a new layout manager and adapter,
                        // replacing those of the previous load.
                        val layoutManager = LinearLayoutManager(activity)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).layoutManager = layoutManager
                        transactionAdapter = TransactionAdapter(activity!!, transactionList!!)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).adapter = transactionAdapter

                        // The scroll listener gets three fresh IntRef counters, the layout manager
                        // and this fragment.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).addOnScrollListener(RecentTransactionScrollListener(Ref.IntRef(), layoutManager, Ref.IntRef(), Ref.IntRef(), this))
                    } else {
                        // A successful but empty page shows the no-data text.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                } else {
                    // A reply without IsSuccess true is shown the same way as an empty result.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                }
                // Shimmer stops for every handled reply, whether rows came back or not.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
            }
        }
    }

    fun loadMoreRecentTransaction() {
        // The blocking progress dialog keeps the user from starting a second page load while this
        // one runs.
        progressDialog.show()
        apiController.get(url, activity!!) { response: JSONObject? ->
            if (response != null && view?.findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions) != null) {
                if (response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                    if (response.getJSONArray("Data").length() > 0) {
                        // Requires a first page already loaded, since transactionList and
                        // transactionAdapter are forced with !!.
                        loadMoreTransactionList = Gson().fromJson(response.toString(), TransactionList::class.java)

                        // Rows are appended to the list the adapter was built with, then the whole
                        // adapter is redrawn.
                        for (recentTransaction in 0 until loadMoreTransactionList!!.transactionDataList.size) {
                            transactionList!!.transactionDataList.add(loadMoreTransactionList!!.transactionDataList[recentTransaction])
                        }
                        transactionAdapter!!.notifyDataSetChanged()
                    }
                    // A successful reply re-arms paging even with an empty page; a reply without
                    // IsSuccess true turns paging off until refresh sets both flags back.
                    loadMore = true
                    increaseCount = true
                } else {
                    loadMore = false
                    increaseCount = false
                }
            }
            // The progress dialog is dismissed whatever the response.
            progressDialog.dismiss()
        }
    }

    private fun createMemberDialog() {
        // Full-screen, untitled dialog with a transparent background built from the shared
        // dialog_layout; the vendor and project dialogs repeat this setup.
        memberDialog = Dialog(activity!!)
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        memberDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        ivBack = memberDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = memberDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchMember = memberDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.members)
        recyclerViewMember = memberDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { memberDialog.dismiss() }
        // Typing filters the list through the adapter's Filter, and an empty query shows all rows;
        // before the list arrives the adapter is null and typing has no effect.
        etSearchMember!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (membersAdapter != null) {
                    if (s!!.isNotEmpty())
                        membersAdapter!!.filter.filter(s.toString())
                    else membersAdapter!!.filter.filter("")
                }
            }

        })
        // The member list is requested while the dialog is built, so it may still be loading when
        // the dialog first opens.
        getMembers()
    }

    private fun createVendorDialog() {
        // Same structure as the member dialog, for vendors.
        vendorDialog = Dialog(activity!!)
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        vendorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        vendorDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        ivBack = vendorDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = vendorDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchVendor = vendorDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.vendors)
        recyclerViewVendor = vendorDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { vendorDialog.dismiss() }
        etSearchVendor!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (vendorsAdapter != null) {
                    if (s!!.isNotEmpty())
                        vendorsAdapter!!.filter.filter(s.toString())
                    else vendorsAdapter!!.filter.filter("")
                }
            }

        })
        // The vendor list is requested while the dialog is built.
        getVendors()
    }

    private fun createProjectDialog() {
        // Same structure as the member dialog, for projects.
        projectDialog = Dialog(activity!!)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { projectDialog.dismiss() }
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty())
                        projectsAdapter!!.filter.filter(s.toString())
                    else projectsAdapter!!.filter.filter("")
                }
            }
        })
        // The project list is requested while the dialog is built.
        getProjects()
    }

    private fun createTransactionDialog() {
        // A fixed, multi-select list of transaction types; OK applies the selection, and tapping
        // "All Transactions" resets it.
        transactionDialog = Dialog(activity!!)
        transactionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        transactionDialog.setContentView(R.layout.dialog_layout)
        transactionDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        transactionDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        ivBack = transactionDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = transactionDialog.findViewById<View>(R.id.tvHeader) as TextView

        // OK rebuilds typeId and typeText from the ticked rows in list order; row 0 is never
        // added.
        val btnOk = transactionDialog.findViewById<View>(R.id.btnOK) as MaterialButton
        btnOk.setOnClickListener {
            typeId = ""
            typeText = ""

            // Row 1 writes without a leading comma and later rows prepend one; ticking rows 2 and
            // 4 gives ",VendorPayment,Receive", which the check below trims to
            // "VendorPayment,Receive".
            for (i in transactionsArrayList.indices) {
                if (transactionsArrayList[i].isSelected) {
                    when (i) {
                        1 -> {
                            typeId += "Expense"
                            typeText = transactionsArrayList[i].name!!
                        }
                        2 -> {
                            typeId += ",VendorPayment"
                            typeText += ",${transactionsArrayList[i].name!!}"
                        }
                        3 -> {
                            typeId += ",Transfer"
                            typeText += ",${transactionsArrayList[i].name!!}"
                        }
                        4 -> {
                            typeId += ",Receive"
                            typeText += ",${transactionsArrayList[i].name!!}"
                        }
                        5 -> {
                            typeId += ",PaymentReceive"
                            typeText += ",${transactionsArrayList[i].name!!}"
                        }
                    }
                }
            }

            // Strips the leading comma left when row 1 is not ticked. With nothing ticked, typeId
            // and typeText both stay empty.
            if (typeId.isNotEmpty() && typeId[0].toString() == ",") {
                typeId = typeId.substring(1)
                typeText = typeText.substring(1)
            }
            requireView().findViewById<TextInputEditText>(R.id.etTransaction).text = Editable.Factory.getInstance().newEditable(typeText)
            transactionDialog.dismiss()
        }

        (transactionDialog.findViewById<View>(R.id.cardSearch) as MaterialCardView).visibility = View.GONE
        tvHeader!!.text = getString(R.string.transaction_type)
        recyclerViewTransactions = transactionDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { transactionDialog.dismiss() }
        // Cleared first, so the fixed list holds six rows each time the dialog is built.
        transactionsArrayList.clear()
        // In each entry, both leading numbers equal its index, and indices 1 to 5 match the type
        // keys used in onViewCreated and by OK.
        transactionsArrayList.add(CategoriesAllDataModel(0, 0, "All Transactions", "#ADADAD", "ic_project"))
        transactionsArrayList.add(CategoriesAllDataModel(1, 1, "Expenses", "#115B78", "ic_expense"))
        transactionsArrayList.add(CategoriesAllDataModel(2, 2, "Vendor Payments", "#15CA7D", "ic_vendor_payment"))
        transactionsArrayList.add(CategoriesAllDataModel(3, 3, "Transfers", "#FC5749", "ic_transfer_payment"))
        transactionsArrayList.add(CategoriesAllDataModel(4, 4, "Transfer Received", "#101010", "ic_transfer"))
        transactionsArrayList.add(CategoriesAllDataModel(5, 5, "Client Payment Received", "#D79B0C", "ic_payment_receive"))

        recyclerViewTransactions!!.layoutManager = LinearLayoutManager(activity!!)
        transactionsAdapter = ListItemsAdapter(activity!!, transactionsArrayList, "Transaction")
        recyclerViewTransactions!!.adapter = transactionsAdapter
        // Id 0 clears every tick, sets typeId to "All" and closes the dialog at once; any other
        // row toggles its tick and reveals OK.
        transactionsAdapter!!.setOnItemClick {
            transactionId = it.id
            transactionName = it.name!!
            if (transactionId == 0) {
                requireView().findViewById<TextInputEditText>(R.id.etTransaction).text = Editable.Factory.getInstance().newEditable(it.name)
                btnOk.visibility = View.GONE
                for (i in transactionsArrayList.indices) {
                    transactionsArrayList[i].isSelected = false
                }
                transactionsAdapter!!.notifyDataSetChanged()
                typeId = "All"
                transactionDialog.dismiss()
            } else {
                btnOk.visibility = View.VISIBLE
                transactionsArrayList[it.position].isSelected = !transactionsArrayList[it.position].isSelected
                transactionsAdapter!!.notifyDataSetChanged()
            }
        }
    }

    private fun createInvoiceDialog() {
        // A fixed, single-select list of invoice states with the search card hidden.
        invoiceDialog = Dialog(activity!!)
        invoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        invoiceDialog.setContentView(R.layout.dialog_layout)
        invoiceDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        invoiceDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        ivBack = invoiceDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = invoiceDialog.findViewById<View>(R.id.tvHeader) as TextView

        (invoiceDialog.findViewById<View>(R.id.cardSearch) as MaterialCardView).visibility = View.GONE
        tvHeader!!.text = getString(R.string.invoice)
        recyclerViewInvoice = invoiceDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener { invoiceDialog.dismiss() }
        invoicesArrayList.clear()
        invoicesArrayList.add(CategoriesAllDataModel(0, 0, "All"))
        invoicesArrayList.add(CategoriesAllDataModel(1, 1, "Has Invoice", "#ADADAD", "ic_has_invoice"))
        invoicesArrayList.add(CategoriesAllDataModel(2, 2, "Pending Invoice", "#ADADAD", "ic_pending_invoice"))

        recyclerViewInvoice!!.layoutManager = LinearLayoutManager(activity!!)
        invoicesAdapter = ListItemsAdapter(activity!!, invoicesArrayList, "Invoice")
        recyclerViewInvoice!!.adapter = invoicesAdapter
        // A tap sets the field text and invoiceId right away and closes the dialog; the query
        // picks them up on the next loadData.
        invoicesAdapter!!.setOnItemClick {
            requireView().findViewById<TextInputEditText>(R.id.etInvoice).text = Editable.Factory.getInstance().newEditable(it.name)
            invoiceId = it.id
            invoiceName = it.name!!
            invoiceDialog.dismiss()
        }
    }

    private fun getMembers() {
        // Uses MainActivity.mainAccountId, not the accountId field used for transactions.
        val url = "ProjectMembers/GetMembersByAccountId/?accountId=" + MainActivity.mainAccountId

        membersArrayList.clear()
        // The "All Members" row is added before the request, so it stays first even if the request
        // fails.
        membersArrayList.add(CategoriesAllDataModel(0, 0, "All Members"))
        apiController.get(url, activity!!) { response ->
            if (recyclerViewMember != null && response != null && response.getBoolean("IsSuccess")) {
                val profileList = Gson().fromJson(response.toString(), MemberList::class.java)
                // keep one entry per mobile number
                val memberList = profileList.membersDataList.distinctBy { it.mobileNo }

                // Positions start at 1 because row 0 is "All Members"; each row's id is the
                // member's user id.
                for (memberData in 0 until memberList.size) {
                    membersArrayList.add(CategoriesAllDataModel(memberData + 1, memberList[memberData].toUserId!!, memberList[memberData].profileDataList!!.name, imageUrl = memberList[memberData].profileDataList!!.defaultPictureUrl))
                    // When a member_id argument matches, the field and memberName show that
                    // member, so the header can name them.
                    if (memberList[memberData].toUserId!! == memberId) {
                        root?.findViewById<TextInputEditText>(R.id.etMember)?.text = Editable.Factory.getInstance().newEditable(memberList[memberData].profileDataList!!.name)
                        memberName = memberList[memberData].profileDataList!!.name
                    }
                }
                recyclerViewMember!!.layoutManager = LinearLayoutManager(activity!!)
                membersAdapter = ListItemsAdapter(activity!!, membersArrayList, "Member")
                recyclerViewMember!!.adapter = membersAdapter
                // Selection is handled by MemberSelected, which receives this fragment.
                membersAdapter!!.setOnItemClick(MemberSelected(this))

                // Redraws the header now that the preselected name may be known.
                updateFilter()
            }
        }
    }

    private fun getVendors() {
        // Vendors are requested with the main account id and the stored USER_ID.
        val url = "Vendors/getVendors/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString("USER_ID", "null")
        vendorsArrayList.clear()
        vendorsArrayList.add(CategoriesAllDataModel(0, 0, "All Vendors"))
        apiController.get(url, activity!!) { response: JSONObject? ->
            if (recyclerViewVendor != null && response != null && response.getBoolean("IsSuccess")) {
                val vendorList = Gson().fromJson(response.toString(), VendorList::class.java)
                // Sorted by name first; then rows without a name are dropped, so positions follow
                // the sorted list with no gaps.
                vendorList.vendorDataArrayList.sortBy { it.vendorName }

                vendorList.vendorDataArrayList.removeAll { it.vendorName == null }
                if (vendorList.vendorDataArrayList.size > 0) {
                    for (vendor in 0 until vendorList.vendorDataArrayList.size) {
                        // vendorId is parsed to Int and forced with !!, so a null or non-numeric
                        // id throws.
                        vendorsArrayList.add(CategoriesAllDataModel(vendor + 1, vendorList.vendorDataArrayList[vendor].vendorId?.toInt()!!, vendorList.vendorDataArrayList[vendor].vendorName, imageUrl = vendorList.vendorDataArrayList[vendor].defaultPictureUrl))
                        // A vendor_id argument that matches preselects the vendor's name in the
                        // field and in vendorName.
                        if (vendorList.vendorDataArrayList[vendor].vendorId?.toInt()!! == vendorId) {
                            root?.findViewById<TextInputEditText>(R.id.etVendor)?.text = Editable.Factory.getInstance().newEditable(vendorList.vendorDataArrayList[vendor].vendorName)
                            vendorName = vendorList.vendorDataArrayList[vendor].vendorName
                        }
                    }
                }
                recyclerViewVendor!!.layoutManager = LinearLayoutManager(activity!!)
                vendorsAdapter = ListItemsAdapter(activity!!, vendorsArrayList, "Vendor")
                recyclerViewVendor!!.adapter = vendorsAdapter
                // Selection is handled by VendorSelected, which receives this fragment.
                vendorsAdapter!!.setOnItemClick(VendorSelected(this))

                updateFilter()
            }
        }
    }

    private fun getProjects() {
        // Asks for page 1 with pageSize=0 in a single request.
        val url = "projects/GetProjects/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString("USER_ID", "null") + "&pageSize=0&pageNo=1"
        projectsArrayList.clear()
        projectsArrayList.add(CategoriesAllDataModel(0, 0, "All Projects"))
        apiController.get(url, activity!!) { response ->
            if (recyclerViewProject != null && response != null && response.getBoolean("IsSuccess")) {
                val projectList = Gson().fromJson(response.toString(), ProjectList::class.java)
                for (project in 0 until projectList.projectDataList.size) {
                    // Projects without a name are left out of the picker.
                    if (projectList.projectDataList[project].name != null) {
                        projectsArrayList.add(CategoriesAllDataModel(project + 1, projectList.projectDataList[project].projectId!!.toInt(), projectList.projectDataList[project].name, imageUrl = projectList.projectDataList[project].logoUrl))
                        // A project_Id argument that matches preselects the project's name in the
                        // field and in projectName.
                        if (projectList.projectDataList[project].projectId!!.toInt() == projectId) {
                            root?.findViewById<TextInputEditText>(R.id.etProject)?.text = Editable.Factory.getInstance().newEditable(projectList.projectDataList[project].name)
                            projectName = projectList.projectDataList[project].name
                        }
                    }
                }
                recyclerViewProject!!.layoutManager = LinearLayoutManager(activity!!)
                projectsAdapter = ListItemsAdapter(activity!!, projectsArrayList, "Project")
                recyclerViewProject!!.adapter = projectsAdapter
                // Selection is handled by ProjectSelected, which receives this fragment.
                projectsAdapter!!.setOnItemClick(ProjectSelected(this))

                updateFilter()
            }
        }
    }

    /**
     * Rebuilds the summary line as loadData does, but uses transactionName followed by a comma;
     * with only transactionId 1 named "Expenses" it gives "Expenses, From <start> To <end>".
     */
    private fun updateFilter() {
        var header = ""
        if (projectId != 0) {
            header = "For $projectName, "
        }
        if (memberId != 0) {
            header += "$memberName, "
        }
        if (vendorId != 0) {
            header += "$vendorName, "
        }
        if (transactionId != 0) {
            header += "$transactionName, "
        }
        header += "From $strStartDate To $strEndDate"
        // A safe call, because list callbacks can reach here after the view is gone.
        root?.findViewById<TextView>(R.id.tvFilterBy)?.text = header
    }
}
