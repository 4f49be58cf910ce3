// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// transfers, payment requests, banks, categories, the transfer-head suggestions, and the project and member
// lists the transfer and request forms pick from (api.md §3.4, §3.5, §3.7, §3.12, §3.13, §3.15, Commons).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.math.BigDecimal

internal fun StubBackend.transferRoutes() {
    bankRoutes()
    categoryRoutes()

    // A transfer from FromUserId to a member of the project; the receiver is asked whether it arrived.
    post("transfers/AddUpdateTransfer") { r ->
        val from = r.s("FromUserId")?.toIntOrNull() ?: return@post fail("User not found")
        val to = r.s("ToUserId")?.toIntOrNull() ?: 0
        val projectId = r.s("ProjectId")?.toIntOrNull() ?: 0
        val project = projects[projectId] ?: return@post fail("Project not found")
        if (memberRow(projectId, to) == null || to == from) return@post fail("Please select a member of the project")
        val amount = r.s("Amount")?.toBigDecimalOrNull()
        if (amount == null || amount.signum() <= 0) return@post fail("Amount must be greater than zero")
        val requestId = r.s("PaymentRequestId")?.toIntOrNull()
        val request = requestId?.let { paymentRequests[it] ?: return@post fail("Payment request not found") }
        val bankId = r.s("BankId")?.toIntOrNull() ?: 0
        if (bankId != 0 && banks[bankId]?.get("IsDeleted")?.asBoolean != false) return@post fail("Bank not found")
        val id = newId("transfer")
        val transfer = JsonObject().apply {
            addProperty("TransferId", id)
            addProperty("AccountId", project.get("AccountId").asInt)
            addProperty("ProjectId", projectId)
            addProperty("FromUserId", from)
            addProperty("ToUserId", to)
            addProperty("TransferDate", r.s("TransferDate") ?: stamp())
            addProperty("SubmittedOn", r.s("SubmittedOn") ?: stamp())
            addProperty("TransferHead", r.s("TransferHead").orEmpty())
            addProperty("TransferDescription", r.s("TransferDescription").orEmpty())
            addProperty("TransferMode", r.s("TransferMode")?.toIntOrNull() ?: 1)
            addProperty("BankId", bankId)
            addProperty("Amount", amount)
            addProperty("ActionType", 0)
            if (requestId != null) addProperty("PaymentRequestId", requestId) else add("PaymentRequestId", JsonNull.INSTANCE)
        }
        transfers[id] = transfer
        // The request this transfer pays is fulfilled.
        request?.apply { addProperty("ActionType", 1); addProperty("TransferId", id); addProperty("ActionOn", stamp()) }
        notify(to, from, project, "2", id, "Transfer",
            "${users[from]?.str("Name") ?: "A member"} transferred ${amount.toPlainString()} to you. Did you receive the amount?")
        ok(transfer, "Transfer saved successfully")
    }

    // The receiver confirms (1) or denies (2) that the transfer arrived.
    post("transfers/ActionOnTransfer") { r ->
        val transfer = r.s("TransferId")?.toIntOrNull()?.let { transfers[it] } ?: return@post fail("Transfer not found")
        val action = r.s("ActionType")?.toIntOrNull()
        if (action != 1 && action != 2) return@post fail("Invalid action")
        if (r.s("ToUserId")?.toIntOrNull() != transfer.get("ToUserId").asInt) return@post fail("Only the receiver can answer")
        transfer.addProperty("ActionType", action)
        transfer.addProperty("ActionOn", r.s("ActionOn") ?: stamp())
        answered(transfer.get("TransferId").asInt, "Transfer", action)
        ok(transfer, if (action == 1) "Transfer accepted" else "Transfer denied")
    }

    // FromUserId asks a member of the project (ToUserId) to pay.
    post("PaymentRequests/AddUpdatePaymentRequest") { r ->
        val from = r.s("FromUserId")?.toIntOrNull() ?: return@post fail("User not found")
        val to = r.s("ToUserId")?.toIntOrNull() ?: 0
        val projectId = r.s("ProjectId")?.toIntOrNull() ?: 0
        val project = projects[projectId] ?: return@post fail("Project not found")
        if (memberRow(projectId, to) == null || to == from) return@post fail("Please select a member of the project")
        val amount = r.s("Amount")?.toBigDecimalOrNull()
        if (amount == null || amount.signum() <= 0) return@post fail("Amount must be greater than zero")
        val id = newId("paymentRequest")
        val request = JsonObject().apply {
            addProperty("PaymentRequestId", id)
            addProperty("AccountId", project.get("AccountId").asInt)
            addProperty("ProjectId", projectId)
            addProperty("FromUserId", from)
            addProperty("ToUserId", to)
            addProperty("RequestDate", r.s("RequestDate") ?: stamp())
            addProperty("SubmittedOn", r.s("SubmittedOn") ?: stamp())
            addProperty("RequestHead", r.s("RequestHead").orEmpty())
            addProperty("Remarks", r.s("Remarks").orEmpty())
            addProperty("Amount", amount)
            addProperty("ActionType", 0)
        }
        paymentRequests[id] = request
        notify(to, from, project, "5", id, "PaymentRequest",
            "${users[from]?.str("Name") ?: "A member"} requested ${amount.toPlainString()} from you.")
        ok(request, "Payment request sent successfully")
    }

    // The asked member answers a request: 1 pays it (also done by a transfer naming the request), 2 denies it.
    post("PaymentRequests/ActionOnPaymentRequest") { r ->
        val request = r.s("PaymentRequestId")?.toIntOrNull()?.let { paymentRequests[it] } ?: return@post fail("Payment request not found")
        val action = r.s("ActionType")?.toIntOrNull()
        if (action != 1 && action != 2) return@post fail("Invalid action")
        if (r.s("ActionBy")?.toIntOrNull() != request.get("ToUserId").asInt) return@post fail("Only the member asked can answer")
        if (request.get("ActionType").asInt != 0) return@post fail("This request has already been answered")
        request.addProperty("ActionType", action)
        request.addProperty("ActionOn", r.s("ActionOn") ?: stamp())
        answered(request.get("PaymentRequestId").asInt, "PaymentRequest", action)
        ok(request, if (action == 1) "Payment request accepted" else "Payment request denied")
    }

    // The heads of the account's earlier transfers, each once, for the head field's suggestions.
    get("Commons/GetTransferHeadAutoComplete") { r ->
        val accountId = r.q("accountId")?.toIntOrNull()
        val heads = transfers.values.filter { it.get("AccountId").asInt == accountId }
            .mapNotNull { it.str("TransferHead")?.takeIf { h -> h.isNotBlank() } }.distinct()
        ok(JsonArray().also { a -> heads.forEach { h -> a.add(JsonObject().apply { addProperty("EntityName", h) }) } })
    }
}

