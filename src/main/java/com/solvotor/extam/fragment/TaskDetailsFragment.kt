/*
 * Shows one task's details on a screen that hides the action bar and bottom navigation. Each
 * resume fetches the task from the server into `taskDataList` and `taskListImageList`, then fills
 * the header, fields, member list and image grid. A popup menu opens the edit screen or marks the
 * task finished, and a completed-task label re-opens it. Both status changes store the target
 * value in `taskStatus` before `completeTask` posts it and redraws the icon, option button and
 * priority colour from the server's reply. Two bottom dialogs show one image read-only or list all
 * images.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.TaskListImageAdapter
import com.solvotor.extam.adapter.TaskListViewAdapter
import com.solvotor.extam.adapter.TaskMembersAdapter
import com.solvotor.extam.data.TaskData
import com.solvotor.extam.data.TaskDataList
import com.solvotor.extam.data.TaskListImageList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateTaskActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Fragment that also handles the clicks for its own back, option, completed-label and image-count
 * views through `onClick`.
 */
class TaskDetailsFragment : Fragment(), View.OnClickListener {

    private val TAG = "TaskDetailsFragment"

    /**
     * Created in `onViewCreated`; `onResume` shows it and each request callback dismisses it, so
     * the two lifecycle calls must run in that order.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Opened in `onViewCreated` and read for `USER_ID` by the fetch, the ownership checks and the
     * status post.
     */
    private lateinit var sharedPreferences: SharedPreferences

    private val service = VolleyRequestService()
    /**
     * Wraps `service`; `getTaskDetails` sends its GET through this controller, while
     * `completeTask` builds its own Volley request instead.
     */
    private val apiController = VolleyController(service)

    /**
     * Built once in `onViewCreated`, anchored to the option icon, and shown only from `onClick`.
     */
    private var popup: PopupMenu? = null
    /**
     * Read from the fragment arguments and placed in the fetch URL.
     */
    private var taskId: String? = null
    /**
     * Null until the first successful fetch; the edit action and `completeTask` dereference it
     * with `!!`, so both throw if used before data arrives.
     */
    private var taskDataList: TaskDataList? = null

