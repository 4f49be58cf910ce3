/*
 * Builds a filterable report of expenses grouped by category, using member, vendor, project,
 * category and date-range filters, and fetches the rows page by page from the server through
 * VolleyController. On first display, onViewCreated reads the starting ids from the arguments and
 * sets default dates. It then builds four full-screen search dialogs, each filled by its own
 * request, and calls loadData. loadData resets the paging flags, writes the summary line, stores
 * the request path in url and calls getExpensesByCategory, which replaces the list adapter.
 * loadMoreExpensesByCategory later sends the same url and appends its rows to that list. A filter
 * panel opens and closes from the options menu; the back key and a bottom view close it, and Apply
 * reloads from page one.
 */
package com.solvotor.extam.fragment

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.CategoryExpenseAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.CategoryExpenseList
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref

/**
 * Acts as the click listener for the four filter fields, the Apply button and the bottom view, all
 * routed through onClick.
 */
class CategoryReportFragment : Fragment(), View.OnClickListener {
    private val TAG = "CategoryReportFragment"
    /**
     * Cached view tree: onCreateView inflates only while this is null, so returning to the
     * fragment reuses the same views with their current text and list.
     */
    private var root: View? = null
    /**
     * One dialog shared by every request in this class; each request shows it before sending and
     * dismisses it in its callback, whether or not the response succeeded.
     */
    private lateinit var progressDialog:Dialog
    private val service = VolleyRequestService()
    /**
     * Every GET in this class goes through this controller with a path relative to whatever base
     * it applies, plus a callback that receives the parsed JSON response or null.
     */
    private val apiController = VolleyController(service)
    /**
     * Built by loadData with pageNo written into the query; loadMoreExpensesByCategory sends
     * exactly the string held here, so a different page has to be written into this field before
     * that call.
     */
    lateinit var url: String
    /**
     * Opened from the "USER_DATA" file in onViewCreated; USER_ID is read from it into each request
     * path, with the text "null" (or "0" for categories) inserted when the key is missing.
     */
    lateinit var sharedPreferences: SharedPreferences

    //Member selection dialog
    lateinit var memberDialog: Dialog
    /**
     * Rows for the member dialog; getMembers always puts the "All Members" row with id 0 first,
     * and an id of 0 means no member filter in loadData.
     */
    private val membersArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * Stays null until the first successful members response, so the search watcher and onClick
     * reach it only through safe calls and do nothing before then.
     */
    private var membersAdapter: ListItemsAdapter? =null
    private lateinit var  recyclerViewMember:RecyclerView
    /**
     * ivBack and tvHeader are reassigned by each create function and are only used during that
     * setup; after all four run they point at the category dialog's views.
     */
    private lateinit var ivBack:ImageView
    private lateinit var tvHeader: TextView
    private lateinit var etSearchMember: EditText

    //Vendor selection dialog
    lateinit var vendorDialog: Dialog
    /**
     * Vendor rows, led by "All Vendors" with id 0, then vendors sorted by name with nameless ones
     * removed.
     */
    private val vendorsArrayList = ArrayList<CategoriesAllDataModel>()
    private var vendorsAdapter: ListItemsAdapter? =null
    private lateinit var  recyclerViewVendor:RecyclerView
    private lateinit var etSearchVendor: EditText

    //Project selection dialog
    lateinit var projectDialog: Dialog
    /**
     * Project rows, led by "All Projects" with id 0, then each project that has a name.
     */
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private var projectsAdapter: ListItemsAdapter? =null
    private lateinit var  recyclerViewProject:RecyclerView
    private lateinit var etSearchProject: EditText

    //Category selection dialog
    lateinit var categoryDialog: Dialog
    /**
     * Category rows, led by "All Categories" with id 0, then every entry of the response's Data
     * array in order.
     */
    private val categoriesArrayList = ArrayList<CategoriesAllDataModel>()
    private var categoriesAdapter: ListItemsAdapter? =null
    private lateinit var  recyclerViewCategories:RecyclerView
    private lateinit var etSearchCategory: EditText

