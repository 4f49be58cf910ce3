// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// vendors, vendor payments, customers, payment receipts, their ledgers and PDFs (api.md §3.8-3.11, §3.18), and the
// read-only project, bank and member lists the pickers use (§3.4, §3.5, §3.15).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalDateTime

private val VENDOR_KEYS = arrayOf("VendorName", "Tags", "ContactPerson", "CountryCode", "MobileNo", "WhatsappCountryCode",
    "WhatsappContact", "Email", "Address", "City", "State", "Zipcode", "Country", "WebsiteUrl", "GSTNo", "OpeningBalance",
    "CreditLimit", "CreditPeriod")
private val CUSTOMER_KEYS = arrayOf("CustomerName", "ContactPerson", "CountryCode", "ContactNo", "WhatsappCountryCode",
    "WhatsappContact", "Email", "Address", "City", "State", "Zipcode", "Country", "Status")

internal fun StubBackend.vendorRoutes() {
    // ---- vendors ----
    get("Vendors/getVendors") { r ->
        ok(JsonArray().apply { vendors.values.filter { it.str("AccountId") == r.q("accountId") }.forEach { add(vendorJson(it)) } })
    }
    get("Vendors/getVendor") { r ->
        val v = r.q("vendorId")?.toIntOrNull()?.let { vendors[it] } ?: return@get fail("Vendor not found")
        ok(vendorJson(v))
    }
    post("Vendors/AddUpdateVendor") { r ->
        val account = r.s("AccountId")?.toIntOrNull()?.let { accounts[it] } ?: return@post fail("Company not found")
        if (r.s("VendorName").isNullOrBlank()) return@post fail("Please enter vendor name")
        val id = r.s("VendorId")?.toIntOrNull() ?: 0
        val v = if (id == 0) JsonObject().apply {
            addProperty("VendorId", newId("vendor")); addProperty("AccountId", account.get("AccountId").asInt)
        } else vendors[id] ?: return@post fail("Vendor not found")
        // a locked vendor can be changed by the company's owner only
        val owner = account.str("UserId") == r.s("SubmittedBy")
        if (v.get("IsLocked")?.asBoolean == true && !owner) return@post fail("This vendor is locked, only the owner can update it")
        v.copyFrom(r.body, *VENDOR_KEYS)
        v.addProperty("IsLocked", owner && r.s("IsLocked") == "true")
        keepUpload(v, r.body, "vendor", "DefaultPicture", "TaxationIdentityProof", "AddressProof")
        vendors[v.get("VendorId").asInt] = v
        ok(vendorJson(v), if (id == 0) "Vendor created successfully" else "Vendor updated successfully")
    }

    // ---- vendor payments ----
    get("VendorPayments/GetVendorPayment") { r ->
        val p = r.q("vendorPaymentId")?.toIntOrNull()?.let { vendorPayments[it] } ?: return@get fail("Vendor payment not found")
        ok(vendorPaymentJson(p))
    }
    post("VendorPayments/AddUpdateVendorPayment") { r ->
        val account = r.s("AccountId")?.toIntOrNull()?.let { accounts[it] } ?: return@post fail("Company not found")
        val project = r.s("ProjectId")?.toIntOrNull()?.let { projects[it] } ?: return@post fail("Please select project")
        vendors[r.s("VendorId")?.toIntOrNull() ?: 0] ?: return@post fail("Please select vendor")
        val amount = r.s("Amount")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return@post fail("Please enter amount")
        val mode = r.s("PaymentMode")?.toIntOrNull() ?: 1
        if (mode in 2..3 && banks[r.s("BankId")?.toIntOrNull() ?: 0] == null) return@post fail("Please select bank")
        val id = r.s("VendorPaymentId")?.toIntOrNull() ?: 0
        val p = if (id == 0) JsonObject().apply { addProperty("VendorPaymentId", newId("vendorPayment")) }
        else vendorPayments[id]?.takeIf { it.get("ActionType").asInt in listOf(0, 3) }
            ?: return@post fail("This vendor payment can no longer be changed")
        p.addProperty("AccountId", account.get("AccountId").asInt)
        p.addProperty("ProjectId", project.get("ProjectId").asInt)
        p.copyFrom(r.body, "VendorId", "BankId", "UserId", "PaidByUserId", "Remarks", "SubmittedBy")
        p.addProperty("Amount", amount)
        p.addProperty("PaymentMode", mode)
        p.addProperty("ActionType", r.s("ActionType")?.toIntOrNull() ?: 1)
        p.addProperty("IsSentForVendorApproval", r.s("IsSentForVendorApproval") == "true")
        p.addProperty("VendorPaymentDate", stamp(lenientDate(r.s("VendorPaymentDate"))))
        keepUpload(p, r.body, "voucher", "VoucherFile")
        logAction(p, p.get("ActionType").asInt, r.s("SubmittedBy")?.toIntOrNull(), null)
        vendorPayments[p.get("VendorPaymentId").asInt] = p
        ok(vendorPaymentJson(p), if (p.get("ActionType").asInt == 0) "Vendor payment saved as draft" else "Vendor payment submitted successfully")
    }
    post("VendorPayments/DeleteVendorPayment") { r ->
        val p = r.s("VendorPaymentId")?.toIntOrNull()?.let { vendorPayments[it] } ?: return@post fail("Vendor payment not found")
        if (p.get("ActionType").asInt != 0) return@post fail("Only a draft can be deleted")
        if (p.str("SubmittedBy") != r.s("SubmittedBy")) return@post fail("Only its creator can delete this draft")
        vendorPayments.remove(p.get("VendorPaymentId").asInt)
        ok(null, "Draft deleted successfully")
    }
    post("VendorPayments/ActionOnVendorPayment") { r ->
        val p = r.s("VendorPaymentId")?.toIntOrNull()?.let { vendorPayments[it] } ?: return@post fail("Vendor payment not found")
        val action = r.s("ActionType")?.toIntOrNull()?.takeIf { it in listOf(2, 3, 5) } ?: return@post fail("Unknown action")
        p.addProperty("ActionType", action)
        p.copyFrom(r.body, "Remarks", "ActionBy")
        logAction(p, action, r.s("ActionBy")?.toIntOrNull(), r.s("Remarks"))
        ok(null, "Vendor payment updated successfully")
    }

    // ---- customers ----
    get("Customers/getCustomers") { r ->
        ok(JsonArray().apply { customers.values.filter { it.str("AccountId") == r.q("accountId") }.forEach { add(customerJson(it)) } })
    }
    get("Customers/getCustomer") { r ->
        val c = r.q("customerId")?.toIntOrNull()?.let { customers[it] } ?: return@get fail("Customer not found")
        ok(customerJson(c))
    }
    post("Customers/AddUpdateCustomer") { r ->
        val account = r.s("AccountId")?.toIntOrNull()?.let { accounts[it] } ?: return@post fail("Company not found")
        if (r.s("CustomerName").isNullOrBlank()) return@post fail("Please enter customer name")
        val id = r.s("CustomerId")?.toIntOrNull() ?: 0
        val c = if (id == 0) JsonObject().apply {
            addProperty("CustomerId", newId("customer")); addProperty("AccountId", account.get("AccountId").asInt)
        } else customers[id] ?: return@post fail("Customer not found")
        c.copyFrom(r.body, *CUSTOMER_KEYS)
        keepUpload(c, r.body, "customer", "DefaultPicture", "TaxationIdentityProof", "AddressProof")
        customers[c.get("CustomerId").asInt] = c
        ok(customerJson(c), if (id == 0) "Customer created successfully" else "Customer updated successfully")
    }

    // ---- payment receipts ----
    post("PaymentReceives/IsExistsPaymentReceive") { r ->
        val day = lenientDate(r.s("PaymentReceiveDate")).toLocalDate()
        val amount = r.s("Amount")?.toBigDecimalOrNull()
        ok(com.google.gson.JsonPrimitive(paymentReceives.values.any {
            it.str("ProjectId") == r.s("ProjectId") && it.get("Amount").asBigDecimal.compareTo(amount ?: BigDecimal.ZERO) == 0 &&
                lenientDate(it.str("PaymentReceiveDate")).toLocalDate() == day
        }))
    }
    post("PaymentReceives/AddUpdatePaymentReceive") { r ->
        val account = r.s("AccountId")?.toIntOrNull()?.let { accounts[it] } ?: return@post fail("Company not found")
        val project = r.s("ProjectId")?.toIntOrNull()?.let { projects[it] } ?: return@post fail("Please choose project")
        customers[r.s("CustomerId")?.toIntOrNull() ?: 0] ?: return@post fail("Please select customer")
        val amount = r.s("Amount")?.toBigDecimalOrNull()?.takeIf { it.signum() > 0 } ?: return@post fail("Please enter amount")
        if ((r.s("ToUserId")?.toIntOrNull() ?: 0) == 0) return@post fail("Please select received by")
        val p = JsonObject().apply { addProperty("PaymentReceiveId", newId("paymentReceive")) }
        p.addProperty("AccountId", account.get("AccountId").asInt)
        p.addProperty("ProjectId", project.get("ProjectId").asInt)
        p.copyFrom(r.body, "CustomerId", "CustomerName", "BankId", "PaymentMode", "UserId", "FromUserId", "ToUserId", "Remarks", "SubmittedBy")
        p.addProperty("Amount", amount)
        // a receipt taken by someone else waits for their confirmation (ActionType 0), one's own is confirmed (1)
        p.addProperty("ActionType", if (r.s("ToUserId") == r.s("SubmittedBy")) 1 else 0)
        p.addProperty("PaymentReceiveDate", stamp(lenientDate(r.s("PaymentReceiveDate"))))
        paymentReceives[p.get("PaymentReceiveId").asInt] = p
        // the member who took it is asked whether it reached them, as a transfer's receiver is
        val by = r.s("SubmittedBy")?.toIntOrNull() ?: 0
        if (p.get("ActionType").asInt == 0) notify(r.s("ToUserId")!!.toInt(), by, project, "4", p.get("PaymentReceiveId").asInt, "PaymentReceive",
            "${users[by]?.str("Name") ?: "A member"} recorded ${amount.toPlainString()} from " +
                "${customers[r.s("CustomerId")!!.toInt()]?.str("CustomerName")} as received by you. Did you receive the amount?")
        ok(null, "Payment received successfully")
    }
    post("PaymentReceives/ActionOnPaymentReceive") { r ->
        val p = r.s("PaymentReceiveId")?.toIntOrNull()?.let { paymentReceives[it] } ?: return@post fail("Payment receive not found")
        p.addProperty("ActionType", r.s("ActionType")?.toIntOrNull() ?: 0)
        answered(p.get("PaymentReceiveId").asInt, "PaymentReceive", p.get("ActionType").asInt)
        ok(null, "Payment receive updated successfully")
    }

    // ---- ledgers, their PDFs, the vendor's per-project summary ----
    get("Commons/GetVendorLedger") { r -> ok(vendorLedger(r)) }
    get("commons/GetVendorLedgerPdf") { r ->
        val v = r.q("vendorId")?.toIntOrNull()?.let { vendors[it] } ?: return@get fail("Vendor not found")
        ok(com.google.gson.JsonPrimitive(ledgerPdf("Vendor ledger: " + v.str("VendorName"), vendorLedger(r))))
    }
    get("Commons/GetCustomerLedger") { r -> ok(customerLedger(r)) }
    get("commons/GetCustomerLedgerPdf") { r ->
        val c = r.q("customerId")?.toIntOrNull()?.let { customers[it] } ?: return@get fail("Customer not found")
        ok(com.google.gson.JsonPrimitive(ledgerPdf("Customer ledger: " + c.str("CustomerName"), customerLedger(r))))
    }
    get("Commons/GetAllProjectSummaryVendorWise") { r ->
        val vendorId = r.q("vendorId")
        ok(JsonArray().apply {
            projects.values.filter { it.str("AccountId") == r.q("accountId") }.forEach { project ->
                val (invoice, paid) = vendorTotals(vendorId, project.str("ProjectId"))
                if (paid.signum() != 0 || invoice.signum() != 0) add(JsonObject().apply {
                    add("Project", projectJson(project, r.q("loginUserId")?.toIntOrNull() ?: 0))
                    addProperty("ExpenseAmount", invoice.toLong()); addProperty("ReceiveAmount", paid.toLong())
                    addProperty("TransferAmount", 0); addProperty("NetAmount", (invoice - paid).toLong())
                })
            }
        })
    }
}