    /**
     * Shared by the image grid and the full image list dialog, so both show the same items from
     * the latest fetch.
     */
    private var taskListImageList: ArrayList<TaskListImageList> = ArrayList()
    /**
     * Status to send next: the finish dialog sets 2 and the re-open dialog sets 1 just before
     * `completeTask` reads it.
     */
    private var taskStatus = 1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflates without attaching; the fragment manager attaches the returned view.
        return inflater.inflate(R.layout.fragment_task_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // `!!` throws if the fragment was added without arguments; a missing "taskId" key leaves
        // `taskId` null.
        taskId = arguments!!.getString("taskId")

        (activity as MainActivity).supportActionBar!!.hide()
        // Hidden here and not restored by anything in this fragment.
        MainActivity.bottomNavView!!.visibility = View.GONE
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        // The anchor view exists only now, so the popup cannot be built in a field initializer.
        popup = PopupMenu(activity!!, requireView().findViewById(R.id.ivOption))
        popup!!.menuInflater.inflate(R.menu.task_details_menu, popup!!.menu)
        popup!!.setOnMenuItemClickListener { item: MenuItem ->
            if (item.itemId == R.id.action_edit) {
                val utils: Utils = Utils()
                // The edit screen is opened only when a network is available; otherwise a toast is
                // shown and nothing else happens.
                if (utils.verifyAvailableNetwork(activity!!)) {
                    val intent = Intent(activity, CreateUpdateTaskActivity::class.java);
                    // Passes the whole task fetched by `getTaskDetails` so the edit screen can
                    // prefill it.
                    intent.putExtra("data", taskDataList)
                    startActivity(intent)
                } else {
                    Toast.makeText(activity!!, "" + getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                }
            } else if (item.itemId == R.id.action_Finish) {
                // Confirmation is required and cannot be cancelled by tapping outside; only "yes"
                // changes the status.
                MaterialAlertDialogBuilder(activity!!)
                    .setTitle("Complete Task")
                    .setMessage("Are you sure you want to finish this task?")
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes) { _, _ ->

                        taskStatus = 2
                        // Relies on `taskStatus` having just been set to 2 on the line above.
                        completeTask()
                    }
                    .setNegativeButton(R.string.no) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
            // Returning true marks every menu click as handled, including ids matched by neither
            // branch.
            true
        }

        requireView().findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.ivOption).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.taskCompleted).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.layoutNumbers).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        progressDialog.show()
        // Runs on every resume, so returning from the edit screen reloads the task and refreshes
        // the whole view.
        getTaskDetails()
    }

    private fun getTaskDetails() {
        // Example: with USER_ID "7", account "3" and taskId "42" the path is
        // "tasks/getTask/?loginUserId=7&accountId=3&taskId=42"; a missing USER_ID sends "0".
        val url = """tasks/getTask/?loginUserId=${sharedPreferences.getString("USER_ID", "0")}&accountId=${MainActivity.mainAccountId}&taskId=$taskId"""

        apiController.get(url, activity!!) { response ->
            Log.e(TAG, "" + response)

            // The reply can arrive after the view is destroyed, when `requireView` would throw, so
            // only the progress dialog is closed.
            if (view == null) {
                progressDialog.dismiss()
                return@get
            }
            val tvTitleHeader = requireView().findViewById<TextView>(R.id.tvTitleHeader)
            // Anything other than a reply with IsSuccess true leaves the previous screen content
            // untouched and just closes the progress dialog.
            if (tvTitleHeader != null && response != null && response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                val taskData = Gson().fromJson(
                    response.toString(),
                    TaskData::class.java
                )

                taskDataList = taskData.taskDataList
                // Status 1 shows the incomplete icon and hides the completed label; any other
                // value shows the complete icon and hides the option button.
                when (taskDataList!!.status) {
                    1 -> {
                        requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setImageResource(R.drawable.ic_task_incomplete)
                        requireView().findViewById<TextView>(R.id.taskCompleted).visibility =
                            View.GONE

                        // Only the creator sees the option menu; `toInt` throws if the stored
                        // USER_ID is not numeric.
                        if (taskData.taskDataList!!.createdBy == sharedPreferences.getString(
                                "USER_ID",
                                "0"
                            )!!.toInt()
                        ) {
                            requireView().findViewById<ImageView>(R.id.ivOption).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<ImageView>(R.id.ivOption).visibility =
                                View.GONE
                        }
                    }
                    else -> {
                        requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setImageResource(R.drawable.ic_task_complete)

                        // For a finished task only the creator gets the completed label, which is
                        // the control that re-opens it.
                        if (taskData.taskDataList!!.createdBy == sharedPreferences.getString(
                                "USER_ID",
                                "0"
                            )!!.toInt()
                        ) {
                            requireView().findViewById<TextView>(R.id.taskCompleted).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.taskCompleted).visibility =
                                View.GONE
                        }
                        requireView().findViewById<ImageView>(R.id.ivOption).visibility = View.GONE
                    }
                }

                // Logo background colour reflects the task priority
                when (taskData.taskDataList!!.priority) {
                    // Priorities outside 1 to 4 keep whatever background the logo already had.
                    1 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                        .setBackgroundColor(Color.parseColor("#87CEEB"))
                    2 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                        .setBackgroundColor(Color.parseColor("#FFAA1D"))
                    3 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                        .setBackgroundColor(Color.parseColor("#008000"))
                    4 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                        .setBackgroundColor(Color.parseColor("#FF0000"))
                }

                requireView().findViewById<TextView>(R.id.tvTitleHeader).text =
                    taskData.taskDataList!!.taskTitle
                // Header shows the range as "start / end", while the body field below uses "start
                // - end" for the same two dates.
                requireView().findViewById<TextView>(R.id.tvDateHeader).text =
                    Utils().getShortDate("" + taskData.taskDataList!!.startDate) + " / " + Utils().getShortDate("" + taskData.taskDataList!!.endDate)

                requireView().findViewById<TextView>(R.id.tvTitle).text =
                    taskData.taskDataList!!.taskTitle
                requireView().findViewById<TextView>(R.id.tvDesc).text =
                    taskData.taskDataList!!.taskDescription
                requireView().findViewById<TextView>(R.id.tvDate).text =
                    Utils().getShortDate("" + taskData.taskDataList!!.startDate) + " - " + Utils().getShortDate(
                        "" + taskData.taskDataList!!.endDate
                    )
                requireView().findViewById<TextView>(R.id.tvCreatedDate).text =
                    Utils().getShortDate(taskData.taskDataList!!.createdDate.toString())

                requireView().findViewById<TextView>(R.id.tvPriority).text =
                    taskData.taskDataList!!.displayPriority
                // `!!` throws if the task comes back without its project data.
                requireView().findViewById<TextView>(R.id.tvProject).text =
                    taskData.taskDataList!!.projectDataList!!.name

                val mainItem = taskData.taskDataList!!.taskUsers

                requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                    LinearLayoutManager(activity)
                val adapter = TaskMembersAdapter(activity!!, mainItem)
                requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

                // Cleared first so each resume rebuilds the list instead of appending duplicates.
                taskListImageList.clear()
                if (taskDataList!!.taskImages.size > 0) {
                    for (i in 0 until taskDataList!!.taskImages.size) {
                        // Copies each server image into the shape the image adapters take;
                        // example: three task images give three entries in the same order.
                        val data = TaskListImageList(
                            taskDataList!!.taskImages[i].taskImageId,
                            taskDataList!!.taskImages[i].taskId,
                            taskDataList!!.taskImages[i].imageCaption,
                            taskDataList!!.taskImages[i].imageFile, "",
                            taskDataList!!.taskImages[i].imageFileUrl, null,
                            taskDataList!!.taskImages[i].createdDate,
                            taskDataList!!.taskImages[i].modifiedDate,
                            taskDataList!!.taskImages[i].createdBy,
                            taskDataList!!.taskImages[i].modifiedBy
                        )
                        taskListImageList.add(data)
                    }
                }

                requireView().findViewById<RecyclerView>(R.id.recyclerViewImages).layoutManager =
                    GridLayoutManager(activity!!, 2)
                val adapter1 = TaskListImageAdapter(activity!!, taskListImageList)
                requireView().findViewById<RecyclerView>(R.id.recyclerViewImages).adapter =
                    adapter1

                // Tapping a thumbnail opens the read-only viewer from `editImageDialog`.
                adapter1.setOnItemClick {
                    editImageDialog(it)
                }

                // The count overlay appears only with three or more images; example: five images
                // show "+4", and two images hide it.
                if (taskListImageList.size >= 3) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutNumbers).visibility =
                        View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv2).text =
                        "+" + (taskListImageList.size - 1)
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutNumbers).visibility =
                        View.GONE
                }
            }
            // Reached on both success and failure, so the spinner never stays up after a reply.
            progressDialog.dismiss()
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.ivBack) {
            // Delegates back navigation to the activity.
            activity!!.onBackPressed()
        } else if (v.id == R.id.taskCompleted) {
            // Tapping the completed label asks to re-open the task; "yes" sets status 1 and posts
            // it.
            MaterialAlertDialogBuilder(activity!!)
                .setTitle("Re-open Task")
                .setMessage("Are you sure you want to re-open this task?")
                .setCancelable(false)
                .setPositiveButton(R.string.yes) { _, _ ->

                    taskStatus = 1
                    completeTask()
                }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        } else if (v.id == R.id.ivOption) {
            // The option icon is visible only for an incomplete task created by the current user,
            // so the menu opens only in that state.
            popup!!.show()
        } else if (v.id == R.id.layoutNumbers) {
            // The count overlay opens the full image list.
            imagesListDialog()
        }
    }

    /**
     * Despite the editor layout, save and delete are hidden and the caption is disabled, so the
     * dialog only views one image.
     */
    fun editImageDialog(taskImage: TaskListImageList) {
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_editor)
        // Transparent window background and full-size layout let the dialog layout draw its own
        // backdrop over the whole screen.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val imageView = dialog.findViewById<ImageView>(R.id.imageView)
        val ivClose = dialog.findViewById<ImageView>(R.id.ivClose)
        val ivSave = dialog.findViewById<ImageView>(R.id.ivSave)
        val ivDelete = dialog.findViewById<ImageView>(R.id.ivDelete)
        val etCaption = dialog.findViewById<EditText>(R.id.etCaption)

        ivSave.visibility = View.GONE
        ivDelete.visibility = View.GONE

        ivClose.setOnClickListener {
            dialog.dismiss()
        }

        // Glide loads the remote image by URL into the dialog's image view.
        Glide
            .with(activity!!)
            .load(taskImage.imageFileUrl)
            .into(imageView)

        // The caption field appears only when the image has non-empty text, shown as read-only.
        if (!taskImage.imageCaption.isNullOrEmpty()) {
            etCaption.visibility = View.VISIBLE
            etCaption.text = Editable.Factory.getInstance().newEditable(taskImage.imageCaption)
            etCaption.isEnabled = false
        } else {
            etCaption.visibility = View.GONE
        }

        dialog.show()
    }

    /**
     * Lists every image from the last fetch in a full-screen bottom dialog whose back icon
     * dismisses it.
     */
    private fun imagesListDialog() {
        val dialog = Dialog(activity!!)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_images_list)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        dialog.findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            dialog.dismiss()
        }

        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        // Uses the same list instance as the grid, so it reflects the most recent `getTaskDetails`
        // result.
        val adapter = TaskListViewAdapter(activity!!, taskListImageList, false)
        recyclerView.adapter = adapter
        dialog.show()
    }


    /**
     * Posts the task id, the current user as sender and submitter, and `taskStatus`, then redraws
     * status, ownership controls and priority colour from the returned task.
     */
    fun completeTask() {

        progressDialog.show()
        val postData = JSONObject()
        postData.put("TaskId", taskDataList!!.taskId)
        // The same stored user id fills both the sender and submitter fields.
        postData.put("FromUserId", sharedPreferences.getString("USER_ID", null))
        postData.put("SubmittedBy", sharedPreferences.getString("USER_ID", null))
        postData.put("Status", taskStatus)
        Log.e(TAG, "createUpdateTask: $postData")

        val request = JsonObjectRequest(
            Request.Method.POST,
            "${VolleyRequestService.BASE_URL}tasks/UpdateTaskStatus", postData,
            listener@{ response ->
                Log.e(TAG, "createUpdateTask: $response")
                // As in `getTaskDetails`, a reply after the view is gone only closes the progress
                // dialog.
                if (view == null) {
                    progressDialog.dismiss()
                    return@listener
                }

                val postResponse = JSONObject(response.toString())

                if (postResponse.has("IsSuccess") && postResponse.getBoolean("IsSuccess")) {

                    // This local JSON object shadows the field of the same name, so the field
                    // keeps the data from the last fetch until the next resume.
                    val taskDataList = postResponse.getJSONObject("Data")
                    // Only statuses 1 and 2 change the icon and controls; any other returned
                    // status leaves them as they were.
                    if (taskDataList.getInt("Status") == 1) {
                        requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setImageResource(R.drawable.ic_task_incomplete)
                        // Same creator check as the fetch, now using the CreatedBy value from the
                        // reply.
                        if (taskDataList.getInt("CreatedBy") == sharedPreferences.getString(
                                "USER_ID",
                                "0"
                            )!!.toInt()
                        ) {
                            requireView().findViewById<ImageView>(R.id.ivOption).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<ImageView>(R.id.ivOption).visibility =
                                View.GONE
                        }
                        requireView().findViewById<TextView>(R.id.taskCompleted).visibility =
                            View.GONE
                    } else if (taskDataList.getInt("Status") == 2) {
                        requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setImageResource(R.drawable.ic_task_complete)
                        if (taskDataList.getInt("CreatedBy") == sharedPreferences.getString(
                                "USER_ID",
                                "0"
                            )!!.toInt()
                        ) {
                            requireView().findViewById<TextView>(R.id.taskCompleted).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.taskCompleted).visibility =
                                View.GONE
                        }
                        requireView().findViewById<ImageView>(R.id.ivOption).visibility = View.GONE
                    }

                    // Same priority colouring as `getTaskDetails`, taken from the reply's Priority
                    // field.
                    when (taskDataList.getInt("Priority")) {
                        1 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setBackgroundColor(Color.parseColor("#87CEEB"))
                        2 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setBackgroundColor(Color.parseColor("#FFAA1D"))
                        3 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setBackgroundColor(Color.parseColor("#008000"))
                        4 -> requireView().findViewById<ImageView>(R.id.ivLogo)
                            .setBackgroundColor(Color.parseColor("#FF0000"))
                    }

                }
                progressDialog.dismiss()
                // The server's Message is shown whether or not IsSuccess was true; a reply without
                // Message makes `getString` throw.
                Toast.makeText(activity!!, "" + postResponse.getString("Message"), Toast.LENGTH_SHORT).show()
            },
            { error ->
                progressDialog.dismiss()
                Log.e(TAG, "createUpdateTask: $error")
                // Uses a safe call so the toast is skipped if the fragment has already left its
                // activity.
                activity?.let { Toast.makeText(it, "Server error please try after some time", Toast.LENGTH_SHORT).show() }
            })
        // 20-second timeout with zero retries, so a slow status change is not posted a second
        // time.
        request.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Queued on the shared Volley queue, which delivers both callbacks on the main thread.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(request)
    }
}
