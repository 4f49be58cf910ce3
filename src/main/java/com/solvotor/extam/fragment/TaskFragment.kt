/*
 * Shows one task's comment thread and lets the user add text or picture comments to it.
 * onViewCreated sets up the chat and picture lists and their adapters, then getTask fills the
 * header, the members and the pictures while getComments fills chatDataList. sendComment and the
 * broadcast receiver both insert at index 0 of that same list, which the reversed layout draws at
 * the bottom. onResume and onPause pair the receiver registration with onCommentsTaskId, so pushes
 * are taken in only while this screen is resumed. The companion fields are statics shared by every
 * instance and outlive it.
 */
package com.solvotor.extam.fragment

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ChatsAdapter
import com.solvotor.extam.adapter.TaskListImageAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.ChatDataList
import com.solvotor.extam.data.ChatList
import com.solvotor.extam.data.TaskData
import com.solvotor.extam.data.TaskListImageList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.fragment_task.*
import org.json.JSONObject

/**
 * A task's comments (arg "taskId"): the task's header (title, dates, priority, first pictures), the comments
 * newest at the bottom, text and picture comments sent through tasks/AddComment, comments of others pushed live
 * through the "MyData" broadcast while this task is open, and long-press selection to copy texts.
 */
class TaskFragment : Fragment(), ChatsAdapter.ActionOnComment {

    companion object {
        /** The task's people (creator and assignees), which names the comments that arrive by push. */
        var memberArrayList = ArrayList<CategoriesAllDataModel>()
        /**
         * True while at least one comment is selected. It is recomputed on every toggle and reset
         * when the view is created and after copying.
         */
        var itemSelectedForCopy: Boolean = false
        /** The task whose comments are on screen (0 when none): its pushes are handed here, not notified. */
        var onCommentsTaskId: Int = 0
    }

    private val TAG = "TaskFragment"
    /**
     * Request code that matches the gallery result in onActivityResult.
     */
    private val REQUEST_IMAGE = 606
    private lateinit var sharedPreferences: SharedPreferences
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Kept as the argument's String and compared as text with the broadcast's task id.
     */
    private var taskId: String? = null
    /**
     * Newest first: index 0 is the latest comment, and the reversed layout draws it at the bottom.
     */
    private val chatDataList = ArrayList<ChatDataList>()
    private var chatsAdapter: ChatsAdapter? = null
    /**
     * The picture adapter holds this same list instance, so getTask clears and refills it rather
     * than replacing it.
     */
    private val taskListImageList = ArrayList<TaskListImageList>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when no arguments were set. A Bundle without "taskId" leaves
        // taskId null.
        taskId = requireArguments().getString("taskId")
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        (requireActivity() as MainActivity).supportActionBar?.hide()
        MainActivity.bottomNavView?.visibility = View.GONE
        // A new view starts with nothing selected for copy, even if the static was left true by an
        // earlier view.
        itemSelectedForCopy = false