/** A submitted payment counts in ledgers and summaries; drafts (0) and rejected ones (5) do not. */
private fun counts(p: JsonObject) = p.get("ActionType").asInt !in listOf(0, 5)

private fun StubBackend.isMember(project: JsonObject, userId: Int?) =
    members.values.any { it.str("ProjectId") == project.str("ProjectId") && it.get("ToUserId").asInt == userId && it.get("Status").asInt == 1 }

/** Stores the Base64 uploads of a record's file fields; empty Base64 keeps the old file, an absent name drops a proof. */
private fun StubBackend.keepUpload(record: JsonObject, body: JsonObject, kind: String, vararg fields: String) = fields.forEach { f ->
    storeUpload(kind, body.str(f), body.str(f + "Base64"))?.let { record.addProperty(f, it) }
    if (!body.has(f) && f != "DefaultPicture") record.remove(f)
}

/** Date-times as the app sends them: "2024-3-5T14:07:00.000", "2024-03-05", ... */
internal fun lenientDate(text: String?): LocalDateTime {
    val t = text?.trim().orEmpty()
    val d = Regex("""(\d{4})-(\d{1,2})-(\d{1,2})(?:[T ](\d{1,2}):(\d{1,2})(?::(\d{1,2}))?)?""").find(t) ?: return LocalDateTime.now()
    val g = d.groupValues.map { it.toIntOrNull() ?: 0 }
    return LocalDateTime.of(g[1], g[2], g[3], g[4], g[5], g[6])
}

