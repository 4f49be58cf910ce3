// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// projects, project members and invitations, employees (the member candidates), countries, the V-card
// and the home screen's lists (api.md §3.4, §3.5, §3.16, §3.22, §3.2 GetVCard).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

internal fun StubBackend.projectRoutes() {
    // Create (no ProjectId) or update a project; the creator becomes its first member (role 1, accepted).
    post("projects/AddUpdateProject") { r ->
        val user = r.s("UserId")?.toIntOrNull()?.let { users[it] } ?: return@post fail("User not found")
        val name = r.s("Name")?.trim().orEmpty()
        if (name.isEmpty()) return@post fail("Please enter project name")
        val userId = user.get("UserId").asInt
        val existing = r.s("ProjectId")?.toIntOrNull()?.let { projects[it] }
        val project = existing ?: JsonObject().apply {
            val id = newId("project")
            addProperty("ProjectId", id)
            addProperty("AccountId", r.s("AccountId")?.toIntOrNull() ?: 0)
            addProperty("CreatedBy", userId.toString())
            addProperty("CreatedDate", stamp())
            addProperty("IsDeleted", false)
            add("Latitude", JsonNull.INSTANCE); add("Longitude", JsonNull.INSTANCE)
            for (k in listOf("Description", "Address", "City", "State", "Zipcode")) addProperty(k, "")
            addProperty("AllowTransactionDays", "0"); addProperty("CheckDuplicateEntryMinAmount", "0")
            projects[id] = this
            members[newId("member")] = member(this, user, user, 1, 1)
        }
        project.addProperty("Name", name)
        // dates as the server returns them: ISO date-times (a plain date gets midnight)
        for (k in listOf("StartDate", "EndDate")) r.s(k)?.takeIf { it.length == 10 }?.let { r.body.addProperty(k, it + "T00:00:00") }
        if (!project.has("StartDate") && r.s("StartDate") == null) project.addProperty("StartDate", stamp())
        // a money column: no budget is 0, as the server's decimal column gives it
        if (!project.has("Budget") && r.s("Budget") == null) project.addProperty("Budget", "0")
        project.copyFrom(r.body, "StartDate", "EndDate", "Description", "Budget", "Address", "City", "State", "Zipcode",
            "AllowTransactionDays", "CheckDuplicateEntryMinAmount", "TimeZoneName", "UTC", "GMT", "FinishedOn", "FinishedBy", "Latitude", "Longitude")
        for (k in listOf("IsOnGoing", "IsAutoApprove", "AutoApproveAccountantTransaction", "AccountantCanReviseTransaction", "IsFinished"))
            project.addProperty(k, r.s(k) == "true")
        storeUpload("project", r.s("Logo"), r.s("LogoBase64"))?.let { project.addProperty("Logo", it) }
        project.addProperty("ModifiedBy", userId.toString())
        ok(projectJson(project, userId), if (existing == null) "Project created successfully" else "Project updated successfully")
    }

    // The caller's projects in the account: those the caller created or accepted an invitation to.
    get("projects/GetProjects") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull() ?: 0
        val acc = r.q("accountId")?.toIntOrNull()
        val list = projects.values.filter { p -> (acc == null || p.get("AccountId").asInt == acc) && roleOf(p, userId) != null }
        ok(JsonArray().also { a -> list.forEach { a.add(projectJson(it, userId)) } }, total = list.size)
    }

    get("projects/GetProject") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull() ?: 0
        val p = r.q("projectId")?.toIntOrNull()?.let { projects[it] }?.takeIf { !it.get("IsDeleted").asBoolean }
            ?: return@get fail("Project not found")
        ok(projectJson(p, userId))
    }

    post("projects/MoveToTrashProject") { r ->
        val p = r.s("ProjectId")?.toIntOrNull()?.let { projects[it] } ?: return@post fail("Project not found")
        if (p.str("CreatedBy") != r.s("SubmittedBy")) return@post fail("Only the creator can delete this project")
        p.addProperty("IsDeleted", true)
        ok(null, "Project deleted successfully")
    }

    get("ProjectMembers/GetMembers") { r ->
        val pid = r.q("projectId")?.toIntOrNull()
        ok(JsonArray().also { a -> members.values.filter { it.get("ProjectId").asInt == pid }.forEach { a.add(memberJson(it)) } })
    }

    get("ProjectMembers/GetMembersByAccountId") { r ->
        val acc = r.q("accountId")?.toIntOrNull()
        val rows = members.values.filter { it.get("AccountId").asInt == acc && it.get("Status").asInt == 1 }
            .distinctBy { it.get("ToUserId").asInt }
        ok(JsonArray().also { a -> rows.forEach { a.add(memberJson(it)) } })
    }

    get("projectmembers/getmember") { r ->
        val m = r.q("memberId")?.toIntOrNull()?.let { members[it] } ?: return@get fail("Member not found")
        ok(memberJson(m))
    }

    // Upserts the rows; a new number becomes a user; a new row is a pending invitation (ActionType 0).
    post("ProjectMembers/AddUpdateMembers") { r ->
        val p = r.s("ProjectId")?.toIntOrNull()?.let { projects[it] } ?: return@post fail("Project not found")
        val from = r.s("UserId")?.toIntOrNull()?.let { users[it] } ?: return@post fail("User not found")
        for (e in r.body.getAsJsonArray("Members") ?: JsonArray()) {
            val b = e.asJsonObject
            val row = b.str("MemberId")?.toIntOrNull()?.let { members[it] }
            if (row != null) { row.addProperty("RoleId", b.str("RoleId")?.toIntOrNull() ?: 2); continue }
            val cc = b.str("CountryCode") ?: "+91"
            val mobile = b.str("MobileNo")?.filter { it.isDigit() }.orEmpty()
            if (mobile.isEmpty()) continue
            val to = users.values.firstOrNull { it.str("MobileNo") == mobile } ?: newUser(cc, mobile)
                .apply { b.str("Name")?.let { addProperty("Name", it) } }
            if (members.values.any { it.get("ProjectId") == p.get("ProjectId") && it.get("ToUserId") == to.get("UserId") }) continue
            members[newId("member")] = member(p, from, to, b.str("RoleId")?.toIntOrNull() ?: 2, 0)
        }
        ok(null, "Members updated successfully")
    }

    // The invitee answers: 1 accepts (joins the account), 2 denies (the row is no longer active).
    post("ProjectMembers/UpdateMemberAction") { r ->
        val m = r.s("MemberId")?.toIntOrNull()?.let { members[it] } ?: return@post fail("Invitation not found")
        val action = r.s("ActionType")?.toIntOrNull() ?: return@post fail("Please choose an action")
        m.addProperty("ActionType", action)
        m.addProperty("ActionOn", r.s("ActionOn") ?: stamp())
        if (action == 1) accountMembers.getOrPut(m.get("AccountId").asInt) { linkedSetOf() }.add(m.get("ToUserId").asInt)
        else m.addProperty("Status", 0)
        ok(null, if (action == 1) "Invitation accepted" else "Invitation denied")
    }

    post("ProjectMembers/RemoveMemberFromAccount") { r ->
        val acc = r.s("AccountId")?.toIntOrNull()
        val to = r.s("ToUserId")?.toIntOrNull() ?: return@post fail("User not found")
        members.values.filter { it.get("AccountId").asInt == acc && it.get("ToUserId").asInt == to }.forEach { it.addProperty("Status", 0) }
        accountMembers[acc]?.remove(to)
        ok(null, "Member disabled successfully")
    }

    // Home: the invitations waiting for the user's answer.
    get("ProjectMembers/GetPendingInvitations") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull()
        val rows = members.values.filter { it.get("ToUserId").asInt == userId && it.get("ActionType").asInt == 0 && it.get("Status").asInt == 1 }
        ok(JsonArray().also { a -> rows.forEach { m ->
            val p = projects[m.get("ProjectId").asInt]!!
            val acc = accounts[m.get("AccountId").asInt]
            a.add(JsonObject().apply {
                add("AccountId", m.get("AccountId")); addProperty("AccountName", acc?.str("AccountName"))
                addProperty("AccountLogoUrl", uploadUrl("account", acc?.str("Logo")))
                add("ProjectId", m.get("ProjectId")); addProperty("ProjectName", p.str("Name"))
                addProperty("ProjectLogoUrl", uploadUrl("project", p.str("Logo")))
                add("MemberId", m.get("MemberId")); add("FromUserId", m.get("FromUserId")); add("ToUserId", m.get("ToUserId"))
                addProperty("FromUserName", users[m.get("FromUserId").asInt]?.str("Name"))
                add("NotificationId", m.get("MemberId")); add("NotificationOn", m.get("CreatedDate"))
            })
        } }, total = rows.size)
    }

    // Home: transfers, payment receipts and requests waiting for the user (rows are put by their own routes).
    // Home: the transfers and receipts sent to the user and the payment requests asked of them, still unanswered.
    get("Commons/GetPendingReceipts") { r ->
        val userId = r.q("loginUserId")
        fun row(table: String, id: Any?, date: String?, amount: Any?, head: String?, projectId: String?, fromId: String?) = JsonObject().apply {
            addProperty("EntityTable", table); addProperty("EntityId", id.toString()); addProperty("TransactionDate", date)
            addProperty("TransactionAmount", amount.toString()); addProperty("Head", head)
            add("Project", JsonObject().apply { addProperty("ProjectId", projectId); addProperty("Name", projects[projectId?.toIntOrNull() ?: 0]?.str("Name")) })
            add("FromUser", JsonObject().apply {
                val from = users[fromId?.toIntOrNull() ?: 0]
                addProperty("UserId", fromId); addProperty("Name", from?.str("Name")); addProperty("DefaultPictureUrl", from?.str("DefaultPictureUrl"))
            })
        }
        fun JsonObject.waiting() = str("ToUserId") == userId && str("ActionType") == "0" && str("AccountId") == r.q("accountId")
        val rows = transfers.values.filter { it.waiting() }.map {
            row("Transfer", it.str("TransferId"), it.str("TransferDate"), it.str("Amount"), it.str("TransferHead"), it.str("ProjectId"), it.str("FromUserId"))
        } + paymentReceives.values.filter { it.waiting() }.map {
            row("PaymentReceive", it.str("PaymentReceiveId"), it.str("PaymentReceiveDate"), it.str("Amount"),
                customers[it.str("CustomerId")?.toIntOrNull() ?: 0]?.str("CustomerName"), it.str("ProjectId"), it.str("SubmittedBy"))
        } + paymentRequests.values.filter { it.waiting() }.map {
            row("PaymentRequest", it.str("PaymentRequestId"), it.str("RequestDate"), it.str("Amount"), it.str("RequestHead"), it.str("ProjectId"), it.str("FromUserId"))
        }
        ok(JsonArray().also { a -> rows.forEach { a.add(it) } }, total = rows.size)
    }

    get("Countries/GetCountries") {
        ok(JsonArray().also { a -> COUNTRIES.forEachIndexed { i, c ->
            a.add(JsonObject().apply {
                addProperty("CountryId", i + 1); addProperty("CountryName", c[0]); addProperty("CountryCode", c[1])
                addProperty("Currency", c[2]); addProperty("CurrencySymbol", c[3]); addProperty("CurrencyName", c[4])
                addProperty("CurrencyDigitalCode", c[5]); addProperty("CountryFlag", ""); addProperty("CreatedDate", "2020-01-01T00:00:00")
            })
        } })
    }

    // A business card drawn from the user's and the account's stored records, served as a PNG.
    get("users/GetVCard") { r ->
        val user = r.q("loginUserId")?.toIntOrNull()?.let { users[it] } ?: return@get fail("User not found")
        val acc = r.q("accountId")?.toIntOrNull()?.let { accounts[it] } ?: return@get fail("Company not found")
        val lines = listOfNotNull(acc.str("AccountName"), user.str("Name"), user.str("CountryCode") + " " + user.str("MobileNo"),
            user.str("Email"), acc.str("Website"), listOf("Address", "City", "State").mapNotNull { acc.str(it) }.joinToString(" "))
        val name = "${newId("vcard")}_vcard.png"
        uploads["vcard/$name"] = card(lines.filter { it.isNotBlank() })
        ok(com.google.gson.JsonPrimitive(uploadUrl("vcard", name)))
    }
}

