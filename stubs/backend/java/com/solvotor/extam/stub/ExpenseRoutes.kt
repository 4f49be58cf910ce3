// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// expenses, credit entries and the items autocomplete (api.md §3.6, §3.14, §3.18 GetItemsAutocomplete;
// shapes §4.8, §4.10).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.WeakHashMap

/** Expenses and credit entries of one backend, by id (kept here so this file holds its whole area). */
internal class ExpenseState {
    val expenses = LinkedHashMap<Int, JsonObject>()
    val creditEntries = LinkedHashMap<Int, JsonObject>()
}

private val expenseStates = WeakHashMap<StubBackend, ExpenseState>()
internal val StubBackend.expenseState: ExpenseState
    get() = synchronized(expenseStates) { expenseStates.getOrPut(this) { ExpenseState() } }

/** PaidBy "1" Me, "2" Company, "3" OnCredit (api.md §0). */
private fun displayPaidBy(paidBy: String?) = when (paidBy) { "1" -> "Me"; "2" -> "Company"; "3" -> "OnCredit"; else -> "" }
private fun displayAction(t: Int) = listOf("Draft", "Pending", "Approved", "Review", "Revised", "Rejected").getOrElse(t) { "" }
private fun JsonObject.num(key: String): Double = str(key)?.toDoubleOrNull() ?: 0.0
private fun JsonObject.int(key: String): Int = str(key)?.toDoubleOrNull()?.toInt() ?: 0
private fun JsonObject.arr(key: String): JsonArray = get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

/** The app sends dates as "d-M-yyyy HH:mm" converted by Utils, ISO or "yyyy-M-dTHH:mm"; only the day matters here. */
private fun dayOf(text: String?): LocalDate? {
    val t = text?.trim().orEmpty()
    Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(t)?.let { m ->
        return LocalDate.of(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.groupValues[3].toInt())
    }
    Regex("^(\\d{1,2})-(\\d{1,2})-(\\d{4})").find(t)?.let { m ->
        return LocalDate.of(m.groupValues[3].toInt(), m.groupValues[2].toInt(), m.groupValues[1].toInt())
    }
    return null
}
private fun isoDay(text: String?) = (dayOf(text) ?: LocalDate.now()).atTime(java.time.LocalTime.now().withNano(0)).let { stamp(it) }

