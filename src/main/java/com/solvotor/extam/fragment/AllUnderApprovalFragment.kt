/*
 * Shows an account's transactions that are under approval, filtered by project, member, action
 * type and date range. onViewCreated reads the starting project and member ids from the arguments
 * and sets up the date fields. onResume then builds three picker dialogs and calls loadData.
 * Project and member lists come from the server, while the type list is fixed. loadData turns the
 * shared filter fields into a query path and a summary label, then getUnderApprovals fills a
 * staggered grid from the response. Picking an item in a dialog only updates the fields and the
 * text box, and the Apply button runs loadData again.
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
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.PendingExpenseAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Implements View.OnClickListener so one onClick handles the project, member and type fields, the
 * Apply button and the bottom view.
 */
class AllUnderApprovalFragment : Fragment(), View.OnClickListener {
    private val TAG = AllUnderApprovalFragment::class.java.simpleName
    /**
     * Cached inflated layout; onCreateView returns the same view when it already exists, so
     * entered field text survives, but onViewCreated still runs again and resets the dates.
     */
    private var root:View? =null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Query path written by loadData and read by getUnderApprovals, so loadData must run first.
     */
    private lateinit var path:String
    /**
     * Start date as text, either "yyyy-MM-dd" from setup or the picker's unpadded "y-M-d".
     */
    private lateinit var strStartDate:String
    private lateinit var strEndDate:String
    /**
     * Last chosen start date. uMonth is zero-based like Calendar, so January is 0.
     */
    private var uYear:Int=0
    private var uDay:Int=0
    private var uMonth:Int=0
    /**
     * Each fragment instance gets its own request service and controller.
     */
    private val service: VolleyRequestService = VolleyRequestService()
    private val apiController: VolleyController = VolleyController(service)
    /**
     * Created only in onResume when the network is available, which is why onClick checks
     * isInitialized before showing it.
     */
    lateinit var projectDialog: Dialog
    private var recyclerViewProject: RecyclerView? = null
    lateinit var memberDialog: Dialog
    private var recyclerViewMember: RecyclerView? = null
    private lateinit var typeDialog: Dialog
    private lateinit var recyclerViewType: RecyclerView
    /**
     * Reassigned by each create*Dialog call, so after onResume these refer to the type dialog's
     * views. They are used only while wiring a dialog.
     */
    private lateinit var ivBack: ImageView
    private lateinit var  tvHeader:TextView
    private lateinit var  etSearchProject:EditText
    private lateinit var  etSearchMember:EditText
    private lateinit var typeAdapter: ListItemsAdapter
    private var projectsAdapter: ListItemsAdapter? = null
    private var membersAdapter: ListItemsAdapter? = null
    /**
     * Stays null until a type is picked. It is only shown in the summary when typeId is not 255.
     */
    private var typeName :String? =null
    var projectName:String? =null
    /**
     * 0 means no project filter. It is overwritten from the "projectId" argument when arguments
     * exist.
     */
    var projectId:Int? =0
    var memberName:String? =null
    var memberId:Int? =0
    /**
     * 255 means every action type, matching the "All" row of the type dialog.
     */
    private var typeId:Int? =255
    /**
     * Rebuilt on each getProjects call, with an "All Projects" row always at position 0.
     */
    private var projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private var memberArrayList = ArrayList<CategoriesAllDataModel>()
    /**
     * Fixed type options, refilled by createTypeDialog.
     */
    private val typeArrayList = ArrayList<CategoriesAllDataModel>()


