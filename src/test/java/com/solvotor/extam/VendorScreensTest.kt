/*
 * Robolectric tests for the vendor and customer lists, the vendor profile, its ledger and history,
 * and the all-vendors summary, each shown inside MainActivity. Every test first calls project(),
 * which assigns main and creates one project. The test then posts vendors, customers, bills and
 * payments to the backend, mounts a fragment with show() and polls with waitUntil until rows or
 * text appear. The RecyclerView helpers measure and lay out the list before reading it, so view
 * holders exist for the row lookups. Totals on screen are checked against sums worked from the
 * seeded amounts.
 */
package com.solvotor.extam

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.solvotor.extam.fragment.AllVendorsFragment
import com.solvotor.extam.fragment.CustomerDetailFragment
import com.solvotor.extam.fragment.CustomerFragment
import com.solvotor.extam.fragment.HistoryFragment
import com.solvotor.extam.fragment.VendorDetailsFragment
import com.solvotor.extam.fragment.VendorFragment
import com.solvotor.extam.fragment.VendorLedgerFragment
import com.solvotor.extam.ui.CreateUpdateCustomerActivity
import com.solvotor.extam.ui.CreateUpdateVendorActivity
import com.solvotor.extam.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VendorScreensTest : AppTest() {
    /**
     * Assigned only in project(), so every test calls project() before show(), shown() or any menu
     * click.
     */
    lateinit var main: MainActivity
    /**
     * Read from prefs on each access; the !! throws if no user id has been stored.
     */
    val userId get() = prefs.getString("USER_ID", null)!!
    /**
     * Read live from MainActivity's static field, so it is only meaningful after mainWith has run.
     */
    val account get() = MainActivity.mainAccountId
    val cur get() = MainActivity.currencySymbol

    /** The owner of one company on the main screen, with one project; returns the project's id. */
    fun project(): String {
        main = mainWith("Co")
        // The project is created for this account and user, and its new ProjectId is read from the
        // reply's Data object.
        return post("projects/AddUpdateProject", JSONObject().put("AccountId", account).put("Name", "Site A").put("UserId", userId)
            .put("StartDate", "2024-01-01T00:00:00").put("AllowTransactionDays", "30")).getJSONObject("Data").getString("ProjectId")
    }
    /**
     * The caller's extra object is changed in place, and the four required fields overwrite any
     * keys of the same name in it; the new VendorId comes back as a string from Data.
     */
    fun vendor(name: String, extra: JSONObject = JSONObject()): String = post("Vendors/AddUpdateVendor", extra.put("VendorId", "0")
        .put("AccountId", account).put("VendorName", name).put("SubmittedBy", userId)).getJSONObject("Data").getString("VendorId")
    fun customer(name: String): String = post("Customers/AddUpdateCustomer", JSONObject().put("CustomerId", "0").put("AccountId", account)
        .put("CustomerName", name).put("SubmittedBy", userId)).getJSONObject("Data").getString("CustomerId")
    /**
     * Always uses payment mode "1" and action type "1", and a fixed payment date.
     */
    fun pay(project: String, vendor: String, amount: String) = post("VendorPayments/AddUpdateVendorPayment", JSONObject()
        .put("VendorPaymentId", "0").put("AccountId", account).put("ProjectId", project).put("VendorId", vendor).put("Amount", amount)
        .put("PaymentMode", "1").put("ActionType", "1").put("SubmittedBy", userId).put("VendorPaymentDate", "2024-3-5T10:00:00.000"))
    /** A bill from the vendor, on credit ("3") or paid at once by the company ("2"). */
    fun bill(project: String, vendor: String, amount: String, paidBy: String = "3") = post("Expenses/AddUpdateExpense", JSONObject()
        .put("ExpenseId", "0").put("AccountId", account).put("ProjectId", project).put("UserId", userId).put("VendorId", vendor)
        .put("VendorName", "v").put("ExpenseHead", "Material").put("Amount", amount).put("PaidBy", paidBy).put("ActionType", "1")
        .put("ExpenseDate", "2024-03-05"))

    /**
     * Arguments are set before the commit so the fragment has them when it is created; the wait
     * for isResumed makes sure its view exists before the caller reads it.
     */
    fun show(f: Fragment, vararg kv: Pair<String, String>): Fragment {
        f.arguments = Bundle().apply { kv.forEach { putString(it.first, it.second) } }
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        waitUntil { f.isResumed }
        return f
    }
    /**
     * Returns whatever fragment now fills frameLayout, which after a row or button click is the
     * screen that click opened.
     */
    fun shown(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.frameLayout)
    fun Fragment.list(id: Int): RecyclerView = requireView().findViewById(id)
    fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    fun Fragment.visible(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Measuring and laying out at a fixed 1000 by 5000 binds the visible rows; returns 0 while no
     * adapter is attached yet.
     */
    fun RecyclerView.rows(): Int { measure(0, 0); layout(0, 0, 1000, 5000); return adapter?.itemCount ?: 0 }
    /**
     * Calls rows() first so the holder is bound; the !! throws if position i was not laid out.
     */
    fun RecyclerView.row(i: Int): View { rows(); return findViewHolderForAdapterPosition(i)!!.itemView }
    fun RecyclerView.titles() = (0 until rows()).map { row(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    /** Waits for the screen's answer (its shimmer gone), so that no reply outlives the test. */
    fun Fragment.settled() = waitUntil("answer") { !visible(R.id.shimmerLayout) }
    /**
     * Formats like the ledger footers: with decimalDigit of 2, money(1250) gives the currency
     * symbol followed by 1250.00.
     */
    fun money(v: Long) = cur + java.math.BigDecimal(v).setScale(MainActivity.decimalDigit)

    // Named vendors sorted by name (case-sensitively, as the list does), the locked one marked; a row opens the profile.
    @Test
    fun theVendorListIsSortedAndARowOpensTheProfile() {
        // Only Zeta is locked, and Beta's id is kept to check the profile's argument later.
        project(); vendor("alpha"); vendor("Zeta", JSONObject().put("IsLocked", "true")); val beta = vendor("Beta")
        // A vendor with an empty name is written straight into the backend under its lock, so
        // expecting three rows shows the list leaves unnamed vendors out.
        synchronized(backend) { backend.vendors[9999] = JsonObject().apply { addProperty("VendorId", 9999); addProperty("AccountId", account); addProperty("VendorName", "") } }
        val f = show(VendorFragment())
        val list = f.list(R.id.recyclerViewVendors)
        waitUntil("vendors") { list.rows() == 3 }
        // Upper-case names come before lower-case ones, which is why alpha is last.
        assertEquals(listOf("Beta", "Zeta", "alpha"), list.titles())
        // Only the second row, Zeta, shows the lock icon.
        assertEquals(listOf(false, true, false), (0..2).map { list.row(it).findViewById<View>(R.id.ivLocked).visibility == View.VISIBLE })
        list.row(0).performClick()
        // Row 0 is Beta, so the profile counts as loaded once it is resumed and titled Beta.
        waitUntil("profile") { (shown() as? VendorDetailsFragment)?.let { it.isResumed && it.text(R.id.tvTitle) == "Beta" } == true }
        assertEquals(beta, shown()!!.requireArguments().getString("vendorId"))
    }

    @Test
    fun theListsCreateMenusOpenTheForms() {
        project()
        show(VendorFragment()).settled()
        // The create item starts the vendor form; nextStartedActivity consumes that start, so the
        // customer check below sees only its own.
        shadowOf(main).clickMenuItem(R.id.action_create)
        assertEquals(CreateUpdateVendorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        show(CustomerFragment()).settled()
        shadowOf(main).clickMenuItem(R.id.action_create)
        assertEquals(CreateUpdateCustomerActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Passes every argument as a string, with project "0" and the vendor's id.
     */
    fun profile(vendor: String) = show(VendorDetailsFragment(), "accountId" to account, "projectId" to "0", "vendorId" to vendor)

    // The profile with its deals, and per project what was invoiced, paid and is due, with the totals; its ledger agrees.
    @Test
    fun theVendorProfileShowsPerProjectTotals() {
        val p = project(); val v = vendor("Supplier", JSONObject().put("Tags", "Cement, Steel").put("GSTNo", "27AAAPL1234C1ZV"))
        // Worked totals: invoiced 1000 + 250 = 1250; paid is the 250 bill paid at once plus the
        // 400 payment = 650; due 1250 − 650 = 600.
        bill(p, v, "1000"); bill(p, v, "250", paidBy = "2"); pay(p, v, "400")
        val f = profile(v)
        val projects = f.list(R.id.recyclerViewProjects)
        // Waits for both the single project row and the GST text, since the assertions below read
        // both.
        waitUntil("the vendor and its projects") { projects.rows() == 1 && f.text(R.id.tvGST).isNotEmpty() }
        assertEquals("27AAAPL1234C1ZV", f.text(R.id.tvGST))
        // Each deals row is itself a TextView; the one Tags string becomes two rows.
        assertEquals(listOf("Cement", "Steel"), f.list(R.id.recyclerViewDeals).let { d -> (0 until d.rows()).map { (d.row(it) as TextView).text.toString() } })
        // The profile shows whole amounts with no decimals, unlike the ledger footers checked with
        // money().
        assertEquals(cur + "1250", f.text(R.id.tvValueInvoice))
        assertEquals(cur + "650", f.text(R.id.tvValuePaid))
        assertEquals(cur + "600", f.text(R.id.tvValueBalance))
        assertEquals("Site A", projects.row(0).findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(shadowOf(main).optionsMenu.findItem(R.id.action_edit).isVisible)
        f.requireView().findViewById<View>(R.id.btnViewLedger).performClick()
        // Three ledger rows are expected: the two bills and the one payment.
        waitUntil("the ledger") { (shown() as? VendorLedgerFragment)?.let { it.isResumed && it.list(R.id.recyclerViewLedger).rows() == 3 } == true }
        val ledger = shown()!!
        // Bill rows have titles starting with EX-, so exactly two match.
        assertEquals(2, ledger.list(R.id.recyclerViewLedger).titles().count { it.startsWith("EX-") })
        // Debit, credit and net footers match the profile's invoiced, paid and due.
        assertEquals(listOf(money(1250), money(650), money(600)), listOf(R.id.tvDebitBottom, R.id.tvCreditBottom, R.id.tvNetBottom).map { ledger.text(it) })
    }

    // A member who is not the owner may edit a vendor only while it is unlocked.
    @Test
    fun onlyTheOwnerMayEditALockedVendor() {
        val p = project(); val locked = vendor("Locked", JSONObject().put("IsLocked", "true")); val open = vendor("Open")
        bill(p, locked, "10"); bill(p, open, "10")
        // An ownerId of -1 makes the signed-in user a member who is not the owner.
        MainActivity.ownerId = -1
        // Each vendor has one bill, so its profile has one project row to wait for before the menu
        // is checked.
        for ((v, editable) in listOf(locked to false, open to true)) {
            val f = profile(v)
            waitUntil("loaded") { f.text(R.id.tvTitle).isNotEmpty() && f.list(R.id.recyclerViewProjects).rows() == 1 }
            assertEquals(editable, shadowOf(main).optionsMenu.findItem(R.id.action_edit).isVisible)
            // The lock icon shows exactly when editing is hidden.
            assertEquals(!editable, f.visible(R.id.ivLocked))
        }
    }

    // The profile's transactions button opens the history of this vendor only.
    @Test
    fun theVendorsTransactionsAreItsOwn() {
        val p = project(); val v = vendor("Supplier"); val other = vendor("Other")
        // The other vendor's payment must not appear in this vendor's history.
        pay(p, v, "400"); pay(p, other, "90")
        profile(v).requireView().findViewById<View>(R.id.btnRecentTransactions).performClick()
        waitUntil("history") { shown() is HistoryFragment }
        val h = shown()!!
        // The history screen's key is vendor_id, not the profile's vendorId.
        assertEquals(v, h.requireArguments().getString("vendor_id"))
        // Exactly one row shows that the other vendor's payment was left out.
        waitUntil("rows") { h.isResumed && h.list(R.id.recyclerViewAllRecentTransactions).rows() == 1 }
    }

    // Every vendor with totals purchased, paid and due, sorted ignoring case; a row opens the profile.
    @Test
    fun theAllVendorsSummaryShowsTotals() {
        // Worked totals for Zeta: purchased is the opening 100 + bill 1000 = 1100; paid 300; due
        // 1100 − 300 = 800.
        val p = project(); val z = vendor("Zeta", JSONObject().put("OpeningBalance", "100")); vendor("alpha")
        bill(p, z, "1000"); pay(p, z, "300")
        // This screen is given the full request URL as its argument, built from baseUrl.
        val f = show(AllVendorsFragment(), "url" to "${baseUrl}Vendors/getVendors/?accountId=$account&loginUserId=$userId")
        val list = f.list(R.id.recyclerViewAllVendors)
        waitUntil("vendors") { list.rows() == 2 }
        // Sorted ignoring case, so alpha comes before Zeta, unlike the vendor list above.
        assertEquals(listOf("alpha", "Zeta"), list.titles())
        val row = list.row(1)
        assertEquals(listOf(money(1100), money(300), money(800)), listOf(R.id.tvVendorPurchase, R.id.tvVendorPaid, R.id.tvVendorBalance)
            .map { row.findViewById<TextView>(it).text.toString() })
        assertTrue(f.visible(R.id.tvVendorPaid))
        row.performClick()
        waitUntil("profile") { (shown() as? VendorDetailsFragment)?.requireArguments()?.getString("vendorId") == z }
        // Waits for the profile's loading dialog to close so that no reply outlives the test.
        waitUntil("its answer") { !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun theSummaryShowsTheEmptyTextWhenTheServerRefuses() {
        project()
        // A request for vendor 0 is refused, and the screen must fall back to its empty text.
        val f = show(AllVendorsFragment(), "url" to "${baseUrl}Vendors/getVendor/?vendorId=0")
        waitUntil("refused") { f.visible(R.id.tvNoData) }
        // On refusal both the list and the paid column stay hidden.
        assertFalse(f.visible(R.id.recyclerViewAllVendors) || f.visible(R.id.tvVendorPaid))
    }

    // The named customers sorted by name; a row opens the customer's profile.
    @Test
    fun theCustomerListOpensTheProfile() {
        project(); val buyer = customer("Buyer"); customer("Alpha")
        // An unnamed customer is injected directly, so two rows show it is left out.
        synchronized(backend) { backend.customers[9999] = JsonObject().apply { addProperty("CustomerId", 9999); addProperty("AccountId", account); addProperty("CustomerName", "") } }
        val f = show(CustomerFragment())
        val list = f.list(R.id.recyclerViewCustomers)
        waitUntil("customers") { list.rows() == 2 }
        assertEquals(listOf("Alpha", "Buyer"), list.titles())
        list.row(1).performClick()
        waitUntil("profile") { shown() is CustomerDetailFragment && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing }
        // The customer profile takes its id as an Int argument, unlike the vendor profile's
        // string.
        assertEquals(buyer.toInt(), shown()!!.requireArguments().getInt("customerId"))
    }
}
