package com.solvotor.extam.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.TasksAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.TaskList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateTaskActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

class TaskListFragment : Fragment(), View.OnClickListener {
    private var root: View? = null
    private var etSearchMember: EditText? = null
    private var etSearchProject: EditText? = null
    private var recyclerViewMember: RecyclerView? = null
    private var recyclerViewProject: RecyclerView? = null
    private var membersAdapter: ListItemsAdapter? = null
    private var projectsAdapter: ListItemsAdapter? = null
    lateinit var memberDialog: Dialog
    lateinit var projectDialog: Dialog

    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    private lateinit var sharedPreferences: SharedPreferences
    private val TAG = "TaskListFragment"
    private var taskData: TaskList? = null
    private var taskAdapter: TasksAdapter? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private val membersArrayList = ArrayList<CategoriesAllDataModel>()
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    var memberId: Int = 0
    var projectId: Int = 0
    var memberName: String? = null
    var projectName: String? = null

    companion object {
        var updateNotificationCount: Boolean = false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        if (root == null) {
            root = inflater.inflate(R.layout.fragment_task_list, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        if ((requireActivity() as MainActivity).supportActionBar != null) {
            (requireActivity() as MainActivity).supportActionBar!!.title = "Tasks"
        }

        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        val utils = Utils()
        if (utils.verifyAvailableNetwork(requireActivity())) {
            createMemberDialog()
            createProjectDialog()
        } else {
            Toast.makeText(
                requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT
            ).show()
        }

        requireView().findViewById<TextInputEditText>(R.id.etMember).setOnClickListener(this)
        requireView().findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.task_menu, menu)
    }

    @SuppressLint("NonConstantResourceId")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity())) {
                    startActivity(Intent(requireActivity(), CreateUpdateTaskActivity::class.java))
                } else {
                    Toast.makeText(
                        requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT
                    ).show()
                }

                true
            }

            R.id.action_filter -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).isVisible) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.VISIBLE
                }

                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(mMessageReceiver, IntentFilter("MyCountData"))

        updateNotificationCount = true

        val utils = Utils()
        if (utils.verifyAvailableNetwork(requireActivity())) {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewTasks).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoTask).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
            getTasks()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onPause() {
        super.onPause()
        updateNotificationCount = false
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(mMessageReceiver)
    }

    // Bumps the unread comment count of the task named in the broadcast
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (taskAdapter != null) {
                if (taskData != null) {
                    for (i in 0 until taskData!!.taskDataList.size) {
                        val notificationTaskId = intent.extras!!.getString("notificationTaskId")!!.toInt()
                        val taskId = taskData!!.taskDataList[i].taskId
                        if (taskId != null) {
                            if (notificationTaskId == taskId) {
                                taskData!!.taskDataList[i].unreadComments =
                                    taskData!!.taskDataList[i].unreadComments + 1
                            }
                        }
                    }
                    taskAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.etMember -> {
                if (!::memberDialog.isInitialized) createMemberDialog()
                etSearchMember!!.text.clear()
                if (membersAdapter != null) membersAdapter!!.filter.filter("")
                memberDialog.show()
            }

            R.id.etProject -> {
                if (!::projectDialog.isInitialized) createProjectDialog()
                etSearchProject!!.text.clear()
                if (projectsAdapter != null) projectsAdapter!!.filter.filter("")
                projectDialog.show()
            }

            R.id.btnApplyNow -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity())) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewTasks).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoTask).visibility = View.GONE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                    getTasks()
                } else {
                    Toast.makeText(
                        requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT
                    ).show()
                }
            }

            R.id.bottomView -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).isVisible) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                }
            }
        }
    }

    private fun getTasks() {
        val url =
            "tasks/getTasks/?loginUserId=${sharedPreferences.getString("USER_ID", "0")}&accountId=${MainActivity.loginUser!!.loginUserData!!.currentAccountId}&projectId=${projectId}&toUserId=${memberId}&term=&taskStatus=0"

        apiController.get(url, requireActivity()) { response ->
            // The view may be gone if the fragment was left before the response arrived
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewTasks) != null) {
                taskData = null
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        taskData = Gson().fromJson(
                            response.toString(), TaskList::class.java
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTasks).layoutManager =
                            LinearLayoutManager(requireActivity(), RecyclerView.VERTICAL, false)
                        taskAdapter = TasksAdapter(requireActivity(), taskData!!)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTasks).adapter = taskAdapter
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTasks).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoTask).visibility = View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewTasks).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoTask).visibility = View.VISIBLE
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewTasks).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoTask).visibility = View.VISIBLE
                }
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
            }
        }
    }

    private fun createMemberDialog() {
        memberDialog = Dialog(requireActivity())
        memberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        memberDialog.setContentView(R.layout.dialog_layout)
        memberDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        memberDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        ivBack = memberDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = memberDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchMember = memberDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.members)
        recyclerViewMember = memberDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener {
            memberDialog.dismiss()
        }
        etSearchMember!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (membersAdapter != null) {
                    if (s!!.toString().isNotEmpty()) {
                        membersAdapter!!.filter.filter(s.toString())
                    } else {
                        membersAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        getMembers()
    }

    private fun createProjectDialog() {
        projectDialog = Dialog(requireActivity())
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        )
        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.toString().isNotEmpty()) {
                        projectsAdapter!!.filter.filter(s.toString())
                    } else {
                        projectsAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        getProjects()
    }

    private fun getMembers() {
        val url =
            "ProjectMembers/GetMembersByAccountId/?accountId=${MainActivity.mainAccountId}"
        membersArrayList.clear()
        membersArrayList.add(
            CategoriesAllDataModel(0, 0, "All Members")
        )
        apiController.get(url, requireActivity()) { response ->
            if (recyclerViewMember != null && isAdded) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val result = Gson().fromJson(
                            response.toString(), MemberList::class.java
                        )

                        // Members sharing a mobile number are listed once
                        val newList = result.membersDataList.distinctBy { it.mobileNo }
                        for (i in newList.indices) {
                            membersArrayList.add(
                                CategoriesAllDataModel(
                                    i + 1,
                                    newList[i].toUserId!!,
                                    newList[i].profileDataList!!.name,
                                    null,
                                    null,
                                    null,
                                    null,
                                    false,
                                    false,
                                    false,
                                    newList[i].profileDataList!!.defaultPictureUrl,
                                    0,
                                    0,
                                    0,
                                    0,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            )
                        }
                        recyclerViewMember!!.layoutManager = LinearLayoutManager(requireActivity())
                        membersAdapter = ListItemsAdapter(requireActivity(), membersArrayList, "Member")
                        recyclerViewMember!!.adapter = membersAdapter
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
        }
    }

    private fun getProjects() {
        val url =
            "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${
                sharedPreferences.getString(
                    "USER_ID", "null"
                )
            }&pageSize=0&pageNo=1"
        projectsArrayList.clear()
        projectsArrayList.add(
            CategoriesAllDataModel(0, 0, "All Projects")
        )

        apiController.get(url, requireActivity()) { response ->
            if (recyclerViewProject != null && isAdded) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val result = Gson().fromJson(
                            response.toString(), ProjectList::class.java
                        )

                        for (i in result.projectDataList.indices) {
                            if (result.projectDataList[i].name != null) {
                                projectsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        result.projectDataList[i].projectId!!.toInt(),
                                        result.projectDataList[i].name,
                                        null,
                                        null,
                                        null,
                                        null,
                                        false,
                                        false,
                                        false,
                                        result.projectDataList[i].logoUrl,
                                        0,
                                        0,
                                        0,
                                        0,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null
                                    )
                                )
                            }
                        }
                        recyclerViewProject!!.layoutManager = LinearLayoutManager(requireActivity())
                        projectsAdapter = ListItemsAdapter(
                            requireActivity(), projectsArrayList, "Project"
                        )
                        recyclerViewProject!!.adapter = projectsAdapter
                        projectsAdapter!!.setOnItemClick {
                            requireView().findViewById<TextInputEditText>(R.id.etProject)
                                .setText(Editable.Factory.getInstance().newEditable(it.name))
                            projectName = it.name
                            projectId = it.id
                            projectDialog.dismiss()
                        }
                    }
                }
            }
        }
    }
}
