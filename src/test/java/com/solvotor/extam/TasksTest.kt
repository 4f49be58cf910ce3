/*
 * Covers the task features on the main screen: details, completing and reopening, list filters,
 * the create and edit form, comments with text and pictures, and pushed comments. Helpers seed the
 * backend through its HTTP API: project creates a project, colleague adds a member who accepts,
 * task creates a task with assignees and optional pictures, and comment adds a text comment. Tests
 * then show fragments in frameLayout and assert on views and on backend.taskState. Screen data
 * mostly loads asynchronously, so each step waits for a visible condition first. project reads
 * MainActivity.mainAccountId and task reads me, so both need mainWith to have opened a signed-in
 * main screen first.
 */
package com.solvotor.extam

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.solvotor.extam.data.TaskData
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.fragment.TaskDetailsFragment
import com.solvotor.extam.fragment.TaskFragment
import com.solvotor.extam.fragment.TaskListFragment
import com.solvotor.extam.stub.taskState
import com.solvotor.extam.ui.CreateUpdateTaskActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.MyFirebaseMessagingService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class TasksTest : AppTest() {

    /**
     * Read from prefs on every use, so it follows whoever is signed in; it is "0" when no user id
     * is stored.
     */
    private val me get() = prefs.getString("USER_ID", "0")!!
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Replaces the frameLayout content and adds the change to the back stack, so onBackPressed can
     * return to the previous screen. Idling runs the commit so that the fragment's view exists
     * when this returns.
     */
    private fun <T : Fragment> MainActivity.show(f: T): T {
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        idle()
        return f
    }
    /**
     * Views are not laid out on their own here, so measuring and laying out at 1000 by 3000 binds
     * the view holders. The !! fails if row i falls outside that area or the adapter's range.
     */
    private fun RecyclerView.row(i: Int): View { measure(0, 0); layout(0, 0, 1000, 3000); return findViewHolderForAdapterPosition(i)!!.itemView }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun list(v: View, id: Int) = v.findViewById<RecyclerView>(id)

    /**
     * Returns the new ProjectId from the response's Data object.
     */
    private fun project(name: String): Int = post("projects/AddUpdateProject", JSONObject().put("UserId", me)
        .put("AccountId", MainActivity.mainAccountId).put("Name", name).put("StartDate", "2024-01-01")).getJSONObject("Data").getInt("ProjectId")

    /** A colleague invited to the project who accepts; returns the colleague's user id. */
    private fun colleague(projectId: Int, name: String, mobile: String): Int {
        // Adds the member by mobile number. The backend's last member row for this project is the
        // one just created, and ActionType 1 on it accepts, so the returned ToUserId is a full
        // member.
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", projectId).put("UserId", me)
            .put("Members", JSONArray().put(JSONObject().put("MobileNo", mobile).put("Name", name))))
        val row = backend.members.values.last { it.get("ProjectId").asInt == projectId }
        post("ProjectMembers/UpdateMemberAction", JSONObject().put("MemberId", row.get("MemberId").asInt).put("ActionType", 1))
        return row.get("ToUserId").asInt
    }

    /**
     * Priority 2 appears as "Normal" on the details screen, and the dates are fixed. Each picture
     * is the same PNG from picked, Base64-encoded with flags 0, with captions "Picture 0",
     * "Picture 1" and so on. Every id in to becomes an assignee, and from defaults to the
     * signed-in user.
     */
    private fun task(projectId: Int, title: String, vararg to: Int, from: String = me, pictures: Int = 0): Int = post("tasks/AddUpdateTask", JSONObject()
        .put("FromUserId", from).put("ProjectId", projectId).put("TaskTitle", title).put("Priority", 2)
        .put("StartDate", "2024-3-1").put("EndDate", "2024-3-9")
        .put("TaskImages", JSONArray().apply { repeat(pictures) { put(JSONObject().put("ImageFile", "p$it.png").put("ImageCaption", "Picture $it")
            .put("ImageFileBase64", android.util.Base64.encodeToString(app.contentResolver.openInputStream(picked())!!.readBytes(), 0))) } })
        .put("TaskUsers", JSONArray().apply { to.forEach { put(JSONObject().put("ToUserId", it)) } })).getJSONObject("Data").getInt("TaskId")

    /**
     * CommentType 1 is a text comment; picture comments are stored with type 2, as the comments
     * test checks.
     */
    private fun comment(taskId: Int, from: Int, text: String) =
        post("tasks/AddComment", JSONObject().put("TaskId", taskId).put("FromUserId", from).put("CommentType", 1).put("CommentText", text))

    /**
     * Writes an 8 by 8 PNG into filesDir and returns a content Uri for it. The authority must
     * match a FileProvider the app declares, and each call overwrites the same file.
     */
    private fun picked(): Uri {
        val f = File(app.filesDir, "shot.png").apply {
            writeBytes(java.io.ByteArrayOutputStream().also { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        }
        return androidx.core.content.FileProvider.getUriForFile(app, "com.solvotor.extam.files", f)
    }

    private fun openTask(main: MainActivity, taskId: Int): View {
        // TaskFragment takes the task id as a string argument. The header title stays empty until
        // the task has loaded.
        val f = main.show(TaskFragment().apply { arguments = Bundle().apply { putString("taskId", taskId.toString()) } })
        waitUntil("the task") { f.requireView().text(R.id.tvTitleHeader).isNotEmpty() }
        return f.requireView()
    }

    /** The task's details as the comments screen opens them: a tap on the task's title in the header. */
    private fun openDetails(main: MainActivity, taskId: Int): TaskDetailsFragment {
        // A tap on the header title is what opens TaskDetailsFragment in frameLayout; idle commits
        // that change before the cast.
        openTask(main, taskId).findViewById<View>(R.id.tvTitleHeader).performClick()
        idle()
        val f = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as TaskDetailsFragment
        waitUntil("the details") { f.requireView().text(R.id.tvTitle).isNotEmpty() }
        return f
    }
    /**
     * Clicks the positive button of the most recent AlertDialog, which is how every confirmation
     * here is accepted.
     */
    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    private fun TaskDetailsFragment.option(id: Int) {
        // The option icon is tapped first, as a user would. The menu item is then performed on the
        // private popup field, read by reflection.
        requireView().findViewById<View>(R.id.ivOption).performClick()
        (javaClass.getDeclaredField("popup").apply { isAccessible = true }.get(this) as PopupMenu).menu.performIdentifierAction(id, 0)
    }

    // The task's details, opened from the task's comments; a member row opens the member's profile
    @Test
    fun theTasksDetailsShowItsFieldsMembersAndPicturesAndAMemberOpensTheirProfile() {
        val main = mainWith("Co")
        val site = project("Site")
        val ravi = colleague(site, "Ravi", "7100000011")
        // Three pictures are attached to check how the strip and the full list count them.
        val f = openDetails(main, task(site, "Fix gate", ravi, pictures = 3))
        val v = f.requireView()
        assertEquals("Fix gate", v.text(R.id.tvTitle))
        assertEquals("Site", v.text(R.id.tvProject))
        assertEquals("Normal", v.text(R.id.tvPriority))
        // The details screen hides both the bottom navigation and the action bar.
        assertEquals(View.GONE, MainActivity.bottomNavView!!.visibility)
        assertTrue(!main.supportActionBar!!.isShowing)
        assertEquals(View.GONE, v.findViewById<View>(R.id.taskCompleted).visibility)
        val member = list(v, R.id.recyclerView).row(0)
        assertEquals("Ravi", member.text(R.id.tvTitle))
        // The colleague is a member but not an admin, so the admin badge stays hidden.
        assertEquals(View.GONE, member.findViewById<View>(R.id.tvAdmin).visibility)
        assertEquals(2, list(v, R.id.recyclerViewImages).adapter!!.itemCount)
        assertEquals("+2", v.text(R.id.tv2))
        v.findViewById<View>(R.id.layoutNumbers).performClick()
        assertEquals(3, ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
        list(v, R.id.recyclerViewImages).row(1).findViewById<View>(R.id.imageView).performClick()
        val viewer = ShadowDialog.getLatestDialog()
        assertEquals("Picture 1", viewer.findViewById<EditText>(R.id.etCaption).text.toString())
        // The viewer opened from the details shows no delete control.
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.ivDelete).visibility)
        viewer.dismiss()

        // Tapping a member row opens MemberDetailsFragment with that member's user id as the
        // "userId" argument.
        member.performClick()
        idle()
        val profile = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as MemberDetailsFragment
        assertEquals(ravi.toString(), profile.requireArguments().getString("userId"))
        waitUntil("Ravi's profile") { profile.requireView().text(R.id.tvTitle) == "Ravi" }
    }

    // The creator finishes the task, re-opens it, and edits it in the form
    @Test
    fun theCreatorCompletesAndReopensTheTaskAndOpensItForEditing() {
        val main = mainWith("Co")
        val site = project("Site")
        val id = task(site, "Fix gate", colleague(site, "Ravi", "7100000012"))
        val f = openDetails(main, id)
        val v = f.requireView()
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.ivOption).visibility)
        // Finishing needs a confirmation, and the backend then stores Status 2. Reopening stores
        // 1.
        f.option(R.id.action_Finish)
        confirm()
        waitUntil("finished") { toast() == "Task completed successfully" }
        assertEquals(2, backend.taskState.tasks[id]!!.get("Status").asInt)
        // A finished task hides the option icon and shows taskCompleted, which is the way to
        // reopen it.
        assertEquals(View.GONE, v.findViewById<View>(R.id.ivOption).visibility)
        v.findViewById<View>(R.id.taskCompleted).performClick()
        confirm()
        waitUntil("re-opened") { toast() == "Task re-opened successfully" }
        assertEquals(1, backend.taskState.tasks[id]!!.get("Status").asInt)
        assertEquals(View.GONE, v.findViewById<View>(R.id.taskCompleted).visibility)
        f.option(R.id.action_edit)
        val form = next(main, CreateUpdateTaskActivity::class.java)
        assertEquals("Fix gate", form.findViewById<EditText>(R.id.etTaskTitle).text.toString())
    }

    // An assignee sees neither the options nor re-open, and the server refuses them a status change
    @Test
    fun anotherMemberHasNoCreatorActionsAndTheServerRefusesTheirStatusChange() {
        val main = mainWith("Co")
        val site = project("Site")
        val ravi = colleague(site, "Ravi", "7100000013")
        // The colleague creates this task and assigns it to the signed-in user, so the viewer is
        // an assignee, not the creator.
        val id = task(site, "Ravi's task", me.toInt(), from = ravi.toString())
        val f = openDetails(main, id)
        assertEquals(View.GONE, f.requireView().findViewById<View>(R.id.ivOption).visibility)
        // The creator finishes the task straight through the API; going back and opening it again
        // loads the new status.
        post("tasks/UpdateTaskStatus", JSONObject().put("TaskId", id).put("SubmittedBy", ravi).put("Status", 2))
        main.onBackPressed()
        val done = openDetails(main, id)
        assertEquals(View.GONE, done.requireView().findViewById<View>(R.id.taskCompleted).visibility)
        assertEquals(View.GONE, done.requireView().findViewById<View>(R.id.ivOption).visibility)
        // There is no control for this user, so completeTask is called directly to check the
        // server's refusal; the status stays 2.
        done.completeTask()
        waitUntil("refused") { toast() == "Only the creator can change the status of this task" }
        assertEquals(2, backend.taskState.tasks[id]!!.get("Status").asInt)
    }

    @Test
    fun theTaskListShowsMyTasksWithUnreadCommentsAndFiltersByMemberAndProject() {
        val main = mainWith("Co")
        val site = project("Site")
        val office = project("Office")
        val ravi = colleague(site, "Ravi", "7100000001")
        val fix = task(site, "Fix gate", ravi)
        // A task in the second project assigned to the signed-in user is listed too, so the
        // unfiltered list has two rows.
        task(office, "File taxes", me.toInt())
        comment(fix, ravi, "Gate is fixed")
        val v = main.show(TaskListFragment()).requireView()
        waitUntil("two tasks") { list(v, R.id.recyclerViewTasks).adapter?.itemCount == 2 }
        val first = list(v, R.id.recyclerViewTasks).row(0)
        assertEquals("Fix gate", first.text(R.id.tvTitle))
        assertTrue(first.text(R.id.tvCreator).endsWith(", Site"))
        // The colleague's one comment counts as unread on the first row.
        assertEquals("1", first.text(R.id.tvChatCount))

        v.findViewById<View>(R.id.etMember).performClick()
        val members = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // The member picker loads its rows from the server, so it waits for more than one before
        // searching them by name.
        waitUntil("the members") { (members.adapter?.itemCount ?: 0) > 1 }
        (0 until members.adapter!!.itemCount).map { members.row(it) }.first { it.text(R.id.tvTitle) == "Ravi" }.performClick()
        v.findViewById<View>(R.id.btnApplyNow).performClick()
        // Filtering on the colleague leaves only the task assigned to them.
        waitUntil("Ravi's task") { list(v, R.id.recyclerViewTasks).adapter?.itemCount == 1 }
        assertEquals("Fix gate", list(v, R.id.recyclerViewTasks).row(0).text(R.id.tvTitle))

        v.findViewById<View>(R.id.etProject).performClick()
        val projects = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // Both project filters now apply together, and no task of the colleague's is in the other
        // project, so the empty view shows.
        waitUntil("the projects") { (projects.adapter?.itemCount ?: 0) > 2 }
        (0 until projects.adapter!!.itemCount).map { projects.row(it) }.first { it.text(R.id.tvTitle) == "Office" }.performClick()
        v.findViewById<View>(R.id.btnApplyNow).performClick()
        waitUntil("no task of Ravi's in Office") { v.findViewById<View>(R.id.tvNoTask).visibility == View.VISIBLE }
    }

    // The task form, reached from the list's create action
    @Test
    fun creatingATaskAssignsProjectMembersWithPriorityDatesAndAPicture() {
        val main = mainWith("Co")
        val site = project("Site")
        val ravi = colleague(site, "Ravi", "7100000002")
        val listFragment = main.show(TaskListFragment())
        // Calls the fragment's menu handler directly with a RoboMenuItem, since no toolbar menu is
        // inflated for the test.
        listFragment.onOptionsItemSelected(RoboMenuItem(R.id.action_create))
        val form = next(main, CreateUpdateTaskActivity::class.java)
        form.findViewById<EditText>(R.id.etTaskTitle).setText("Paint wall")
        form.findViewById<EditText>(R.id.etTaskDesc).setText("Two coats")
        form.findViewById<View>(R.id.etProject).performClick()
        val projects = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // Only one project exists, so the picker has one row.
        waitUntil("projects") { projects.adapter?.itemCount == 1 }
        projects.row(0).performClick()
        assertEquals("Site", form.findViewById<EditText>(R.id.etProject).text.toString())
        // The member list loads after the project is chosen and has two entries, the signed-in
        // user and the colleague.
        waitUntil("members") { form.memberAdapter?.itemCount == 2 }
        form.findViewById<View>(R.id.etMember).performClick()
        val members = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        (0..1).map { members.row(it) }.first { it.text(R.id.tvTitle) == "Ravi" }.performClick()
        // btnOK confirms the member picker and writes the chosen names into etMember.
        form.btnOK!!.performClick()
        assertEquals("Ravi", form.findViewById<EditText>(R.id.etMember).text.toString())
        // Choosing high priority is stored as Priority 4.
        form.findViewById<View>(R.id.mcvHigh).performClick()
        form.findViewById<EditText>(R.id.etStartDate).setText("2024-5-1")
        form.findViewById<EditText>(R.id.etEndDate).setText("2024-5-20")
        form.findViewById<EditText>(R.id.etCaption).setText("Before")
        form.findViewById<View>(R.id.ivGallery).performClick()
        // Hands the pending gallery request a RESULT_OK with the picked Uri, as a picker would;
        // the caption typed before goes with the picture.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked()))
        assertEquals("Before", list(form.window.decorView, R.id.recyclerViewImages).row(0).text(R.id.tvText))
        form.findViewById<View>(R.id.btnCreateTask).performClick()
        waitUntil("saved") { form.isFinishing }
        assertEquals("Task created successfully", toast())
        // The newest task in the backend is the one just saved.
        val t = backend.taskState.tasks.values.last()
        assertEquals("Paint wall", t.get("TaskTitle").asString)
        assertEquals(4, t.get("Priority").asInt)
        assertEquals(listOf(ravi), t.getAsJsonArray("Users").map { it.asInt })
        assertEquals("Before", t.getAsJsonArray("Images")[0].asJsonObject.get("ImageCaption").asString)
    }

    // Editing a task: the form is sent the task as TaskDetailsFragment sends it
    @Test
    fun editingATaskKeepsItsMembersAndPicturesAndSavesTheChanges() {
        mainWith("Co")
        val site = project("Site")
        val ravi = colleague(site, "Ravi", "7100000003")
        val id = task(site, "Paint wall", ravi)
        // Fetches the task as the app does and parses it with Gson into TaskData. Its taskDataList
        // goes in the "data" extra, which puts the form in edit mode.
        val json = URL("${baseUrl}tasks/getTask/?loginUserId=$me&taskId=$id").readText()
        val data = Gson().fromJson(json, TaskData::class.java).taskDataList
        val form = Robolectric.buildActivity(CreateUpdateTaskActivity::class.java,
            Intent(app, CreateUpdateTaskActivity::class.java).putExtra("data", data)).setup().get()
        waitUntil("members") { form.findViewById<EditText>(R.id.etMember).text.toString() == "Ravi" }
        // The end date is shown zero-padded, though the task was created with "2024-3-9".
        assertEquals("2024-03-09", form.findViewById<EditText>(R.id.etEndDate).text.toString())
        form.findViewById<EditText>(R.id.etTaskTitle).setText("Paint both walls")
        form.findViewById<View>(R.id.btnCreateTask).performClick()
        waitUntil("saved") { form.isFinishing }
        assertEquals("Task updated successfully", toast())
        val t = backend.taskState.tasks[id]!!
        assertEquals("Paint both walls", t.get("TaskTitle").asString)
        assertEquals(listOf(ravi), t.getAsJsonArray("Users").map { it.asInt })
    }

    @Test
    fun theCreateFormAsksForEachFieldInTurnAndShowsTheServersRefusal() {
        mainWith("Co")
        val site = project("Site")
        val ravi = colleague(site, "Ravi", "7100000004")
        val form = Robolectric.buildActivity(CreateUpdateTaskActivity::class.java).setup().get()
        fun error(til: Int) = form.findViewById<TextInputLayout>(til).error?.toString()
        val save = form.findViewById<View>(R.id.btnCreateTask)
        // Each save stops at the first missing field, in this order: title, project, member,
        // priority, start date, then date order. Most refusals are field errors, but priority is a
        // toast.
        save.performClick()
        assertEquals("Please enter task title", error(R.id.tilTaskTitle))
        form.findViewById<EditText>(R.id.etTaskTitle).setText("Paint")
        save.performClick()
        assertEquals("Please choose project", error(R.id.tilProject))
        form.findViewById<View>(R.id.etMember).performClick()
        // Opening the member picker before a project is chosen only shows a toast.
        assertEquals(form.getString(R.string.choose_project), toast())
        // Sets the project and builds the member dialog directly, without the project picker, then
        // waits for the member adapter to exist.
        form.projectId = site
        form.createMemberDialog()
        waitUntil("members") { form.memberAdapter != null }
        save.performClick()
        assertEquals("Please choose member", error(R.id.tilMember))
        // Selects the colleague directly in the form's member list instead of going through the
        // dialog.
        form.memberArrayList.first { it.id == ravi }.isSelected = true
        save.performClick()
        assertEquals("Please choose priority", toast())
        form.findViewById<View>(R.id.mcvLow).performClick()
        save.performClick()
        assertEquals("Please select start date", error(R.id.tilStartDate))
        form.findViewById<EditText>(R.id.etStartDate).setText("2024-5-10")
        // An end date before the start date is refused on the end-date field.
        form.findViewById<EditText>(R.id.etEndDate).setText("2024-5-1")
        save.performClick()
        assertEquals("Target date can not be before start date", error(R.id.tilEndDate))

        // someone else's task: the server refuses the edit and the form stays
        val other = task(site, "Ravi's own", ravi, from = ravi.toString())
        // The task is fetched as its creator, the colleague, but the form is saved by the
        // signed-in user, so the server refuses the edit and the activity stays open.
        val json = URL("${baseUrl}tasks/getTask/?loginUserId=$ravi&taskId=$other").readText()
        val edit = Robolectric.buildActivity(CreateUpdateTaskActivity::class.java, Intent(app, CreateUpdateTaskActivity::class.java)
            .putExtra("data", Gson().fromJson(json, TaskData::class.java).taskDataList)).setup().get()
        waitUntil("members") { edit.memberArrayList.isNotEmpty() }
        edit.findViewById<View>(R.id.btnCreateTask).performClick()
        waitUntil("refused") { toast() == "Only the creator can edit this task" }
        assertTrue(!edit.isFinishing)
    }

    // The task's comments, reached from a row of the list
    @Test
    fun aTaskRowOpensItsCommentsWhereTextsAndPicturesAreSent() {
        val main = mainWith("Co")
        val site = project("Site")
        val ravi = colleague(site, "Ravi", "7100000005")
        val id = task(site, "Fix gate", ravi)
        comment(id, ravi, "Which gate?")
        val listView = main.show(TaskListFragment()).requireView()
        waitUntil("the task") { list(listView, R.id.recyclerViewTasks).adapter?.itemCount == 1 }
        // A list row opens TaskFragment; the comments and the header title load separately, so
        // both are waited for.
        list(listView, R.id.recyclerViewTasks).row(0).performClick()
        idle()
        val f = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as TaskFragment
        waitUntil("the comments and the title") { list(f.requireView(), R.id.recyclerViewChat).adapter?.itemCount == 1 && f.requireView().text(R.id.tvTitleHeader).isNotEmpty() }
        val v = f.requireView()
        assertEquals("Ravi", list(v, R.id.recyclerViewChat).row(0).text(R.id.tvNameIn))
        assertEquals("Fix gate", v.text(R.id.tvTitleHeader))

        v.findViewById<View>(R.id.ivSend).performClick()
        // An empty message is refused with a toast before anything is sent.
        assertEquals("Please enter a message", toast())
        v.findViewById<EditText>(R.id.etMsg).setText("The back one")
        v.findViewById<View>(R.id.ivSend).performClick()
        waitUntil("sent") { list(v, R.id.recyclerViewChat).adapter?.itemCount == 2 }
        // The newest comment is at position 0, shown as an outgoing message.
        assertEquals("The back one", list(v, R.id.recyclerViewChat).row(0).text(R.id.tvTextMsgOut))

        v.findViewById<View>(R.id.ivGallery).performClick()
        // The gallery request goes through the main activity, so the result is delivered there. A
        // caption dialog then opens before the picture is sent.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked()))
        val send = ShadowDialog.getLatestDialog()
        send.findViewById<EditText>(R.id.etCaption).setText("Gate photo")
        send.findViewById<View>(R.id.ivSend).performClick()
        waitUntil("picture sent") { list(v, R.id.recyclerViewChat).adapter?.itemCount == 3 }
        val pic = backend.taskState.comments.values.last()
        // A picture comment is stored with CommentType 2, and its file is uploaded under the
        // "comment/" prefix.
        assertEquals(2, pic.get("CommentType").asInt)
        assertEquals("Gate photo", pic.get("CommentText").asString)
        assertTrue(backend.uploads.keys.any { it == "comment/" + pic.get("CommentFile").asString })
        // reading the comments marked Ravi's as seen
        assertEquals(0, JSONObject(URL("${baseUrl}tasks/getTasks/?loginUserId=$me&accountId=${MainActivity.mainAccountId}&projectId=0&toUserId=0&term=&taskStatus=0")
            .readText()).getJSONArray("Data").getJSONObject(0).getInt("UnreadComments"))
    }

    @Test
    fun aPushedCommentJoinsTheOpenTaskOrIsNotifiedAndCountedOnTheList() {
        val main = mainWith("Co")
        val site = project("Site")
        val ravi = colleague(site, "Ravi", "7100000006")
        val id = task(site, "Fix gate", ravi)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // Builds a notification-style message with the gcm.n keys. NotificationType 3 with a
        // TaskId and sender marks it as a comment on that task.
        fun push(text: String) = service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Fix gate"); putString("gcm.n.body", text)
            putString("NotificationType", "3"); putString("TaskId", id.toString()); putString("FromUserId", ravi.toString())
            putString("CommentType", "1"); putString("TaskCommentId", "99"); putString("AccountId", MainActivity.mainAccountId.toString())
        }))
        val v = openTask(main, id)
        // While that task is open, the pushed comment is added to its chat, and no notification is
        // posted.
        push("On my way")
        idle()
        val row = list(v, R.id.recyclerViewChat).row(0)
        assertEquals("On my way", row.text(R.id.tvTextMsgIn))
        assertEquals("Ravi", row.text(R.id.tvNameIn))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(0, shadowOf(manager).allNotifications.size)

        val listView = main.show(TaskListFragment()).requireView()
        waitUntil("the task") { list(listView, R.id.recyclerViewTasks).adapter?.itemCount == 1 }
        // With the list showing instead, the same push posts a notification, raises the row's
        // unread count, and saves the task id in the NotificationData prefs.
        push("Done")
        idle()
        assertEquals(1, shadowOf(manager).allNotifications.size)
        assertEquals("1", list(listView, R.id.recyclerViewTasks).row(0).text(R.id.tvChatCount))
        assertTrue(app.getSharedPreferences("NotificationData", Context.MODE_PRIVATE).getString("notification", "")!!.contains("\"taskId\":\"$id\""))
    }
}
