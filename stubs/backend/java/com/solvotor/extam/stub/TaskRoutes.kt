// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// tasks, their people and pictures, and their comments (api.md §3.20; the create and comment calls as the task
// screens send them).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.WeakHashMap

/** Tasks (with Users: the assignees' ids, Images, LastSeen: user id → when the comments were last read) and comments (SeenBy). */
internal class TaskState {
    val tasks = LinkedHashMap<Int, JsonObject>()
    val comments = LinkedHashMap<Int, JsonObject>()
}

private val taskStates = WeakHashMap<StubBackend, TaskState>()
internal val StubBackend.taskState: TaskState get() = taskStates.getOrPut(this) { TaskState() }

private val PRIORITIES = listOf("Low", "Normal", "Medium", "High")

internal fun StubBackend.taskRoutes() {
    val tasks = taskState.tasks
    val comments = taskState.comments

    // Create (TaskId 0) or edit (creator only) a task of a project, assigned to accepted members of the project.
    post("tasks/AddUpdateTask") { r ->
        val userId = r.s("FromUserId")?.toIntOrNull()?.takeIf { users[it] != null } ?: return@post fail("User not found")
        val existing = r.s("TaskId")?.toIntOrNull()?.takeIf { it != 0 }?.let { tasks[it] ?: return@post fail("Task not found") }
        if (existing != null && existing.get("CreatedBy").asInt != userId) return@post fail("Only the creator can edit this task")
        val title = r.s("TaskTitle")?.trim().orEmpty()
        if (title.isEmpty()) return@post fail("Please enter task title")
        val project = r.s("ProjectId")?.toIntOrNull()?.let { projects[it] }?.takeIf { !it.get("IsDeleted").asBoolean }
            ?: return@post fail("Please choose project")
        val pid = project.get("ProjectId").asInt
        if (!isTaskMember(pid, userId)) return@post fail("You are not a member of this project")
        val assignees = (r.body.getAsJsonArray("TaskUsers") ?: JsonArray()).mapNotNull { it.asJsonObject.str("ToUserId")?.toIntOrNull() }.distinct()
        if (assignees.isEmpty()) return@post fail("Please choose member")
        if (assignees.any { !isTaskMember(pid, it) }) return@post fail("Members must belong to the project")
        val priority = r.s("Priority")?.toIntOrNull()?.takeIf { it in 1..4 } ?: return@post fail("Please choose priority")
        if (r.s("StartDate").isNullOrBlank() || r.s("EndDate").isNullOrBlank()) return@post fail("Please select start and target date")
        val start = lenientDate(r.s("StartDate")).toLocalDate().atStartOfDay()
        val end = lenientDate(r.s("EndDate")).toLocalDate().atStartOfDay()
        if (end.isBefore(start)) return@post fail("Target date can not be before start date")

        val task = existing ?: JsonObject().apply {
            val id = newId("task")
            addProperty("TaskId", id)
            addProperty("AccountId", project.get("AccountId").asInt)
            addProperty("FromUserId", userId); addProperty("CreatedBy", userId)
            addProperty("CreatedDate", stamp()); addProperty("Status", 1)
            add("LastSeen", JsonObject())
            tasks[id] = this
        }
        val taskId = task.get("TaskId").asInt
        task.addProperty("ProjectId", pid)
        task.addProperty("TaskTitle", title)
        task.addProperty("TaskDescription", r.s("TaskDescription").orEmpty())
        task.addProperty("Priority", priority)
        task.addProperty("StartDate", stamp(start)); task.addProperty("EndDate", stamp(end))
        task.add("Users", JsonArray().apply { assignees.forEach { add(it) } })
        // The pictures are those listed: kept ones by TaskImageId, new ones (Base64) stored
        val before = task.getAsJsonArray("Images") ?: JsonArray()
        val images = JsonArray()
        for (e in r.body.getAsJsonArray("TaskImages") ?: JsonArray()) {
            val b = e.asJsonObject
            val kept = b.str("TaskImageId")?.toIntOrNull()?.takeIf { it != 0 }
                ?.let { id -> before.map { it.asJsonObject }.firstOrNull { it.get("TaskImageId").asInt == id } }
            val image = kept ?: storeUpload("task", b.str("ImageFile") ?: "picture.jpg", b.str("ImageFileBase64"))?.let { file ->
                JsonObject().apply {
                    addProperty("TaskImageId", newId("taskImage")); addProperty("TaskId", taskId)
                    addProperty("ImageFile", file); addProperty("CreatedDate", stamp()); addProperty("CreatedBy", userId.toString())
                }
            } ?: continue
            image.addProperty("ImageCaption", b.str("ImageCaption").orEmpty())
            images.add(image)
        }
        task.add("Images", images)
        task.addProperty("ModifiedBy", userId); task.addProperty("ModifiedDate", stamp())
        ok(taskJson(task, userId, true), if (existing == null) "Task created successfully" else "Task updated successfully")
    }

    // The caller's tasks in the account (created by or assigned to them), filtered by project, member, term, status.
    get("tasks/getTasks") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull() ?: 0
        val acc = r.q("accountId")?.toIntOrNull()
        val pid = r.q("projectId")?.toIntOrNull() ?: 0
        val member = r.q("toUserId")?.toIntOrNull() ?: 0
        val term = r.q("term")?.trim().orEmpty()
        val status = r.q("taskStatus")?.toIntOrNull() ?: 0
        val rows = tasks.values.filter { t ->
            t.get("AccountId").asInt == acc && userId in people(t) && (pid == 0 || t.get("ProjectId").asInt == pid) &&
                (member == 0 || member in people(t)) && (status == 0 || t.get("Status").asInt == status) &&
                (term.isEmpty() || t.str("TaskTitle")!!.contains(term, true))
        }.sortedByDescending { lastActivity(it) }
        if (rows.isEmpty()) return@get fail("No task found")
        ok(JsonArray().also { a -> rows.forEach { a.add(taskJson(it, userId, false)) } }, total = rows.size)
    }

    get("tasks/getTask") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull() ?: 0
        val t = r.q("taskId")?.toIntOrNull()?.let { tasks[it] }?.takeIf { userId in people(it) } ?: return@get fail("Task not found")
        ok(taskJson(t, userId, true))
    }

    // Finish (2) or re-open (1): the creator only.
    post("tasks/UpdateTaskStatus") { r ->
        val t = r.s("TaskId")?.toIntOrNull()?.let { tasks[it] } ?: return@post fail("Task not found")
        val userId = r.s("SubmittedBy")?.toIntOrNull() ?: 0
        if (t.get("CreatedBy").asInt != userId) return@post fail("Only the creator can change the status of this task")
        val status = r.s("Status")?.toIntOrNull()?.takeIf { it == 1 || it == 2 } ?: return@post fail("Invalid status")
        t.addProperty("Status", status)
        t.addProperty("SubmittedBy", userId); t.addProperty("SubmittedOn", stamp())
        ok(taskJson(t, userId, true), if (status == 2) "Task completed successfully" else "Task re-opened successfully")
    }

    // The task's comments, newest first; reading them marks the others' comments seen by the caller.
    get("tasks/GetComments") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull() ?: 0
        val t = r.q("taskId")?.toIntOrNull()?.let { tasks[it] }?.takeIf { userId in people(it) } ?: return@get fail("Task not found")
        val rows = comments.values.filter { it.get("TaskId").asInt == t.get("TaskId").asInt }.reversed()
        rows.forEach { c -> c.getAsJsonArray("SeenBy").let { s -> if (s.none { it.asInt == userId }) s.add(userId) } }
        t.getAsJsonObject("LastSeen").addProperty(userId.toString(), stamp())
        ok(JsonArray().also { a -> rows.forEach { a.add(commentJson(it, userId)) } }, total = rows.size)
    }

    // A text (CommentType 1) or a picture with an optional caption (2, Base64) from one of the task's people.
    post("tasks/AddComment") { r ->
        val t = r.s("TaskId")?.toIntOrNull()?.let { tasks[it] } ?: return@post fail("Task not found")
        val userId = r.s("FromUserId")?.toIntOrNull() ?: 0
        if (userId !in people(t)) return@post fail("You are not a member of this task")
        if (t.get("Status").asInt != 1) return@post fail("This task is completed")
        val type = r.s("CommentType")?.toIntOrNull() ?: 1
        val text = r.s("CommentText")?.trim().orEmpty()
        val file = if (type == 2) storeUpload("comment", r.s("CommentFile") ?: "picture.jpg", r.s("CommentFileBase64"))
            ?: return@post fail("Please choose a picture") else null
        if (type == 1 && text.isEmpty()) return@post fail("Please enter a message")
        val c = JsonObject().apply {
            val id = newId("taskComment")
            addProperty("TaskCommentId", id.toString()); addProperty("TaskId", t.get("TaskId").asInt)
            addProperty("FromUserId", userId); addProperty("CommentOn", stamp())
            addProperty("CommentType", type); addProperty("CommentText", text); addProperty("CommentFile", file)
            add("SeenBy", JsonArray().apply { add(userId) })
            comments[id] = this
        }
        ok(commentJson(c, userId), "Comment sent")
    }
}