    /**
     * Current filter ids; 0 stands for all, which leaves that filter out of the summary text while
     * still sending 0 in the query.
     */
    var memberId = 0
    var vendorId = 0
    var projectId = 0
    var categoryId = 0

    /**
     * Names used only in the summary text built by loadData; projectName and categoryName start
     * from the arguments, and getProjects overwrites projectName when it finds the matching
     * project.
     */
    var memberName: String? = null
    var vendorName: String? = null
    var projectName: String? = null
    var categoryName: String? = null

    /**
     * Dates sent as fromDate and toDate; the defaults are zero-padded yyyy-MM-dd, while the
     * pickers write them unpadded, e.g. 2024-3-5.
     */
    lateinit var strStartDate: String
    lateinit var strEndDate: String

    /**
     * Start date for reopening the start picker, with a 0-based month as DatePickerDialog expects;
     * parsed from strStartDate in onViewCreated and updated by that picker.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0

    /**
     * First page of results and the list the adapter shows; each later page is appended to its
     * categoryExpenseDataList in place.
     */
    private var categoryExpenseList: CategoryExpenseList? = null
    /**
     * Holds the latest extra page only until its items are copied into categoryExpenseList.
     */
    private var loadMoreCategoryExpenseList: CategoryExpenseList? = null

    private var categoryExpenseAdapter: CategoryExpenseAdapter? = null

    // Initially pageNo = 1
    var pageNo = 1

    /**
     * Set true by loadData before its request is sent; while true, onViewCreated skips reading
     * arguments and rebuilding dialogs, so a re-created view keeps the user's current filters.
     */
    private var apiDataReceived = false

    /**
     * Both reset to true by loadData and after every successful extra page, and set false when an
     * extra page reports failure or returns null; they are public so code holding this fragment
     * can read and change them.
     */
    var loadMore = true
    var increaseCount = true