/** A notification to toUserId about an entity (EntityType as in api.md §0); LastAction "0" until answered. */
internal fun StubBackend.notify(to: Int, from: Int, project: JsonObject, type: String, entityId: Int, table: String, text: String) {
    val id = newId("notification")
    notifications[id] = JsonObject().apply {
        addProperty("NotificationId", id)
        addProperty("AccountId", project.get("AccountId").asInt)
        addProperty("ProjectId", project.get("ProjectId").asInt)
        addProperty("FromUserId", from)
        addProperty("ToUserId", to)
        addProperty("EntityType", type)
        addProperty("EntityId", entityId)
        addProperty("EntityTable", table)
        addProperty("NotificationText", text)
        addProperty("IsRead", false)
        addProperty("LastAction", "0")
        addProperty("CreatedDate", stamp())
    }
}

internal fun StubBackend.answered(entityId: Int, table: String, action: Int) = notifications.values
    .filter { it.get("EntityId").asInt == entityId && it.str("EntityTable") == table }
    .forEach { it.addProperty("LastAction", action.toString()) }

/** The active membership row of userId in the project, if any. */
internal fun StubBackend.memberRow(projectId: Int, userId: Int): JsonObject? = members.values.firstOrNull {
    it.get("ProjectId").asString == projectId.toString() && it.get("ToUserId").asInt == userId && it.get("Status").asInt == 1
}