        // reverseLayout true puts position 0 at the bottom, so the newest comments sit just above
        // the message box.
        recyclerViewChat.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, true)
        chatsAdapter = ChatsAdapter(requireActivity(), chatDataList, this)
        recyclerViewChat.adapter = chatsAdapter
        // Task pictures appear in two columns, and a tap opens the full picture.
        recyclerViewImages.layoutManager = GridLayoutManager(requireActivity(), 2)
        val imageAdapter = TaskListImageAdapter(requireActivity(), taskListImageList)
        recyclerViewImages.adapter = imageAdapter
        imageAdapter.setOnItemClick { showImage(it.imageFileUrl) }

        ivBack.setOnClickListener { requireActivity().onBackPressed() }
        // The header opens the task's details
        tvTitleHeader.setOnClickListener {
            val details = TaskDetailsFragment()
            details.arguments = Bundle().apply { putString("taskId", taskId) }
            // Added to the back stack, so Back from the details returns to this thread.
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.frameLayout, details).addToBackStack(null).commit()
        }
        ivCopy.setOnClickListener { copySelected() }
        ivSend.setOnClickListener {
            val text = etMsg.text.toString().trim()
            // Blank or whitespace-only text is refused. trim also strips the text that is sent.
            if (text.isEmpty()) {
                Toast.makeText(requireActivity(), "Please enter a message", Toast.LENGTH_SHORT).show()
            } else {
                sendComment(1, text, null, null)
            }
        }
        ivGallery.setOnClickListener {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            // The picked Uri comes back in onActivityResult under REQUEST_IMAGE.
            startActivityForResult(intent, REQUEST_IMAGE)
        }

        // The network is checked only once. When offline, neither request is made, and the header
        // and lists stay empty until the view is created again.
        if (Utils().verifyAvailableNetwork(requireActivity())) {
            getTask()
            getComments()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // A null or non-numeric taskId gives 0, which marks no task as open.
        onCommentsTaskId = taskId?.toIntOrNull() ?: 0
        // Registered only while resumed. onPause unregisters it, so every register has its
        // matching unregister.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(messageReceiver, IntentFilter("MyData"))
    }

    override fun onPause() {
        super.onPause()
        // Reset first, so pushes for this task that arrive while it is paused are no longer handed
        // to this screen.
        onCommentsTaskId = 0
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(messageReceiver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The task's details, opened in this screen's place, keep the bars hidden
        if (parentFragmentManager.findFragmentById(R.id.frameLayout) is TaskDetailsFragment) return
        (requireActivity() as MainActivity).supportActionBar?.show()
        MainActivity.bottomNavView?.visibility = View.VISIBLE
    }

    // A comment pushed for this task (MyFirebaseMessagingService, type 3) joins the list as it arrives
    private val messageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // String comparison: a push for another task, or one without a task id, is ignored.
            if (intent.getStringExtra("notificationTaskId") != taskId) return
            // The time is the device's current time, not the server's. A missing or non-numeric
            // type becomes 1 (text), a missing sender becomes 0, and an empty file url becomes
            // null so no picture is shown.
            chatDataList.add(0, ChatDataList(
                taskCommentId = intent.getStringExtra("notificationTaskCommentId"),
                taskId = taskId!!.toInt(),
                fromUserId = intent.getStringExtra("notificationFromUserId")?.toIntOrNull() ?: 0,
                commentOn = Utils().getCurrentDateTime(),
                commentType = intent.getStringExtra("notificationCommentType")?.toIntOrNull() ?: 1,
                commentText = intent.getStringExtra("notificationTaskMessage"),
                commentFileUrl = intent.getStringExtra("notificationFileUrl")?.takeIf { it.isNotEmpty() },
                addedItem = true))
            // The whole list is refreshed, because inserting at index 0 shifts every position.
            chatsAdapter?.notifyDataSetChanged()
            recyclerViewChat?.scrollToPosition(0)
        }
    }

    private fun getTask() {
        val url = "tasks/getTask/?loginUserId=${sharedPreferences.getString("USER_ID", "0")}&accountId=${MainActivity.mainAccountId}&taskId=$taskId"
        apiController.get(url, requireActivity()) { response ->
            if (view != null && response != null && response.getBoolean("IsSuccess")) {
                // taskDataList is a single task object here. The !! throws when the reply has
                // none.
                val task = Gson().fromJson(response.toString(), TaskData::class.java).taskDataList!!
                tvTitleHeader.text = task.taskTitle
                // Prefixing "" turns each date into a String, so a null date is passed along as
                // the text "null".
                tvDateHeader.text = Utils().getShortDate("" + task.startDate) + " / " + Utils().getShortDate("" + task.endDate)
                // Status 1 shows the incomplete icon. Any other status shows the complete one.
                ivLogo.setImageResource(if (task.status == 1) R.drawable.ic_task_incomplete else R.drawable.ic_task_complete)
                // Priorities 1 to 4 each set a background color. Any other value leaves the
                // previous color.
                when (task.priority) {
                    1 -> ivLogo.setBackgroundColor(Color.parseColor("#87CEEB"))
                    2 -> ivLogo.setBackgroundColor(Color.parseColor("#FFAA1D"))
                    3 -> ivLogo.setBackgroundColor(Color.parseColor("#008000"))
                    4 -> ivLogo.setBackgroundColor(Color.parseColor("#FF0000"))
                }
                // Cleared first because the list is static and shared. The creator gets index 0
                // and each assignee the next index. When fromUser is null, the creator is left out
                // and the first assignee takes index 0.
                memberArrayList.clear()
                task.fromUser?.let { memberArrayList.add(CategoriesAllDataModel(0, task.fromUserId ?: 0, it.name, imageUrl = it.defaultPictureUrl)) }
                task.taskUsers.forEach {
                    memberArrayList.add(CategoriesAllDataModel(memberArrayList.size, it.toUserId, it.toUser?.name, imageUrl = it.toUser?.defaultPictureUrl))
                }
                taskListImageList.clear()
                task.taskImages.forEach {
                    taskListImageList.add(TaskListImageList(it.taskImageId, it.taskId, it.imageCaption, it.imageFile, null, it.imageFileUrl))
                }
                // The grid adapter already holds taskListImageList, so a refresh is enough to show
                // the refill.
                recyclerViewImages.adapter?.notifyDataSetChanged()
                recyclerViewImages.visibility = if (taskListImageList.isEmpty()) View.GONE else View.VISIBLE
                // Comments go to the task's people only, and only while it is open
                layoutMsg.visibility = if (task.status == 1) View.VISIBLE else View.GONE
            }
        }
    }

    private fun getComments() {
        val url = "tasks/GetComments/?loginUserId=${sharedPreferences.getString("USER_ID", "0")}&taskId=$taskId"
        apiController.get(url, requireActivity()) { response ->
            if (view != null && response != null && response.getBoolean("IsSuccess")) {
                // The reply replaces the whole list, including comments sent or pushed before it
                // arrived.
                chatDataList.clear()
                chatDataList.addAll(Gson().fromJson(response.toString(), ChatList::class.java).chatDataList)
                chatsAdapter!!.notifyDataSetChanged()
                tvNoTask.visibility = if (chatDataList.isEmpty()) View.VISIBLE else View.GONE
            }
        }
    }

    /** Type 1 is a text, type 2 a picture (Base64) with an optional caption. */
    private fun sendComment(type: Int, text: String?, uri: Uri?, base64: String?) {
        val param = JSONObject()
        // TaskId and FromUserId are sent as Strings, taken from the argument and the preferences.
        param.put("TaskId", taskId)
        param.put("FromUserId", sharedPreferences.getString("USER_ID", "0"))
        param.put("CommentType", type)
        param.put("CommentText", text)
        // Only a picture comment carries CommentFile and CommentFileBase64. A text comment sends
        // just its type and text.
        if (type == 2) {
            param.put("CommentFile", Utils().getImageName(requireActivity(), uri))
            param.put("CommentFileBase64", base64)
        }
        // The send button stays disabled until the reply arrives. If the view is gone by then, the
        // callback returns early, and the next view starts with a new, enabled button.
        ivSend.isEnabled = false
        apiController.post("tasks/AddComment", requireActivity(), param) { response ->
            if (view == null) return@post
            ivSend.isEnabled = true
            if (response != null && response.getBoolean("IsSuccess")) {
                // The comment the server returns in Data is inserted as it is, without reloading
                // the list.
                val chat = Gson().fromJson(response.getJSONObject("Data").toString(), ChatDataList::class.java)
                chatDataList.add(0, chat)
                chatsAdapter!!.notifyDataSetChanged()
                recyclerViewChat.scrollToPosition(0)
                tvNoTask.visibility = View.GONE
                // The box is cleared only on success, so text from a failed send stays for another
                // try. A picture sent successfully also clears whatever is typed there.
                etMsg.text!!.clear()
            } else {
                // A failure reply shows its Message. A null response shows the fixed text.
                Toast.makeText(requireActivity(), response?.getString("Message") ?: "Server error please try after some time",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, or a result with no Uri, is ignored.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK && data?.data != null) {
            imageSendDialog(data.data!!)
        }
    }

    /** The picked picture with a caption box, sent as a type 2 comment. */
    private fun imageSendDialog(uri: Uri) {
        val bitmap = Utils().getBitmap(requireActivity(), uri)
        // A Uri that does not decode to a bitmap is refused with a toast, and no dialog opens.
        if (bitmap == null) {
            Toast.makeText(requireActivity(), "This file is not a picture", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_image_send)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog.findViewById<ImageView>(R.id.imageView).setImageBitmap(bitmap)
        dialog.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<ImageView>(R.id.ivSend).setOnClickListener {
            // The caption may be empty. The already decoded bitmap is sent as Base64, and the Uri
            // is used only for CommentFile.
            sendComment(2, dialog.findViewById<EditText>(R.id.etCaption).text.toString().trim(), uri, Utils().getStringImage(bitmap))
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun showImage(url: String?) {
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_big_image)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Glide loads the url straight into the full-screen dialog. A null url leaves the view
        // empty.
        Glide.with(requireActivity()).load(url).into(dialog.findViewById(R.id.ivImage))
        dialog.findViewById<ImageView>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onCopyMessage(position: Int, chatDataList: ChatDataList) {
        // The parameter is the tapped comment, and this.chatDataList is the fragment's list.
        // Selection lives on the comment objects themselves.
        chatDataList.isItemSelected = !chatDataList.isItemSelected
        itemSelectedForCopy = this.chatDataList.any { it.isItemSelected }
        // The copy button stays visible while any comment is selected. Selecting two and then
        // clearing one keeps it shown.
        ivCopy.visibility = if (itemSelectedForCopy) View.VISIBLE else View.GONE
        chatsAdapter!!.notifyItemChanged(position)
    }

    override fun onImageView(chatDataList: ChatDataList) {
        showImage(chatDataList.commentFileUrl)
    }

    /** The selected texts, oldest first, one a line, go to the clipboard; the selection ends. */
    private fun copySelected() {
        // Reversed because the list is newest first, and picture comments with no text are
        // skipped. Selecting "b" (newer) and "a" gives "a", a line break, then "b".
        val text = chatDataList.filter { it.isItemSelected && !it.commentText.isNullOrEmpty() }.reversed()
            .joinToString("\n") { it.commentText!! }
        val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("comments", text))
        // Every selection is cleared, including selected comments whose text was skipped.
        chatDataList.forEach { it.isItemSelected = false }
        itemSelectedForCopy = false
        ivCopy.visibility = View.GONE
        chatsAdapter!!.notifyDataSetChanged()
        Toast.makeText(requireActivity(), "Copied", Toast.LENGTH_SHORT).show()
    }
}
