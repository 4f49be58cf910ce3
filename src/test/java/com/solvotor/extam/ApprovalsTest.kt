/*
 * Robolectric tests of the approval flows. An owner approves, sends back or rejects expenses and
 * vendor payments, opens a bill full-screen, sees an item's purchase history, and reads a member's
 * ledger. Each test first calls company to get one account and one project. It then seeds records
 * with post straight to the backend and opens the screen under test with its intent extras. Before
 * clicking anything, it waits on the looper until the loaded data shows. Outcomes are checked
 * through toasts and through the records held in the backend's expenseState and vendorPayments
 * maps. The RecyclerView helpers lay lists out by hand so that view holders exist to be clicked.
 */
package com.solvotor.extam

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.ItemHistoryDialogFragment
import com.solvotor.extam.fragment.MemberLedgerFragment
import com.solvotor.extam.stub.expenseState
import com.solvotor.extam.ui.ApproveExpenseActivity
import com.solvotor.extam.ui.ApproveVendorPaymentActivity
import com.solvotor.extam.ui.BillsActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.TouchImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ApprovalsTest : AppTest() {
    lateinit var main: MainActivity
    /**
     * Read from prefs on each access; signedIn, called by mainWith, stored it there.
     */
    val userId get() = prefs.getString("USER_ID", null)!!
    /**
     * MainActivity's static mainAccountId, which the tests read once mainWith has returned the
     * main screen.
     */
    val account get() = MainActivity.mainAccountId
    var project = 0

    /** An owner on the main screen with one project. */
    fun company() {
        main = mainWith("Co")
        // The new project's id is kept; every expense, payment and ledger below is created under
        // it.
        project = post("projects/AddUpdateProject", JSONObject().put("AccountId", account).put("Name", "Site A").put("UserId", userId)
            .put("StartDate", "2024-01-01T00:00:00")).getJSONObject("Data").getInt("ProjectId")
    }

    /** A submitted expense of the owner with one item; returns its id. */
    fun expense(amount: String, paidBy: String = "1", item: String = "Cement", extra: JSONObject = JSONObject()): Int =
        post("Expenses/AddUpdateExpense", extra.put("ExpenseId", "0").put("AccountId", account).put("ProjectId", "$project").put("UserId", userId)
            .put("ExpenseDate", "2024-03-05T10:00:00").put("ExpenseHead", "Material").put("CategoryId", 0).put("Amount", amount)
            .put("PaidBy", paidBy).put("ActionType", 1).put("ItemList", JSONArray().put(JSONObject().put("ItemName", item)
                .put("Quantity", "2").put("Rate", amount.toDouble() / 2).put("SubAmount", amount).put("TaxPercent", "0").put("TaxAmount", "0")
                .put("Amount", amount)))).getJSONObject("Data").getInt("ExpenseId")

    /**
     * The backend's copy of the expense. The !! fails the test if the id is no longer in the map.
     */
    fun stored(id: Int) = backend.expenseState.expenses[id]!!

    /**
     * The id goes in as a string extra. Waiting for etAmount to fill is the sign that the expense
     * has loaded.
     */
    fun approve(id: Int): ApproveExpenseActivity {
        val a = Robolectric.buildActivity(ApproveExpenseActivity::class.java,
            Intent(app, ApproveExpenseActivity::class.java).putExtra("expenseId", "$id")).setup().get()
        waitUntil("expense") { a.findViewById<EditText>(R.id.etAmount).text.isNotEmpty() }
        return a
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out. A 1000 by 3000 box
     * makes holders for the first rows. Returns the adapter's count, or 0 without an adapter.
     */
    fun RecyclerView.rows(): Int { measure(0, 0); layout(0, 0, 1000, 3000); return adapter?.itemCount ?: 0 }
    /**
     * Lays the list out first so the holder exists. The !! fails when row i is not laid out.
     */
    fun RecyclerView.click(i: Int) { rows(); findViewHolderForAdapterPosition(i)!!.itemView.performClick() }
    fun android.app.Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun android.app.Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    // The approver approves an expense the member paid.
    @Test
    fun approvesAnExpense() {
        company()
        val id = expense("500")
        val a = approve(id)
        assertEquals("Site A, Co", a.findViewById<EditText>(R.id.etProject).text.toString())
        // The layout two levels above the approve button must be visible while the expense is
        // still pending.
        assertEquals(View.VISIBLE, (a.findViewById<View>(R.id.btnApprove).parent.parent as View).visibility)
        a.click(R.id.btnApprove)
        waitUntil("approved") { a.isFinishing }
        assertEquals("Expense approved", toast())
        // The expense was created with ActionType 1; after approval the backend holds 2.
        assertEquals(2, stored(id).get("ActionType").asInt)
    }

    // Sending back for review or rejecting needs remarks; the remarks go back as the reason.
    @Test
    fun sendsAnExpenseBackForReviewWithRemarks() {
        company()
        val id = expense("500")
        val a = approve(id)
        // With empty remarks, both review and reject only toast and leave the screen open.
        a.click(R.id.btnReview)
        assertEquals("Please add remark before review", toast())
        a.click(R.id.btnDeny)
        assertEquals("Please add remark before reject", toast())
        assertFalse(a.isFinishing)
        a.type(R.id.etRemarks, "Attach the bill")
        a.click(R.id.btnReview)
        waitUntil("sent back") { a.isFinishing }
        // The sent-back expense holds ActionType 3, and the typed remarks are stored as Remarks.
        assertEquals(3, stored(id).get("ActionType").asInt)
        assertEquals("Attach the bill", stored(id).get("Remarks").asString)
    }

    // A company-paid expense needs the paying bank; the approver may also change the category.
    @Test
    fun aCompanyPaidExpenseNeedsABankAndMayChangeCategory() {
        company()
        // One active bank handled by this user, so the bank spinner gets exactly one bank to
        // choose.
        val bank = post("Banks/AddUpdateBank", JSONObject().put("BankId", "0").put("AccountId", account).put("BankName", "State Bank")
            .put("AccountHolderName", "Co").put("AccountNo", "1234").put("HandleByUserId", userId).put("IsActive", "true")).getJSONObject("Data").getInt("BankId")
        post("Categories/AddUpdateCategory", JSONObject().put("CategoryId", 0).put("CategoryName", "Fuel").put("AccountId", account)
            .put("Icon", "icon_rent").put("ColorCode", "#E53935").put("IsDeleted", false).put("SubmittedBy", userId))
        // PaidBy 2 is the case that needs a bank, unlike the default 1 used elsewhere.
        val id = expense("800", paidBy = "2")
        val a = approve(id)
        val spinner = a.findViewById<Spinner>(R.id.spinnerBanks)
        // With one bank the adapter holds two entries, and position 1 is the bank, as the stored
        // BankId below shows.
        waitUntil("banks") { (spinner.adapter?.count ?: 0) == 2 }
        a.click(R.id.btnApprove)
        assertEquals("Please select bank", toast())
        spinner.setSelection(1)
        // The category list is read from the activity's categoryDialog property without the dialog
        // being shown.
        val categories = a.categoryDialog.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("categories") { categories.rows() == 1 }
        // Fuel is the only category. Picking it changes the expense head that the approval stores.
        categories.click(0)
        // Lays out the spinner and drains the looper so the selection made above takes effect
        // before approving.
        spinner.measure(0, 0); spinner.layout(0, 0, 1000, 100)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        a.click(R.id.btnApprove)
        waitUntil("approved") { a.isFinishing }
        assertEquals("$bank", stored(id).get("BankId").asString)
        assertEquals("Fuel", stored(id).get("ExpenseHead").asString)
    }

    // An approved expense is read-only; an answer with IsSuccess false is shown and closes the screen.
    @Test
    fun approvedExpensesAreReadOnlyAndServerRefusalsAreShown() {
        company()
        val done = expense("100")
        // Approved directly at the backend, so the screen opens on a record that is already
        // approved.
        post("Expenses/ActionOnExpense", JSONObject().put("ExpenseId", "$done").put("ActionType", "2"))
        val a = approve(done)
        for (v in listOf(R.id.btnApprove, R.id.btnReview, R.id.btnDeny, R.id.etRemarks)) assertEquals(View.GONE, a.findViewById<View>(v).visibility)

        val gone = expense("200")
        val b = approve(gone)
        // Removed after the screen loaded, so the approval reaches a backend without it. The
        // IsSuccess false reply is toasted and closes the screen.
        backend.expenseState.expenses.remove(gone)
        b.click(R.id.btnApprove)
        waitUntil("refused") { b.isFinishing }
        assertEquals("Expense not found", toast())
    }

    // The approver approves a vendor payment; review needs remarks.
    @Test
    fun approvesAVendorPayment() {
        company()
        val vendor = post("Vendors/AddUpdateVendor", JSONObject().put("VendorId", "0").put("AccountId", account).put("VendorName", "Supplier")
            .put("SubmittedBy", userId)).getJSONObject("Data").getInt("VendorId")
        val pay = post("VendorPayments/AddUpdateVendorPayment", JSONObject().put("VendorPaymentId", "0").put("AccountId", account)
            .put("ProjectId", "$project").put("VendorId", "$vendor").put("Amount", "750").put("PaymentMode", "1").put("BankId", "0").put("ActionType", "1")
            .put("PaidByUserId", userId).put("SubmittedBy", userId).put("VendorPaymentDate", "2024-3-5T10:00:00.000")).getJSONObject("Data").getInt("VendorPaymentId")
        val a = Robolectric.buildActivity(ApproveVendorPaymentActivity::class.java,
            Intent(app, ApproveVendorPaymentActivity::class.java).putExtra("vendorPaymentId", "$pay")).setup().get()
        // The vendor name fills once the payment and its vendor have loaded.
        waitUntil("payment") { a.findViewById<EditText>(R.id.etVendor).text.toString() == "Supplier" }
        a.click(R.id.btnReview)
        assertEquals("Please add remark before review", toast())
        // Approving needs no remarks, unlike review.
        a.click(R.id.btnApprove)
        waitUntil("approved") { a.isFinishing }
        assertEquals(2, backend.vendorPayments[pay]!!.get("ActionType").asInt)
    }

    // The bill opens full-screen from the approval screen.
    @Test
    fun theBillOpensFullScreen() {
        company()
        // The bytes sent as InvoiceFileBase64 under the name bill.png, so the expense carries a
        // bill image.
        val png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
        val a = approve(expense("300", extra = JSONObject().put("InvoiceFile", "bill.png").put("InvoiceFileBase64", png)))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ivBill).visibility)
        a.click(R.id.ivBill)
        val bill = next(a, BillsActivity::class.java)
        // The image extra ends with the stored file name, so the path comes from InvoiceFile.
        assertTrue(bill.intent.getStringExtra("image")!!.endsWith("bill.png"))
        // The progress bar goes away once loading ends. The zoomable view then uses the MATRIX
        // scale type.
        waitUntil("loaded") { bill.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(ImageView.ScaleType.MATRIX, bill.findViewById<TouchImageView>(R.id.ivBill).scaleType)
    }

    // An item row shows the item's last purchases.
    @Test
    fun anItemShowsItsPurchaseHistory() {
        company()
        // An earlier purchase of the same item, so the history has two rows: this one and the
        // expense being approved.
        expense("400")
        val a = approve(expense("600"))
        val items = a.findViewById<RecyclerView>(R.id.recyclerViewItems)
        waitUntil("items") { items.rows() == 1 }
        items.click(0)
        lateinit var sheet: ItemHistoryDialogFragment
        // Found by its fragment tag and captured on the first poll that finds it.
        waitUntil("sheet") { (a.supportFragmentManager.findFragmentByTag("history_dialog_fragment") as ItemHistoryDialogFragment?)?.also { sheet = it } != null }
        // A lambda, so the list is looked up again each time, once the sheet has a view.
        val list = { sheet.requireView().findViewById<RecyclerView>(R.id.recyclerViewHistoryItems) }
        waitUntil("history") { sheet.view != null && list().rows() == 2 }
        assertEquals("Cement History", sheet.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        list().rows()
        val row = list().findViewHolderForAdapterPosition(0)!!.itemView
        // A history row's user text ends with the project name in parentheses.
        assertTrue(row.findViewById<TextView>(R.id.tvUser).text.endsWith("(Site A)"))
    }

    fun ledger(): Fragment {
        // The ledger of the signed-in owner in the main account, with projectId 0 in its
        // arguments.
        val f = MemberLedgerFragment().apply { arguments = Bundle().apply {
            putString("title", "Owner"); putString("userId", userId); putString("accountId", account); putString("projectId", "0") } }
        // Put into MainActivity's frame on the back stack, as a ledger opened from the app would
        // be.
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        // Resumed means its view exists, so callers can call requireView.
        waitUntil { f.isResumed }
        return f
    }

    /** The owner took 1000 from a customer and spent 300 of it. */
    fun receivedAndSpent() {
        // Received 1000 minus spent 300 gives the net of 700 that the ledger shows.
        val customer = post("Customers/AddUpdateCustomer", JSONObject().put("CustomerId", "0").put("AccountId", account)
            .put("CustomerName", "Client").put("SubmittedBy", userId)).getJSONObject("Data").getInt("CustomerId")
        post("PaymentReceives/AddUpdatePaymentReceive", JSONObject().put("AccountId", account).put("ProjectId", "$project")
            .put("CustomerId", "$customer").put("Amount", "1000").put("ToUserId", userId).put("SubmittedBy", userId)
            .put("PaymentReceiveDate", "2024-3-1T10:00:00.000"))
        expense("300")
    }

    // The member's ledger lists what they received and spent with the net; its PDF is shared; a row opens its details.
    @Test
    fun theMemberLedgerListsAndSharesItsPdf() {
        company()
        receivedAndSpent()
        val f = ledger()
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger)
        waitUntil("ledger") { list.rows() == 2 }
        assertTrue(f.requireView().findViewById<TextView>(R.id.tvNetBottom).text.contains("700"))
        // Share first asks in an AlertDialog; the positive button goes on to build and share the
        // PDF.
        shadowOf(main).clickMenuItem(R.id.action_share_ledger)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Sharing ends in a chooser intent, started from the main activity.
        waitUntil("share sheet") { shadowOf(main).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        // Row 1 is the expense; opening it puts a DetailsFragment of type Expense into the frame.
        list.click(1)
        waitUntil("details") { main.supportFragmentManager.findFragmentById(R.id.frameLayout) is DetailsFragment }
        assertEquals("Expense", main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireArguments().getString("type"))
    }

    // The date filter narrows the ledger; without storage permission the PDF is not shared.
    @Test
    fun theLedgerFiltersByDateAndNeedsStoragePermission() {
        company()
        receivedAndSpent()
        val f = ledger()
        val v = f.requireView()
        waitUntil("ledger") { v.findViewById<RecyclerView>(R.id.recyclerViewLedger).rows() == 2 }
        // An end date before both 2024 records leaves no rows, so the empty label shows.
        v.findViewById<EditText>(R.id.etEndDate).setText("2020-01-01")
        v.findViewById<View>(R.id.btnApplyNow).performClick()
        waitUntil("empty") { v.findViewById<View>(R.id.tvNoLedger).visibility == View.VISIBLE }
        // Called directly with both storage permissions denied (-1), under request code 111.
        f.onRequestPermissionsResult(111, arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(-1, -1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The refusal toast shows once the following dialog is dismissed with its negative button.
        waitUntil("refusal") { toast() == "You can't download and share files" }
    }
}
