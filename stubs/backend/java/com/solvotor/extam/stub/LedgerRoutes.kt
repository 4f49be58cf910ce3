// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// a member's account ledger and its PDF (api.md §3.18 GetUserAccountLedger / GetUserAccountLedgerPdf), computed from the
// stored expenses, vendor payments, transfers and payment receipts of that member.
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.time.LocalDate

internal fun StubBackend.ledgerRoutes() {
    get("Commons/GetUserAccountLedger") { r -> ok(memberLedger(r)) }
    get("Commons/GetUserAccountLedgerPdf") { r ->
        val user = r.q("userId")?.toIntOrNull()?.let { users[it] } ?: return@get fail("Member not found")
        ok(JsonPrimitive(ledgerPdf("Member ledger: " + (user.str("Name") ?: user.str("MobileNo")), memberLedger(r), "Received | Spent | Net", "member_ledger")))
    }
}

/** Account, project (0 = all) and the date window, both ends included. */
private fun inWindow(r: Req, rec: JsonObject, dateKey: String): Boolean {
    val day = lenientDate(rec.str(dateKey)).toLocalDate()
    val from = r.q("fromDate")?.let { lenientDate(it).toLocalDate() } ?: LocalDate.MIN
    val to = r.q("toDate")?.let { lenientDate(it).toLocalDate() } ?: LocalDate.MAX
    val project = r.q("projectId")?.toIntOrNull() ?: 0
    return rec.str("AccountId") == r.q("accountId") && (project == 0 || rec.str("ProjectId") == project.toString()) &&
        !day.isBefore(from) && !day.isAfter(to)
}

private fun row(table: String, id: String?, date: String?, no: String, received: BigDecimal, spent: BigDecimal, remarks: String?) = JsonObject().apply {
    addProperty("EntityType", if (received.signum() != 0) "Received" else "Spent")
    addProperty("EntityTable", table); addProperty("EntityId", id); addProperty("EntityNo", no)
    addProperty("EntityDate", stamp(lenientDate(date)))
    addProperty("EntityAmount", (received + spent).toPlainString())
    addProperty("InvoiceAmount", received.toPlainString()); addProperty("PaidAmount", spent.toPlainString())
    addProperty("EntityRemarks", remarks ?: "")
}

/**
 * The member's money: received = transfers to them (not denied) and payment receipts they took (not denied);
 * spent = their own expenses paid by themselves (submitted, not rejected), vendor payments they paid (submitted,
 * not rejected) and transfers they made (not denied). Rows in date order with the running net (received less spent).
 */
private fun StubBackend.memberLedger(r: Req): JsonArray {
    val user = r.q("userId") ?: return JsonArray()
    val zero = BigDecimal.ZERO
    fun amount(o: JsonObject) = o.str("Amount")?.toBigDecimalOrNull() ?: zero
    fun action(o: JsonObject) = o.str("ActionType")?.toDoubleOrNull()?.toInt() ?: 0
    val rows = ArrayList<JsonObject>()
    expenseState.expenses.values.filter {
        it.str("UserId") == user && action(it) !in listOf(0, 5) && it.str("PaidBy") !in listOf("2", "3") && inWindow(r, it, "ExpenseDate")
    }.forEach { rows.add(row("Expense", it.str("ExpenseId"), it.str("ExpenseDate"), "EXP-" + it.str("ExpenseId"), zero, amount(it), it.str("ExpenseHead"))) }
    vendorPayments.values.filter { it.str("PaidByUserId") == user && action(it) !in listOf(0, 5) && inWindow(r, it, "VendorPaymentDate") }
        .forEach { rows.add(row("VendorPayment", it.str("VendorPaymentId"), it.str("VendorPaymentDate"), "VP-" + it.str("VendorPaymentId"), zero, amount(it), it.str("Remarks"))) }
    transfers.values.filter { action(it) != 2 && (it.str("ToUserId") == user || it.str("FromUserId") == user) && inWindow(r, it, "TransferDate") }.forEach {
        val received = it.str("ToUserId") == user
        rows.add(row("Transfer", it.str("TransferId"), it.str("TransferDate"), "TR-" + it.str("TransferId"),
            if (received) amount(it) else zero, if (received) zero else amount(it), it.str("TransferHead")))
    }
    paymentReceives.values.filter { it.str("ToUserId") == user && action(it) != 2 && inWindow(r, it, "PaymentReceiveDate") }
        .forEach { rows.add(row("PaymentReceive", it.str("PaymentReceiveId"), it.str("PaymentReceiveDate"), "PR-" + it.str("PaymentReceiveId"), amount(it), zero, it.str("Remarks"))) }
    var net = zero
    return JsonArray().apply {
        rows.sortedBy { it.str("EntityDate") }.forEachIndexed { i, row ->
            net += row.get("InvoiceAmount").asBigDecimal - row.get("PaidAmount").asBigDecimal
            row.addProperty("EntityIndex", (i + 1).toString())
            row.addProperty("EntityRemaining", net.toPlainString())
            add(row)
        }
    }
}