/** The creator and the assignees. */
private fun people(t: JsonObject): Set<Int> =
    setOf(t.get("CreatedBy").asInt) + (t.getAsJsonArray("Users") ?: JsonArray()).map { it.asInt }

private fun StubBackend.isTaskMember(projectId: Int, userId: Int) = members.values.any {
    it.get("ProjectId").asInt == projectId && it.get("ToUserId").asInt == userId &&
        it.get("ActionType").asInt == 1 && it.get("Status").asInt == 1
}

private fun StubBackend.lastActivity(t: JsonObject): String = taskState.comments.values
    .filter { it.get("TaskId") == t.get("TaskId") }.maxOfOrNull { it.str("CommentOn")!! } ?: t.str("CreatedDate")!!

/** A task as TasksDataList / TaskDataList read it; full adds TaskUsers and TaskImages. */
private fun StubBackend.taskJson(t: JsonObject, userId: Int, full: Boolean): JsonObject = JsonObject().apply {
    for (k in listOf("TaskId", "AccountId", "ProjectId", "FromUserId", "CreatedBy", "CreatedDate", "ModifiedBy", "ModifiedDate",
        "Status", "Priority", "TaskTitle", "TaskDescription", "StartDate", "EndDate", "SubmittedBy", "SubmittedOn")) t.get(k)?.let { add(k, it) }
    addProperty("DisplayPriority", PRIORITIES[t.get("Priority").asInt - 1])
    users[t.get("FromUserId").asInt]?.let { add("FromUser", userJson(it)) }
    projects[t.get("ProjectId").asInt]?.let { add("Project", projectJson(it, userId)) }
    val mine = taskState.comments.values.filter { it.get("TaskId") == t.get("TaskId") }
    addProperty("UnreadComments", mine.count { c -> c.get("FromUserId").asInt != userId && c.getAsJsonArray("SeenBy").none { it.asInt == userId } })
    addProperty("LastCommentOn", mine.lastOrNull()?.str("CommentOn"))
    addProperty("LastSeenOn", t.getAsJsonObject("LastSeen").str(userId.toString()) ?: t.str("CreatedDate"))
    if (!full) return@apply
    add("TaskUsers", JsonArray().also { a ->
        t.getAsJsonArray("Users").forEachIndexed { i, u ->
            a.add(JsonObject().apply {
                addProperty("TaskUserId", t.get("TaskId").asInt * 100 + i + 1); add("TaskId", t.get("TaskId"))
                add("FromUserId", t.get("FromUserId")); addProperty("ToUserId", u.asInt)
                users[u.asInt]?.let { add("ToUser", userJson(it)) }
                addProperty("LastSeenOn", t.getAsJsonObject("LastSeen").str(u.asString))
                add("CreatedDate", t.get("CreatedDate"))
            })
        }
    })
    add("TaskImages", JsonArray().also { a ->
        t.getAsJsonArray("Images").forEach { i -> a.add(i.asJsonObject.deepCopy().apply { addProperty("ImageFileUrl", uploadUrl("task", i.asJsonObject.str("ImageFile"))) }) }
    })
}

private fun StubBackend.commentJson(c: JsonObject, userId: Int): JsonObject = c.deepCopy().apply {
    remove("SeenBy")
    users[c.get("FromUserId").asInt]?.let { add("FromUser", userJson(it)) }
    addProperty("DisplayCommentType", if (c.get("CommentType").asInt == 2) "Image" else "Text")
    addProperty("CommentFileUrl", uploadUrl("comment", c.str("CommentFile")))
    addProperty("IsSeen", c.getAsJsonArray("SeenBy").any { it.asInt != c.get("FromUserId").asInt })
}
