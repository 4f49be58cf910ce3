// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the transaction history over every kind of stored record, the items under approval, and a member's
// per-project summary (api.md §3.18 GetTransactions, GetUnderApprovalTransactions, GetAllProjectSummaryUserWise).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDate

private fun JsonObject.id(key: String): Int = str(key)?.toBigDecimalOrNull()?.toInt() ?: 0
private fun JsonObject.money(key: String): BigDecimal = str(key)?.toBigDecimalOrNull() ?: BigDecimal.ZERO
private fun day(text: String?): LocalDate? = text?.let { Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(it) }
    ?.let { m -> LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt()) }

/** One event of the history: its row (TransactionDataList, api.md §4.12) and what the filters look at. */
private class Event(val row: JsonObject, val table: String, val accountId: Int, val projectId: Int, val member: Int,
                    val vendorId: Int, val date: String?, val receiverSide: Boolean = false)

internal fun StubBackend.historyRoutes() {
    fun user(id: Int) = JsonObject().apply {
        val u = users[id]
        addProperty("UserId", id.toString()); addProperty("Name", u?.str("Name") ?: u?.str("MobileNo") ?: "")
        addProperty("MobileNo", u?.str("MobileNo")); addProperty("DefaultPictureUrl", u?.str("DefaultPictureUrl") ?: "")
    }
    fun project(id: Int, loginUserId: Int) = JsonObject().apply {
        val p = projects[id]
        addProperty("ProjectId", id.toString()); addProperty("AccountId", p?.id("AccountId")?.toString())
        addProperty("Name", p?.str("Name") ?: ""); addProperty("LogoUrl", uploadUrl("project", p?.str("Logo")))
        addProperty("IsFinished", p?.get("IsFinished")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false)
        addProperty("RoleId", memberRow(id, loginUserId)?.takeIf { it.id("ActionType") == 1 }?.id("RoleId")?.toString() ?: "0")
    }
    fun row(table: String, id: Int, date: String?, amount: BigDecimal, head: String?, from: Int, to: Int?, projectId: Int,
            loginUserId: Int) = JsonObject().apply {
        addProperty("EntityTable", table); addProperty("EntityId", id.toString())
        addProperty("TransactionDate", date); addProperty("TransactionAmount", amount.toPlainString())
        addProperty("Head", head ?: "")
        add("FromUser", user(from)); add("ToUser", to?.let { user(it) } ?: JsonNull.INSTANCE)
        add("Project", project(projectId, loginUserId))
        addProperty("HasSupportingDocument", false)
    }

    /** Every stored record as the history's events, drafts and denied ones left out. */
    fun events(loginUserId: Int): List<Event> {
        val out = ArrayList<Event>()
        expenseState.expenses.values.filter { it.id("ActionType") != 0 }.forEach { e ->
            val r = row("Expense", e.id("ExpenseId"), e.str("ExpenseDate"), e.money("Amount"), e.str("ExpenseHead"), e.id("UserId"), null,
                e.id("ProjectId"), loginUserId).apply {
                addProperty("VendorName", e.str("VendorName") ?: ""); addProperty("PaidBy", e.str("PaidBy"))
                addProperty("ActionType", e.id("ActionType").toString()); addProperty("InvoiceFile", e.str("InvoiceFile") ?: "")
                addProperty("HasSupportingDocument", e.getAsJsonArray("SupportingDocuments")?.any { !it.asJsonObject.get("IsDeleted").asBoolean } == true)
            }
            out.add(Event(r, "Expense", e.id("AccountId"), e.id("ProjectId"), e.id("UserId"), e.id("VendorId"), e.str("ExpenseDate")))
        }
        vendorPayments.values.filter { it.id("ActionType") != 0 }.forEach { p ->
            val payer = p.id("PaidByUserId").takeIf { it != 0 } ?: p.id("UserId").takeIf { it != 0 } ?: p.id("SubmittedBy")
            val vendor = vendors[p.id("VendorId")]?.str("VendorName") ?: ""
            val r = row("VendorPayment", p.id("VendorPaymentId"), p.str("VendorPaymentDate"), p.money("Amount"), vendor, payer, null,
                p.id("ProjectId"), loginUserId).apply {
                addProperty("VendorName", vendor); addProperty("ActionType", p.id("ActionType").toString())
                addProperty("InvoiceFile", p.str("VoucherFile") ?: "")
            }
            out.add(Event(r, "VendorPayment", p.id("AccountId"), p.id("ProjectId"), payer, p.id("VendorId"), p.str("VendorPaymentDate")))
        }
        transfers.values.filter { it.id("ActionType") != 2 }.forEach { t ->
            fun r(table: String) = row(table, t.id("TransferId"), t.str("TransferDate"), t.money("Amount"), t.str("TransferHead"),
                t.id("FromUserId"), t.id("ToUserId"), t.id("ProjectId"), loginUserId)
            out.add(Event(r("Transfer"), "Transfer", t.id("AccountId"), t.id("ProjectId"), t.id("FromUserId"), 0, t.str("TransferDate")))
            // the receiver's side, once the receiver confirmed it arrived
            if (t.id("ActionType") == 1) out.add(Event(r("Receive"), "Receive", t.id("AccountId"), t.id("ProjectId"), t.id("ToUserId"), 0,
                t.str("TransferDate"), receiverSide = true))
        }
        paymentReceives.values.filter { it.id("ActionType") != 2 }.forEach { p ->
            val customer = p.str("CustomerName") ?: customers[p.id("CustomerId")]?.str("CustomerName") ?: ""
            val r = row("PaymentReceive", p.id("PaymentReceiveId"), p.str("PaymentReceiveDate"), p.money("Amount"), customer,
                p.id("ToUserId"), null, p.id("ProjectId"), loginUserId)
            out.add(Event(r, "PaymentReceive", p.id("AccountId"), p.id("ProjectId"), p.id("ToUserId"), 0, p.str("PaymentReceiveDate")))
        }
        paymentRequests.values.filter { it.id("ActionType") != 2 }.forEach { p ->
            val r = row("PaymentRequest", p.id("PaymentRequestId"), p.str("RequestDate"), p.money("Amount"), p.str("RequestHead"),
                p.id("FromUserId"), p.id("ToUserId"), p.id("ProjectId"), loginUserId)
            out.add(Event(r, "PaymentRequest", p.id("AccountId"), p.id("ProjectId"), p.id("FromUserId"), 0, p.str("RequestDate")))
        }
        expenseState.creditEntries.values.filter { it.id("ActionType") != 0 }.forEach { c ->
            val customer = customers[c.id("CustomerId")]?.str("CustomerName") ?: ""
            val r = row("CreditEntry", c.id("CreditEntryId"), c.str("EntryDate"), c.money("Amount"), c.str("EntryHead"), c.id("UserId"), null,
                c.id("ProjectId"), loginUserId).apply {
                // the row's sentence is chosen by the entry's kind (invoice, contract, credit, opening balance)
                addProperty("ActionType", c.id("AgainstTypeId").toString()); addProperty("VendorName", customer)
            }
            out.add(Event(r, "CreditEntry", c.id("AccountId"), c.id("ProjectId"), c.id("UserId"), 0, c.str("EntryDate")))
        }
        salaries.values.forEach { s ->
            val e = employees[s.id("EmployeeId")] ?: return@forEach
            val advance = s.get("IsAdvanceSalary")?.asBoolean == true
            val head = (if (advance) "Advance salary paid to <b>" else "Salary paid to <b>") + (e.str("Name") ?: "") + "</b>"
            val payer = s.id("FromUserId").takeIf { it != 0 } ?: s.id("SubmittedBy")
            val r = row("Salary", s.id("SalaryId"), s.str("SalaryDate"), s.money("NetPay"), head, payer, null, 0, loginUserId).apply {
                // the salary screen opens the employee by id
                add("ToUser", JsonObject().apply { addProperty("UserId", e.id("EmployeeId").toString()); addProperty("Name", e.str("Name")) })
            }
            out.add(Event(r, "Salary", s.id("AccountId"), 0, payer, 0, s.str("SalaryDate")))
        }
        return out
    }

    // The account's transactions, newest first, 20 a page; IsSuccess false past the last page stops the paging.
    get("Commons/GetTransactions") { r ->
        val login = r.q("loginUserId")?.toIntOrNull() ?: return@get fail("User not found")
        val account = r.q("accountId")?.toIntOrNull() ?: 0
        if (accountMembers[account]?.contains(login) != true) return@get fail("You are not a member of this company")
        val projectId = r.q("projectId")?.toIntOrNull() ?: 0
        val member = r.q("userId")?.toIntOrNull() ?: 0
        val vendorId = r.q("vendorId")?.toIntOrNull() ?: 0
        val from = day(r.q("fromDate")) ?: LocalDate.MIN
        val to = day(r.q("toDate")) ?: LocalDate.MAX
        val types = r.q("transactionType")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() && it != "All" }.orEmpty()
        val invoice = r.q("invoiceFileStatus")?.toIntOrNull() ?: 0
        val withDocs = r.q("hasSupportingDocument") == "true"
        val rows = events(login).filter { e ->
            e.accountId == account && (projectId == 0 || e.projectId == projectId) &&
                (vendorId == 0 || e.vendorId == vendorId) &&
                (if (types.isEmpty()) true else e.table in types) &&
                // the receiver's side shows for that member's history, or when asked for by type
                (if (member != 0) e.member == member else !e.receiverSide || "Receive" in types) &&
                (day(e.date)?.let { !it.isBefore(from) && !it.isAfter(to) } ?: true) &&
                // bills are kept on expenses: 1 those with a bill, 2 those still waiting for one
                when (invoice) { 1 -> e.table == "Expense" && !e.row.str("InvoiceFile").isNullOrEmpty()
                    2 -> e.table == "Expense" && e.row.str("InvoiceFile").isNullOrEmpty(); else -> true } &&
                (!withDocs || e.row.get("HasSupportingDocument").asBoolean)
        }.sortedByDescending { it.date ?: "" }
        val size = r.q("pageSize")?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        val page = r.q("pageNo")?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val pageRows = rows.drop(((page - 1).toLong() * size).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(size)
        if (pageRows.isEmpty()) return@get fail(if (page == 1) "No transactions found" else "No more transactions")
        ok(JsonArray().also { a -> pageRows.forEach { a.add(it.row) } }, total = rows.size)
    }

    // Expenses and vendor payments not yet approved: approvers (role 1/3) see the submitted ones of their
    // projects, everyone sees their own (drafts only their own).
    get("Commons/GetUnderApprovalTransactions") { r ->
        val login = r.q("loginUserId")?.toIntOrNull() ?: return@get fail("User not found")
        val account = r.q("accountId")?.toIntOrNull() ?: 0
        val projectId = r.q("projectId")?.toIntOrNull() ?: 0
        val member = r.q("userId")?.toIntOrNull() ?: 0
        val action = r.q("actionType")?.toIntOrNull() ?: 255
        val from = day(r.q("fromDate")) ?: LocalDate.MIN
        val to = day(r.q("toDate")) ?: LocalDate.MAX
        val displayAction = listOf("Draft", "Pending", "Approved", "Review", "Revised", "Rejected")
        class Item(val table: String, val id: Int, val submitter: Int, val projectId: Int, val accountId: Int, val actionType: Int,
                   val date: String?, val amount: BigDecimal, val head: String, val vendor: String)
        val items = expenseState.expenses.values.map { e ->
            Item("Expense", e.id("ExpenseId"), e.id("UserId"), e.id("ProjectId"), e.id("AccountId"), e.id("ActionType"), e.str("ExpenseDate"),
                e.money("Amount"), e.str("ExpenseHead") ?: "", e.str("VendorName") ?: "")
        } + vendorPayments.values.map { p ->
            val vendor = vendors[p.id("VendorId")]?.str("VendorName") ?: ""
            Item("VendorPayment", p.id("VendorPaymentId"), p.id("SubmittedBy").takeIf { it != 0 } ?: p.id("UserId"), p.id("ProjectId"),
                p.id("AccountId"), p.id("ActionType"), p.str("VendorPaymentDate"), p.money("Amount"), vendor, vendor)
        }
        fun approver(projectId: Int) = memberRow(projectId, login)?.let { it.id("ActionType") == 1 && it.id("RoleId") in listOf(1, 3) } == true
        val rows = items.filter { i ->
            i.actionType in listOf(0, 1, 3, 4) && (action == 255 || i.actionType == action) &&
                (account == 0 || i.accountId == account) && (projectId == 0 || i.projectId == projectId) &&
                (member == 0 || i.submitter == member) &&
                (i.submitter == login || (i.actionType != 0 && approver(i.projectId))) &&
                (day(i.date)?.let { !it.isBefore(from) && !it.isAfter(to) } ?: true)
        }.sortedByDescending { it.date ?: "" }
        val size = r.q("pageSize")?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        ok(JsonArray().also { a -> rows.take(size).forEach { i ->
            a.add(JsonObject().apply {
                addProperty("EntityTable", i.table); addProperty("EntityId", i.id.toString())
                addProperty("ActionType", i.actionType); addProperty("DisplayActionType", displayAction[i.actionType])
                addProperty("TransactionDate", i.date); addProperty("TransactionAmount", i.amount.toPlainString())
                addProperty("Head", i.head); addProperty("VendorName", i.vendor)
                add("FromUser", user(i.submitter)); add("Project", project(i.projectId, login))
            })
        } }, total = rows.size)
    }

    // One row per project of the account the member belongs to: received, spent and transferred by the member.
    get("Commons/GetAllProjectSummaryUserWise") { r ->
        val login = r.q("loginUserId")?.toIntOrNull() ?: 0
        val account = r.q("accountId")?.toIntOrNull() ?: 0
        val member = r.q("userId")?.toIntOrNull() ?: return@get fail("User not found")
        val mine = events(login).filter { it.accountId == account }
        val rows = projects.values.filter { it.id("AccountId") == account && it.get("IsDeleted")?.asBoolean != true && memberRow(it.id("ProjectId"), member) != null }
        ok(JsonArray().also { a -> rows.forEach { p ->
            val pid = p.id("ProjectId")
            fun sum(vararg tables: String) = mine.filter { it.projectId == pid && it.member == member && it.table in tables }
                .fold(BigDecimal.ZERO) { s, e -> s + e.row.money("TransactionAmount") }
            // approved spending only; what is still under approval is not yet the member's
            val spent = mine.filter { it.projectId == pid && it.member == member && it.table in listOf("Expense", "VendorPayment") &&
                it.row.str("ActionType") == "2" }.fold(BigDecimal.ZERO) { s, e -> s + e.row.money("TransactionAmount") }
            val received = sum("Receive", "PaymentReceive")
            val transferred = sum("Transfer")
            a.add(JsonObject().apply {
                add("Project", project(pid, login))
                addProperty("ReceiveAmount", received); addProperty("ExpenseAmount", spent); addProperty("TransferAmount", transferred)
                addProperty("NetAmount", received - spent - transferred)
            })
        } }, total = rows.size)
    }

    // Home: each accepted member of the company's projects with what they received, spent (approved) and passed on.
    get("Commons/GetMemberWiseSummary") { r ->
        val login = r.q("loginUserId")?.toIntOrNull() ?: 0
        val account = r.q("accountId")?.toIntOrNull() ?: 0
        val all = events(login).filter { it.accountId == account }
        val people = members.values.filter { it.id("AccountId") == account && it.id("Status") == 1 && it.id("ActionType") == 1 }
            .map { it.id("ToUserId") }.distinct()
        ok(JsonArray().also { a -> people.forEach { member ->
            fun sum(vararg tables: String) = all.filter { it.member == member && it.table in tables }
                .fold(BigDecimal.ZERO) { s, e -> s + e.row.money("TransactionAmount") }
            val spent = all.filter { it.member == member && it.table in listOf("Expense", "VendorPayment") && it.row.str("ActionType") == "2" }
                .fold(BigDecimal.ZERO) { s, e -> s + e.row.money("TransactionAmount") }
            val received = sum("Receive", "PaymentReceive")
            val transferred = sum("Transfer")
            a.add(JsonObject().apply {
                add("User", user(member))
                addProperty("ReceiveAmount", received); addProperty("ExpenseAmount", spent); addProperty("TransferAmount", transferred)
                addProperty("NetAmount", received - spent - transferred)
            })
        } }, total = people.size)
    }
}