    /**
     * Enables the options menu so the filter item appears, and returns the cached root instead of
     * inflating a new layout each time.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_category_report, container, false)
        }
        return root
    }

    @SuppressLint("SetTextI18n", "SimpleDateFormat")
    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast and !! assume the host is MainActivity with a support action bar; any other
        // host throws here.
        val actionBar = (activity as MainActivity?)!!.supportActionBar!!
        actionBar.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity?)!!.supportActionBar?.title = getString(R.string.category)

        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        // Runs on first display, and again on a later view creation if loadData never ran, for
        // example because there was no network.
        if (!apiDataReceived) {
            // getInt returns 0 for a missing key, which selects all members, vendors, projects or
            // categories.
            memberId = requireArguments().getInt("memberId")
            projectId = requireArguments().getInt("projectId")
            projectName = requireArguments().getString("projectName")
            vendorId = requireArguments().getInt("vendorId")
            categoryId = requireArguments().getInt("categoryId")
            categoryName = requireArguments().getString("categoryName")

            requireView().findViewById<TextInputEditText>(R.id.etCategory).text =
                Editable.Factory.getInstance().newEditable(categoryName)

            //Get current date
            strEndDate = SimpleDateFormat("yyyy-MM-dd",).format(Date())

            //Default start date
            strStartDate = "2019-01-01"

            requireView().findViewById<TextInputEditText>(R.id.etStartDate).text =
                Editable.Factory.getInstance().newEditable(strStartDate)

            requireView().findViewById<TextInputEditText>(R.id.etEndDate).text =
                Editable.Factory.getInstance().newEditable(strEndDate)

            // The dialogs are built only with a network connection because each one requests its
            // list at once; otherwise onClick builds them on the first field tap.
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                createMemberDialog()
                createVendorDialog()
                createProjectDialog()
                createCategoriesDialog()
                loadData()
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Runs on every view creation so the start picker reopens at the last chosen start;
        // "2019-01-01" gives uYear 2019, uMonth 0, uDay 1, and unpadded values such as "2024-3-5"
        // parse the same way.
        val updateDateList = strStartDate.split("-")
        uYear = updateDateList[0].toInt()
        uMonth = updateDateList[1].toInt() - 1
        uDay = updateDateList[2].toInt()

        // The picker is constructed at today's date but updateDate below moves it to the stored
        // start date before it is shown.
        requireView().findViewById<TextInputEditText>(R.id.etStartDate).setOnClickListener {

            // Calendar instance to get the date.
            val c: Calendar = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR) // current year
            val mMonth = c.get(Calendar.MONTH) // current month
            val mDay = c.get(Calendar.DAY_OF_MONTH) // current day

            // date picker dialog
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { _, year, monthOfYear, dayOfMonth ->
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate).text =
                        Editable.Factory.getInstance()
                            .newEditable("" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth)
                    // The same unpadded text goes to the field and to strStartDate, and the
                    // numeric parts are kept so the next opening starts here.
                    strStartDate = "" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth
                    uYear = year
                    uMonth = monthOfYear
                    uDay = dayOfMonth
                },
                mYear,
                mMonth,
                mDay
            )
            // Dates after now cannot be picked.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // Unlike the start picker, this one always opens at today's date rather than the stored
        // end date.
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).setOnClickListener {
            // Calendar instance to get the date.
            val c: Calendar = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR) // current year
            val mMonth = c.get(Calendar.MONTH) // current month
            val mDay = c.get(Calendar.DAY_OF_MONTH) // current day

            // date picker dialog
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { _, year, monthOfYear, dayOfMonth ->
                    requireView().findViewById<TextInputEditText>(R.id.etEndDate).text =
                        Editable.Factory.getInstance()
                            .newEditable("" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth)
                    strEndDate = "" + year + "-" + (monthOfYear + 1) + "-" + dayOfMonth
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        // The four filter fields, the Apply button and the bottom view are all handled by this
        // fragment's onClick.
        requireView().findViewById<TextInputEditText>(R.id.etMember).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etVendor).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etCategory).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        // The root view has to be focusable and focused to receive key events, otherwise this
        // back-key listener never fires.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        requireView().setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                } else {
                    // With the filter panel already hidden, back falls through to the activity's
                    // normal back handling.
                    requireActivity().onBackPressed()
                }
                // Returning true consumes the up event so the system does not also act on it.
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the filter menu whose action_filter item toggles the filter panel below.
        inflater.inflate(R.menu.filter_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Toggles the filter panel's visibility and reports the item as handled.
            R.id.action_filter -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.VISIBLE
                }
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onClick(v: View) {
        // Builds the dialogs on the first field tap if onViewCreated could not; categoryDialog is
        // checked because it is created last, so once it exists the other three exist too. Apply
        // and the bottom view skip this.
        if (v.id in listOf(R.id.etMember, R.id.etVendor, R.id.etProject, R.id.etCategory) && !::categoryDialog.isInitialized) {
            if (!Utils().verifyAvailableNetwork(requireActivity())) {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
                // Returning leaves the dialogs unbuilt, so the next tap checks the network and
                // tries again.
                return
            }
            createMemberDialog()
            createVendorDialog()
            createProjectDialog()
            createCategoriesDialog()
        }
        if (v.id == R.id.etMember) {
            // Clearing the search text and resetting the filter makes each dialog reopen with its
            // full list; the same pattern repeats for the other three dialogs.
            etSearchMember.text.clear()
            membersAdapter?.filter?.filter("")
            memberDialog.show()
        } else if (v.id == R.id.etVendor) {
            etSearchVendor.text.clear()
            vendorsAdapter?.filter?.filter("")
            vendorDialog.show()
        } else if (v.id == R.id.etProject) {
            etSearchProject.text.clear()
            projectsAdapter?.filter?.filter("")
            projectDialog.show()
        } else if (v.id == R.id.etCategory) {
            etSearchCategory.text.clear()
            categoriesAdapter?.filter?.filter("")
            categoryDialog.show()
        }  else if (v.id == R.id.btnApplyNow) {
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                // Cleared here and set true again inside loadData; the panel is hidden before the
                // reload so the results are visible.
                apiDataReceived = false
                requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                loadData()
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }

        }  else if (v.id == R.id.bottomView) {
            // Tapping the bottom view only closes an open filter panel and otherwise does nothing.
            if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
            }
        }
    }

    //Create Member Selection Dialog
    private fun createMemberDialog() {
        // All four dialogs share dialog_layout and differ only in header text, list and handlers;
        // the transparent, full-size window lets the layout fill the screen.
        memberDialog = Dialog(requireActivity())
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        memberDialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        ivBack = memberDialog.findViewById(R.id.ivBack)
        tvHeader = memberDialog.findViewById(R.id.tvHeader)
        etSearchMember = memberDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.members)

        recyclerViewMember = memberDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            memberDialog.dismiss()
        }

        // Filters the member list as the user types; empty text filters with "" to restore every
        // row, and typing before the adapter exists has no effect.
        etSearchMember.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // this method is called before the text is changed
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // this method is called when the text is changed in edit text
                if (membersAdapter != null) {
                    if(s.isNotEmpty()) {
                        membersAdapter?.filter?.filter(s.toString())
                    } else {
                        membersAdapter?.filter?.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                // this method is called after text is changed in edit text
            }

        })

        // The request comes last because its callback uses recyclerViewMember, which has to be
        // assigned first.
        getMembers()
    }

    //Create Vendor Selection Dialog
    private fun createVendorDialog() {
        // Same setup as the member dialog, with the vendors header and list.
        vendorDialog = Dialog(requireActivity())
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        vendorDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        vendorDialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        ivBack = vendorDialog.findViewById(R.id.ivBack)
        tvHeader = vendorDialog.findViewById(R.id.tvHeader)
        etSearchVendor = vendorDialog.findViewById(R.id.etSearch)

        tvHeader.text = getString(R.string.vendors)

        recyclerViewVendor = vendorDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            vendorDialog.dismiss()
        }

        etSearchVendor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // this method is called before the text is changed
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // this method is called when the text is changed in edit text
                if (vendorsAdapter != null) {
                    if(s.isNotEmpty()) {
                        vendorsAdapter?.filter?.filter(s.toString())
                    } else {
                        vendorsAdapter?.filter?.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                // this method is called after text is changed in edit text
            }

        })

        // Called after recyclerViewVendor is assigned, which its callback needs.
        getVendors()
    }

    //Create Project Selection Dialog
    private fun createProjectDialog() {
        // Same setup as the member dialog, with the projects header and list.
        projectDialog = Dialog(requireActivity())
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)
        ivBack = projectDialog.findViewById(R.id.ivBack)
        tvHeader = projectDialog.findViewById(R.id.tvHeader)
        etSearchProject = projectDialog.findViewById(R.id.etSearch)

        tvHeader.text = getString(R.string.projects)

        recyclerViewProject = projectDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            projectDialog.dismiss()
        }

        etSearchProject.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // this method is called before the text is changed
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // this method is called when the text is changed in edit text
                if (projectsAdapter != null) {
                    if(s.isNotEmpty()) {
                        projectsAdapter?.filter?.filter(s.toString())
                    } else {
                        projectsAdapter?.filter?.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                // this method is called after text is changed in edit text
            }

        })

        // Called after recyclerViewProject is assigned, which its callback needs.
        getProjects()
    }

    //Create Category Selection Dialog
    private fun createCategoriesDialog() {
        // Same setup as the member dialog, with the categories header and list.
        categoryDialog = Dialog(requireActivity())
        categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        categoryDialog.setContentView(R.layout.dialog_layout)
        categoryDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        categoryDialog.window!!.setLayout(MATCH_PARENT, MATCH_PARENT)

        ivBack = categoryDialog.findViewById(R.id.ivBack)
        tvHeader = categoryDialog.findViewById(R.id.tvHeader)
        etSearchCategory = categoryDialog.findViewById(R.id.etSearch)

        tvHeader.text = getString(R.string.categories)

        recyclerViewCategories = categoryDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            categoryDialog.dismiss()
        }

        etSearchCategory.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // this method is called before the text is changed
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // this method is called when the text is changed in edit text
                if (categoriesAdapter != null) {
                    if(s.isNotEmpty()) {
                        categoriesAdapter?.filter?.filter(s.toString())
                    } else {
                        categoriesAdapter?.filter?.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable) {
                // this method is called after text is changed in edit text
            }

        })

        // Called after recyclerViewCategories is assigned, which its callback needs.
        getCategories()
    }

    @SuppressLint("SetTextI18n")
    private fun loadData() {
        val hasNetworkConnection = Utils().verifyAvailableNetwork(requireActivity())
        if(hasNetworkConnection) {
            // Set before the request is sent, so it stays true even if the request then fails.
            apiDataReceived = true
            increaseCount = true
            loadMore = true

            progressDialog.show()
            // Summary parts are added only for non-zero ids, in the order project, member,
            // category, vendor; e.g. project 5 named Site A and category 3 named Fuel with other
            // ids 0 give "For Site A, Fuel, From 2019-01-01 To 2024-5-1".
            var filterBy = ""

            pageNo = 1

            if (projectId != 0) {
                filterBy = "For $projectName, "
            }

            if (memberId != 0) {
                filterBy = "$filterBy$memberName, "
            }

            if (categoryId != 0) {
                filterBy = "$filterBy$categoryName, "
            }

            if (vendorId != 0) {
                filterBy = "$filterBy$vendorName, "
            }

            filterBy = "${filterBy}From $strStartDate To $strEndDate"
            requireView().findViewById<TextView>(R.id.tvFilterBy).text = filterBy

            // Twenty rows per page, with every filter id sent even when it is 0 and the account id
            // taken from MainActivity.
            url = "Expenses/GetExpensesByCategory?loginUserId=${sharedPreferences.getString("USER_ID", "null")}&fromDate=$strStartDate&toDate=$strEndDate&accountId=${MainActivity.mainAccountId}&projectId=$projectId&record=0&userId=$memberId&vendorId=$vendorId&categoryId=$categoryId&pageSize=20&pageNo=$pageNo"

            getExpensesByCategory()
        } else {
            progressDialog.dismiss()
            Toast.makeText(
                requireActivity(),
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Loads the first page and replaces whatever list was showing; the old list is dropped before
     * the request so a failed response leaves no stale data behind for appends.
     */
    private fun getExpensesByCategory() {
        categoryExpenseList = null
        apiController.get(url, requireActivity()) { response ->
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewTransactions) != null) {
                if (response != null) {
                    // getBoolean throws JSONException if the response has no IsSuccess key.
                    if (response.getBoolean("IsSuccess")) {
                        categoryExpenseList =
                            Gson().fromJson(response.toString(), CategoryExpenseList::class.java)

                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTransactions).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        val layoutManager = LinearLayoutManager(requireActivity())
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTransactions).layoutManager = layoutManager
                        // A new adapter and layout manager replace the previous ones on every
                        // fresh load, so earlier pages are not kept.
                        categoryExpenseAdapter = CategoryExpenseAdapter(requireActivity(), categoryExpenseList!!)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTransactions).adapter = categoryExpenseAdapter