private fun StubBackend.vendorJson(v: JsonObject) = v.deepCopy().apply {
    for (f in listOf("DefaultPicture", "TaxationIdentityProof", "AddressProof")) addProperty(f + "Url", uploadUrl("vendor", v.str(f)))
    // Totals (the all-vendors summary): the opening balance and the bills booked to the vendor, what was paid, what remains due.
    val (invoice, paid) = vendorTotals(v.str("VendorId"), null)
    val purchases = invoice + (v.str("OpeningBalance")?.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    addProperty("TotalPurchases", purchases.toPlainString()); addProperty("TotalPaid", paid.toPlainString())
    addProperty("TotalBalance", (purchases - paid).toPlainString())
}

/** A vendor's invoiced and paid amounts (in one project, or all): submitted expenses booked to the vendor are invoices,
 *  those paid by the member or the company ("1", "2") are paid at once; submitted vendor payments are paid. */
private fun StubBackend.vendorTotals(vendorId: String?, projectId: String?): Pair<BigDecimal, BigDecimal> {
    val bills = expenseState.expenses.values.filter { it.str("VendorId") == vendorId && (projectId == null || it.str("ProjectId") == projectId) &&
        it.str("ActionType") !in listOf("0", "5") }
    val payments = vendorPayments.values.filter { it.str("VendorId") == vendorId && (projectId == null || it.str("ProjectId") == projectId) && counts(it) }
    fun sum(l: List<JsonObject>) = l.fold(BigDecimal.ZERO) { a, e -> a + (e.str("Amount")?.toBigDecimalOrNull() ?: BigDecimal.ZERO) }
    return sum(bills) to sum(payments) + sum(bills.filter { it.str("PaidBy") in listOf("1", "2") })
}

private fun StubBackend.customerJson(c: JsonObject) = c.deepCopy().apply {
    for (f in listOf("DefaultPicture", "TaxationIdentityProof", "AddressProof")) addProperty(f + "Url", uploadUrl("customer", c.str(f)))
    // Totals: the sales entries booked to the customer, the receipts taken from them, and what remains due.
    val sold = expenseState.creditEntries.values.filter { it.str("CustomerId") == c.str("CustomerId") && it.str("ActionType") != "0" }
        .fold(BigDecimal.ZERO) { a, e -> a + e.get("Amount").asBigDecimal }
    val paid = paymentReceives.values.filter { it.str("CustomerId") == c.str("CustomerId") && it.get("ActionType").asInt != 2 }
        .fold(BigDecimal.ZERO) { a, p -> a + p.get("Amount").asBigDecimal }
    addProperty("TotalPurchases", sold.toPlainString()); addProperty("TotalPaid", paid.toPlainString())
    addProperty("TotalBalance", (sold - paid).toPlainString())
}

private fun StubBackend.vendorPaymentJson(p: JsonObject) = p.deepCopy().apply {
    val account = accounts[p.get("AccountId").asInt] ?: JsonObject()
    val project = projects[p.get("ProjectId").asInt] ?: JsonObject()
    val vendor = vendors[p.str("VendorId")?.toIntOrNull() ?: 0] ?: JsonObject()
    add("Account", JsonObject().apply { copyFrom(account, "AccountId", "AccountName") })
    add("Project", JsonObject().apply { copyFrom(project, "ProjectId", "Name") })
    add("Vendor", JsonObject().apply { copyFrom(vendor, "VendorId", "VendorName") })
    add("PaidByUser", JsonObject().apply { copyFrom(users[p.str("PaidByUserId")?.toIntOrNull() ?: 0] ?: JsonObject(), "UserId", "Name")
        if (!has("Name")) addProperty("Name", "") })
    addProperty("Remarks", p.str("Remarks") ?: "")
    addProperty("VoucherFile", p.str("VoucherFile") ?: "")
    addProperty("VoucherFileUrl", uploadUrl("voucher", p.str("VoucherFile")))
}

/** Ledger rows in date order with the running balance (invoices raise it, payments lower it). */
private fun ledger(rows: List<JsonObject>) = JsonArray().apply {
    var balance = BigDecimal.ZERO
    rows.sortedBy { it.str("EntityDate") }.forEachIndexed { i, row ->
        balance += row.get("InvoiceAmount").asBigDecimal - row.get("PaidAmount").asBigDecimal
        row.addProperty("EntityIndex", (i + 1).toString())
        row.addProperty("EntityRemaining", balance.toPlainString())
        add(row)
    }
}

private fun ledgerRow(table: String, id: String?, date: String?, no: String, invoice: BigDecimal, paid: BigDecimal, remarks: String?) = JsonObject().apply {
    addProperty("EntityType", if (invoice.signum() != 0) "Invoice" else "Paid")
    addProperty("EntityTable", table); addProperty("EntityId", id); addProperty("EntityDate", date); addProperty("EntityNo", no)
    addProperty("EntityAmount", (if (invoice.signum() != 0) invoice else paid).toPlainString())
    addProperty("InvoiceAmount", invoice.toPlainString()); addProperty("PaidAmount", paid.toPlainString())
    addProperty("EntityRemarks", remarks ?: "")
}

/** Filters shared by both ledgers: account, project (0 = all) and the date window, both ends included (with carry, all up to its end). */
private fun inWindow(r: Req, rec: JsonObject, dateKey: String, carry: Boolean = false): Boolean {
    val day = lenientDate(rec.str(dateKey)).toLocalDate()
    val from = r.q("fromDate")?.takeIf { !carry }?.let { lenientDate(it).toLocalDate() } ?: LocalDate.MIN
    val to = r.q("toDate")?.let { lenientDate(it).toLocalDate() } ?: LocalDate.MAX
    val project = r.q("projectId")?.toIntOrNull() ?: 0
    return rec.str("AccountId") == r.q("accountId") && (project == 0 || rec.str("ProjectId") == project.toString()) && !day.isBefore(from) && !day.isAfter(to)
}

private fun StubBackend.vendorLedger(r: Req): JsonArray {
    val vendor = r.q("vendorId")?.toIntOrNull()?.let { vendors[it] } ?: return JsonArray()
    val rows = ArrayList<JsonObject>()
    vendor.str("OpeningBalance")?.toBigDecimalOrNull()?.takeIf { it.signum() != 0 && (r.q("projectId")?.toIntOrNull() ?: 0) == 0 }?.let {
        rows.add(ledgerRow("OpeningBalance", vendor.str("VendorId"), "2019-01-01T00:00:00", "Opening balance", it, BigDecimal.ZERO, null))
    }
    // the vendor's counted bills (as in vendorTotals): invoices, paid at once too when the member or the company paid ("1", "2")
    expenseState.expenses.values.filter { it.str("VendorId") == vendor.str("VendorId") && it.str("ActionType") !in listOf("0", "5") &&
        inWindow(r, it, "ExpenseDate", carry = true) }.forEach {
        val amount = it.str("Amount")?.toBigDecimalOrNull() ?: BigDecimal.ZERO
        rows.add(ledgerRow("Expense", it.str("ExpenseId"), it.str("ExpenseDate"), "EX-" + it.str("ExpenseId"), amount,
            if (it.str("PaidBy") in listOf("1", "2")) amount else BigDecimal.ZERO, it.str("ExpenseDescription")))
    }
    vendorPayments.values.filter { it.str("VendorId") == vendor.str("VendorId") && counts(it) && inWindow(r, it, "VendorPaymentDate", carry = true) }.forEach {
        rows.add(ledgerRow("VendorPayment", it.str("VendorPaymentId"), it.str("VendorPaymentDate"), "VP-" + it.str("VendorPaymentId"),
            BigDecimal.ZERO, it.get("Amount").asBigDecimal, it.str("Remarks")))
    }
    // what lies before the from-date (the opening balance among it) is carried as one balance brought forward
    val from = r.q("fromDate")?.let { lenientDate(it).toLocalDate() } ?: return ledger(rows)
    val (before, window) = rows.partition { lenientDate(it.str("EntityDate")).toLocalDate().isBefore(from) }
    val carried = before.fold(BigDecimal.ZERO) { a, row -> a + row.get("InvoiceAmount").asBigDecimal - row.get("PaidAmount").asBigDecimal }
    if (carried.signum() == 0) return ledger(window)
    return ledger(listOf(ledgerRow("BalanceBroughtForward", null, stamp(from.atStartOfDay()), "Balance brought forward",
        carried.max(BigDecimal.ZERO), carried.negate().max(BigDecimal.ZERO), null)) + window)
}

private fun StubBackend.customerLedger(r: Req): JsonArray {
    val customer = r.q("customerId") ?: return JsonArray()
    val rows = paymentReceives.values.filter { it.str("CustomerId") == customer && it.get("ActionType").asInt != 2 && inWindow(r, it, "PaymentReceiveDate") }.map {
        ledgerRow("PaymentReceive", it.str("PaymentReceiveId"), it.str("PaymentReceiveDate"), "PR-" + it.str("PaymentReceiveId"),
            BigDecimal.ZERO, it.get("Amount").asBigDecimal, it.str("Remarks"))
    }
    // the customer's booked sales entries (drafts left out, as in the customer's totals) are invoices
    val sales = expenseState.creditEntries.values.filter { it.str("CustomerId") == customer && it.str("ActionType") != "0" && inWindow(r, it, "EntryDate") }.map {
        ledgerRow("CreditEntry", it.str("CreditEntryId"), it.str("EntryDate"), "CE-" + it.str("CreditEntryId"),
            it.get("Amount").asBigDecimal, BigDecimal.ZERO, it.str("Remarks"))
    }
    return ledger(sales + rows)
}

/** A one-page PDF with the ledger rows as text (columns: date, number, then [amounts]), stored with the uploads; returns its URL. */
internal fun StubBackend.ledgerPdf(title: String, rows: JsonArray, amounts: String = "Debit | Credit | Balance", file: String = "ledger"): String {
    val lines = listOf(title, "Date | No. | $amounts") + rows.map { it.asJsonObject }.map {
        listOf("EntityDate", "EntityNo", "InvoiceAmount", "PaidAmount", "EntityRemaining").joinToString(" | ") { k -> it.str(k).orEmpty() }
    }
    val name = "${newId("upload")}_$file.pdf"
    uploads["ledger/$name"] = simplePdf(lines)
    return uploadUrl("ledger", name)!!
}

