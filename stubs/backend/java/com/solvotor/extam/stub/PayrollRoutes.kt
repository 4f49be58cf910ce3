// Stand-in for the app's backend, for the Robolectric tests and the local start (not part of the app):
// employees, banks (read-only, plus a minimal create), salaries, advances, paid leaves and the payroll PDFs
// (api.md §3.15-3.17).
package com.solvotor.extam.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

private val EMPLOYEE_BASIC = arrayOf("Name", "Email", "Gender", "DateOfBirth", "EmployeeCode", "Department", "Designation",
    "Address", "City", "State", "Country", "Zipcode", "ResignedDate")
private val EMPLOYEE_PERSONAL = arrayOf("FatherName", "MotherName", "BloodGroup", "EmergencyContactPerson",
    "EmergencyContactRelation", "EmergencyContactNo", "PermanentAddress")
private val SALARY_STRUCTURE = arrayOf("BasicSalary", "InLieuOfPF", "HRA", "ConveyanceAllowance", "SpecialAllowance",
    "MedicalAllowance", "TDS", "PF", "ESIC", "OtherDeducation")
private val EMPLOYEE_DOCUMENTS = arrayOf("TaxationIdentityProof", "AddressProof", "DrivingLicenceProof", "OtherDocunemtProof",
    "EduDoc10th", "EduDoc12th", "EduDocDiploma", "EduDocGraduate", "EduDocPostGraduate", "EduDocHighestQualification",
    "EduDocOtherQualification")
private val PAYMENT_MODES = mapOf(1 to "Cash", 2 to "Cheque", 3 to "Online", 4 to "Wallet")

private fun num(v: String?): BigDecimal = v?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
private fun JsonObject.num(k: String): BigDecimal = num(str(k))
private fun JsonObject.int(k: String): Int = str(k)?.toBigDecimalOrNull()?.toInt() ?: 0

/** A date the app sent ("2024-3-5T14:07:00.000", "2024-03-05", ...), read leniently. */
private fun day(v: String?): LocalDate? = v?.let { Regex("(\\d{4})-(\\d{1,2})-(\\d{1,2})").find(it) }
    ?.destructured?.let { (y, m, d) -> LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }

