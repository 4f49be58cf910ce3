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
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.UpdateEmployeeBankActivity
import com.solvotor.extam.ui.UpdateEmployeePersonalActivity
import com.solvotor.extam.ui.UpdateEmployeeProfileActivity
import com.solvotor.extam.ui.UpdateEmployeeSalaryActivity
import com.hbb20.CountryCodePicker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class PayrollTest : AppTest() {

    private lateinit var main: MainActivity
    private var account = ""

    /** A signed-in owner of a company on the main screen. */
    private fun mainScreen(): MainActivity {
        val user = signedIn()
        account = post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId"))
            .put("AccountName", "Acme")).getJSONObject("Data").getString("AccountId")
        val login = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91")
            .put("MobileNo", user.getString("MobileNo")).put("AuthenticationToken", "t").put("AuthenticationUsing", "Firebase"))
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("loginUser", Gson().fromJson(login.toString(), LoginUser::class.java))).setup().get()
        return main
    }

    private fun <T : Fragment> show(f: T): T {
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        shadowOf(Looper.getMainLooper()).idle()
        return f
    }

    private fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    private fun employee(name: String, vararg kv: Pair<String, String>): Int =
        post("employees/AddEmployee", JSONObject().put("AccountId", account).put("Name", name).put("CountryCode", "91")
            .put("MobileNo", newNumber()).apply { kv.forEach { put(it.first, it.second) } }).getJSONObject("Data").getInt("EmployeeId")

    private fun get(path: String) = JSONObject(java.net.URL(baseUrl + path).readText())
    private fun stored(id: Int) = get("employees/GetEmployee/?accountId=$account&employeeId=$id").getJSONObject("Data")
    private fun employeeData(id: Int): EmployeeDataList = Gson().fromJson(stored(id).toString(), EmployeeDataList::class.java)

    private fun salary(emp: Int, vararg kv: Pair<String, String>): Int {
        val today = LocalDate.now()
        return post("Salaries/AddUpdateSalary", JSONObject().put("SalaryId", "0").put("EmployeeId", emp).put("AccountId", account)
            .put("SalaryYear", today.year).put("SalaryMonth", today.monthValue).put("PaymentMode", "1").put("BankId", "0")
            .put("SalaryDate", "${today}T10:00:00.000").put("IsAdvanceSalary", "false").put("WorkingDays", "28")
            .apply { kv.forEach { put(it.first, it.second) } }).getJSONObject("Data").getInt("SalaryId")
    }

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
        assertEquals("Driver", list.getChildAt(0).text(R.id.tvDeg))
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val profile = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as EmployeeProfileDetailsFragment
        assertEquals(id, EmployeeProfileDetailsFragment.employeeId)
        waitUntil("the Basic tab") { profile.view?.findViewById<TextView>(R.id.tvEmail)?.text?.toString() == "asha@example.com" }
    }

    @Test
    fun creatingAnEmployeeChecksTheFormAndStoresIt() {
        mainScreen()
        val form = start(UpdateEmployeeProfileActivity::class.java)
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
        form.type(R.id.etBasicSalary, "20000"); form.type(R.id.etHRA, "5000"); form.type(R.id.etPF, "1000")
        assertEquals(24000.0, form.findViewById<TextView>(R.id.tvGrandTotal).text.toString().replace(",", "").toDouble(), 0.0)
        form.findViewById<View>(R.id.btnUpdateSalary).performClick()
        waitUntil("saved") { form.isFinishing }
        assertEquals("24000", stored(id).getString("NetPay"))
    }

    @Test
    fun bankDetailsAreCheckedAndSaved() {
        mainScreen()
        val id = employee("Asha")
        val form = start(UpdateEmployeeBankActivity::class.java) { putExtra("data", employeeData(id)) }
        form.type(R.id.etAccountHolder, "Asha"); form.type(R.id.etBankName, "State Bank")
        form.type(R.id.etAccountNumber, "1234"); form.type(R.id.etIFSC, "SBIN0001")
        form.findViewById<View>(R.id.btnUpdateBank).performClick()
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
        salary(id, "NetPay" to "18000", "PaidLeaveDays" to "2")
        val sheet = show(PayrollFragment()).requireView()
        waitUntil("the first load") { !PayrollFragment.startTime }
        // the month picked in the spinner (the first load asks for Calendar.MONTH, 0-based)
        val months = sheet.findViewById<Spinner>(R.id.monthsSpinner)
        months.onItemSelectedListener!!.onItemSelected(months, null, LocalDate.now().monthValue - 1, 0)
        val list = sheet.findViewById<RecyclerView>(R.id.recyclerViewSalary).rows(1)
        assertEquals("18000 salary paid to Asha", list.getChildAt(0).text(R.id.tvTitle))
        list.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val details = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as SalaryDetailsFragment
        waitUntil("the details") { details.view?.findViewById<TextView>(R.id.tvDepartment)?.text?.contains("Ops") == true }
    }

    @Test
    fun anAdvanceNeedsAnEmployeeAndIsPaid() {
        mainScreen()
        employee("Asha")
        val form = start(CreateUpdateAdvanceSalaryActivity::class.java)
        form.findViewById<View>(R.id.btnUpdateSalary).performClick()
        assertEquals("Please choose Employee", toast())
        form.findViewById<View>(R.id.etEmployee).performClick()
        val pick = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).rows(1)
        pick.getChildAt(0).performClick()
        form.type(R.id.etAdvanceSalary, "5000")
        form.findViewById<View>(R.id.btnUpdateSalary).performClick()
        waitUntil("paid") { form.isFinishing }
        assertEquals("5000", stored(form.employeeId).getString("DueAdvanceSalary"))
    }

    @Test
    fun thePaidLeavesSummaryAddsUpEachEmployeesLeaves() {
        mainScreen()
        val id = employee("Asha")
        salary(id, "PaidLeaveDays" to "2"); salary(id, "PaidLeaveDays" to "1")
        val list = show(LeavesReportFragment()).requireView().findViewById<RecyclerView>(R.id.recyclerViewPaidLeaves).rows(1)
        assertEquals("Asha", list.getChildAt(0).text(R.id.tvTitle))
        assertEquals("3", list.getChildAt(0).text(R.id.tvValue))
    }
}
