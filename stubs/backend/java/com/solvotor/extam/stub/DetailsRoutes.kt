// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// the plainest get endpoints for the records the details screen opens that no other screen reads back
// (transfers, payment receipts, payment requests), over the records their own routes store.
package com.solvotor.extam.stub

import com.google.gson.JsonObject

internal fun StubBackend.detailsRoutes() {
    fun user(id: Int?) = JsonObject().apply {
        addProperty("UserId", id ?: 0)
        addProperty("Name", id?.let { users[it]?.str("Name") } ?: "")
        addProperty("DefaultPictureUrl", id?.let { users[it]?.str("DefaultPictureUrl") })
    }
    fun project(id: Int?) = JsonObject().apply {
        addProperty("ProjectId", id ?: 0)
        addProperty("Name", id?.let { projects[it]?.str("Name") } ?: "")
    }
    /** The stored record with the users and project it names as objects. */
    fun detailed(rec: JsonObject) = rec.deepCopy().apply {
        add("FromUser", user(rec.str("FromUserId")?.toIntOrNull()))
        add("ToUser", user(rec.str("ToUserId")?.toIntOrNull()))
        add("Project", project(rec.str("ProjectId")?.toIntOrNull()))
        addProperty("BankName", rec.str("BankId")?.toIntOrNull()?.let { banks[it]?.str("BankName") } ?: "")
    }

    get("transfers/GetTransfer") { r ->
        val t = r.q("transferId")?.toIntOrNull()?.let { transfers[it] } ?: return@get fail("Transfer not found")
        ok(detailed(t))
    }
    get("PaymentReceives/GetPaymentReceive") { r ->
        val p = r.q("paymentReceiveId")?.toIntOrNull()?.let { paymentReceives[it] } ?: return@get fail("Payment receive not found")
        ok(detailed(p).apply {
            add("Customer", JsonObject().apply {
                addProperty("CustomerId", p.str("CustomerId"))
                addProperty("CustomerName", p.str("CustomerId")?.toIntOrNull()?.let { customers[it]?.str("CustomerName") } ?: p.str("CustomerName") ?: "")
            })
        })
    }
    get("PaymentRequests/GetPaymentRequest") { r ->
        val p = r.q("paymentRequestId")?.toIntOrNull()?.let { paymentRequests[it] } ?: return@get fail("Payment request not found")
        ok(detailed(p))
    }
}

/** One row of a record's approval history ("Actions", read by GetExpense/GetVendorPayment with isWithActions):
 *  who did what (ActionType as the record's) and when; a draft saved again adds no row. */
internal fun StubBackend.logAction(rec: JsonObject, type: Int, by: Int?, note: String?) {
    val list = rec.get("Actions")?.takeIf { it.isJsonArray }?.asJsonArray ?: com.google.gson.JsonArray()
    if (type == 0 && list.size() > 0 && list.last().asJsonObject.str("ActionType") == "0") return
    list.add(JsonObject().apply {
        addProperty("ExpenseActionId", newId("action"))
        addProperty("ActionType", type.toString())
        addProperty("ActionOn", stamp())
        addProperty("ActionBy", (by ?: 0).toString())
        addProperty("ActionNote", note ?: "")
        addProperty("ActionByUser", by?.let { users[it]?.str("Name") } ?: "")
    })
    rec.add("Actions", list)
}
