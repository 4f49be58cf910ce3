/*
 * Collects a task's fields in one form, with two searchable list dialogs that fill from the
 * backend: the projects first, then the members of the chosen project. Taps on the form go through
 * onClick, and pictures from the system picker build up in taskListImageList, which the image
 * adapter shows. The shared state is projectId, priority and the selected rows of memberArrayList.
 * validate checks these in a fixed order before createUpdateTask packs everything into one JSON
 * body. The screen closes only when the server answers IsSuccess.
 */
package com.solvotor.extam.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.TaskListViewAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.data.TaskDataList
import com.solvotor.extam.data.TaskListImageList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_create_update_task.*
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

/**
 * Creates a task, or edits the one sent as the "data" extra (a TaskDataList): title, description, priority
 * (1 low, 2 normal, 3 medium, 4 high), project, the project's members it is assigned to, start and target date,
 * and pictures with captions. Saved through tasks/AddUpdateTask.
 */
class CreateUpdateTaskActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "CreateUpdateTaskActivity"
    /**
     * Request code for the picture picker; onActivityResult takes only replies that carry this
     * code.
     */
    private val REQUEST_IMAGE = 505
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    private val service = VolleyRequestService()
    /**
     * Every backend call of this screen goes through this controller, by a path relative to the
     * base URL.
     */
    private val apiController = VolleyController(service)
    /**
     * The task being edited, or null for a new one; it decides the toolbar title, the TaskId sent
     * (0 when null) and which members start selected.
     */
    private var taskDataList: TaskDataList? = null

    /**
     * Rows of the member dialog; validate and the save read the selected ones, and
     * createMemberDialog clears and refills the list.
     */
    var memberArrayList = ArrayList<CategoriesAllDataModel>()
    var memberAdapter: ListItemsAdapter? = null
    /**
     * OK button of the member dialog; it starts hidden, and pressing it writes the selected names
     * into etMember, joined by ", ".
     */
    var btnOK: View? = null
    /**
     * 0 means no project is chosen: the member field then refuses to open and validate stops at
     * the project.
     */
    var projectId: Int = 0
    var memberList: MemberList? = null
    lateinit var projectDialog: Dialog
    lateinit var memberDialog: Dialog
    private val projectArrayList = ArrayList<CategoriesAllDataModel>()
    private var projectAdapter: ListItemsAdapter? = null
    /**
     * 0 until a priority card or the edited task sets it; validate refuses 0.
     */
    private var priority = 0
    /**
     * Pictures to send: those of an edited task carry their id and URL, while new ones have id 0
     * and base64 data.
     */
    private val taskListImageList = ArrayList<TaskListImageList>()
    private var imageAdapter: TaskListViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_update_task)
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(this)
        taskDataList = intent.getParcelableExtra("data")

        toolbar.title = getString(if (taskDataList == null) R.string.create_task else R.string.update_task)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        recyclerViewImages.layoutManager = LinearLayoutManager(this)
        imageAdapter = TaskListViewAdapter(this, taskListImageList, true)
        recyclerViewImages.adapter = imageAdapter
        // Tapping a picture row drops it from the list, so it is left out of TaskImages on save.
        imageAdapter!!.setOnItemClick {
            taskListImageList.remove(it)
            imageAdapter!!.notifyDataSetChanged()
        }

        // The edited task fills the form; projectId is kept so the member dialog and validate see
        // a project as already chosen.
        taskDataList?.let { task ->
            etTaskTitle.text = Editable.Factory.getInstance().newEditable(task.taskTitle.orEmpty())
            etTaskDesc.text = Editable.Factory.getInstance().newEditable(task.taskDescription.orEmpty())
            etStartDate.text = Editable.Factory.getInstance().newEditable(Utils().getEditableDate(task.startDate.toString()))
            etEndDate.text = Editable.Factory.getInstance().newEditable(Utils().getEditableDate(task.endDate.toString()))
            etProject.text = Editable.Factory.getInstance().newEditable(task.projectDataList?.name.orEmpty())
            projectId = task.projectId ?: 0
            setPriority(task.priority ?: 0)
            for (image in task.taskImages) {
                // Existing pictures get null for the base64 field, so the save sends only their
                // id, caption and file name.
                taskListImageList.add(TaskListImageList(image.taskImageId, image.taskId, image.imageCaption, image.imageFile,
                    null, image.imageFileUrl))
            }
            imageAdapter!!.notifyDataSetChanged()
            btnCreateTask.text = getString(R.string.update_task)
        }

        // The dialogs fetch their lists only when online; otherwise onClick builds each one on its
        // first tap, since both are lateinit.
        if (Utils().verifyAvailableNetwork(this)) {
            createProjectDialog()
            createMemberDialog()
        } else {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }

        for (v in listOf<View>(etProject, etMember, etStartDate, etEndDate, mcvLow, mcvNormal, mcvMedium, mcvHigh, ivGallery, btnCreateTask))
            v.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.etProject -> {
                // The dialog is built once and reused; its list appears when the projects reply
                // arrives.
                if (!::projectDialog.isInitialized) createProjectDialog()
                projectDialog.show()
            }
            R.id.etMember -> {
                if (projectId == 0) {
                    Toast.makeText(this, getString(R.string.choose_project), Toast.LENGTH_SHORT).show()
                } else {
                    // Built here only if onCreate was offline; otherwise the dialog made there (or
                    // rebuilt since) is shown.
                    if (!::memberDialog.isInitialized) createMemberDialog()
                    memberDialog.show()
                }
            }
            R.id.etStartDate -> pickDate(etStartDate)
            R.id.etEndDate -> pickDate(etEndDate)
            R.id.mcvLow -> setPriority(1)
            R.id.mcvNormal -> setPriority(2)
            R.id.mcvMedium -> setPriority(3)
            R.id.mcvHigh -> setPriority(4)
            R.id.ivGallery -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                startActivityForResult(intent, REQUEST_IMAGE)
            }
            R.id.btnCreateTask -> validate()
        }
    }

    private fun pickDate(field: EditText) {
        val c = Calendar.getInstance()
        // Opens at today, not at the field's value. The picker's month counts from 0, hence the
        // +1; nothing is zero-padded, so the third month, fifth day is written as "-3-5" after the
        // year.
        DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
            field.text = Editable.Factory.getInstance().newEditable("$year-${monthOfYear + 1}-$dayOfMonth")
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /** The chosen priority card is outlined in its colour; the others are plain. */
    private fun setPriority(value: Int) {
        priority = value
        // Card i is outlined when i + 1 equals value: 3 outlines mcvMedium at index 2, and 0
        // leaves every card plain.
        listOf(mcvLow, mcvNormal, mcvMedium, mcvHigh).forEachIndexed { i, card ->
            card.strokeWidth = if (i + 1 == value) 6 else 0
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on this picker's reply with a chosen uri; a cancel or a reply without data
        // does nothing.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data?.data != null) {
            val uri = data.data!!
            // A uri that Utils().getBitmap can't read as a bitmap is refused, and nothing is
            // added.
            val bitmap = Utils().getBitmap(this, uri)
            if (bitmap == null) {
                Toast.makeText(this, "This file is not a picture", Toast.LENGTH_SHORT).show()
                return
            }
            // The caption is read from etCaption when the picture arrives, so it must be typed
            // before picking, and it is then cleared for the next one; the new picture takes the
            // edited task's id, or 0.
            taskListImageList.add(TaskListImageList(0, taskDataList?.taskId ?: 0, etCaption.text.toString().trim(),
                Utils().getImageName(this, uri), Utils().getStringImage(bitmap), null, uri))
            etCaption.text!!.clear()
            imageAdapter!!.notifyDataSetChanged()
        }
    }

    private fun validate() {
        // Old errors are cleared first, so only the check that fails now shows one.
        tilTaskTitle.error = null
        tilProject.error = null
        tilMember.error = null
        tilStartDate.error = null
        tilEndDate.error = null
        val start = etStartDate.text.toString().trim()
        val end = etEndDate.text.toString().trim()
        // The checks run in order and stop at the first failure: title, project, member, priority,
        // both dates, their order, network; the task is saved only if all of them pass.
        when {
            etTaskTitle.text.toString().trim().isEmpty() -> {
                tilTaskTitle.error = "Please enter task title"
                etTaskTitle.requestFocus()
            }
            projectId == 0 -> tilProject.error = "Please choose project"
            memberArrayList.none { it.isSelected } -> tilMember.error = "Please choose member"
            priority == 0 -> Toast.makeText(this, "Please choose priority", Toast.LENGTH_SHORT).show()
            start.isEmpty() -> tilStartDate.error = "Please select start date"
            end.isEmpty() -> tilEndDate.error = "Please select target date"
            // A negative Utils().dayBetween(start, end) is taken as the target coming before the
            // start.
            Utils().dayBetween(start, end) < 0 -> tilEndDate.error = "Target date can not be before start date"
            !Utils().verifyAvailableNetwork(this) ->
                Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            else -> createUpdateTask(start, end)
        }
    }

    private fun createUpdateTask(start: String, end: String) {
        progressDialog.show()
        // When USER_ID is missing, "0" is sent in both user fields.
        val userId = sharedPreferences.getString("USER_ID", "0")
        val param = JSONObject()
        // 0 asks for a new task; an edited task sends its own id.
        param.put("TaskId", taskDataList?.taskId ?: 0)
        param.put("AccountId", MainActivity.mainAccountId)
        param.put("ProjectId", projectId)
        param.put("FromUserId", userId)
        param.put("SubmittedBy", userId)
        param.put("TaskTitle", etTaskTitle.text.toString().trim())
        param.put("TaskDescription", etTaskDesc.text.toString().trim())
        param.put("Priority", priority)
        param.put("StartDate", start)
        param.put("EndDate", end)
        val users = JSONArray()
        // One {"ToUserId": id} object per selected member row; unselected rows are not sent.
        memberArrayList.filter { it.isSelected }.forEach { users.put(JSONObject().put("ToUserId", it.id)) }
        param.put("TaskUsers", users)
        val images = JSONArray()
        taskListImageList.forEach {
            // org.json drops a key put with null, so existing pictures go out without
            // ImageFileBase64 and new ones with it; TaskImageId 0 marks a new picture.
            images.put(JSONObject().put("TaskImageId", it.taskImageId).put("ImageCaption", it.imageCaption)
                .put("ImageFile", it.imageFile).put("ImageFileBase64", it.imageFileBase64))
        }
        param.put("TaskImages", images)

        // The progress dialog is dismissed on every reply, including null. Message is shown either
        // way, and the screen closes only on IsSuccess, so a failed save keeps the form filled.
        apiController.post("tasks/AddUpdateTask", this, param) { response ->
            progressDialog.dismiss()
            if (response != null) {
                Toast.makeText(this, response.getString("Message"), Toast.LENGTH_SHORT).show()
                if (response.getBoolean("IsSuccess")) finish()
            } else {
                Toast.makeText(this, "Server error please try after some time", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Both list dialogs share dialog_layout: full screen, transparent background, the given title,
     * and a back icon that dismisses them.
     */
    private fun listDialog(title: Int): Dialog {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_layout)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.findViewById<TextView>(R.id.tvHeader).text = getString(title)
        dialog.findViewById<ImageView>(R.id.ivBack).setOnClickListener { dialog.dismiss() }
        return dialog
    }

    /**
     * The adapter is passed as a lambda because it is created only when the list reply arrives;
     * each keystroke reads the current one, and before it exists typing filters nothing.
     */
    private fun searchWith(dialog: Dialog, adapter: () -> ListItemsAdapter?) {
        dialog.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter()?.filter?.filter(s.toString())
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun createProjectDialog() {
        projectDialog = listDialog(R.string.projects)
        searchWith(projectDialog) { projectAdapter }
        val url = "projects/GetProjects/?accountId=${MainActivity.mainAccountId}&loginUserId=${
            sharedPreferences.getString("USER_ID", "0")}&pageSize=0&pageNo=1"
        apiController.get(url, this) { response ->
            if (response != null && response.getBoolean("IsSuccess")) {
                val result = Gson().fromJson(response.toString(), ProjectList::class.java)
                projectArrayList.clear()
                // Finished projects and unnamed ones are left out, and i counts only the rows
                // kept.
                result.projectDataList.filter { !it.isFinished && it.name != null }.forEachIndexed { i, p ->
                    projectArrayList.add(CategoriesAllDataModel(i, p.projectId!!.toInt(), p.name, imageUrl = p.logoUrl))
                }
                val recyclerView = projectDialog.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView.layoutManager = LinearLayoutManager(this)
                projectAdapter = ListItemsAdapter(this, projectArrayList, "Project")
                recyclerView.adapter = projectAdapter
                projectAdapter!!.setOnItemClick(TaskProjectSelectionClick(this))
            }
        }
    }

    /** The members of the chosen project; rows of the task being edited start selected. */
    fun createMemberDialog() {
        // A rebuild replaces the dialog and clears the rows, so calling it after projectId changes
        // lists the new project's members; with projectId 0 it stops after clearing.
        memberDialog = listDialog(R.string.members)
        searchWith(memberDialog) { memberAdapter }
        btnOK = memberDialog.findViewById(R.id.btnOK)
        btnOK!!.visibility = View.GONE
        btnOK!!.setOnClickListener {
            etMember.text = Editable.Factory.getInstance().newEditable(
                memberArrayList.filter { it.isSelected }.joinToString(", ") { it.name.orEmpty() })
            memberDialog.dismiss()
        }
        memberArrayList.clear()
        if (projectId == 0) return
        val url = "ProjectMembers/GetMembers/?projectId=$projectId&userId=${sharedPreferences.getString("USER_ID", "0")}"
        apiController.get(url, this) { response ->
            if (response != null && response.getBoolean("IsSuccess")) {
                memberList = Gson().fromJson(response.toString(), MemberList::class.java)
                // Rows start selected only while the chosen project is still the edited task's.
                // For example, a task of project 7 assigned to users 3 and 5 preselects both, but
                // after switching to project 9 none are preselected.
                val assigned = taskDataList?.takeIf { it.projectId == projectId }?.taskUsers?.map { it.toUserId }.orEmpty()
                // Only members with actionType "1" are listed, each user once (the first row
                // kept), and they are numbered by i after filtering.
                memberList!!.membersDataList.filter { it.actionType == "1" }.distinctBy { it.toUserId }.forEachIndexed { i, m ->
                    memberArrayList.add(CategoriesAllDataModel(i, m.toUserId!!, m.profileDataList?.name ?: m.mobileNo,
                        imageUrl = m.profileDataList?.defaultPictureUrl, isSelected = m.toUserId in assigned))
                }
                // With preselected rows, the field shows their names at once and OK becomes
                // visible.
                if (assigned.isNotEmpty()) {
                    etMember.text = Editable.Factory.getInstance().newEditable(
                        memberArrayList.filter { it.isSelected }.joinToString(", ") { it.name.orEmpty() })
                    btnOK!!.visibility = View.VISIBLE
                }
                val recyclerView = memberDialog.findViewById<RecyclerView>(R.id.recyclerView)
                recyclerView.layoutManager = LinearLayoutManager(this)
                memberAdapter = ListItemsAdapter(this, memberArrayList, "Member")
                recyclerView.adapter = memberAdapter
                memberAdapter!!.setOnItemClick(TaskMemberSelectionClick(this))
            }
        }
    }
}