internal fun StubBackend.expenseRoutes() {
    val st = expenseState

    fun userJson(id: Int) = JsonObject().apply {
        val u = users[id]
        addProperty("UserId", id)
        addProperty("Name", u?.str("Name") ?: "")
        addProperty("MobileNo", u?.str("MobileNo") ?: "")
        addProperty("DefaultPictureUrl", u?.str("DefaultPictureUrl"))
    }
    fun accountRef(id: Int) = JsonObject().apply {
        addProperty("AccountId", id)
        addProperty("AccountName", accounts[id]?.str("AccountName") ?: "")
    }
    // Project records live with the projects stand-in; an expense keeps the project id and shows its name from there.
    fun projectRef(id: Int) = JsonObject().apply {
        addProperty("ProjectId", id)
        addProperty("Name", projects[id]?.str("Name") ?: "")
        addProperty("AllowTransactionDays", projects[id]?.str("AllowTransactionDays")?.toDoubleOrNull()?.toInt() ?: 0)
    }

    fun items(list: JsonArray, table: String): JsonArray = JsonArray().also { out ->
        list.filter { it.isJsonObject }.map { it.asJsonObject }.forEach { i ->
            out.add(JsonObject().apply {
                val id = i.str("ExpenseItemId")?.toIntOrNull()?.takeIf { it > 0 } ?: newId(table)
                addProperty("ExpenseItemId", id)
                addProperty("ItemName", i.str("ItemName") ?: "")
                for (k in listOf("Quantity", "Rate", "SubAmount", "TaxPercent", "TaxAmount", "Amount")) addProperty(k, i.num(k))
                addProperty("LastPrice", i.num("Rate")); addProperty("LastRate", i.num("Rate"))
                addProperty("Remarks", i.str("Remarks") ?: "")
            })
        }
    }

    /** An expense as ExpenseDataList and the two screens that read GetExpense (api.md §3.6, §4.8). */
    fun expenseJson(e: JsonObject): JsonObject = e.deepCopy().apply {
        // GetExpense's readers take every key with getString: absent values go out empty, absent ids as "0".
        for (k in listOf("ExpenseHead", "ExpenseDescription", "VendorName", "InvoiceNo", "Amount", "ActionOn", "ActionBy", "SubmittedOn", "PaidBy"))
            if (!has(k) || get(k).isJsonNull) addProperty(k, "")
        for (k in listOf("AccountId", "ProjectId", "CategoryId", "VendorId", "BankId")) addProperty(k, e.int(k).toString())
        val userId = e.int("UserId")
        add("User", userJson(userId)); add("FromUser", userJson(userId))
        add("Account", accountRef(e.int("AccountId")))
        add("Project", projectRef(e.int("ProjectId")))
        add("Vendor", JsonObject().apply { addProperty("VendorId", e.int("VendorId")); addProperty("VendorName", e.str("VendorName") ?: "") })
        add("Category", JsonObject().apply { addProperty("CategoryId", e.int("CategoryId")); addProperty("CategoryName", e.str("ExpenseHead") ?: "") })
        addProperty("InvoiceFileUrl", uploadUrl("expense", e.str("InvoiceFile")?.takeIf { it.isNotEmpty() }))
        addProperty("DisplayPaidBy", displayPaidBy(e.str("PaidBy")))
        addProperty("DisplayActionType", displayAction(e.int("ActionType")))
        addProperty("EntityId", e.int("ExpenseId").toString()); addProperty("EntityTable", "Expense")
        addProperty("TransactionDate", e.str("ExpenseDate")); addProperty("TransactionAmount", e.str("Amount"))
        addProperty("Head", e.str("ExpenseHead"))
        val docs = e.arr("SupportingDocuments").map { it.asJsonObject }.filter { !it.get("IsDeleted").asBoolean }
        addProperty("HasSupportingDocument", docs.isNotEmpty())
        add("SupportingDocuments", JsonArray().also { a -> docs.forEach { d ->
            a.add(d.deepCopy().apply { addProperty("SupportingDocumentUrl", uploadUrl("expense", d.str("SupportingDocument"))) }) } })
    }

    // Home: the latest expenses of the account, newest first, each shaped as GetExpense shapes it.
    get("Expenses/GetRecentExpenses") { r ->
        val acc = r.q("accountId")?.toIntOrNull()
        val rows = st.expenses.values.filter { it.get("AccountId")?.asInt == acc }.sortedByDescending { it.str("CreatedDate") }.take(5)
        ok(JsonArray().also { a -> rows.forEach { a.add(expenseJson(it)) } }, total = rows.size)
    }

    // Create (ExpenseId null/"0") or update an expense; ActionType 0 keeps a draft, 1/4 submit it (api.md §3.6).
    post("Expenses/AddUpdateExpense") { r ->
        val userId = r.s("UserId")?.toIntOrNull()?.takeIf { users.containsKey(it) } ?: return@post fail("User not found")
        if ((r.s("ProjectId")?.toIntOrNull() ?: 0) == 0) return@post fail("Please choose project")
        val actionType = r.s("ActionType")?.toIntOrNull() ?: 1
        if (actionType != 0 && r.s("Amount")?.toDoubleOrNull() == null) return@post fail("Please enter Amount")
        val existing = r.s("ExpenseId")?.toIntOrNull()?.let { st.expenses[it] }
        if (existing != null && existing.int("UserId") != userId) return@post fail("Only the submitter can change this expense")
        val e = existing ?: JsonObject().apply {
            val id = newId("expense")
            addProperty("ExpenseId", id)
            addProperty("CreatedDate", stamp()); addProperty("CreatedBy", userId.toString())
            addProperty("InvoiceFile", "")
            add("SupportingDocuments", JsonArray())
            st.expenses[id] = this
        }
        e.copyFrom(r.body, "AccountId", "ProjectId", "UserId", "ExpenseHead", "CategoryId", "ExpenseDescription", "VendorName",
            "VendorId", "InvoiceNo", "AmountBeforeTax", "TaxAmount", "Amount", "SubmittedBy", "SubmittedOn", "PaidBy", "BankId",
            "ActionBy", "ActionOn")
        e.addProperty("ExpenseDate", isoDay(r.s("ExpenseDate")))
        e.addProperty("IsBillMandatory", r.s("IsBillMandatory") == "true")
        e.addProperty("IsItemize", r.s("IsItemize") == "true")
        e.addProperty("IsSentForVendorApproval", r.s("IsSentForVendorApproval") == "true")
        e.addProperty("ActionType", actionType)
        logAction(e, actionType, userId, null)
        e.addProperty("Remarks", if (actionType == 4) "" else e.str("Remarks") ?: "")
        e.addProperty("ModifiedDate", stamp()); e.addProperty("ModifiedBy", userId.toString())
        if (e.str("ActionOn").isNullOrEmpty()) e.addProperty("ActionOn", stamp())
        storeUpload("expense", r.s("InvoiceFile"), r.s("InvoiceFileBase64"))?.let { e.addProperty("InvoiceFile", it) }
        e.add("ItemList", items(r.body.arr("ItemList"), "expenseItem"))
        // New documents carry Base64; existing ones come back by id and stay.
        val kept = e.arr("SupportingDocuments").map { it.asJsonObject }.associateBy { it.int("SupportingDocumentId") }
        e.add("SupportingDocuments", JsonArray().also { out ->
            r.body.arr("SupportingDocuments").filter { it.isJsonObject }.map { it.asJsonObject }.forEach { d ->
                val name = storeUpload("expense", d.str("SupportingDocument"), d.str("SupportingDocumentBase64"))
                val old = d.str("SupportingDocumentId")?.toIntOrNull()?.let { kept[it] }
                when {
                    name != null -> out.add(JsonObject().apply {
                        addProperty("SupportingDocumentId", newId("supportingDocument")); addProperty("ExpenseId", e.int("ExpenseId"))
                        addProperty("SupportingDocument", name); addProperty("IsDeleted", false)
                        addProperty("CreatedDate", stamp()); addProperty("CreatedBy", userId.toString())
                    })
                    old != null -> out.add(old)
                }
            }
        })
        ok(expenseJson(e), when {
            actionType == 0 -> "Expense saved as draft"
            existing == null -> "Expense booked successfully"
            else -> "Expense updated successfully"
        })
    }

    get("Expenses/GetExpense") { r ->
        val e = r.q("expenseId")?.toIntOrNull()?.let { st.expenses[it] } ?: return@get fail("Expense not found")
        ok(expenseJson(e))
    }

    // Only the submitter's draft can be deleted.
    post("Expenses/DeleteExpense") { r ->
        val e = r.s("ExpenseId")?.toIntOrNull()?.let { st.expenses[it] } ?: return@post fail("Expense not found")
        if (e.int("ActionType") != 0) return@post fail("Only a draft can be deleted")
        if (e.int("UserId") != (r.s("SubmittedBy")?.toIntOrNull() ?: 0)) return@post fail("Only the submitter can delete this draft")
        st.expenses.remove(e.int("ExpenseId"))
        ok(null, "Draft deleted successfully")
    }

    // Approve (2), send for review (3) or reject (5); the approver may change category and vendor.
    post("Expenses/ActionOnExpense") { r ->
        val e = r.s("ExpenseId")?.toIntOrNull()?.let { st.expenses[it] } ?: return@post fail("Expense not found")
        val action = r.s("ActionType")?.toIntOrNull()?.takeIf { it in listOf(2, 3, 5) } ?: return@post fail("Unknown action")
        e.addProperty("ActionType", action)
        logAction(e, action, r.s("ActionBy")?.toIntOrNull(), r.s("Remarks"))
        e.addProperty("Remarks", r.s("Remarks") ?: "")
        e.copyFrom(r.body, "ExpenseHead", "CategoryId", "VendorName", "VendorId", "BankId", "ActionBy", "ActionOn")
        ok(null, when (action) { 2 -> "Expense approved"; 3 -> "Expense sent for review"; else -> "Expense rejected" })
    }

    /** The expenses a report shows (drafts and rejected ones left out): account, project, member, vendor, category and date window (0 = any). */
    fun filtered(r: Req): List<JsonObject> {
        val from = dayOf(r.q("fromDate")) ?: LocalDate.MIN
        val to = dayOf(r.q("toDate")) ?: LocalDate.MAX
        fun match(e: JsonObject, q: String, k: String) = (r.q(q)?.toIntOrNull() ?: 0).let { it == 0 || e.int(k) == it }
        return st.expenses.values.filter { e ->
            e.int("ActionType") !in listOf(0, 5) && match(e, "accountId", "AccountId") && match(e, "projectId", "ProjectId") &&
                match(e, "userId", "UserId") && match(e, "vendorId", "VendorId") && match(e, "categoryId", "CategoryId") &&
                (dayOf(e.str("ExpenseDate"))?.let { !it.isBefore(from) && !it.isAfter(to) } ?: true)
        }.sortedByDescending { it.str("ExpenseDate") }
    }

    get("Expenses/GetExpensesByCategory") { r ->
        val size = r.q("pageSize")?.toIntOrNull()?.takeIf { it > 0 } ?: Int.MAX_VALUE
        val page = r.q("pageNo")?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        val all = filtered(r)
        val rows = all.drop(((page - 1).toLong() * size).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()).take(size)
        if (rows.isEmpty()) return@get fail("No more expenses")
        ok(JsonArray().also { a -> rows.forEach { a.add(expenseJson(it)) } }, total = all.size)
    }

    get("Expenses/GetExpensesByItem") { r ->
        val name = r.q("itemName")?.trim().orEmpty()
        val rows = JsonArray()
        filtered(r).forEach { e ->
            e.arr("ItemList").map { it.asJsonObject }.filter { it.str("ItemName").equals(name, true) }.forEach { i ->
                rows.add(expenseJson(e).apply { add("ExpenseItem", i) })
            }
        }
        if (rows.size() == 0) fail("No expenses found") else ok(rows, total = rows.size())
    }

    // The latest purchases of one item in the account (newest first).
    get("Expenses/GetLatestExpenseItems") { r ->
        val name = r.q("itemName")?.trim().orEmpty()
        val record = r.q("record")?.toIntOrNull()?.takeIf { it > 0 } ?: 5
        val rows = JsonArray()
        filtered(r).forEach { e ->
            e.arr("ItemList").map { it.asJsonObject }.filter { it.str("ItemName").equals(name, true) }.forEach { i ->
                if (rows.size() < record) rows.add(JsonObject().apply {
                    addProperty("ExpenseDate", e.str("ExpenseDate")); addProperty("Item", i.str("ItemName"))
                    addProperty("Rate", i.num("Rate")); addProperty("Qty", i.num("Quantity"))
                    add("User", userJson(e.int("UserId"))); add("Project", projectRef(e.int("ProjectId")))
                })
            }
        }
        ok(rows, total = rows.size())
    }

    // Item names used before in the account's expenses and credit entries that contain the term.
    get("commons/GetItemsAutocomplete") { r ->
        val term = r.q("term")?.trim().orEmpty()
        val acc = r.q("accountId")?.toIntOrNull() ?: 0
        val names = (st.expenses.values.map { it to "ItemList" } + st.creditEntries.values.map { it to "Items" })
            .filter { (e, _) -> acc == 0 || e.int("AccountId") == acc }
            .flatMap { (e, k) -> e.arr(k).mapNotNull { it.asJsonObject.str("ItemName") } }
            .filter { it.contains(term, ignoreCase = true) }.distinctBy { it.lowercase() }.sorted()
        if (names.isEmpty()) return@get fail("No items")
        ok(JsonArray().also { a -> names.forEach { a.add(it) } })
    }

    /** A credit entry as CreditDataList (api.md §4.10): amounts are whole numbers; objects only where GetCreditEntry reads them. */
    fun creditJson(c: JsonObject, withObjects: Boolean): JsonObject = c.deepCopy().apply {
        for (k in listOf("Amount", "AmountBeforeTax", "TaxAmount")) addProperty(k, Math.round(c.num(k)))
        addProperty("DisplayAmount", c.num("Amount").toString())
        addProperty("DisplayAgainstType", listOf("", "Invoice", "Contract", "Cash credit", "Opening Balance").getOrElse(c.int("AgainstTypeId")) { "" })
        addProperty("DisplayPaymentMode", listOf("", "Cash", "Cheque", "Online", "Wallet").getOrElse(c.int("PaymentMode")) { "" })
        addProperty("DocumentFileUrl", uploadUrl("credit", c.str("DocumentFile")?.takeIf { it.isNotEmpty() }))
        add("User", userJson(c.int("UserId")))
        if (withObjects) {
            add("Account", accountRef(c.int("AccountId")))
            add("Project", projectRef(c.int("ProjectId")))
            add("Customer", JsonObject().apply { addProperty("CustomerId", c.int("CustomerId").toString()); addProperty("CustomerName", customers[c.int("CustomerId")]?.str("CustomerName")) })
        } else for (k in listOf("Account", "Project", "Customer", "Schedule")) add(k, JsonNull.INSTANCE)
    }

    // Create (CreditEntryId "0") or update a sale / credit entry; ActionType "0" keeps a draft.
    post("CreditEntries/AddUpdateCreditEntry") { r ->
        val userId = r.s("UserId")?.toIntOrNull()?.takeIf { users.containsKey(it) } ?: return@post fail("User not found")
        if ((r.s("ProjectId")?.toIntOrNull() ?: 0) == 0) return@post fail("Please select project")
        if ((r.s("CustomerId")?.toIntOrNull() ?: 0) == 0) return@post fail("Please select customer")
        val draft = r.s("ActionType") == "0"
        if (!draft && r.s("Amount")?.toDoubleOrNull() == null) return@post fail("Please enter amount")
        val against = r.s("AgainstTypeId")?.toIntOrNull() ?: 0
        if (!draft && against !in 1..4) return@post fail("Please select against type")
        val existing = r.s("CreditEntryId")?.toIntOrNull()?.let { st.creditEntries[it] }
        val c = existing ?: JsonObject().apply {
            val id = newId("creditEntry")
            addProperty("CreditEntryId", id)
            addProperty("CreatedDate", stamp()); addProperty("CreatedBy", userId)
            st.creditEntries[id] = this
        }
        c.copyFrom(r.body, "EntryHead", "InvoiceNo", "Remarks", "SubmittedOn", "AmountBeforeTax", "TaxAmount", "Amount")
        for (k in listOf("AccountId", "ProjectId", "UserId", "CustomerId", "BankId", "BankUserId", "AgainstTypeId", "PaymentMode", "SubmittedBy"))
            c.addProperty(k, r.body.int(k))
        c.addProperty("ActionType", if (draft) 0 else 2)
        c.addProperty("EntryDate", isoDay(r.s("EntryDate")))
        c.addProperty("DisplayEntryDate", c.str("EntryDate"))
        c.addProperty("IsAutoNotify", r.s("IsAutoNotify") == "true")
        c.addProperty("IsItemize", r.s("IsItemize") == "true")
        c.addProperty("IsScheduled", r.s("IsScheduled") == "true")
        c.add("Items", items(r.body.arr("Items"), "creditItem"))
        c.add("Schedules", JsonArray().also { out ->
            r.body.arr("Schedules").filter { it.isJsonObject }.map { it.asJsonObject }.forEach { s ->
                out.add(JsonObject().apply {
                    addProperty("CreditEntryScheduleId", (s.str("CreditEntryScheduleId")?.toIntOrNull()?.takeIf { it > 0 } ?: newId("schedule")).toString())
                    addProperty("ScheduleDate", isoDay(s.str("ScheduleDate"))); addProperty("Amount", s.num("Amount"))
                    addProperty("Remarks", s.str("Remarks") ?: ""); addProperty("IsAutoNotify", s.str("IsAutoNotify") == "true")
                    addProperty("IsNotified", false); add("NotifiedDate", JsonNull.INSTANCE)
                })
            }
        })
        storeUpload("credit", r.s("DocumentFile"), r.s("DocumentFileBase64"))?.let { c.addProperty("DocumentFile", it) }
        c.addProperty("ModifiedDate", stamp()); c.addProperty("ModifiedBy", userId)
        ok(creditJson(c, false), if (draft) "Entry saved as draft" else if (existing == null) "Entry created successfully" else "Entry updated successfully")
    }

    get("CreditEntries/GetCreditEntry") { r ->
        val c = r.q("creditEntryId")?.toIntOrNull()?.let { st.creditEntries[it] } ?: return@get fail("Entry not found")
        ok(creditJson(c, true))
    }

    // The sales entries the user saved as drafts in the company, newest first (the home screen's draft entries).
    get("CreditEntries/GetDraftCreditEntries") { r ->
        ok(JsonArray().apply {
            st.creditEntries.values.filter { it.int("ActionType") == 0 && it.str("AccountId") == r.q("accountId") && it.str("UserId") == r.q("loginUserId") }
                .reversed().forEach { c ->
                    add(creditJson(c, true))
                }
        })
    }

    // The schedules of the company's booked sales entries that are due by today and not yet notified, one row each.
    get("CreditEntries/GetDueSchedules") { r ->
        val today = java.time.LocalDate.now().toString()
        ok(JsonArray().apply {
            st.creditEntries.values.filter { it.int("ActionType") != 0 && it.str("AccountId") == r.q("accountId") }.forEach { c ->
                c.arr("Schedules").map { it.asJsonObject }.filter { it.str("ScheduleDate").orEmpty().take(10) <= today && it.str("IsNotified") != "true" }
                    .sortedBy { it.str("ScheduleDate") }.forEach { s ->
                        add(creditJson(c, true).apply { add("Schedule", s.deepCopy()) })
                    }
            }
        })
    }

    // Only a draft of the account can be deleted, by the user who saved it.
    post("CreditEntries/DeleteCreditEntry") { r ->
        val c = r.s("CreditEntryId")?.toIntOrNull()?.let { st.creditEntries[it] } ?: return@post fail("Entry not found")
        if (c.int("ActionType") != 0) return@post fail("Only a draft can be deleted")
        if (c.int("UserId") != (r.s("SubmittedBy")?.toIntOrNull() ?: 0)) return@post fail("Only the submitter can delete this draft")
        st.creditEntries.remove(c.int("CreditEntryId"))
        ok(null, "Draft deleted successfully")
    }
}