private val COUNTRIES = listOf(
    listOf("India", "+91", "INR", "₹", "Indian Rupee", "356"),
    listOf("United States", "+1", "USD", "$", "US Dollar", "840"),
    listOf("United Kingdom", "+44", "GBP", "£", "Pound Sterling", "826"),
    listOf("United Arab Emirates", "+971", "AED", "د.إ", "UAE Dirham", "784"))

private fun card(lines: List<String>): ByteArray {
    System.setProperty("java.awt.headless", "true")
    val img = BufferedImage(600, 60 + 40 * lines.size, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(0x1565C0); g.fillRect(0, 0, img.width, img.height)
    g.color = Color.WHITE
    try {
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 24)
        lines.forEachIndexed { i, l -> g.drawString(l, 30, 60 + 40 * i) }
    } catch (e: Throwable) { lines.indices.forEach { i -> g.fillRect(30, 40 + 40 * i, 12 * lines[i].length, 8) } }
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

private fun StubBackend.member(p: JsonObject, from: JsonObject, to: JsonObject, role: Int, action: Int) = JsonObject().apply {
    addProperty("MemberId", ids["member"] ?: 0)
    add("AccountId", p.get("AccountId")); add("ProjectId", p.get("ProjectId"))
    addProperty("FromUserId", from.get("UserId").asString); add("ToUserId", to.get("UserId")); add("UserId", to.get("UserId"))
    addProperty("RoleId", role); addProperty("Status", 1); addProperty("ActionType", action); addProperty("Label", "null")
    addProperty("CreatedDate", stamp())
}

/** The caller's role in a live project: from an accepted membership, or null. */
private fun StubBackend.roleOf(p: JsonObject, userId: Int): Int? = if (p.get("IsDeleted").asBoolean) null else
    members.values.firstOrNull { it.get("ProjectId") == p.get("ProjectId") && it.get("ToUserId").asInt == userId &&
        it.get("ActionType").asInt == 1 && it.get("Status").asInt == 1 }?.get("RoleId")?.asInt

/** A project as the caller sees it (api.md §4.3): the caller's role and the amounts of its records. */
internal fun StubBackend.projectJson(p: JsonObject, userId: Int): JsonObject = p.deepCopy().apply {
    addProperty("LogoUrl", uploadUrl("project", p.str("Logo")))
    addProperty("ZipCode", p.str("Zipcode"))
    addProperty("RoleId", (roleOf(p, userId) ?: 0).toString())
    val acc = accounts[p.get("AccountId").asInt]
    addProperty("AccountName", acc?.str("AccountName"))
    addProperty("CurrencySymbol", acc?.str("CurrencySymbol") ?: "₹")
    // approved expenses and vendor payments (2) are spent; confirmed payment receipts (1) are received
    fun of(rows: Collection<JsonObject>, action: Int) = rows.filter { it.str("ProjectId") == p.str("ProjectId") && it.str("ActionType") == action.toString() }
        .sumOf { it.str("Amount")?.toDoubleOrNull() ?: 0.0 }
    val spent = of(expenseState.expenses.values, 2) + of(vendorPayments.values, 2)
    val received = of(paymentReceives.values, 1)
    addProperty("ExpenseAmount", spent); addProperty("ReceiveAmount", received)
    addProperty("TransferAmount", transfers.values.filter { it.get("ProjectId").asInt == p.get("ProjectId").asInt }
        .sumOf { it.get("Amount").asDouble })
    addProperty("NetAmount", received - spent)
}

private fun StubBackend.memberJson(m: JsonObject): JsonObject = m.deepCopy().apply {
    val u = users[m.get("ToUserId").asInt]!!
    addProperty("MobileNo", u.str("MobileNo"))
    val user = JsonObject().apply {
        add("UserId", u.get("UserId")); addProperty("Name", u.str("Name") ?: u.str("MobileNo"))
        addProperty("MobileNo", u.str("MobileNo")); addProperty("DefaultPictureUrl", u.str("DefaultPictureUrl") ?: "")
    }
    add("User", user); add("ToUser", user)
}
