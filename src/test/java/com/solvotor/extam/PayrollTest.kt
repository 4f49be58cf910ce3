/*
 * Exercises the payroll side of the app under Robolectric: adding employees and editing their
 * personal, salary and bank details, paying salaries and advances, and the monthly payroll sheet.
 * It also covers the paid-leaves summary, shared PDF reports and document uploads. Every test
 * first calls mainScreen, which makes a signed-in owner with a company and keeps the account id in
 * a field that the employee and salary helpers send with each request. Data is put in place
 * through post calls and read back through stored or the backend's maps. Screens open as fragments
 * in the main screen's frame or as activities, and the test waits on list sizes, finishing
 * activities or toasts before checking.
 */
package com.solvotor.extam

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.fragment.EmployeeProfileDetailsFragment
import com.solvotor.extam.fragment.EmployeesFragment
import com.solvotor.extam.fragment.LeavesReportFragment
import com.solvotor.extam.fragment.PayrollFragment
import com.solvotor.extam.fragment.SalaryDetailsFragment
import com.solvotor.extam.ui.CreateUpdateAdvanceSalaryActivity
import com.solvotor.extam.ui.CreateUpdatePayrollActivity
import com.solvotor.extam.ui.UpdateEmployeeDocumentsActivity
import com.solvotor.extam.fragment.EmployeesAdvanceLedgerFragment
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.CommonData
import com.solvotor.extam.ui.UpdateEmployeeBankActivity
import com.solvotor.extam.ui.UpdateEmployeePersonalActivity
import com.solvotor.extam.ui.UpdateEmployeeProfileActivity
import com.solvotor.extam.ui.UpdateEmployeeSalaryActivity
import com.hbb20.CountryCodePicker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PayrollTest : AppTest() {

    /**
     * Set by mainScreen; show and the share helpers use it, so they throw an uninitialised
     * lateinit error if mainScreen has not run.
     */
    private lateinit var main: MainActivity
    /**
     * The company id made by mainScreen; it stays empty until then, so helpers called earlier
     * would send an empty AccountId.
     */
    private var account = ""

    /** A signed-in owner of a company on the main screen. */
    private fun mainScreen(): MainActivity {
        val user = signedIn()
        account = post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId"))
            .put("AccountName", "Acme")).getJSONObject("Data").getString("AccountId")
        val login = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91")
            .put("MobileNo", user.getString("MobileNo")).put("AuthenticationToken", "t").put("AuthenticationUsing", "Firebase"))
        // The login made after the account exists gives the LoginUser passed to the main screen.
        // setup() resumes the screen, so fragments can be shown in its frame at once.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("loginUser", Gson().fromJson(login.toString(), LoginUser::class.java))).setup().get()
        return main
    }

    private fun <T : Fragment> show(f: T): T {
        // Replaces whatever is in frameLayout and keeps it on the back stack. The commit is
        // asynchronous, so the main looper is idled to have the fragment's view made before
        // requireView is called.
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        shadowOf(Looper.getMainLooper()).idle()
        return f
    }

    private fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    /**
     * Adds an employee with a fresh mobile number each call, so several employees in one test
     * don't collide. The extra pairs are put last, and JSONObject.put replaces a key, so they can
     * override the defaults. Returns the new EmployeeId from the reply's Data.
     */
    private fun employee(name: String, vararg kv: Pair<String, String>): Int =
        post("employees/AddEmployee", JSONObject().put("AccountId", account).put("Name", name).put("CountryCode", "91")
            .put("MobileNo", newNumber()).apply { kv.forEach { put(it.first, it.second) } }).getJSONObject("Data").getInt("EmployeeId")

    /**
     * Reads the URL on the test thread and parses the body as JSON, without going through the app.
     */
    private fun get(path: String) = JSONObject(java.net.URL(baseUrl + path).readText())
    private fun stored(id: Int) = get("employees/GetEmployee/?accountId=$account&employeeId=$id").getJSONObject("Data")
    /**
     * Gson turns the stored record into EmployeeDataList, the object the edit screens take as
     * their data extra.
     */
    private fun employeeData(id: Int): EmployeeDataList = Gson().fromJson(stored(id).toString(), EmployeeDataList::class.java)

    /**
     * Records a salary for the current month with defaults: SalaryId 0 for a new one, payment mode
     * 1, bank 0, not an advance, 28 working days, dated today at 10:00. Pairs given override any
     * default; for example IsAdvanceSalary true with NetPay 3000 records a 3000 advance. Returns
     * the SalaryId.
     */
    private fun salary(emp: Int, vararg kv: Pair<String, String>): Int {
        val today = LocalDate.now()
        return post("Salaries/AddUpdateSalary", JSONObject().put("SalaryId", "0").put("EmployeeId", emp).put("AccountId", account)
            .put("SalaryYear", today.year).put("SalaryMonth", today.monthValue).put("PaymentMode", "1").put("BankId", "0")
            .put("SalaryDate", "${today}T10:00:00.000").put("IsAdvanceSalary", "false").put("WorkingDays", "28")
            .apply { kv.forEach { put(it.first, it.second) } }).getJSONObject("Data").getInt("SalaryId")
    }

    /**
     * Waits until the adapter reports exactly n items, counting -1 while none is set, then
     * measures and lays the list out in a 1000 by 3000 box. A RecyclerView creates its row views
     * only during layout, so without this getChildAt returns null.
     */
    private fun RecyclerView.rows(n: Int): RecyclerView {
        waitUntil("$n rows") { (adapter?.itemCount ?: -1) == n }
        measure(0, 0); layout(0, 0, 1000, 3000)
        return this
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    @Test
    fun theEmployeeListOpensTheProfileTabs() {
        mainScreen()
        val id = employee("Asha", "Designation" to "Driver", "Email" to "asha@example.com")
        val list = show(EmployeesFragment()).requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees).rows(1)
        // tvDeg shows the Designation sent when the employee was added.
        assertEquals("Driver", list.getChildAt(0).text(R.id.tvDeg))
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val profile = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as EmployeeProfileDetailsFragment
        // The id of the clicked row is kept in a static field of the profile fragment, and it must
        // equal the employee just added.
        assertEquals(id, EmployeeProfileDetailsFragment.employeeId)
        // The Basic tab fills in asynchronously, so the wait ends only when the email sent at
        // creation is shown.
        waitUntil("the Basic tab") { profile.view?.findViewById<TextView>(R.id.tvEmail)?.text?.toString() == "asha@example.com" }
    }

    @Test
    fun creatingAnEmployeeChecksTheFormAndStoresIt() {
        mainScreen()
        val form = start(UpdateEmployeeProfileActivity::class.java)
        // With code 91, a five-digit number is refused with a toast and a ten-digit one is
        // accepted. The empty name is then reported as an error on its field.
        form.findViewById<CountryCodePicker>(R.id.countryPickerCP).setCountryForPhoneCode(91)
        form.type(R.id.etMobileNumber, "98765")
        form.findViewById<View>(R.id.btnCreateEmployee).performClick()
        assertEquals("Please check your Phone number.", toast())
        form.type(R.id.etMobileNumber, "9876500001")
        form.findViewById<View>(R.id.btnCreateEmployee).performClick()
        assertEquals("Please Enter Name", form.findViewById<EditText>(R.id.etName).error.toString())
        form.type(R.id.etName, "Ravi")
        form.findViewById<RadioButton>(R.id.rbMale).isChecked = true
        form.findViewById<View>(R.id.btnCreateEmployee).performClick()
        // employeeId is a static that becomes non-zero once the employee is created; it is reset
        // at the end so a later test's wait does not pass on this value.
        waitUntil("the employee") { UpdateEmployeeProfileActivity.employeeId != 0 }
        assertEquals("Ravi", stored(UpdateEmployeeProfileActivity.employeeId).getString("Name"))
        assertEquals("Male", stored(UpdateEmployeeProfileActivity.employeeId).getString("Gender"))
        UpdateEmployeeProfileActivity.employeeId = 0
    }

    @Test
    fun personalInfoIsSaved() {
        mainScreen()
        val id = employee("Asha")
        val form = start(UpdateEmployeePersonalActivity::class.java) { putExtra("data", employeeData(id)) }
        form.type(R.id.etFatherName, "Mohan")
        // Three digits fail the emergency-number check; ten digits pass and the activity finishes
        // once the record is saved.
        form.type(R.id.etEmergencyPersonNumber, "123")
        form.findViewById<View>(R.id.btnUpdateProfile).performClick()
        assertEquals("Enter valid mobile number", form.findViewById<EditText>(R.id.etEmergencyPersonNumber).error.toString())
        form.type(R.id.etEmergencyPersonNumber, "9876543210")
        form.findViewById<View>(R.id.btnUpdateProfile).performClick()
        waitUntil("saved") { form.isFinishing }
        assertEquals("Mohan", stored(id).getString("FatherName"))
    }

    @Test
    fun theSalaryStructureIsTotalledAndSaved() {
        mainScreen()
        val id = employee("Asha")
        val form = start(UpdateEmployeeSalaryActivity::class.java) { putExtra("data", employeeData(id)) }
        // Earnings of 20000 + 5000 = 25000, less the 1000 PF deduction, give a grand total of
        // 24000. Commas from number formatting are stripped before parsing.
        form.type(R.id.etBasicSalary, "20000"); form.type(R.id.etHRA, "5000"); form.type(R.id.etPF, "1000")
        assertEquals(24000.0, form.findViewById<TextView>(R.id.tvGrandTotal).text.toString().replace(",", "").toDouble(), 0.0)
        form.findViewById<View>(R.id.btnUpdateSalary).performClick()
        waitUntil("saved") { form.isFinishing }
        // The backend keeps NetPay as a whole-number string, 24000.
        assertEquals("24000", stored(id).getString("NetPay"))
        // Re-editing one field totals all the fields (the totals shown are those the save sends)
        val again = start(UpdateEmployeeSalaryActivity::class.java) { putExtra("data", employeeData(id)) }
        // Changing only HRA to 8000 recomputes every total from all fields: 20000 + 8000 = 28000
        // earnings, 1000 deductions, 27000 net, each shown with one decimal place.
        again.type(R.id.etHRA, "8000")
        assertEquals(listOf("28000.0", "1000.0", "27000.0"), listOf(R.id.tvTotal, R.id.tvDTotal, R.id.tvGrandTotal).map { again.field(it) })
    }

    @Test
    fun bankDetailsAreCheckedAndSaved() {
        mainScreen()
        val id = employee("Asha")
        val form = start(UpdateEmployeeBankActivity::class.java) { putExtra("data", employeeData(id)) }
        form.type(R.id.etAccountHolder, "Asha"); form.type(R.id.etBankName, "State Bank")
        form.type(R.id.etAccountNumber, "1234"); form.type(R.id.etIFSC, "SBIN0001")
        form.findViewById<View>(R.id.btnUpdateBank).performClick()
        // A four-digit account number is refused; nine digits pass, and the bank name is then
        // saved.
        assertEquals("Account Number must be more then 8 characters", form.findViewById<EditText>(R.id.etAccountNumber).error.toString())
        form.type(R.id.etAccountNumber, "123456789")
        form.findViewById<View>(R.id.btnUpdateBank).performClick()
        waitUntil("saved") { form.isFinishing }
        assertEquals("State Bank", stored(id).getString("BankName"))
    }

    @Test
    fun thePayrollSheetListsTheMonthsSalariesAndOpensTheDetails() {
        mainScreen()
        val id = employee("Asha", "Department" to "Ops")
        // A salary of 18000 with 2 paid-leave days this month, for an employee in department Ops.
        salary(id, "NetPay" to "18000", "PaidLeaveDays" to "2")
        val sheet = show(PayrollFragment()).requireView()
        // startTime is a static flag that turns false after the fragment's first load; the month
        // is chosen only after that.
        waitUntil("the first load") { !PayrollFragment.startTime }
        // the month picked in the spinner (the first load asks for Calendar.MONTH, 0-based)
        val months = sheet.findViewById<Spinner>(R.id.monthsSpinner)
        // Spinner positions are 0-based, so the current month's position is its number less one;
        // for example month 3 is position 2.
        months.onItemSelectedListener!!.onItemSelected(months, null, LocalDate.now().monthValue - 1, 0)
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerViewSalary).rows(1)
        // The row title joins the net pay and the employee's name.
        assertEquals("18000 salary paid to Asha", list.getChildAt(0).text(R.id.tvTitle))
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val details = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as SalaryDetailsFragment
        // The details load after the fragment opens; the wait ends when the department sent at
        // creation is shown.
        waitUntil("the details") { details.view?.findViewById<TextView>(R.id.tvDepartment)?.text?.contains("Ops") == true }
    }

    @Test
    fun anAdvanceNeedsAnEmployeeAndIsPaid() {
        mainScreen()
        employee("Asha")
        val form = start(CreateUpdateAdvanceSalaryActivity::class.java)
        // Saving with no employee chosen is refused with a toast.
        form.findViewById<View>(R.id.btnUpdateSalary).performClick()
        assertEquals("Please choose Employee", toast())
        form.findViewById<View>(R.id.etEmployee).performClick()
        // The employee field opens a dialog listing the account's employees, and its one row is
        // picked.
        val pick = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).rows(1)
        pick.getChildAt(0).performClick()
        form.type(R.id.etAdvanceSalary, "5000")
        form.findViewById<View>(R.id.btnUpdateSalary).performClick()
        waitUntil("paid") { form.isFinishing }
        // form.employeeId holds the employee chosen; the 5000 paid becomes the advance due on the
        // record.
        assertEquals("5000", stored(form.employeeId).getString("DueAdvanceSalary"))
    }

    @Test
    fun thePaidLeavesSummaryAddsUpEachEmployeesLeaves() {
        mainScreen()
        val id = employee("Asha")
        // Two salaries for the same employee, with 2 and 1 paid-leave days; the summary adds them
        // up to 3 for that employee.
        salary(id, "PaidLeaveDays" to "2"); salary(id, "PaidLeaveDays" to "1")
        val list = show(LeavesReportFragment()).requireView().findViewById<RecyclerView>(R.id.recyclerViewPaidLeaves).rows(1)
        assertEquals("Asha", list.getChildAt(0).text(R.id.tvTitle))
        assertEquals("3", list.getChildAt(0).text(R.id.tvValue))
    }

    private fun Activity.field(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Spinner.pick(position: Int) = onItemSelectedListener!!.onItemSelected(this, null, position, 0)
    /**
     * Presses the positive button of the latest dialog, the confirmation that the share actions
     * show before making the PDF.
     */
    private fun yes() = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
        .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    /**
     * Waits for n rows in the latest dialog's list and clicks the row at index row.
     */
    private fun pickRow(n: Int, row: Int) = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).rows(n).getChildAt(row).performClick()

    /** The text of the PDF the app hands to the share sheet. */
    private fun sharedPdf(): String {
        var chooser: Intent? = null
        // Polls the activities the main screen has started until one is a chooser and keeps it;
        // other started intents are consumed and skipped along the way.
        waitUntil("the share sheet") { shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_CHOOSER }?.also { chooser = it } != null }
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent's EXTRA_STREAM is the
        // content URI of the PDF.
        val stream = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        // ISO-8859-1 maps each byte to one character, so the binary PDF decodes without loss and
        // its plain text can be searched.
        return app.contentResolver.openInputStream(stream)!!.use { String(it.readBytes(), Charsets.ISO_8859_1) }
    }

    /** The payroll sheet showing this month. */
    private fun payrollSheet(): View {
        val sheet = show(PayrollFragment()).requireView()
        // Selects the current month, 0-based, so the sheet loads that month's salaries.
        sheet.findViewById<Spinner>(R.id.monthsSpinner).pick(LocalDate.now().monthValue - 1)
        return sheet
    }

    /**
     * Sets the employee's salary structure: earnings of 20000 basic + 5000 HRA = 25000, and
     * deductions of 1000 PF + 500 TDS = 1500.
     */
    private fun structure(id: Int) = post("employees/UpdateSalaryInfo", JSONObject().put("EmployeeId", id).put("AccountId", account)
        .put("BasicSalary", "20000").put("HRA", "5000").put("PF", "1000").put("TDS", "500"))

    // From the sheet's Salary button, an employee's structure less deductions and part of the advance due is paid.
    @Test
    fun aSalaryIsPaidWithDeductionsAndPartOfTheAdvance() {
        mainScreen()
        // The structure is set and a 3000 advance is recorded, so the form shows 3000 due once the
        // employee is picked.
        val id = employee("Asha").also { structure(it) }
        salary(id, "IsAdvanceSalary" to "true", "NetPay" to "3000")
        payrollSheet().findViewById<View>(R.id.btnSalary).performClick()
        val form = next(main, CreateUpdatePayrollActivity::class.java)
        form.findViewById<View>(R.id.etEmployee).performClick()
        pickRow(1, 0)
        assertEquals("3000", form.field(R.id.etAdvanceSalary))
        // Working days are the month's length less 2, and 2 leaves are paid, so the whole month is
        // paid: 25000 - 1500 = 23500. Taking 1000 off the advance leaves 22500 net.
        form.type(R.id.etWorkingDays, "${LocalDate.now().lengthOfMonth() - 2}"); form.type(R.id.etPaidLeaves, "2")
        form.type(R.id.etAdvancedSalaryD, "1000")
        assertEquals("22500.0", form.field(R.id.etNetPayable))
        // Chooses cash as the payment mode before saving.
        form.findViewById<View>(R.id.mcvCash).performClick()
        form.findViewById<View>(R.id.btnUpdateSalary).performClick()
        waitUntil("paid") { form.isFinishing }
        // The 3000 advance less the 1000 deducted leaves 2000 due.
        assertEquals("2000", stored(id).getString("DueAdvanceSalary"))
        // The salary that is not an advance is the one just paid; single throws if there is none
        // or more than one.
        val paid = backend.salaries.values.single { it.get("EmployeeId").asInt == id && !it.get("IsAdvanceSalary").asBoolean }
        assertEquals("22500.0", paid.get("NetPay").asString)
        assertEquals(LocalDate.now().monthValue, paid.get("SalaryMonth").asInt)
        // edited from its details and saved without a change: the same month and net pay
        val details = show(SalaryDetailsFragment().apply { arguments = android.os.Bundle().apply {
            putInt("SalaryId", paid.get("SalaryId").asInt); putInt("EmployeeId", id) } })
        waitUntil("the details") { details.view?.findViewById<TextView>(R.id.tvDate)?.text?.startsWith("Month") == true }
        // The edit menu on the details reopens the payroll form. It is saved once the employee
        // name has loaded, and the month and the 22500 net pay must stay as they were.
        shadowOf(main).clickMenuItem(R.id.action_edit)
        val edit = next(main, CreateUpdatePayrollActivity::class.java)
        waitUntil("the employee") { edit.field(R.id.etEmployee) == "Asha" }
        edit.findViewById<View>(R.id.btnUpdateSalary).performClick()
        waitUntil("saved") { edit.isFinishing }
        assertEquals(LocalDate.now().monthValue, paid.get("SalaryMonth").asInt)
        assertEquals("22500.0", paid.get("NetPay").asString)
    }

    // A salary's rules: an employee and the days are needed, the days fit the month, the structure is prorated to the days paid.
    @Test
    fun aSalaryChecksTheDaysAndProratesTheStructure() {
        mainScreen()
        structure(employee("Asha"))
        payrollSheet().findViewById<View>(R.id.btnSalary).performClick()
        val form = next(main, CreateUpdatePayrollActivity::class.java)
        // Clicks save and returns the toast it raised, so each validation step is one assertion.
        val save = { form.findViewById<View>(R.id.btnUpdateSalary).performClick(); toast() }
        assertEquals("Please choose Employee", save())
        form.findViewById<View>(R.id.etEmployee).performClick()
        pickRow(1, 0)
        // The checks run in this order: employee, working days, leave days, then whether the days
        // fit the month.
        assertEquals("Please enter working days", save())
        val days = LocalDate.now().lengthOfMonth()
        val month = CommonData.monthArray[LocalDate.now().monthValue - 1]
        // One day more than the month has, with leaves still empty, fails first on the missing
        // leaves. With 0 leaves it then fails because the working days alone exceed the month.
        form.type(R.id.etWorkingDays, "${days + 1}")
        assertEquals("Please enter leave days", save())
        form.type(R.id.etPaidLeaves, "0")
        assertEquals("$month have only $days days. You entered more.", save())
        // Working days one short plus 2 leaves come to one day over the month's length, so the
        // leaves message appears.
        form.type(R.id.etWorkingDays, "${days - 1}"); form.type(R.id.etPaidLeaves, "2")
        assertEquals("$month have only $days days. Please check leaves days", save())
        // Half the month's days, rounded down, with no leaves prorate the structure by that share
        // rounded to two places. In a 30-day month 15/30 = 0.50, giving basic 10000.00 and net
        // 25000*0.5 - 1500*0.5 = 11750. In a 31-day month 15/31 rounds to 0.48, giving basic
        // 9600.00 and net 11280.
        form.type(R.id.etWorkingDays, "${days / 2}"); form.type(R.id.etPaidLeaves, "0")
        val share = java.text.DecimalFormat("0.00").format((days / 2).toDouble() / days).toDouble()
        assertEquals(java.text.DecimalFormat("0.00").format(20000 * share), form.field(R.id.etBasicSalary))
        assertEquals((25000 * share - 1500 * share), form.field(R.id.etNetPayable).toDouble(), 0.01)
    }

    // The sheet's month as a PDF made from the stored salaries, shared.
    @Test
    fun thePayrollReportIsSharedAsAPdf() {
        mainScreen()
        val sheet = payrollSheet()
        // With no salaries the empty text shows, and sharing is refused with a toast.
        waitUntil("no salaries") { sheet.findViewById<View>(R.id.tvNoSalary).visibility == View.VISIBLE }
        shadowOf(main).clickMenuItem(R.id.action_share_ledger)
        assertEquals("No report available to share", toast())
        salary(employee("Asha"), "NetPay" to "18000"); salary(employee("Ravi"), "NetPay" to "12000")
        // Re-selecting the month reloads the sheet with the two new salaries, which show as two
        // rows.
        sheet.findViewById<Spinner>(R.id.monthsSpinner).pick(LocalDate.now().monthValue - 1)
        sheet.findViewById<RecyclerView>(R.id.recyclerViewSalary).rows(2)
        shadowOf(main).clickMenuItem(R.id.action_share_ledger)
        yes()
        val pdf = sharedPdf()
        // The report total adds both net pays: 18000 + 12000 = 30000.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Asha") && pdf.contains("Ravi") && pdf.contains("Total  30000"))
    }

    // The salary-paid statement of one employee, then of all, over the months chosen.
    @Test
    fun theSalaryStatementIsForOneEmployeeOrAll() {
        mainScreen()
        salary(employee("Asha"), "NetPay" to "18000"); salary(employee("Ravi"), "NetPay" to "12000")
        payrollSheet()
        shadowOf(main).clickMenuItem(R.id.action_salary_statement)
        // Runs the queued work so the statement dialog is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog()
        val month = LocalDate.now().monthValue - 1
        // Both ends of the range are the current month.
        dialog.findViewById<Spinner>(R.id.monthsSpinnerFrom).pick(month); dialog.findViewById<Spinner>(R.id.monthsSpinnerTo).pick(month)
        dialog.findViewById<View>(R.id.etEmployee).performClick()
        // Two employees give three rows in the picker: row 1 gives a statement with only one of
        // them, and row 0, picked later, gives both.
        pickRow(3, 1)
        dialog.findViewById<View>(R.id.btnGet).performClick()
        yes()
        val one = sharedPdf()
        // Each name is matched together with the two spaces that follow it in the statement's
        // lines.
        assertTrue(one.contains("Asha  ") && !one.contains("Ravi"))
        // The same dialog stays open, so the employee is changed and the statement is fetched
        // again.
        dialog.findViewById<View>(R.id.etEmployee).performClick()
        pickRow(3, 0)
        dialog.findViewById<View>(R.id.btnGet).performClick()
        yes()
        assertTrue(sharedPdf().let { it.contains("Asha  ") && it.contains("Ravi  ") })
    }

    // The advance ledger of an employee (advances less what salaries took back), then its PDF.
    @Test
    fun theAdvanceLedgerShowsWhatRemainsAndSharesIt() {
        mainScreen()
        val id = employee("Asha")
        // A 3000 advance, then a salary that takes 1000 of it back.
        salary(id, "IsAdvanceSalary" to "true", "NetPay" to "3000"); salary(id, "AdvanceSalaryDeducation" to "1000")
        payrollSheet()
        shadowOf(main).clickMenuItem(R.id.action_advance_ledger)
        shadowOf(Looper.getMainLooper()).idle()
        val ledger = (main.supportFragmentManager.findFragmentById(R.id.frameLayout) as EmployeesAdvanceLedgerFragment).requireView()
        // Applying before an employee is chosen is refused with a toast.
        ledger.findViewById<View>(R.id.btnApplyNow).performClick()
        assertEquals("Please choose employee", toast())
        ledger.findViewById<View>(R.id.etEmployee).performClick()
        pickRow(1, 0)
        ledger.findViewById<View>(R.id.btnApplyNow).performClick()
        // The advance and the deduction give two rows, and the remaining total is 3000 - 1000 =
        // 2000.
        ledger.findViewById<RecyclerView>(R.id.recyclerViewReports).rows(2)
        assertEquals("2000", ledger.text(R.id.tvRemainingBottom))
        shadowOf(main).clickMenuItem(R.id.action_share_ledger)
        yes()
        // The PDF line for the advance itself shows 3000 advanced, nothing deducted and 3000
        // remaining at that point.
        assertTrue(sharedPdf().contains("advance 3000  deduction 0  remaining 3000"))
    }

    // From the profile's Documents tab, a photo from the camera (cropped) and a PDF are uploaded.
    @Test
    fun employeeDocumentsAreUploadedFromTheCameraAndAsPdf() {
        mainScreen()
        val id = employee("Asha")
        // The profile opens on the new employee, and tab index 3 is the Documents tab.
        val profile = show(EmployeeProfileDetailsFragment().apply { arguments = android.os.Bundle().apply { putInt("employeeId", id) } }).requireView()
        profile.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        // With no documents yet the tax id shows as --, which marks the tab as loaded.
        waitUntil("the Documents tab") { main.findViewById<TextView>(R.id.tvTaxId)?.text?.toString() == "--" }
        main.findViewById<View>(R.id.btnEdit).performClick()
        val a = next(main, UpdateEmployeeDocumentsActivity::class.java)
        // A name for another document with no file attached is refused. The name is then cleared
        // so the save below does not need that file.
        a.type(R.id.etOtherDocuments, "Passport")
        a.findViewById<View>(R.id.btnUpdateProfile).performClick()
        assertEquals("Please add Other Document file", toast())
        a.type(R.id.etOtherDocuments, "")
        // Robolectric's package manager knows no camera app, so one is registered for
        // ACTION_IMAGE_CAPTURE; without it the capture intent would resolve to nothing.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        a.findViewById<View>(R.id.ivEditTax).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.clCamera).performClick()
        // The capture request carries the URI to write the photo to in EXTRA_OUTPUT. The test
        // writes an 8 by 8 PNG there and returns RESULT_OK, as a camera app would.
        val shot = shadowOf(a).nextStartedActivityForResult
        app.contentResolver.openOutputStream(shot.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)!!)!!.use {
            android.graphics.Bitmap.createBitmap(IntArray(64) { -65536 }, 8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null)
        // The photo then goes to the cropper, and the cropper's own result code and intent are
        // handed back to the form unchanged.
        val crop = next(a, CropImageActivity::class.java)
        shadowOf(a).receiveResult(crop.intent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        a.findViewById<View>(R.id.ivEditAddress).performClick()
        // The PDF option asks for a file. The reply is a content URI for a small PDF written to
        // the app's files, served through the app's FileProvider authority.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.clPdf).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        val pdf = java.io.File(app.filesDir, "rent.pdf").apply { writeText("%PDF-1.4 rent") }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(androidx.core.content.FileProvider.getUriForFile(app, "com.solvotor.extam.files", pdf)))
        a.findViewById<View>(R.id.btnUpdateProfile).performClick()
        waitUntil("saved") { a.isFinishing }
        // Uploads are keyed by employee/ plus the file name stored on the record. The address
        // proof must hold the PDF's bytes, and the tax proof must decode as an image.
        val e = backend.employees[id]!!
        assertEquals("%PDF-1.4 rent", String(backend.uploads["employee/" + e.get("AddressProof").asString]!!))
        val photo = backend.uploads["employee/" + e.get("TaxationIdentityProof").asString]!!
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(photo, 0, photo.size))
    }
}
