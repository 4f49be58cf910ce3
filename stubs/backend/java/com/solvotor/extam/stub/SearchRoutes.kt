// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the account-wide search over every stored kind of record (api.md §3.18 SearchAutoComplete).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun StubBackend.searchRoutes() {
    // The account's projects (the caller's), categories, items, members, vendors, customers and
    // transactions whose name holds the term, grouped by kind; no hit at all is IsSuccess false.
    get("Commons/SearchAutoComplete") { r ->
        val userId = r.q("loginUserId")?.toIntOrNull() ?: 0
        val acc = r.q("accountId")?.toIntOrNull() ?: 0
        val term = r.q("term")?.trim().orEmpty()
        if (term.isEmpty()) return@get fail("Please enter a search term")
        fun hit(name: String?) = name != null && name.contains(term, ignoreCase = true)
        fun JsonObject.acc() = str("AccountId")?.toDoubleOrNull()?.toInt() == acc
        fun JsonObject.id(key: String) = str(key)?.toDoubleOrNull()?.toInt() ?: 0
        val groups = LinkedHashMap<String, List<Triple<Any, String, String?>>>()

        groups["Project"] = projects.values.filter { p ->
            p.acc() && p.get("IsDeleted")?.asBoolean != true && hit(p.str("Name")) && members.values.any {
                it.get("ProjectId").asString == p.get("ProjectId").asString && it.get("ToUserId").asInt == userId &&
                    it.get("ActionType").asInt == 1 && it.get("Status").asInt == 1 }
        }.map { Triple(it.id("ProjectId"), it.str("Name")!!, null) }
        groups["Category"] = categories.values.filter { it.acc() && it.get("IsDeleted")?.asBoolean != true && hit(it.str("CategoryName")) }
            .map { Triple(it.id("CategoryId"), it.str("CategoryName")!!, null) }
        val st = expenseState
        groups["Item"] = (st.expenses.values.filter { it.acc() }.flatMap { it.items("ItemList") } +
            st.creditEntries.values.filter { it.acc() }.flatMap { it.items("Items") })
            .filter { hit(it) }.distinctBy { it.lowercase() }.mapIndexed { i, n -> Triple(i + 1, n, null) }
        groups["Member"] = members.values.filter { it.acc() && it.get("Status").asInt == 1 }.map { it.get("ToUserId").asInt }.distinct()
            .mapNotNull { users[it] }.filter { hit(it.str("Name") ?: it.str("MobileNo")) }
            .map { Triple(it.id("UserId"), it.str("Name") ?: it.str("MobileNo")!!, null) }
        groups["Vendor"] = vendors.values.filter { it.acc() && hit(it.str("VendorName")) }.map { Triple(it.id("VendorId"), it.str("VendorName")!!, null) }
        groups["Customer"] = customers.values.filter { it.acc() && hit(it.str("CustomerName")) }
            .map { Triple(it.id("CustomerId"), it.str("CustomerName")!!, null) }

        // transactions: the head (or party) with the amount, and the kind the details screen opens
        fun tx(rows: Collection<JsonObject>, idKey: String, type: String, head: (JsonObject) -> String?) = rows.filter { it.acc() }
            .mapNotNull { row -> head(row)?.takeIf { hit(it) }?.let { Triple(row.id(idKey), "$it  ${row.str("Amount") ?: ""}".trim(), type) } }
        groups["Transactions"] = tx(st.expenses.values, "ExpenseId", "Expense") { it.str("ExpenseHead")?.takeIf { h -> hit(h) } ?: it.str("ExpenseDescription") } +
            tx(vendorPayments.values, "VendorPaymentId", "VendorPayment") { vendors[it.id("VendorId")]?.str("VendorName") } +
            tx(st.creditEntries.values, "CreditEntryId", "CreditEntry") { it.str("EntryHead") } +
            tx(transfers.values, "TransferId", "Transfer") { it.str("TransferHead") } +
            tx(paymentReceives.values, "PaymentReceiveId", "PaymentReceive") { customers[it.id("CustomerId")]?.str("CustomerName") ?: it.str("CustomerName") } +
            tx(paymentRequests.values, "PaymentRequestId", "PaymentRequest") { it.str("RequestHead") }

        val data = JsonArray()
        groups.filterValues { it.isNotEmpty() }.forEach { (group, hits) ->
            data.add(JsonObject().apply {
                addProperty("GroupBy", group)
                add("Entities", JsonArray().also { a -> hits.forEach { (id, name, type) ->
                    a.add(JsonObject().apply {
                        addProperty("EntityId", id.toString()); addProperty("EntityName", name)
                        addProperty("EntityType", group); addProperty("TrancationType", type)
                    })
                } })
            })
        }
        if (data.size() == 0) fail("No data found") else ok(data, total = data.size())
    }
}

private fun JsonObject.items(key: String): List<String> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray
    ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject?.str("ItemName")?.takeIf { n -> n.isNotBlank() } }.orEmpty()
