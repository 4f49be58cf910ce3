/*
 * Robolectric tests of DetailsFragment, the read-only view of one record: expenses, vendor
 * payments, transfers, payment receipts and credit entries. company signs an owner in with an
 * account and a project. Records are then created directly at the backend. The fragment goes into
 * MainActivity's frame with a type and an id in its arguments. details waits until the title
 * shows, the mark that the record has loaded, so assertions read filled views. Menus are built by
 * calling onCreateOptionsMenu on a fresh PopupMenu menu. That lets the tests check which of edit,
 * delete and share the fragment offers for each record state and owner.
 */
package com.solvotor.extam

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.stub.expenseState
import com.solvotor.extam.stub.str
import com.solvotor.extam.ui.CreateUpdateExpenseActivity
import com.solvotor.extam.ui.CreateUpdateVendorPaymentActivity
import com.solvotor.extam.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DetailsTest : AppTest() {
    lateinit var main: MainActivity
    lateinit var userId: String
    lateinit var account: String
    var project = 0

    /** The owner of a company on the main screen, with a project. */
    fun company() {
        main = mainWith("Acme")
        userId = prefs.getString("USER_ID", null)!!
        // Read after mainWith has returned the main screen.
        account = MainActivity.mainAccountId
        // The project id is kept; every record the tests create goes under it.
        project = post("projects/AddUpdateProject", JSONObject().put("AccountId", account).put("Name", "Site A").put("UserId", userId)
            .put("StartDate", "2024-01-01T00:00:00").put("AllowTransactionDays", "0")).getJSONObject("Data").getInt("ProjectId")
    }

    /**
     * action is the stored ActionType: the tests use 0 for a draft and 1 for a submitted expense.
     * by lets another user own the expense. The items, 2 x 50 and 1 x 50, add up to the Amount of
     * 150.
     */
    fun expense(action: Int, by: String = userId): Int = post("Expenses/AddUpdateExpense", JSONObject().put("ExpenseId", "0")
        .put("AccountId", account).put("ProjectId", "$project").put("UserId", by).put("ExpenseHead", "Rent").put("VendorName", "Ravi")
        .put("Amount", "150").put("PaidBy", "1").put("ActionType", action).put("ExpenseDate", "2024-03-05T10:00:00")
        .put("ItemList", JSONArray().put(item("Cement", 2, 50)).put(item("Sand", 1, 50)))).getJSONObject("Data").getInt("ExpenseId")
    /**
     * SubAmount and Amount are qty times rate with no tax; for example, Cement 2 x 50 gives 100.
     */
    fun item(name: String, qty: Int, rate: Int) = JSONObject().put("ItemName", name).put("Quantity", qty).put("Rate", rate)
        .put("SubAmount", qty * rate).put("TaxPercent", 0).put("TaxAmount", 0).put("Amount", qty * rate)

    /** The details screen as the ledger and history rows open it, in MainActivity's frame, after its record loaded. */
    fun details(type: String, id: Any, loaded: Boolean = true): DetailsFragment {
        val f = DetailsFragment()
        f.arguments = Bundle().apply { putString("type", type); putString("id", id.toString()) }
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        // With loaded false, it waits only for resume, for records whose title never fills.
        waitUntil("details") { f.isResumed && (!loaded || f.text(R.id.tvTitle).isNotEmpty()) }
        return f
    }
    fun DetailsFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    fun DetailsFragment.rows(id: Int) = requireView().findViewById<RecyclerView>(id).adapter?.itemCount ?: 0
    fun DetailsFragment.shows(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A fresh menu on each call, so item visibility reflects the fragment's state at that moment.
     */
    fun DetailsFragment.menu(): Menu = PopupMenu(main, requireView()).menu.also { onCreateOptionsMenu(it, MenuInflater(main)) }

    // An approved expense shows its head, amount, vendor, payer, items with totals and its approval history.
    @Test
    fun anExpenseShowsItsItemsAndApprovalHistory() {
        company()
        val id = expense(1)
        // Approving at the backend with ActionBy and remarks adds a second entry to the approval
        // history counted below.
        post("Expenses/ActionOnExpense", JSONObject().put("ExpenseId", "$id").put("ActionType", "2").put("ActionBy", userId).put("Remarks", "ok"))
        val f = details("Expense", id)
        assertEquals("Rent", f.text(R.id.tvTitle))
        assertTrue(f.text(R.id.tvAmount).endsWith("150.00"))
        assertEquals("Site A", f.text(R.id.tvProject))
        assertEquals("Ravi", f.text(R.id.tvVendor))
        // PaidBy 1 on the signed-in user's own expense reads as Paid by Me.
        assertEquals("Paid by Me", f.text(R.id.tvPaidBy))
        assertEquals("Approved", f.text(R.id.tvStatus))
        assertEquals(2, f.rows(R.id.recyclerViewItems))
        assertTrue(f.text(R.id.tvGrandTotal).endsWith("150.00"))
        assertEquals(2, f.rows(R.id.recyclerViewApprovalHistory))
        // An expense has no payment schedules, so that section stays hidden.
        assertFalse(f.shows(R.id.layoutSchedules))
        // approved: nothing to edit or delete; it can be shared
        val menu = f.menu()
        assertFalse(menu.findItem(R.id.action_edit).isVisible)
        assertFalse(menu.findItem(R.id.action_delete).isVisible)
        f.onOptionsItemSelected(RoboMenuItem(R.id.action_share))
        // Share starts a chooser. The text intent sits in its EXTRA_INTENT, and that text names
        // the expense head.
        val shared = org.robolectric.Shadows.shadowOf(main).nextStartedActivity.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("Rent"))
    }

    // A vendor payment shows the vendor, the payer and its history.
    @Test
    fun aVendorPaymentShowsVendorAndPayer() {
        company()
        val vendor = post("Vendors/AddUpdateVendor", JSONObject().put("VendorId", "0").put("AccountId", account).put("VendorName", "Ravi Traders")
            .put("SubmittedBy", userId)).getJSONObject("Data").getInt("VendorId")
        val id = post("VendorPayments/AddUpdateVendorPayment", JSONObject().put("VendorPaymentId", "0").put("AccountId", account)
            .put("ProjectId", "$project").put("VendorId", "$vendor").put("Amount", "80").put("PaymentMode", "1").put("ActionType", "1")
            .put("PaidByUserId", userId).put("SubmittedBy", userId).put("VendorPaymentDate", "2024-3-5T10:00:00.000"))
            .getJSONObject("Data").getInt("VendorPaymentId")
        val f = details("VendorPayment", id)
        assertEquals("Ravi Traders", f.text(R.id.tvVendor))
        // A new payment with ActionType 1 is Pending with one history entry, and it has no items
        // section.
        assertEquals("Pending", f.text(R.id.tvStatus))
        assertEquals(1, f.rows(R.id.recyclerViewApprovalHistory))
        assertFalse(f.shows(R.id.layoutItems))
        // the owner edits it in the vendor payment form, which loads it by id
        f.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        val form = next(main, CreateUpdateVendorPaymentActivity::class.java)
        // The form gets the record's id as the vendorPaymentId extra and loads from it.
        assertEquals("$id", form.intent.getStringExtra("vendorPaymentId"))
    }

    // A transfer (and the same record as the receiver's "Received") shows who sent it to whom.
    @Test
    fun aTransferShowsSenderAndReceiver() {
        company()
        val number = newNumber()
        // Asha is added as a project member by mobile number. The backend creates her user, which
        // is then found by that number.
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", "$project").put("UserId", userId).put("Members", JSONArray().put(
            JSONObject().put("CountryCode", "+91").put("MobileNo", number).put("Name", "Asha").put("RoleId", 2).put("FromUserId", userId))))
        val asha = backend.users.values.first { it.str("MobileNo") == number }.get("UserId").asString
        val id = post("transfers/AddUpdateTransfer", JSONObject().put("FromUserId", userId).put("ToUserId", asha).put("ProjectId", "$project")
            .put("AccountId", account).put("TransferHead", "Site cash").put("Amount", "500").put("BankId", "0"))
            .getJSONObject("Data").getInt("TransferId")
        // One transfer id, opened under both types, shows the same title, the same To line and no
        // edit.
        for (type in listOf("Transfer", "Received")) {
            val f = details(type, id)
            assertEquals("Site cash", f.text(R.id.tvTitle))
            assertEquals("To Asha", f.text(R.id.tvVendor))
            assertEquals("Pending", f.text(R.id.tvStatus))
            assertFalse(f.menu().findItem(R.id.action_edit).isVisible)
        }
    }

    // A payment receipt shows the customer and who received it.
    @Test
    fun aPaymentReceiveShowsTheCustomer() {
        company()
        val customer = post("Customers/AddUpdateCustomer", JSONObject().put("CustomerId", "0").put("AccountId", account)
            .put("CustomerName", "Mehta").put("SubmittedBy", userId)).getJSONObject("Data").getInt("CustomerId")
        post("PaymentReceives/AddUpdatePaymentReceive", JSONObject().put("AccountId", account).put("ProjectId", "$project")
            .put("CustomerId", "$customer").put("Amount", "900").put("ToUserId", userId).put("SubmittedBy", userId).put("PaymentMode", "1"))
        // The add call's reply is not used; the receipt is taken as the last key of the backend's
        // paymentReceives map.
        val id = backend.paymentReceives.keys.last()
        val f = details("PaymentReceive", id)
        assertEquals("Mehta", f.text(R.id.tvVendor))
        // The receipt shows Accepted, unlike the Pending vendor payment and transfer.
        assertEquals("Accepted", f.text(R.id.tvStatus))
        assertTrue(f.text(R.id.tvAmount).endsWith("900.00"))
    }

    // A due schedule on the dashboard opens its sales entry, with the items and the payment schedules.
    @Test
    fun aScheduleRowOpensItsEntryWithSchedules() {
        company()
        val customer = post("Customers/AddUpdateCustomer", JSONObject().put("CustomerId", "0").put("AccountId", account)
            .put("CustomerName", "Mehta").put("SubmittedBy", userId)).getJSONObject("Data").getInt("CustomerId")
        // A credit entry of 1000 with one item of 10 x 100 and two schedules of 600 and 400, which
        // the details list as two rows.
        val id = post("CreditEntries/AddUpdateCreditEntry", JSONObject().put("CreditEntryId", "0").put("AccountId", account)
            .put("ProjectId", "$project").put("UserId", userId).put("CustomerId", "$customer").put("EntryHead", "Invoice").put("Amount", "1000")
            .put("AgainstTypeId", "1").put("PaymentMode", "1").put("ActionType", "2").put("Items", JSONArray().put(item("Tiles", 10, 100)))
            .put("Schedules", JSONArray().put(JSONObject().put("ScheduleDate", "2024-04-01").put("Amount", 600))
                .put(JSONObject().put("ScheduleDate", "2024-05-01").put("Amount", 400)))).getJSONObject("Data").getInt("CreditEntryId")
        // A row shaped like a schedules reply. It is parsed with Gson into ScheduleData so that
        // SchedulesAdapter can be driven directly.
        val row = JSONObject().put("CreditEntryId", id).put("User", JSONObject().put("Name", "Owner")).put("AgainstTypeId", "1")
            .put("Customer", JSONObject().put("CustomerName", "Mehta")).put("Project", JSONObject().put("Name", "Site A"))
            .put("EntryDate", "2024-03-05T10:00:00").put("Amount", "1000").put("Schedule", JSONObject().put("Amount", 600))
        val data = com.google.gson.Gson().fromJson(JSONObject().put("IsSuccess", true).put("Data", JSONArray().put(row)).toString(),
            com.solvotor.extam.data.ScheduleData::class.java)
        val list = RecyclerView(main).apply { layoutManager = androidx.recyclerview.widget.LinearLayoutManager(main)
            // The adapter gets the main activity and a new HomeFragment. Clicking a row opens the
            // entry in the main frame.
            adapter = com.solvotor.extam.adapter.SchedulesAdapter(main, data, com.solvotor.extam.fragment.HomeFragment()) }
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("entry") { (main.supportFragmentManager.findFragmentById(R.id.frameLayout) as? DetailsFragment)?.view?.let {
            it.findViewById<TextView>(R.id.tvTitle).text.isNotEmpty() } == true }
        val f = main.supportFragmentManager.findFragmentById(R.id.frameLayout) as DetailsFragment
        // The row click opened the entry with type Credit, read from DetailsFragment's static
        // type.
        assertEquals("Credit", DetailsFragment.type)
        assertEquals("Mehta", f.text(R.id.tvVendor))
        assertEquals(1, f.rows(R.id.recyclerViewItems))
        assertEquals(2, f.rows(R.id.recyclerViewSchedules))
        assertTrue(f.menu().findItem(R.id.action_edit).isVisible)
    }

    // Edit opens the expense form on the record; a draft opens as a draft.
    @Test
    fun editOpensTheExpenseForm() {
        company()
        // ActionType 0 makes a draft, which the owner may both edit and delete.
        val id = expense(0)
        val f = details("Expense", id)
        assertTrue(f.menu().findItem(R.id.action_edit).isVisible)
        f.onOptionsItemSelected(RoboMenuItem(R.id.action_edit))
        val form = next(main, CreateUpdateExpenseActivity::class.java)
        assertEquals("$id", form.intent.getStringExtra("expense"))
        // The form gets the id under expense and a draft flag of 1.
        assertEquals("1", form.intent.getStringExtra("draft"))
    }

    // From the details, the owner deletes a draft after confirming; a booked expense offers no delete.
    @Test
    fun deletingADraftRemovesItAndGoesBack() {
        company()
        // A submitted expense (ActionType 1) hides delete.
        assertFalse(details("Expense", expense(1)).menu().findItem(R.id.action_delete).isVisible)
        val id = expense(0)
        val f = details("Expense", id)
        assertTrue(f.menu().findItem(R.id.action_delete).isVisible)
        f.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("deleted") { toast() == "Draft deleted successfully" }
        assertFalse(backend.expenseState.expenses.containsKey(id))
        // After deleting, the fragment is popped, so it is no longer added.
        waitUntil("back") { !f.isAdded }
    }

    // Another member's expense can be seen but not edited; a missing record or an unknown type only toasts.
    @Test
    fun othersRecordsAreReadOnlyAndMissingOnesToast() {
        company()
        val other = signedIn().getString("UserId")
        // signedIn replaced the session with the other user; putting the owner's USER_ID back
        // makes the expense belong to someone else.
        prefs.edit().putString("USER_ID", userId).commit()
        val f = details("Expense", expense(1, other))
        assertFalse(f.menu().findItem(R.id.action_edit).isVisible)
        // The backend answers with Expense not found, so the title stays empty.
        val missing = details("Expense", 9999, loaded = false)
        waitUntil("toast") { toast() == "Expense not found" }
        assertEquals("", missing.text(R.id.tvTitle))
        // With nothing loaded, share is hidden too.
        assertFalse(missing.menu().findItem(R.id.action_share).isVisible)
        // A type the fragment does not handle gets the general Record not found toast.
        details("Salary", 1, loaded = false)
        waitUntil("toast") { toast() == "Record not found" }
    }
}