                        // Request the next page once the list is scrolled to its end
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTransactions).addOnScrollListener(
                            ExpensesByCategoryScrollListener(Ref.IntRef(), layoutManager, Ref.IntRef(), Ref.IntRef(), this@CategoryReportFragment))
                    } else {
                        // On a reported failure the list is hidden and the no-data text is shown;
                        // a null response leaves both views as they were.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTransactions).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    /**
     * Fetches another page with the current url and appends it; this needs a successful first
     * load, since categoryExpenseList and categoryExpenseAdapter are used with !!.
     */
    fun loadMoreExpensesByCategory() {
        progressDialog.show()
        loadMoreCategoryExpenseList = null
        apiController.get(url, requireActivity()) { response ->
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewTransactions) != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        loadMoreCategoryExpenseList =
                            Gson().fromJson(response.toString(), CategoryExpenseList::class.java)

                        // Items are copied one by one into the adapter's list, so the rows already
                        // shown keep their positions and the new ones follow.
                        for (i in 0 until loadMoreCategoryExpenseList!!.categoryExpenseDataList.size) {
                            categoryExpenseList!!.categoryExpenseDataList.add(loadMoreCategoryExpenseList!!.categoryExpenseDataList[i])
                        }
                        categoryExpenseAdapter!!.notifyDataSetChanged()

                        // Re-arms paging after a page arrives; e.g. two successful extra pages of
                        // 20 rows leave 60 rows and both flags true.
                        loadMore = true
                        increaseCount = true
                    } else {
                        // A failed or empty response turns paging off until loadData resets it; if
                        // the view was gone, the flags are left unchanged.
                        loadMore = false
                        increaseCount = false
                    }
                } else {
                    loadMore = false
                    increaseCount = false
                }
            }
            progressDialog.dismiss()
        }
    }

    /**
     * Rebuilds the member rows from scratch, putting the All row first before the request so it is
     * present whatever the response.
     */
    private fun getMembers() {
        progressDialog.show()
        val url = "ProjectMembers/GetMembersByAccountId/?accountId=${MainActivity.mainAccountId}"

        membersArrayList.clear()
        membersArrayList.add(CategoriesAllDataModel(0, 0,"All Members"))

        apiController.get(url, requireActivity()) { response ->
            if (activity != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val membersList = Gson().fromJson(response.toString(), MemberList::class.java)
                        // distinctBy keeps the first member for each mobile number, so two entries
                        // sharing a number produce one row.
                        val filteredList = membersList!!.membersDataList.distinctBy { it.mobileNo }
                        for (i in filteredList.indices) {
                            // The first argument counts rows from 1 after the All row's 0;
                            // toUserId and the profile data are required here and throw if null.
                            membersArrayList.add(
                                CategoriesAllDataModel(
                                    i + 1,
                                    filteredList[i].toUserId!!,
                                    filteredList[i].profileDataList!!.name,
                                    null, null,
                                    null,null,
                                    false, false, false,
                                    filteredList[i].profileDataList!!.defaultPictureUrl,
                                    0,0, 0, 0,null, null,null, null,null,null
                                )
                            )
                        }

                        // The adapter is created only on success, so a failed request leaves the
                        // dialog list empty and membersAdapter null.
                        recyclerViewMember.layoutManager = LinearLayoutManager(requireActivity())
                        membersAdapter = ListItemsAdapter(requireActivity(), membersArrayList, "Member")
                        recyclerViewMember.adapter = membersAdapter

                        // Selection handling is delegated to a handler that receives this
                        // fragment.
                        membersAdapter!!.setOnItemClick(MemberPickHandler(this@CategoryReportFragment))
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    private fun getVendors() {
        progressDialog.show()
        // Vendors are requested for the main account and the logged-in user.
        val url = "Vendors/getVendors/?accountId=${MainActivity.mainAccountId}&loginUserId=${sharedPreferences.getString("USER_ID", "null")}"

        vendorsArrayList.clear()
        vendorsArrayList.add(CategoriesAllDataModel(0, 0,"All Vendors"))

        apiController.get(url, requireActivity()) { response ->
            if (activity != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val vendorsList = Gson().fromJson(response.toString(), VendorList::class.java)!!

                        // Sorting runs before nameless vendors are removed; sortBy places null
                        // names first and removeAll then drops them.
                        if (vendorsList.vendorDataArrayList.size > 1) {
                            vendorsList.vendorDataArrayList.sortBy { it.vendorName }
                        }

                        vendorsList.vendorDataArrayList.removeAll { it.vendorName == null }

                        if (vendorsList.vendorDataArrayList.size > 0) {
                            // Row numbers are taken after sorting and removal, so they run 1, 2, 3
                            // without gaps in name order.
                            for (i in vendorsList.vendorDataArrayList.indices) {
                                vendorsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        vendorsList.vendorDataArrayList[i].vendorId!!.toInt(),
                                        vendorsList.vendorDataArrayList[i].vendorName,
                                        null, null,
                                        null,null,
                                        false, false, false,
                                        vendorsList.vendorDataArrayList[i].defaultPictureUrl,
                                        0,0, 0, 0, null,null,null, null,null,null
                                    )
                                )
                            }
                        }

                        recyclerViewVendor.layoutManager = LinearLayoutManager(requireActivity())
                        vendorsAdapter = ListItemsAdapter(requireActivity(), vendorsArrayList, "Vendor")
                        recyclerViewVendor.adapter = vendorsAdapter

                        // Selection handling is delegated to a handler that receives this
                        // fragment.
                        vendorsAdapter!!.setOnItemClick(VendorPickHandler(this@CategoryReportFragment))
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    private fun getProjects() {
        progressDialog.show()
        val url = "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${sharedPreferences.getString("USER_ID", "null")}&pageSize=0&pageNo=1"

        projectsArrayList.clear()
        projectsArrayList.add(CategoriesAllDataModel(0, 0,"All Projects"))

        apiController.get(url, requireActivity()) { response ->
            if (activity != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val projectsList = Gson().fromJson(response.toString(), ProjectList::class.java)
                        // Projects without a name are skipped but still use up their index, so if
                        // the second entry has no name the rows are numbered 1, 3.
                        for (i in 0 until projectsList.projectDataList.count()) {
                            if (projectsList.projectDataList[i].name != null) {
                                projectsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        projectsList.projectDataList[i].projectId!!.toInt(),
                                        projectsList.projectDataList[i].name,
                                        null, null,
                                        null, null,
                                        false, false, false,
                                        projectsList.projectDataList[i].logoUrl,
                                        0,0, 0, 0, null, null,null,null, null, null,
                                    )
                                )

                                // When a listed project matches projectId, its server name fills
                                // the project field and replaces projectName, so a project passed
                                // in the arguments shows by name.
                                if (projectsList.projectDataList[i].projectId!!.toInt() == projectId) {
                                    root?.findViewById<TextInputEditText>(R.id.etProject)?.text =
                                        Editable.Factory.getInstance()
                                            .newEditable(projectsList.projectDataList[i].name)
                                    projectName = projectsList.projectDataList[i].name
                                }
                            }
                        }

                        recyclerViewProject.layoutManager = LinearLayoutManager(requireActivity())
                        projectsAdapter = ListItemsAdapter(requireActivity(), projectsArrayList, "Project")
                        recyclerViewProject.adapter = projectsAdapter

                        // Selection handling is delegated to a handler that receives this
                        // fragment.
                        projectsAdapter!!.setOnItemClick(ProjectPickHandler(this@CategoryReportFragment))
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun getCategories() {
        progressDialog.show()
        // Unlike the other lookups, a missing USER_ID is sent as "0" here.
        val url = "Categories/GetCategories/?loginUserId=${sharedPreferences.getString("USER_ID", "0")}&accountId=${MainActivity.mainAccountId}"

        categoriesArrayList.clear()
        categoriesArrayList.add(CategoriesAllDataModel(0,0, "All Categories"))

        apiController.get(url, requireActivity()) { response ->
            if (activity != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        // Categories are read straight from the Data array; getString throws if a
                        // key is absent, and toInt throws if CategoryId is not numeric.
                        val data = response.getJSONArray("Data")
                        for (i in 0 until data.length()) {
                            val categories = data.getJSONObject(i)
                            // The five-argument constructor also passes each category's color code
                            // and icon for the adapter.
                            categoriesArrayList.add(
                                CategoriesAllDataModel(
                                    i + 1,
                                    categories.getString("CategoryId").toInt(),
                                    categories.getString("CategoryName"),
                                    categories.getString("ColorCode"),
                                    categories.getString("Icon")
                                )
                            )
                        }

                        recyclerViewCategories.layoutManager = LinearLayoutManager(requireActivity())
                        categoriesAdapter = ListItemsAdapter(requireActivity(), categoriesArrayList, "Categories")
                        recyclerViewCategories.adapter = categoriesAdapter

                        // Selection handling is delegated to a handler that receives this
                        // fragment.
                        categoriesAdapter!!.setOnItemClick(CategoryPickHandler(this@CategoryReportFragment))
                    }
                }
            }
            // Dismissed on every outcome, including when the activity is gone.
            progressDialog.dismiss()
        }
    }
}
