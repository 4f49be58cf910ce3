/*
 * Shows a list of expenses for one item, narrowed by project, member, vendor and a date range,
 * with a filter panel and three searchable picker dialogs. On first view creation it takes the
 * project and item from the arguments, fills in a default date range, builds the three pickers and
 * loads the report. Each picker fetches its own list. Tapping an entry stores that entry's name
 * and id in the public fields. loadData turns those fields and the two date strings into a query
 * URL, and getItemReport fetches the report and binds it to the report RecyclerView. Each request
 * shows the shared progress dialog first and dismisses it in its callback, whatever the outcome.
 */
package com.solvotor.extam.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.ItemReportAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseList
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
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Implementing View.OnClickListener lets one onClick serve the member, vendor and project fields,
 * the Apply button and the area below the filter panel.
 */
class ItemReportFragment : Fragment(), View.OnClickListener {
    private val TAG = ItemReportFragment::class.java.simpleName
    /**
     * One dialog shared by the report request and the three list requests. Dismissing a dialog
     * hides it, so while several requests are in flight, the first callback to return hides it for
     * all of them.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Relative request path built by loadData and read with !! in getItemReport, so loadData must
     * run before getItemReport.
     */
    private var url: String? = null
    /**
     * Kept across view re-creation so onCreateView hands back the same inflated view, along with
     * whatever the user already typed or picked in it.
     */
    private var root: View? = null
    private var itemsReportAdapter: ItemReportAdapter? = null
    private var membersAdapter: ListItemsAdapter? = null
    private var vendorsAdapter: ListItemsAdapter? = null
    private var projectsAdapter: ListItemsAdapter? = null
    /**
     * Free text taken from the arguments, shown in the action bar title and sent URI-encoded as
     * the itemName query parameter.
     */
    private var itemName: String? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Sent as fromDate and toDate. They are zero-padded year-month-day strings, while the text
     * fields show the month and day unpadded.
     */
    private var strStartDate: String? = null
    private var strEndDate: String? = null

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    /**
     * Each picker list starts with an "All …" entry whose id is 0. loadData leaves a 0 id out of
     * the filter label and sends it unchanged in the query.
     */
    private val membersArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    private val vendorsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    private val projectsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()

    /**
     * Start date last chosen in the start picker. uMonth is zero-based, as Calendar and DatePicker
     * use it, so it is one less than the month in strStartDate.
     */
    private var uYear: Int = 0
    private var uMonth: Int = 0
    private var uDay: Int = 0

    /**
     * Written by the picker item clicks and read by loadData. An id of 0 stands for the "All"
     * entry. projectId is first seeded from the arguments.
     */
    var memberName: String? = null
    var memberId: Int = 0
    var vendorName: String? = null
    var vendorId: Int = 0
    var projectName: String? = null
    var projectId: Int = 0

    /**
     * Assigned only by the create…Dialog methods. onClick treats a null search field as the sign
     * that the matching dialog has not been built yet.
     */
    lateinit var memberDialog: Dialog
    lateinit var vendorDialog: Dialog
    lateinit var projectDialog: Dialog

    /**
     * Shared by all three dialogs and overwritten each time one is built. Each create method wires
     * its back icon right after assigning it, so every listener belongs to its own dialog.
     */
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    private var etSearchMember: EditText? = null
    private var etSearchVendor: EditText? = null
    private var etSearchProject: EditText? = null
    private var recyclerViewMember: RecyclerView? = null
    private var recyclerViewVendor: RecyclerView? = null
    private var recyclerViewProject: RecyclerView? = null
    private var itemReportList: ExpenseList? = null

    /**
     * Set true by loadData and reset to false only by Apply, just before loadData sets it again.
     * While it is true, onViewCreated skips the default dates, dialog creation and reload when the
     * view comes back.
     */
    private var apiDataReceived = false