    /**
     * Registers for the options menu so the filter toggle appears in the action bar.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        if(root==null)
        root =  inflater.inflate(R.layout.fragment_all_under_approval, container, false)
        return root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getInt returns 0 for a missing key, so an absent id falls back to the "all"
        // value.
        if(this.arguments!=null)
        projectId = arguments?.getInt("projectId")
        if(this.arguments!=null)
        memberId = arguments?.getInt("memberId")
        (activity as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.title = getString(R.string.under_appoval)
        // Private USER_DATA preferences; USER_ID is read from them when building request paths.
        sharedPreferences = activity!!.getSharedPreferences(
            "USER_DATA",
            Context.MODE_PRIVATE
        )
        // End date defaults to today, formatted with the device's default locale.
        strEndDate = SimpleDateFormat("yyyy-MM-dd")
            .format(Date())
        strStartDate = "2019-01-01"

        requireView().findViewById<TextInputEditText>(R.id.etStartDate).text =
            (Editable.Factory.getInstance().newEditable(strStartDate))
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).text =
            (Editable.Factory.getInstance().newEditable(strEndDate))
        // Splits the start date into the picker fields. For example, "2019-01-01" gives uYear
        // 2019, uMonth 0 and uDay 1, because DatePicker months are zero-based.
        val parts = strStartDate.split("-")

        uYear = parts[0].toInt()
        uMonth = parts[1].toInt() - 1
        uDay = parts[2].toInt()

        // The start picker reopens on the last chosen start date.
        requireView().findViewById<TextInputEditText>(R.id.etStartDate).setOnClickListener {
            val calendar: Calendar = Calendar.getInstance()
            val year: Int = calendar.get(Calendar.YEAR)
            val month: Int = calendar.get(Calendar.MONTH)
            val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
            // Writes the date without zero padding, so 5 March 2024 becomes "2024-3-5". loadData
            // later sends this text unchanged.
            val dateSetListener =
                DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate).text =
                        Editable.Factory.getInstance().newEditable("$mYear-${mMonth+1}-$mDay")
                    // Stores the picked values so the next opening of the start picker begins
                    // there.
                    uYear = mYear
                    uMonth = mMonth
                    uDay = mDay
                }
            // Created with today's date, then updateDate moves it to the stored start date.
            val datePicker = DatePickerDialog(activity!!, dateSetListener, year, month, day)
            // Blocks choosing a date in the future.
            datePicker.datePicker.maxDate = System.currentTimeMillis()
            datePicker.updateDate(uYear,uMonth,uDay)
            datePicker.show()
        }
        // The end picker always opens on today. Its choice is kept only as field text, which
        // loadData reads back.
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).setOnClickListener {
            val calendar: Calendar = Calendar.getInstance()
            val year: Int = calendar.get(Calendar.YEAR)
            val month: Int = calendar.get(Calendar.MONTH)
            val day: Int = calendar.get(Calendar.DAY_OF_MONTH)
            val dateSetListener =
                DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                    requireView().findViewById<TextInputEditText>(R.id.etEndDate).text =
                        Editable.Factory.getInstance().newEditable("$mYear-${mMonth+1}-$mDay")
                }
            val datePicker = DatePickerDialog(activity!!, dateSetListener, year, month, day)
            datePicker.datePicker.maxDate = System.currentTimeMillis()
            datePicker.show()
        }
        // These clicks go to onClick, which tells the views apart by id.
        requireView().findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etMember).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etType).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)
    }

    /**
     * Runs on every resume, so the dialogs are rebuilt and the project and member lists are
     * fetched again each time.
     */
    override fun onResume() {
        super.onResume()
        // When offline, no dialogs are created and no data loads. Only a toast is shown.
        if (Utils().verifyAvailableNetwork(activity!!)) {
            createProjectDialog()
            createMemberDialog()
            createTypeDialog()
            loadData()
        } else {
            Toast.makeText(
                activity!!,
                activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT
            ).show()
        }
        // The root needs focus to receive key events for the back handler below.
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        // Reacts only to ACTION_UP of Back, so each press acts once. An open filter panel is
        // closed first, and only otherwise does normal back navigation happen.
        root!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if(requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility==View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                }else{
                    activity!!.onBackPressed()
                }
                true
            } else false
        }
    }

    /**
     * Adds the filter menu on top of the menu inherited from the parent.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.filter_menu, menu)
    }

    /**
     * The filter action toggles the filter panel's visibility and consumes the event.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item!!.getItemId()) {
            R.id.action_filter -> {
                if(requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility==View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                }else{
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.VISIBLE
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Conditions are tested in order. Dialog clicks are ignored until onResume has created that
     * dialog.
     */
    override fun onClick(v: View) {
        when {
            v.id == R.id.etProject && ::projectDialog.isInitialized -> {
                // Clearing the search field and resetting the filter shows the full list each time
                // the dialog opens.
                etSearchProject.text.clear()
                projectsAdapter?.filter?.filter("")
                projectDialog.show()
            }
            v.id == R.id.etMember && ::memberDialog.isInitialized -> {
                etSearchMember.text.clear()
                membersAdapter?.filter?.filter("")
                memberDialog.show()
            }
            v.id == R.id.etType && ::typeDialog.isInitialized -> { typeDialog.show() }
            // Hides the panel and reloads with the current filter fields. This is the only place a
            // selection reaches the server after first load.
            v.id == R.id.btnApplyNow -> {
                if (Utils().verifyAvailableNetwork(activity!!)) {
                  requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.GONE
                    loadData()
                } else {
                    Toast.makeText(
                        activity!!,
                        activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
            // Tapping the area outside the panel closes it when open.
            v.id == R.id.bottomView -> {
                if(requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility==View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                }
            }
        }
    }
    /**
     * Shows the shimmer while hiding the list and empty text, rebuilds the summary label and path,
     * then starts the request.
     */
    @SuppressLint("SetTextI18n")
    private fun loadData() {
        if (Utils().verifyAvailableNetwork(activity!!)) {
            requireView().findViewById<TextView>(R.id.tvNoUnderApproval).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewUnderApproval).visibility =
                View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutUA).visibility =
                View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutUA).startShimmer()
            // Dates are read from the fields, which is how a new end date chosen in its picker
            // takes effect.
            strStartDate = requireView().findViewById<TextInputEditText>(R.id.etStartDate).text.toString()
            strEndDate = requireView().findViewById<TextInputEditText>(R.id.etEndDate).text.toString()

            // Same summary rule as updateFilter, so keep both in sync. With projectId 5 named
            // "Alpha", memberId 0 and typeId 255, the label becomes "For Alpha, From 2019-01-01 To
            // 2024-3-5".
            var name=""
            if(this.projectId==0)
                name+=""
            else
            name +="For $projectName, "
            if(this.memberId==0)
                name+= ""
            else
            name +="$memberName, "
            if(this.typeId==255)
                name+=""
            else
            name +="$typeName, "
            name+="From "+strStartDate +" To "+strEndDate
            requireView().findViewById<TextView>(R.id.tvFilterBy).text = name

            // Sentinel values 0 and 255 are sent unchanged. A missing USER_ID yields the text
            // "null" in the query.
            path = "Commons/GetUnderApprovalTransactions/?loginUserId="+sharedPreferences.getString("USER_ID","null")+
                    "&fromDate="+strStartDate+"&toDate="+strEndDate+"&pageSize=0&pageNo=1&accountId="+MainActivity.mainAccountId+
                    "&projectId="+this.projectId+"&userId="+this.memberId+"&actionType="+this.typeId
            getUnderApprovals()
        } else {
            Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        }

    }

    /**
     * The callback checks for the view and its list first, so a response arriving after the view
     * is gone changes nothing.
     */
    private fun getUnderApprovals() {
        apiController.get(path,activity!!){
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewUnderApproval)!=null) {
                // A null response skips both branches. Only the shimmer is stopped, leaving both
                // the list and the empty text hidden.
                if (it != null) {
                // A missing or false IsSuccess shows the empty message instead of the list.
                if (it.has("IsSuccess")&&it.getBoolean("IsSuccess")) {
                    val transactionDataList = Gson().fromJson(
                        it.toString(),
                        ExpenseList::class.java
                    )
                    // The grid scrolls horizontally, so spans are rows: 6 when getScreenSize
                    // returns more than 6.5, otherwise 3.
                    val spanCount = if (Utils().getScreenSize(activity!!) > 6.5) {
                        6
                    } else {
                        3
                    }
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewUnderApproval)!!.layoutManager =
                        StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.HORIZONTAL)
                    // A new adapter is built on every load, replacing the previous results.
                    val transactionDetailsAdapter =
                        PendingExpenseAdapter(activity!!, transactionDataList, 0,true,"Details")
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewUnderApproval).adapter =
                        transactionDetailsAdapter
                    if (transactionDataList.expenseDataList.size > 0) {
                        requireView().findViewById<TextView>(R.id.tvNoUnderApproval).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewUnderApproval).visibility =
                            View.VISIBLE
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoUnderApproval).visibility =
                            View.VISIBLE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewUnderApproval).visibility =
                            View.GONE
                    }
                }else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewUnderApproval).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoUnderApproval).visibility =
                        View.VISIBLE
                }
                }
                // Reached for every response while the view exists, so the shimmer always stops.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutUA).stopShimmer()
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayoutUA).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Builds a full-screen, untitled dialog with a transparent background from the shared list
     * layout, wires back and search, then fetches projects.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(this@AllUnderApprovalFragment.activity!!)
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBack = projectDialog.findViewById(R.id.ivBack)
        tvHeader = projectDialog.findViewById(R.id.tvHeader)
        etSearchProject = projectDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            projectDialog.dismiss()
        }

        // Typing filters the adapter. Until getProjects succeeds the adapter is null and typing
        // does nothing.
        etSearchProject.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            @SuppressLint("DefaultLocale")
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                projectsAdapter?.let {
                    if (s.isNotEmpty()) it.filter?.filter(s.toString()) else it.filter?.filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Called last because its callback needs recyclerViewProject to be set already.
        getProjects()
    }

    /**
     * The list is reset and given its "All Projects" row before the request, so the server entries
     * follow it.
     */
    private fun getProjects() {
        var  path = "projects/GetProjects/?accountId="+MainActivity.mainAccountId+
                "&loginUserId="+sharedPreferences.getString("USER_ID", "null")+"&pageSize=0&pageNo=1"
        projectsArrayList.clear()
        projectsArrayList.add(CategoriesAllDataModel(0, 0,"All Projects"))
        apiController.get(path,activity!!){
            // A missing view, list or response leaves the dialog with no adapter.
            if (view!=null&&recyclerViewProject!=null&&it != null) {
                if (it.getBoolean("IsSuccess")) {
                    val projectList = Gson().fromJson(
                        it.toString(),
                        ProjectList::class.java
                    )
                    // Entries with a null name are skipped, but positions still use i + 1, so the
                    // numbering can have gaps.
                    for (i in  0 until projectList.projectDataList.size){
                        if (projectList.projectDataList[i].name != null) {
                            projectsArrayList.add(
                                CategoriesAllDataModel(i + 1, projectList.projectDataList[i].projectId!!.toInt(),
                                    projectList.projectDataList[i].name, imageUrl = projectList.projectDataList[i].logoUrl
                                )
                            )
                            // When a project matches the id passed in the arguments, its name
                            // fills the field and projectName, so the summary can show it.
                            if(projectList.projectDataList[i].projectId!!.toInt() == projectId){
                                requireView().findViewById<TextInputEditText>(R.id.etProject).text =(Editable.Factory.getInstance().newEditable(projectList.projectDataList[i].name))
                                projectName = projectList.projectDataList[i].name
                            }
                        }
                    }

                // Adapter and click handling are attached only after a successful response.
                recyclerViewProject!!.layoutManager = LinearLayoutManager(activity!!)
                projectsAdapter = ListItemsAdapter(activity!!, projectsArrayList, "Project")
                recyclerViewProject!!.adapter = projectsAdapter
                // A pick changes only projectId, projectName and the field. The request is sent
                // again only on Apply.
                projectsAdapter!!.setOnItemClick {
                    requireView().findViewById<TextInputEditText>(R.id.etProject).text =(Editable.Factory.getInstance().newEditable(it.name))
                    projectName = it.name
                    projectId = it.id
                    projectDialog.dismiss()
                }
                // Refreshes the summary now that the preselected project name may be known.
                updateFilter()
                }
            }
        }
    }
    /**
     * Same dialog setup as the project one, sharing the same layout, but with the member header
     * and list.
     */
    private fun createMemberDialog() {
        memberDialog = Dialog(this@AllUnderApprovalFragment.activity!!)
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        memberDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBack = memberDialog.findViewById(R.id.ivBack)
        tvHeader = memberDialog.findViewById(R.id.tvHeader)
        etSearchMember = memberDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.members)
        recyclerViewMember = memberDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            memberDialog.dismiss()
        }

        etSearchMember.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            @SuppressLint("DefaultLocale")
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                membersAdapter?.let {
                    if (s.isNotEmpty()) it.filter?.filter(s.toString()) else it.filter?.filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        getMembers()
    }

    /**
     * Reset with an "All Members" row first, then filled from the account's member list.
     */
    private fun getMembers() {
        var  path = "ProjectMembers/GetMembersByAccountId/?accountId="+MainActivity.mainAccountId
        memberArrayList.clear()
        memberArrayList.add(CategoriesAllDataModel(0, 0,"All Members"))
        apiController.get(path,activity!!){
            if (view!=null&&recyclerViewMember!=null&&it != null) {
                if (it.getBoolean("IsSuccess")) {
                    val membersList = Gson().fromJson(
                        it.toString(),
                        MemberList::class.java
                    )
                    // one entry per mobile number
                    val listWithoutDuplicates = membersList.membersDataList.distinctBy { it.mobileNo }
                    // Positions run i + 1 without gaps, since no entry is skipped here.
                    for (i in listWithoutDuplicates.indices){
                        memberArrayList.add(
                            CategoriesAllDataModel(i + 1, listWithoutDuplicates[i].toUserId!!.toInt(),
                                listWithoutDuplicates[i].profileDataList!!.name, imageUrl = listWithoutDuplicates[i].profileDataList!!.defaultPictureUrl)
                        )
                        // Preselects the member whose id came in through the arguments, filling
                        // the field and memberName.
                        if(listWithoutDuplicates[i].toUserId!!.toInt() == memberId){
                            requireView().findViewById<TextInputEditText>(R.id.etMember).text =(Editable.Factory.getInstance().newEditable(listWithoutDuplicates[i].profileDataList!!.name))
                            memberName = listWithoutDuplicates[i].profileDataList!!.name
                        }

                    }

                recyclerViewMember!!.layoutManager = LinearLayoutManager(activity!!)
                membersAdapter = ListItemsAdapter(activity!!, memberArrayList, "Member")
                recyclerViewMember!!.adapter = membersAdapter
                // A pick updates memberId, memberName and the field. The new filter is applied on
                // Apply.
                membersAdapter!!.setOnItemClick {
                    requireView().findViewById<TextInputEditText>(R.id.etMember).text =(Editable.Factory.getInstance().newEditable(it.name))
                    memberName = it.name
                    memberId = it.id
                    memberDialog.dismiss()
                }
                // Refreshes the summary once the preselected member name may be known.
                updateFilter()
                }
            }
        }
    }
    /**
     * Builds the type dialog with its search card hidden. The options are fixed locally, so no
     * request is made.
     */
    private fun createTypeDialog() {
        typeDialog = Dialog(this@AllUnderApprovalFragment.activity!!)
        typeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        typeDialog.setContentView(R.layout.dialog_layout)
        typeDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        typeDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBack = typeDialog.findViewById(R.id.ivBack)
        tvHeader = typeDialog.findViewById(R.id.tvHeader)
        typeDialog.findViewById<MaterialCardView>(R.id.cardSearch).visibility = View.GONE
        tvHeader.text = getString(R.string.transaction_type)
        recyclerViewType = typeDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener {
            typeDialog.dismiss()
        }
        typeArrayList.clear()
        // "All" carries 255, the same value typeId starts with and that the summary leaves out.
        typeArrayList.add(CategoriesAllDataModel(0, 255,"All"))
        typeArrayList.add(CategoriesAllDataModel(1, 0,"Draft"))
        typeArrayList.add(CategoriesAllDataModel(2, 1,"Pending"))
        typeArrayList.add(CategoriesAllDataModel(3, 3,"Review"))
        typeArrayList.add(CategoriesAllDataModel(4, 4,"Revised"))
        recyclerViewType.layoutManager = LinearLayoutManager(activity!!)
        typeAdapter = ListItemsAdapter(activity!!, typeArrayList, "Type")
        recyclerViewType.adapter = typeAdapter
        // Stores the picked type. Like the other dialogs, it is applied only when Apply runs
        // loadData.
        typeAdapter.setOnItemClick {
            requireView().findViewById<TextInputEditText>(R.id.etType).text =(Editable.Factory.getInstance().newEditable(it.name))
            typeName = it.name!!
            typeId = it.id
            typeDialog.dismiss()
        }
    }

    /**
     * Rebuilds the summary from the stored fields without any request. Dates come from
     * strStartDate and strEndDate, not from the field text.
     */
    private fun updateFilter() {
        var name=""
        if(this.projectId==0)
            name+=""
        else
            name +="For $projectName, "
        if(this.memberId==0)
            name+= ""
        else
            name +="$memberName, "
        if(this.typeId==255)
            name+=""
        else
            name +="$typeName, "
        name+="From "+strStartDate +" To "+strEndDate
        requireView().findViewById<TextView>(R.id.tvFilterBy).text = name
    }
}