/** The account's bank accounts. */
private fun StubBackend.bankRoutes() {
    get("Banks/GetBanks") { r ->
        val accountId = r.q("accountId")
        val list = banks.values.filter { it.str("AccountId") == accountId && !it.get("IsDeleted").asBoolean }
        ok(JsonArray().also { a -> list.forEach { a.add(it.deepCopy()) } })
    }

    // BankId "0" creates, any other id updates; an account number is held once per company.
    post("Banks/AddUpdateBank") { r ->
        val accountId = r.s("AccountId").orEmpty()
        val bankId = r.s("BankId")?.toIntOrNull() ?: 0
        val existing = if (bankId == 0) null else banks[bankId]?.takeIf { !it.get("IsDeleted").asBoolean }
            ?: return@post fail("Bank not found")
        val accountNo = r.s("AccountNo")?.trim().orEmpty()
        if (banks.values.any { it !== existing && it.str("AccountId") == accountId && !it.get("IsDeleted").asBoolean && it.str("AccountNo") == accountNo })
            return@post fail("A bank with this account number already exists")
        val bank = existing ?: JsonObject().apply {
            val id = newId("bank")
            addProperty("BankId", id)
            addProperty("AccountId", accountId)
            addProperty("CreatedBy", r.s("CreatedBy"))
            addProperty("IsDeleted", false)
            banks[id] = this
        }
        // Text fields are never null: the edit screen puts each straight into its field.
        for (k in listOf("ProjectId", "BankName", "AccountHolderName", "AccountNo", "IFSCCode", "OpeningBalance", "HandleByUserId", "ModifiedBy", "Remarks"))
            bank.addProperty(k, r.s(k)?.trim() ?: "")
        bank.addProperty("IsActive", r.s("IsActive")?.toBoolean() ?: false)
        val isDefault = r.s("IsDefaultBank")?.toBoolean() ?: false
        // One default bank per company.
        if (isDefault) banks.values.filter { it.str("AccountId") == accountId }.forEach { it.addProperty("IsDefaultBank", false) }
        bank.addProperty("IsDefaultBank", isDefault)
        ok(bank, if (existing == null) "Bank created successfully" else "Bank updated successfully")
    }

    post("Banks/MoveToTrashBank") { r ->
        val bank = r.s("BankId")?.toIntOrNull()?.let { banks[it] }?.takeIf { it.str("AccountId") == r.s("AccountId") && !it.get("IsDeleted").asBoolean }
            ?: return@post fail("Bank not found")
        if (transfers.values.any { it.get("BankId").asInt == bank.get("BankId").asInt })
            return@post fail("This bank is used in transactions and can't be deleted")
        bank.addProperty("IsDeleted", true)
        ok(null, "Bank deleted successfully")
    }
}

/** The account's expense categories. */
private fun StubBackend.categoryRoutes() {
    fun list(r: Req, all: Boolean): Reply {
        val accountId = r.q("accountId")?.toIntOrNull()
        val list = categories.values.filter { it.get("AccountId").asInt == accountId && (all || !it.get("IsDeleted").asBoolean) }
        return ok(JsonArray().also { a -> list.forEach { a.add(it.deepCopy()) } })
    }
    get("Categories/GetActiveCategories") { r -> list(r, false) }
    get("Categories/GetCategories") { r -> list(r, true) }

    // CategoryId 0 creates; otherwise updates; IsDeleted disables (and enables again when false).
    post("Categories/AddUpdateCategory") { r ->
        val accountId = r.s("AccountId")?.toIntOrNull() ?: 0
        val categoryId = r.s("CategoryId")?.toIntOrNull() ?: 0
        val name = r.s("CategoryName")?.trim().orEmpty()
        if (name.isEmpty()) return@post fail("Please enter category name")
        val existing = if (categoryId == 0) null else categories[categoryId] ?: return@post fail("Category not found")
        if (categories.values.any { it !== existing && it.get("AccountId").asInt == accountId && it.str("CategoryName").equals(name, true) })
            return@post fail("Category already exists")
        val category = existing ?: JsonObject().apply {
            val id = newId("category")
            addProperty("CategoryId", id)
            addProperty("AccountId", accountId)
            addProperty("CreatedBy", r.s("SubmittedBy"))
            categories[id] = this
        }
        category.addProperty("CategoryName", name)
        category.addProperty("ColorCode", r.s("ColorCode") ?: "#ADADAD")
        category.addProperty("Icon", r.s("Icon") ?: "")
        category.addProperty("IsDeleted", r.s("IsDeleted")?.toBoolean() ?: false)
        category.addProperty("ModifiedBy", r.s("SubmittedBy"))
        ok(category, if (existing == null) "Category created successfully" else "Category updated successfully")
    }

    // The categories in MergeCategoryIds are merged into CategoryId: they go, the kept one stays.
    post("Categories/MergeCategories") { r ->
        val accountId = r.s("AccountId")?.toIntOrNull() ?: 0
        val target = r.s("CategoryId")?.toIntOrNull()?.let { categories[it] }?.takeIf { it.get("AccountId").asInt == accountId }
            ?: return@post fail("Category not found")
        val ids = r.body.get("MergeCategoryIds")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asInt }.orEmpty()
            .filter { it != target.get("CategoryId").asInt }
        if (ids.isEmpty() || ids.any { categories[it]?.get("AccountId")?.asInt != accountId })
            return@post fail("Please select the categories to merge")
        ids.forEach { categories.remove(it) }
        ok(target, "Categories merged successfully")
    }
}