    /**
     * Inflates the layout only once. Any later call returns the cached root.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true) // To show option menu in Fragment
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_item_report, container, false)
        }
        return root
    }

    /**
     * Reads the arguments, sets up the action bar and bottom bar, then wires the date pickers,
     * picker fields and filter controls. arguments must be non-null, or the !! calls throw.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments!!.getInt("projectId")
        // The project from the arguments becomes the starting project filter, so the first report
        // is limited to it until another project is picked.
        projectId = arguments!!.getInt("projectId")
        arguments!!.getInt("projectName")
        projectName = arguments!!.getString("projectName")
        arguments!!.getInt("itemName")
        itemName = arguments!!.getString("itemName")

        (requireActivity() as MainActivity).supportActionBar!!.show()
        // bottomNavView is a static field on MainActivity and must already exist here, or !!
        // throws.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE //  Show Bottom Navigation Bar

        (requireActivity() as MainActivity).supportActionBar?.title = "'$itemName' Report"

        // Holds USER_ID, which every request sends as loginUserId.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity()) // Progressbar

        // First pass only. The default range runs from a fixed start date to today. With network,
        // each dialog is built (each one starts its own list request) and then the report is
        // requested. Without network, only the dates are filled in, and onClick builds a dialog
        // later when its field is tapped.
        if (!apiDataReceived) { // Load default data first time
            // Uses the device's default locale, so today's date comes out as the same yyyy-MM-dd
            // shape the query expects.
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
            strEndDate = simpleDateFormat.format(Date())
            strStartDate = "2019-01-01"
            requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                .setText(Editable.Factory.getInstance().newEditable(strStartDate))
            requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                .setText(Editable.Factory.getInstance().newEditable(strEndDate))
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                createMemberDialog()
                createVendorDialog()
                createProjectDialog()
                loadData()
            } else
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }

        // strStartDate is always set by this point, because the first pass assigns it before
        // checking the network. Splitting on "-" gives year, month and day. The month has 1
        // subtracted because DatePicker months are zero-based, so a stored month of 01 becomes
        // uMonth 0.
        val strDate: List<String> = strStartDate?.split("-")!!
        uYear = strDate[0].toInt()       //  uYear
        uMonth = strDate[1].toInt() - 1  //  uMonth
        uDay = strDate[2].toInt()        //  uDay

        // Start Date Picker
        requireView().findViewById<TextInputEditText>(R.id.etStartDate).setOnClickListener {
            // The dialog is built at today's date, and updateDate then moves it to the last chosen
            // start. Only the start picker remembers its previous choice this way.
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val day = calendar.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { _, y, m, d ->
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                        .setText(Editable.Factory.getInstance().newEditable("$y-${m + 1}-$d"))
                    // Padded for the query, while the field text just above is not. For example, m
                    // = 0 and d = 5 give "-1-5" in the field and "-01-05" here.
                    strStartDate = "%d-%02d-%02d".format(y, m + 1, d)
                    uYear = y
                    uMonth = m
                    uDay = d
                }, year, month, day
            )
            // Future days cannot be picked.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // End Date Picker
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).setOnClickListener {
            // Always opens at today's date, since no earlier end choice is kept in separate
            // fields.
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                { _, y, m, d ->
                    requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                        .setText(Editable.Factory.getInstance().newEditable("$y-${m + 1}-$d"))
                    // Stored in the same zero-padded form as the start date. The m + 1 turns the
                    // zero-based month back into a calendar month.
                    strEndDate = "%d-%02d-%02d".format(y, m + 1, d)
                }, year, month, day
            )
            // As with the start picker, future days are blocked.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        // These four views are routed to onClick, which tells them apart by id.
        requireView().findViewById<TextInputEditText>(R.id.etMember).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etVendor).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)

//        Hide Filter layout
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)
    }

    /**
     * Takes focus on the cached root so it receives key events. Back is handled only on key
     * release and is always consumed. It first closes an open filter panel, and only when the
     * panel is already hidden does it pass back to the activity. Every other key returns false so
     * normal handling goes on.
     */
    override fun onResume() {
        super.onResume()
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        root!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                val layoutFilter = requireView().findViewById<ConstraintLayout>(R.id.layoutFilter)
                if (layoutFilter.visibility == View.VISIBLE)
                    layoutFilter.visibility = View.GONE
                else
                    requireActivity().onBackPressed()
                true
            } else
                false
        }
    }

    /**
     * Called only because onCreateView turned on setHasOptionsMenu(true). It adds the filter
     * action to the action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.filter_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The filter action toggles the panel between VISIBLE and GONE. Any other item goes to the
        // default handling.
        return if (item.itemId == R.id.action_filter) {
            val layoutFilter = requireView().findViewById<ConstraintLayout>(R.id.layoutFilter)
            if (layoutFilter.visibility == View.VISIBLE)
                layoutFilter.visibility = View.GONE
            else
                layoutFilter.visibility = View.VISIBLE
            true
        } else
        //for other action bar items
            super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View?) {
        // v is assumed non-null. Clicks from views that no branch matches do nothing.
        when (v!!.id) {
            R.id.etMember -> {
                // Builds the dialog on demand if the first pass skipped it. Clearing the search
                // text and resetting the filter to "" makes the full list show each time the
                // dialog opens. The adapter stays null until its list has loaded, hence the safe
                // call.
                if (etSearchMember == null) createMemberDialog()
                etSearchMember!!.text.clear()
                membersAdapter?.getFilter()?.filter("")
                memberDialog.show()
            }
            R.id.etVendor -> {
                if (etSearchVendor == null) createVendorDialog()
                etSearchVendor!!.text.clear()
                vendorsAdapter?.getFilter()?.filter("")
                vendorDialog.show()
            }
            R.id.etProject -> {
                if (etSearchProject == null) createProjectDialog()
                etSearchProject!!.text.clear()
                projectsAdapter?.getFilter()?.filter("")
                projectDialog.show()
            }
            // The chosen ids and dates already sit in the fields, so Apply only needs to hide the
            // panel and reload. apiDataReceived is cleared here and set again inside loadData.
            R.id.btnApplyNow -> {   // Apply Filter
                if (Utils().verifyAvailableNetwork(requireActivity())) {
                    apiDataReceived = false
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE   // Hide Filter layout
                    loadData()
                } else
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
            // Closes the panel only when it is open. When it is already hidden, the tap is
            // ignored.
            R.id.bottomView -> // Hide Filter Layout
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE)
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.GONE
        }
    }

    /**
     * Builds a full-screen, untitled dialog from the shared dialog_layout. It sets the header
     * text, wires the back icon to close it, links the search box to the adapter filter, and
     * finally starts the member request. The order matters: getMembers runs last so
     * recyclerViewMember is set before its callback checks it.
     */
    private fun createMemberDialog() {
        memberDialog = Dialog(requireActivity())
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        memberDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ivBack = memberDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = memberDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchMember = memberDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = this.getString(R.string.members)

        recyclerViewMember = memberDialog.findViewById<View>(R.id.recyclerView) as RecyclerView   // list for Members
        ivBack!!.setOnClickListener { memberDialog.dismiss() }
        etSearchMember!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Keystrokes before the list arrives are ignored, because the adapter is still null.
            // Both branches end up filtering by the current text, since empty text is passed as
            // "".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (membersAdapter != null) {
                    if (s!!.isNotEmpty())
                        membersAdapter!!.getFilter().filter(s.toString())
                    else
                        membersAdapter!!.getFilter().filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        // The request's callback fills recyclerViewMember, which was assigned a few lines above.
        getMembers()
    }

    /**
     * Same construction as the member dialog, with the vendor header, the vendor search field and
     * the vendor request.
     */
    private fun createVendorDialog() {
        vendorDialog = Dialog(requireActivity())
        vendorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        vendorDialog.setContentView(R.layout.dialog_layout)
        vendorDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        vendorDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ivBack = vendorDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = vendorDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchVendor = vendorDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = this.getString(R.string.vendors)

        recyclerViewVendor = vendorDialog.findViewById<View>(R.id.recyclerView) as RecyclerView   // list for Vendor
        ivBack!!.setOnClickListener { vendorDialog.dismiss() }
        etSearchVendor!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (vendorsAdapter != null) {
                    if (s!!.isNotEmpty())
                        vendorsAdapter!!.getFilter().filter(s.toString())
                    else
                        vendorsAdapter!!.getFilter().filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        getVendors()
    }

    /**
     * Same construction again, for projects, ending with the project request.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(requireActivity())
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        projectDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = this.getString(R.string.projects)

        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView   // list for Project
        ivBack!!.setOnClickListener { projectDialog.dismiss() }
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty())
                        projectsAdapter!!.getFilter().filter(s.toString())
                    else
                        projectsAdapter!!.getFilter().filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        getProjects()
    }

    /**
     * Checks the network again, since Apply and the first pass can reach it at different times. It
     * then writes the filter label, builds the report URL from the current fields and starts the
     * report request.
     */
    private fun loadData() {
        if (Utils().verifyAvailableNetwork(requireActivity())) {

            // Set before the request goes out, so a view re-created while the request is pending
            // does not start a second load.
            apiDataReceived = true
            progressDialog.show()

            // For example, with projectId 7 named P, memberId 0 and vendorId 3 named V, the label
            // reads "For P, V From <start> To <end>".
            var filterBy = ""

            if (projectId != 0)
                filterBy = "For $projectName"
            if (memberId != 0)
                filterBy += ", $memberName"
            if (vendorId != 0)
                filterBy += ", $vendorName"
            filterBy += " From $strStartDate To $strEndDate"
            requireView().findViewById<TextView>(R.id.tvFilterBy).text = filterBy

            // Ids of 0 are sent unchanged. itemName is URI-encoded because it is free text, so a
            // space, for instance, becomes %20.
            url = StringBuilder()
                .append("Expenses/GetExpensesByItem?")
                .append("loginUserId=").append(sharedPreferences.getString("USER_ID", "null"))
                .append("&fromDate=").append(strStartDate)
                .append("&toDate=").append(strEndDate)
                .append("&accountId=").append(MainActivity.mainAccountId)
                .append("&projectId=").append(projectId)
                .append("&record=").append(0)
                .append("&userId=").append(memberId)
                .append("&vendorId=").append(vendorId)
                .append("&itemName=").append(Uri.encode(itemName))
                .toString()

                // Logs the complete query, including the user id, at error level.
                Log.e(TAG, "loadData: $url")
            getItemReport()

        } else {
            progressDialog.dismiss()
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears the previous result, then sends a GET request for the report.
     */
    private fun getItemReport() {
        itemReportList = null
        apiController.get(url!!, requireActivity()) {
            // The response can arrive after the fragment's view is gone. This check stops the
            // callback from touching views that no longer exist, while the progress dialog is
            // still dismissed.
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewItemsReport) != null) {
                if (it != null) {
                    if (it.getBoolean("IsSuccess")) {
                        // The whole JSON response is parsed into ExpenseList, and a fresh adapter
                        // is attached on every successful load.
                        itemReportList = Gson().fromJson(it.toString(), ExpenseList::class.java)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsReport).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsReport)
                            .layoutManager = LinearLayoutManager(requireActivity())
                        itemsReportAdapter = ItemReportAdapter(requireActivity(), itemReportList!!)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsReport).adapter =
                            itemsReportAdapter
                    } else {
                        // An unsuccessful response and a null response both hide the list and show
                        // the no-data text.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsReport).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewItemsReport).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                }
            }
            progressDialog.dismiss()
        }
    }

    // Get Members List
    private fun getMembers() {
        // Rebuilds the list from scratch, starting with "All Members" at position 0 with id 0. The
        // list is filled only if the response is non-null and successful. Otherwise no adapter is
        // attached, so the dialog list stays empty and membersAdapter stays null.
        progressDialog.show()
        val url = "ProjectMembers/GetMembersByAccountId/?accountId=${MainActivity.mainAccountId}"
        membersArrayList.clear()
        membersArrayList.add(CategoriesAllDataModel(0, 0, "All Members"))
        apiController.get(url, requireActivity()) {
            if (recyclerViewMember != null) {
                if (it != null) {
                    if (it.getBoolean("IsSuccess")) {
                        val memberList = Gson().fromJson(it.toString(), MemberList::class.java)
                        // Members are deduplicated by mobileNo. Each field lookup repeats the same
                        // distinctBy over the same list, so index points at the same member every
                        // time. For example, three members where two share a number become entries
                        // at positions 1 and 2. toUserId and profileDataList are assumed non-null,
                        // or !! throws.
                        memberList.membersDataList.distinctBy { it.mobileNo }.forEachIndexed { index, _ ->
                            membersArrayList.add(
                                CategoriesAllDataModel(
                                    index + 1,
                                    memberList.membersDataList.distinctBy { it.mobileNo } [index].toUserId!!,
                                    memberList.membersDataList.distinctBy { it.mobileNo } [index].profileDataList!!.name,
                                    null,
                                    null,
                                    null,
                                    null,
                                    false,
                                    false,
                                    false,
                                    memberList.membersDataList.distinctBy { it.mobileNo } [index].profileDataList!!.defaultPictureUrl
                                )
                            )
                        }
                        // The adapter is created only after the list is complete, so the search
                        // filter works over the full set.
                        recyclerViewMember!!.layoutManager = LinearLayoutManager(requireActivity())
                        membersAdapter = ListItemsAdapter(requireActivity(), membersArrayList, "Member")
                        recyclerViewMember!!.adapter = membersAdapter

                        // A tap copies the entry's name into the member field, stores its name and
                        // id for loadData, and closes the dialog. Picking "All Members" sets
                        // memberId back to 0.
                        membersAdapter!!.setOnItemClick {
                            requireView().findViewById<TextInputEditText>(R.id.etMember)
                                .setText(Editable.Factory.getInstance().newEditable(it.name))
                            memberName = it.name
                            memberId = it.id
                            memberDialog.dismiss()
                        }
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    // Get Vendors List
    private fun getVendors() {
        // Same flow as getMembers: the list is reset with "All Vendors" at id 0, and the entries
        // are added only on a successful response.
        progressDialog.show()
        val url = StringBuilder()
            .append("Vendors/getVendors/?").append("accountId=").append(MainActivity.mainAccountId)
            .append("&loginUserId=").append(sharedPreferences.getString("USER_ID", "null"))
            .toString()

        vendorsArrayList.clear()
        vendorsArrayList.add(CategoriesAllDataModel(0, 0, "All Vendors"))

        apiController.get(url, requireActivity()) {

            if (recyclerViewVendor != null) {
                if (it != null) {
                    if (it.getBoolean("IsSuccess")) {
                        val vendorList = Gson().fromJson(it.toString(), VendorList::class.java)

                        // Sorting by vendorName happens before the VendorNameFilter removal, and
                        // positions are numbered from 1 after both steps.
                        vendorList.vendorDataArrayList.sortBy { it.vendorName }
                        vendorList.vendorDataArrayList.removeAll(VendorNameFilter)
                        if (vendorList.vendorDataArrayList.size > 0) {
                            for (i in 0 until vendorList.vendorDataArrayList.size) {
                                vendorsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        Integer.parseInt(vendorList.vendorDataArrayList[i].vendorId!!),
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
                            }
                        }
                        recyclerViewVendor!!.layoutManager = LinearLayoutManager(requireActivity())
                        vendorsAdapter = ListItemsAdapter(requireActivity(), vendorsArrayList, "Vendor")
                        recyclerViewVendor!!.adapter = vendorsAdapter

                        // Works like the member click: it sets the vendor field text, vendorName
                        // and vendorId, where the "All Vendors" entry gives an id of 0.
                        vendorsAdapter!!.setOnItemClick {
                            requireView().findViewById<TextInputEditText>(R.id.etVendor)
                                .setText(Editable.Factory.getInstance().newEditable(it.name))
                            vendorName = it.name
                            vendorId = it.id
                            vendorDialog.dismiss()
                        }
                    }
                }
            }
            progressDialog.dismiss()
        }
    }

    // Get Projects List
    private fun getProjects() {
        // Requests projects with pageSize 0 and pageNo 1. The list is reset with "All Projects" at
        // id 0, and entries are added only when the response is non-null and successful.
        progressDialog.show()
        val url = StringBuilder()
            .append("projects/GetProjects/?").append("accountId=").append(MainActivity.mainAccountId)
            .append("&loginUserId=").append(sharedPreferences.getString("USER_ID", "null"))
            .append("&pageSize=").append(0)
            .append("&pageNo=").append(1)
            .toString()
        projectsArrayList.clear()
        projectsArrayList.add(CategoriesAllDataModel(0, 0, "All Projects"))
        apiController.get(url, requireActivity()) {
            if (recyclerViewProject != null) {
                if (it != null && it.getBoolean("IsSuccess")) {
                    val projectList = Gson().fromJson(it.toString(), ProjectList::class.java)
                    for (i in 0 until projectList.projectDataList.size) {
                        // Projects with a null name are skipped, but position i + 1 still follows
                        // the server index, so gaps can appear. For example, names [A, null, C]
                        // become positions 1 and 3. projectId is parsed from a string, as vendorId
                        // is.
                        if (projectList.projectDataList[i].name != null) {
                            projectsArrayList.add(
                                CategoriesAllDataModel(
                                    i + 1,
                                    Integer.parseInt(projectList.projectDataList[i].projectId!!),
                                    projectList.projectDataList[i].name,
                                    null,
                                    null,
                                    null,
                                    null,
                                    false,
                                    false,
                                    false,
                                    projectList.projectDataList[i].logoUrl
                                )
                            )
                        }
                    }
                    recyclerViewProject!!.layoutManager = LinearLayoutManager(requireActivity())
                    projectsAdapter = ListItemsAdapter(requireActivity(), projectsArrayList, "Project")
                    recyclerViewProject!!.adapter = projectsAdapter
                    // Picking a project replaces the project that came from the arguments. Picking
                    // "All Projects" sets projectId to 0, which drops the "For …" part from the
                    // next label.
                    projectsAdapter!!.setOnItemClick {
                        requireView().findViewById<TextInputEditText>(R.id.etProject)
                            .setText(Editable.Factory.getInstance().newEditable(it.name))
                        projectName = it.name
                        projectId = it.id
                        projectDialog.dismiss()
                    }
                }
            }
            // Runs whatever the response, so the dialog shown at the start of this request is
            // always dismissed here.
            progressDialog.dismiss()
        }
    }
}