internal fun StubBackend.payrollRoutes() {
    fun account(r: Req) = r.q("accountId")?.toIntOrNull() ?: r.s("AccountId")?.toIntOrNull() ?: 0
    fun employeeOf(r: Req): JsonObject? = (r.s("EmployeeId") ?: r.q("employeeId"))?.toIntOrNull()?.let { employees[it] }
        ?.takeIf { it.get("AccountId").asInt == account(r) }

    /** An advance is paid out; a salary takes AdvanceSalaryDeducation back from what is due. */
    fun dueAdvance(employeeId: Int): BigDecimal = salaries.values.filter { it.get("EmployeeId").asInt == employeeId }
        .fold(BigDecimal.ZERO) { due, s ->
            if (s.get("IsAdvanceSalary").asBoolean) due + s.num("NetPay") else due - s.num("AdvanceSalaryDeducation")
        }

    /** The stored employee with its computed fields (display address, salary totals, due advance, document URLs). */
    fun employeeJson(e: JsonObject): JsonObject = e.deepCopy().apply {
        val id = get("EmployeeId").asInt
        addProperty("DisplayAddress", listOf("Address", "City", "State", "Country", "Zipcode")
            .mapNotNull { e.str(it)?.takeIf { v -> v.isNotBlank() } }.joinToString(", "))
        addProperty("DisplayPermanentAddress", e.str("PermanentAddress") ?: "")
        val gross = listOf("BasicSalary", "InLieuOfPF", "HRA", "ConveyanceAllowance", "SpecialAllowance", "MedicalAllowance")
            .fold(BigDecimal.ZERO) { a, k -> a + e.num(k) }
        val deduction = listOf("TDS", "PF", "ESIC", "OtherDeducation").fold(BigDecimal.ZERO) { a, k -> a + e.num(k) }
        addProperty("GrossSalary", gross.toPlainString())
        addProperty("TotalDeducation", deduction.toPlainString())
        addProperty("NetPay", (gross - deduction).toPlainString())
        addProperty("DueAdvanceSalary", dueAdvance(id).toInt().toString())
        for (d in EMPLOYEE_DOCUMENTS) add(d + "Url", e.str(d)?.let { JsonPrimitive(uploadUrl("employee", it)) } ?: JsonNull.INSTANCE)
    }

    // ---- employees ----
    get("employees/GetEmployees") { r ->
        val list = employees.values.filter { it.get("AccountId").asInt == account(r) }
        if (list.isEmpty()) fail("No employees found")
        else ok(JsonArray().apply { list.forEach { add(employeeJson(it)) } }, total = list.size)
    }

    get("employees/GetEmployee") { r ->
        employeeOf(r)?.let { ok(employeeJson(it)) } ?: fail("Employee not found")
    }

    // Add and UpdateBasicInfo: the employee's user is found or made from the mobile number.
    fun saveBasic(r: Req, e: JsonObject): Reply {
        val name = r.s("Name")?.trim().orEmpty()
        val mobile = r.s("MobileNo")?.filter { it.isDigit() }.orEmpty()
        if (name.isEmpty()) return fail("Please enter name")
        if (mobile.isEmpty()) return fail("Please enter mobile number")
        val cc = "+" + r.s("CountryCode")?.filter { it.isDigit() }.orEmpty().ifEmpty { "91" }
        if (employees.values.any { it !== e && it.get("AccountId").asInt == account(r) && it.str("MobileNo") == mobile })
            return fail("An employee with this mobile number already exists")
        val user = users.values.firstOrNull { it.str("CountryCode") == cc && it.str("MobileNo") == mobile } ?: newUser(cc, mobile)
        if (user.get("Name")?.isJsonNull != false) user.addProperty("Name", name)
        e.copyFrom(r.body, *EMPLOYEE_BASIC)
        e.addProperty("Name", name)
        e.addProperty("CountryCode", cc)
        e.addProperty("MobileNo", mobile)
        e.addProperty("UserId", user.get("UserId").asInt)
        e.addProperty("IsResigned", r.s("IsResigned") == "true")
        return ok(employeeJson(e), if (employees.containsKey(e.get("EmployeeId").asInt)) "Employee updated successfully"
            else "Employee created successfully").also { employees[e.get("EmployeeId").asInt] = e }
    }

    post("employees/AddEmployee") { r ->
        if (!accounts.containsKey(account(r))) return@post fail("Account not found")
        val e = JsonObject().apply {
            addProperty("EmployeeId", newId("employee"))
            addProperty("AccountId", account(r))
            addProperty("CreatedBy", r.s("SubmittedBy"))
            addProperty("CreatedDate", stamp())
            add("ThumbImageUrl", JsonNull.INSTANCE)
        }
        saveBasic(r, e)
    }

    post("employees/UpdateBasicInfo") { r -> employeeOf(r)?.let { saveBasic(r, it) } ?: fail("Employee not found") }

    post("employees/UpdatePersonalInfo") { r ->
        val e = employeeOf(r) ?: return@post fail("Employee not found")
        e.copyFrom(r.body, *EMPLOYEE_PERSONAL)
        ok(employeeJson(e), "Personal info updated successfully")
    }

    post("employees/UpdateSalaryInfo") { r ->
        val e = employeeOf(r) ?: return@post fail("Employee not found")
        if (num(r.s("BasicSalary")).signum() <= 0) return@post fail("Please enter basic salary")
        e.copyFrom(r.body, *SALARY_STRUCTURE)
        ok(employeeJson(e), "Salary info updated successfully")
    }

    post("employees/UpdateBankInfo") { r ->
        val e = employeeOf(r) ?: return@post fail("Employee not found")
        e.copyFrom(r.body, "BankName", "AccountHolderName", "AccountNo", "IFSCCode")
        ok(employeeJson(e), "Bank info updated successfully")
    }

    // Each document: <Doc> names the file, <Doc>Base64 carries it ("" or absent keeps the stored one).
    post("employees/UpdateDocumentInfo") { r ->
        val e = employeeOf(r) ?: return@post fail("Employee not found")
        for (d in EMPLOYEE_DOCUMENTS) storeUpload("employee", r.s(d), r.s(d + "Base64"))?.let { e.addProperty(d, it) }
        e.copyFrom(r.body, "OtherDocunemtTitle", "EduDocOtherQualificationTitle")
        ok(employeeJson(e), "Documents updated successfully")
    }

    // ---- salaries and advances ----
    fun salaryJson(s: JsonObject): JsonObject = s.deepCopy().apply {
        val e = employees[s.get("EmployeeId").asInt]!!
        val month = s.int("SalaryMonth")
        addProperty("SalaryMonthName", if (month in 1..12) Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH) else "")
        addProperty("DisplayPaymentMode", PAYMENT_MODES[s.int("PaymentMode")] ?: "")
        addProperty("DueAdvanceSalary", dueAdvance(e.get("EmployeeId").asInt).toInt())
        add("Employee", employeeJson(e))
    }

    post("Salaries/AddUpdateSalary") { r ->
        val e = employeeOf(r) ?: return@post fail("Employee not found")
        val advance = r.s("IsAdvanceSalary") == "true"
        if (advance && num(r.s("NetPay")).signum() <= 0) return@post fail("Please enter amount")
        if (!advance && r.s("SalaryMonth")?.toIntOrNull() !in 1..12) return@post fail("Please select month")
        if (day(r.s("SalaryDate")) == null) return@post fail("Please select date")
        val id = r.s("SalaryId")?.toIntOrNull()?.takeIf { it > 0 } ?: newId("salary")
        val s = salaries[id] ?: JsonObject().apply { addProperty("SalaryId", id); addProperty("CreatedDate", stamp()) }
        s.copyFrom(r.body, "FromUserId", "ToUserId", "SalaryYear", "SalaryMonth", "PaymentMode", "BankId", "BankUserId",
            "SalaryDate", "SubmittedBy", "NetPay", "Remarks", "MonthDays", "WorkingDays", "PaidLeaveDays", "TotalPaidDays",
            "NonePaidLeaveDays", "TotalLeaveDays", *SALARY_STRUCTURE, "GrossSalary", "TotalDeducation", "SalaryAfterDeducation")
        s.addProperty("EmployeeId", e.get("EmployeeId").asInt)
        s.addProperty("AccountId", account(r))
        s.addProperty("IsAdvanceSalary", advance)
        // integral where the app reads Int
        for (k in listOf("WorkingDays", "PaidLeaveDays", "BankId")) s.addProperty(k, s.int(k))
        s.addProperty("AdvanceSalaryDeducation", num(r.s("AdvanceSalaryDeducation")).toInt())
        s.addProperty("SalaryDate", day(r.s("SalaryDate"))!!.toString() + "T00:00:00")
        val existed = salaries.containsKey(id)
        salaries[id] = s
        ok(salaryJson(s), if (advance) "Advance salary saved successfully"
            else if (existed) "Salary updated successfully" else "Salary paid successfully")
    }

    fun salariesOf(r: Req) = salaries.values.filter { it.get("AccountId").asInt == account(r) }
        .filter { s -> r.q("employeeId")?.toIntOrNull()?.let { s.get("EmployeeId").asInt == it } ?: true }

    /** The month a salary is for: its SalaryYear/SalaryMonth, or for an advance its date. */
    fun period(s: JsonObject): Pair<Int, Int> = if (s.get("IsAdvanceSalary").asBoolean || s.int("SalaryMonth") == 0)
        day(s.str("SalaryDate"))!!.let { it.year to it.monthValue } else s.int("SalaryYear") to s.int("SalaryMonth")

    get("Salaries/GetSalaries") { r ->
        val year = r.q("salaryYear")?.toIntOrNull()
        val month = r.q("salaryMonth")?.toIntOrNull()
        val list = salariesOf(r).filter { year == null || month == null || period(it) == year to month }
            .sortedByDescending { it.str("SalaryDate") }
        if (list.isEmpty()) fail("No salaries found")
        else ok(JsonArray().apply { list.forEach { add(salaryJson(it)) } }, total = list.size)
    }

    get("Salaries/GetSalary") { r ->
        val s = r.q("salaryId")?.toIntOrNull()?.let { salaries[it] }?.takeIf { it.get("AccountId").asInt == account(r) }
        s?.let { ok(salaryJson(it)) } ?: fail("Salary not found")
    }

    fun inRange(r: Req, s: JsonObject): Boolean {
        val d = day(s.str("SalaryDate"))!!
        return (day(r.q("fromDate"))?.let { !d.isBefore(it) } ?: true) && (day(r.q("toDate"))?.let { !d.isAfter(it) } ?: true)
    }

    // All employees: one row each with the paid leaves of the period; one employee (employeeId): a row per salary.
    get("Salaries/GetPaidLeaves") { r ->
        val paid = salariesOf(r).filter { !it.get("IsAdvanceSalary").asBoolean && inRange(r, it) }
        val rows = JsonArray()
        if (r.q("employeeId") == null) {
            paid.groupBy { it.get("EmployeeId").asInt }.forEach { (id, list) ->
                rows.add(JsonObject().apply {
                    addProperty("EntityId", id); addProperty("EntityTable", "Employee")
                    addProperty("EntityText", employees[id]!!.str("Name")); addProperty("PaidLeaveDays", list.sumOf { it.int("PaidLeaveDays") })
                    addProperty("RowNo", rows.size() + 1)
                })
            }
        } else paid.sortedBy { it.str("SalaryDate") }.forEach { s ->
            val (y, m) = period(s)
            rows.add(JsonObject().apply {
                addProperty("EntityId", s.get("SalaryId").asInt); addProperty("EntityTable", "Salary")
                addProperty("EntityText", Month.of(m).getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " $y")
                addProperty("PaidLeaveDays", s.int("PaidLeaveDays")); addProperty("RowNo", rows.size() + 1)
            })
        }
        if (rows.size() == 0) fail("No paid leaves found") else ok(rows, total = rows.size())
    }

    // Advances paid (Advance) and taken back from salaries (Deducation), with the running remainder.
    fun ledger(r: Req): JsonArray {
        val rows = JsonArray()
        var remaining = BigDecimal.ZERO
        salariesOf(r).filter { inRange(r, it) }
            .filter { it.get("IsAdvanceSalary").asBoolean || it.num("AdvanceSalaryDeducation").signum() > 0 }
            .sortedBy { it.str("SalaryDate") }.forEach { s ->
                val advance = s.get("IsAdvanceSalary").asBoolean
                val a = if (advance) s.num("NetPay") else BigDecimal.ZERO
                val d = if (advance) BigDecimal.ZERO else s.num("AdvanceSalaryDeducation")
                remaining += a - d
                rows.add(JsonObject().apply {
                    addProperty("Advance", a.toInt()); addProperty("Deducation", d.toInt())
                    addProperty("EntityDate", s.str("SalaryDate")); addProperty("EntityId", s.get("SalaryId").asInt)
                    addProperty("EntityIndex", rows.size() + 1); addProperty("EntityNo", "SAL-" + s.get("SalaryId").asInt)
                    addProperty("EntityRemaining", remaining.toInt()); addProperty("EntityRemarks", s.str("Remarks") ?: "")
                    addProperty("EntityTable", "Salary"); addProperty("EntityType", if (advance) "Advance" else "Salary")
                })
            }
        return rows
    }

    get("Salaries/GetEmployeeAdvanceLedger") { r ->
        if (employeeOf(r) == null) return@get fail("Employee not found")
        val rows = ledger(r)
        if (rows.size() == 0) fail("No entries found") else ok(rows, total = rows.size())
    }

    // ---- PDFs: the rows as text, served from /upload/pdf/ ----
    fun pdf(title: String, lines: List<String>): Reply {
        val name = storeUpload("pdf", title.replace(' ', '_') + ".pdf",
            java.util.Base64.getEncoder().encodeToString(simplePdf(listOf(title, "") + lines)))
        return ok(JsonPrimitive(uploadUrl("pdf", name)), "PDF generated")
    }
    fun row(s: JsonObject) = employees[s.get("EmployeeId").asInt]!!.str("Name") + "  " + s.str("SalaryDate")!!.take(10) +
        "  " + (if (s.get("IsAdvanceSalary").asBoolean) "Advance" else "Salary") + "  " + s.num("NetPay").toPlainString()

    get("Salaries/GetEmployeeAdvanceLedgerPdf") { r ->
        val e = employeeOf(r) ?: return@get fail("Employee not found")
        val rows = ledger(r).map { it.asJsonObject }
        if (rows.isEmpty()) return@get fail("No entries found")
        pdf("Advance ledger ${e.str("Name")}", rows.map {
            "${it.str("EntityDate")!!.take(10)}  ${it.str("EntityType")}  advance ${it.str("Advance")}  deduction ${it.str("Deducation")}  remaining ${it.str("EntityRemaining")}"
        })
    }

    get("Salaries/GetMonthlySalarySheetPdf") { r ->
        val y = r.q("salaryYear")?.toIntOrNull(); val m = r.q("salaryMonth")?.toIntOrNull()
        val list = salariesOf(r).filter { !it.get("IsAdvanceSalary").asBoolean && period(it) == y to m }
        if (list.isEmpty()) fail("No salaries found") else pdf("Salary sheet $m-$y", list.map(::row) +
            ("Total  " + list.fold(BigDecimal.ZERO) { a, s -> a + s.num("NetPay") }.toPlainString()))
    }

    fun statement(r: Req, title: String): Reply {
        val from = (r.q("fromSalaryYear")?.toIntOrNull() ?: 0) * 12 + (r.q("fromSalaryMonth")?.toIntOrNull() ?: 0)
        val to = (r.q("toSalaryYear")?.toIntOrNull() ?: 9999) * 12 + (r.q("toSalaryMonth")?.toIntOrNull() ?: 12)
        val list = salariesOf(r).filter { period(it).let { (y, m) -> y * 12 + m } in from..to }.sortedBy { it.str("SalaryDate") }
        return if (list.isEmpty()) fail("No salaries found") else pdf(title, list.map(::row))
    }
    get("Salaries/GetSalaryPaidStatementPdf") { r -> statement(r, "Salary paid statement") }
    get("Salaries/GetEmployeeSalaryPaidStatementPdf") { r ->
        employeeOf(r)?.let { statement(r, "Salary paid statement ${it.str("Name")}") } ?: fail("Employee not found")
    }

    get("Salaries/GetEmployeeSalaryPayslipPdf") { r ->
        val s = r.q("salaryId")?.toIntOrNull()?.let { salaries[it] }?.takeIf { it.get("AccountId").asInt == account(r) }
            ?: return@get fail("Salary not found")
        val j = salaryJson(s)
        pdf("Payslip ${j.get("Employee").asJsonObject.str("Name")} ${j.str("SalaryMonthName")} ${j.str("SalaryYear")}",
            (listOf("WorkingDays", "PaidLeaveDays") + SALARY_STRUCTURE + listOf("GrossSalary", "TotalDeducation",
                "AdvanceSalaryDeducation", "NetPay")).map { "$it: ${j.str(it) ?: "0"}" })
    }
}

/** A one-page PDF with the lines as text (Helvetica), with a correct cross-reference table. */
internal fun simplePdf(lines: List<String>): ByteArray {
    val text = StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL\n")
    lines.forEach { l -> text.append("(" + l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '\n") }
    text.append("ET")
    val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
        "<< /Length ${text.length} >>\nstream\n$text\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
