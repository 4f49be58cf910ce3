/*
 * Drives the expense and sales-entry forms in Robolectric the way a user reaches them: from the
 * main screen's create-transaction dialog, or by opening an existing expense by id. Test data is
 * posted to the in-memory backend through `seed` and `expense`, and the outcome is checked in
 * `backend.expenseState`. `seed` must run after the main screen is built because it reads the
 * signed-in user id and the main account id, and `expense` must run after `seed` because it uses
 * the stored `project`. The pick-list helpers lay out each dialog's RecyclerView before counting
 * or clicking rows, because the rows only exist once it has been laid out.
 */
package com.solvotor.extam

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solvotor.extam.stub.expenseState
import com.solvotor.extam.stub.str
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.ui.CreateUpdateExpenseActivity
import com.solvotor.extam.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** The two merged transaction forms, opened from the create-transaction dialog as a user does. */
@RunWith(RobolectricTestRunner::class)
class TransactionFormsTest : AppTest() {
    /**
     * Read when used, not once, so it reflects the user signed in by `mainWith`; `!!` fails the
     * test if nobody is signed in.
     */
    val userId get() = prefs.getString("USER_ID", null)!!
    val account get() = MainActivity.mainAccountId
    /**
     * Zero until `seed` stores the id the backend returned for the new project.
     */
    var project = 0

    /**
     * Seeds after the main screen exists and before the bottom-nav tap, so the opened form loads
     * the seeded records. Selecting the book-transaction tab shows a dialog, and clicking `card`
     * in it starts the form returned by `next`.
     */
    private fun <T : Activity> fromDialog(card: Int, cls: Class<T>, seed: () -> Unit = {}): T {
        val main = mainWith("Co")
        seed()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_book_transaction
        ShadowDialog.getLatestDialog().findViewById<View>(card).performClick()
        return next(main, cls)
    }

    /** The owner's project (30 days back allowed), category and vendor. */
    fun seed() {
        // `AllowTransactionDays` of 30 is the window `aMemberBooksOnlyWithinTheProjectsDays`
        // checks against the date picker's minimum.
        project = post("projects/AddUpdateProject", JSONObject().put("AccountId", account).put("Name", "Site A").put("UserId", userId)
            .put("StartDate", "2024-01-01T00:00:00").put("AllowTransactionDays", "30")).getJSONObject("Data").getInt("ProjectId")
        // The names "Cement" and "Ravi Traders" must match the ExpenseHead and VendorName used by
        // `expense`, so a reopened expense shows them picked.
        post("Categories/AddUpdateCategory", JSONObject().put("AccountId", account).put("CategoryName", "Cement").put("SubmittedBy", userId))
        post("Vendors/AddUpdateVendor", JSONObject().put("VendorId", "0").put("AccountId", account).put("VendorName", "Ravi Traders").put("SubmittedBy", userId))
    }
    /**
     * Books one expense with a single item of 2 × 50 = 100 and returns its id; `action` becomes
     * ActionType. With `date` null, org.json's `put` drops the ExpenseDate key rather than storing
     * a null.
     */
    fun expense(action: Int, date: String? = null) = post("Expenses/AddUpdateExpense", JSONObject().put("ExpenseId", "0").put("AccountId", account)
        .put("ProjectId", "$project").put("UserId", userId).put("ExpenseDate", date).put("ExpenseHead", "Cement").put("VendorName", "Ravi Traders").put("Amount", "100")
        .put("PaidBy", "1").put("ActionType", action).put("InvoiceFile", "bill.jpg").put("InvoiceFileBase64", "AAAA").put("ItemList", org.json.JSONArray()
        .put(JSONObject().put("ItemName", "Bags").put("Quantity", 2).put("Rate", 50).put("SubAmount", 100).put("TaxPercent", 0).put("TaxAmount", 0).put("Amount", 100))))
        .getJSONObject("Data").getInt("ExpenseId")
    /**
     * Filters out expenses belonging to other accounts, so `single()` in the tests fails on both
     * none and extras.
     */
    fun expenses() = backend.expenseState.expenses.values.filter { it.str("AccountId") == account }
    /**
     * The "expense" extra is the id as text and "draft" is the flag string the callers pass ("0"
     * or "1"). It returns only after the pick lists have loaded and the category field shows
     * "Cement".
     */
    fun open(id: Int, draft: String) = Robolectric.buildActivity(CreateUpdateExpenseActivity::class.java,
        Intent(app, CreateUpdateExpenseActivity::class.java).putExtra("expense", "$id").putExtra("draft", draft)).setup().get()
        .also { it.loaded(); waitUntil("expense") { it.text(R.id.etChooseCategory) == "Cement" } }

    /**
     * Every pick dialog holds its rows in `R.id.recyclerView`.
     */
    fun Dialog.list(): RecyclerView = findViewById(R.id.recyclerView)
    /**
     * Measuring and laying the list out in a 1000×3000 box makes it bind its rows. Returns 0 when
     * no adapter is set yet, so `waitUntil` keeps polling.
     */
    fun RecyclerView.rows(): Int { measure(0, 0); layout(0, 0, 1000, 3000); return adapter?.itemCount ?: 0 }
    /**
     * Lays out first so the holder exists; `!!` fails if row `i` is not bound inside the laid-out
     * area.
     */
    fun RecyclerView.click(i: Int) { rows(); findViewHolderForAdapterPosition(i)!!.itemView.performClick() }
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Confirms the most recent dialog, which must be an AlertDialog, or the cast throws.
     */
    fun yes() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * The defaults of 1 match the single category and vendor that `seed` creates; a test that adds
     * one must pass 2.
     */
    fun CreateUpdateExpenseActivity.loaded(categories: Int = 1, vendors: Int = 1) = waitUntil("pick lists") {
        projectDialog.list().rows() > 0 && categoryDialog.list().rows() == categories && vendorDialog.list().rows() == vendors }
    /** The expense form from the dialog card, its project, category and vendor picked. */
    fun booking() = fromDialog(R.id.mcvExpense, CreateUpdateExpenseActivity::class.java) { seed() }
        .apply { loaded(); listOf(projectDialog, categoryDialog, vendorDialog).forEach { it.list().click(0) } }

    /**
     * No `seed` runs here, so the project list is empty when save is pressed.
     */
    @Test
    fun anExpenseNeedsAProject() {
        val form = fromDialog(R.id.mcvExpense, CreateUpdateExpenseActivity::class.java)
        form.findViewById<View>(R.id.btnCreateExpense).performClick()
        assertEquals("Please choose project", toast())
    }

    /**
     * The sales-entry form uses different wording from the expense form ("select" rather than
     * "choose").
     */
    @Test
    fun aSalesEntryNeedsAProject() {
        val form = fromDialog(R.id.mcvEntry, CreateUpdateCreditEntriesActivity::class.java)
        form.findViewById<View>(R.id.btnCreateEntry).performClick()
        assertEquals("Please select project", toast())
    }

    // An itemised expense with a gallery bill, paid on credit, booked from the dialog card; then its part payment opens.
    @Test
    fun booksAnItemisedExpenseWithABillOnCredit() {
        // Worked numbers: quantity 2 × price 50 = 100, 18% tax = 18.0, so the item and the expense
        // both total 118.0.
        val form = booking()
        form.click(R.id.tvAddItem)
        ShadowDialog.getLatestDialog().apply {
            mapOf(R.id.acItem to "Bags", R.id.etQuantity to "2", R.id.etPrice to "50", R.id.etTaxPercentage to "18").forEach { (id, v) -> findViewById<EditText>(id).setText(v) }
            findViewById<View>(R.id.btnSave).performClick() }
        // Waits, by reflection on the private `expenseId` field, until saving the item has
        // auto-saved a draft and the form holds a real id instead of "0".
        waitUntil("auto-saved draft") { form.javaClass.getDeclaredField("expenseId").apply { isAccessible = true }.get(form) != "0" }
        // Order matters: credit is chosen, then the extra section is expanded so the upload-bill
        // button can be tapped.
        listOf(R.id.layoutCredit, R.id.tvMore, R.id.btnUploadBill).forEach { form.click(it) }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.clGallery).performClick()
        // Writes an 8×8 PNG into the app's files dir for the gallery result to point at.
        app.openFileOutput("bill.png", 0).use { android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        // Answers the intent the gallery option started, with a FileProvider URI under the
        // `com.solvotor.extam.files` authority; `nextStartedActivityForResult` consumes that
        // started intent.
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(app, "com.solvotor.extam.files", app.getFileStreamPath("bill.png"))))
        form.click(R.id.btnCreateExpense)
        waitUntil("booked") { toast() == "Expense updated successfully" }
        // Confirming the dialog shown after booking is what leads to the vendor-payment screen
        // taken at `next` below.
        yes()
        val e = expenses().single()
        // PaidBy is expected to be "3" after tapping the credit layout, and Amount the 118.0
        // traced above.
        assertEquals(listOf("1", "$project", "Cement", "Ravi Traders", "3", "118.0"),
            listOf("ActionType", "ProjectId", "ExpenseHead", "VendorName", "PaidBy", "Amount").map { e.str(it) })
        assertEquals(listOf("Bags", "2.0", "100.0", "18.0"), listOf("ItemName", "Quantity", "SubAmount", "TaxAmount").map { e.getAsJsonArray("ItemList").single().asJsonObject.str(it) })
        assertTrue(e.str("InvoiceFile")!!.endsWith("bill.png"))
        val pay = next(form, com.solvotor.extam.ui.CreateUpdateVendorPaymentActivity::class.java)
        waitUntil("payment prefilled") { pay.text(R.id.etProject) == "Site A" && pay.text(R.id.etVendor) == "Ravi Traders" && pay.bankDialog.list().adapter != null }
        assertEquals("118.0", pay.text(R.id.etAmount))
    }

    // Cancelling with a category chosen offers a draft; yes saves it.
    @Test
    fun cancellingAChosenCategorySavesADraft() {
        val form = booking()
        // A typed amount of 75 must survive into the draft.
        form.apply { type(R.id.etAmount, "75"); click(R.id.btnCancel) }
        yes()
        waitUntil("draft saved") { form.isFinishing }
        // ActionType "0" is what `deletesAReopenedDraftFromItsMenu` also books as a draft.
        assertEquals(listOf("0", "Cement", "Ravi Traders", "75"), expenses().single().let { e -> listOf("ActionType", "ExpenseHead", "VendorName", "Amount").map { e.str(it) } })
    }

    // An expense sent back for review reopens with its reason and goes back revised, keeping its bill and items.
    @Test
    fun revisesAnExpenseSentBackForReview() {
        // The expense is created with ActionType 1 and then acted on with ActionType 3 plus a
        // remark, which is what makes the reopened form show a reason.
        mainWith("Co"); seed()
        val id = expense(1)
        post("Expenses/ActionOnExpense", JSONObject().put("ExpenseId", "$id").put("ActionType", "3").put("Remarks", "Wrong invoice"))
        val bill = expenses().single().str("InvoiceFile")
        // Opened with "0", not as a draft.
        val form = open(id, "0")
        assertEquals("Reason : Wrong invoice", form.text(R.id.tvRemarks))
        form.apply { type(R.id.etInvoiceNumber, "INV-7"); click(R.id.btnCreateExpense) }
        waitUntil("revised") { form.isFinishing }
        val e = expenses().single()
        // After revision, ActionType is expected to be "4", the bill name unchanged and the remark
        // cleared to "".
        assertEquals(listOf("4", "INV-7", bill, ""), listOf("ActionType", "InvoiceNo", "InvoiceFile", "Remarks").map { e.str(it) })
        assertEquals("Bags", e.getAsJsonArray("ItemList").single().asJsonObject.str("ItemName"))
    }

    // A reopened draft is deleted from the form's menu after confirming.
    @Test
    fun deletesAReopenedDraftFromItsMenu() {
        mainWith("Co"); seed()
        // `expense(0)` books a draft, which is then opened with the draft flag "1".
        val form = open(expense(0), "1")
        shadowOf(form).clickMenuItem(R.id.action_delete)
        yes()
        waitUntil("deleted") { form.isFinishing }
        assertTrue(expenses().isEmpty())
    }

    // The owner's "+" in the category list and the vendor list's create; each list reloads with the new one on return.
    @Test
    fun createsACategoryAndAVendorWhileBooking() {
        mainWith("Co"); seed()
        // The controller is kept so the form can later be paused and resumed on return from the
        // create screens.
        val c = Robolectric.buildActivity(CreateUpdateExpenseActivity::class.java, Intent(app, CreateUpdateExpenseActivity::class.java)).setup()
        val form = c.get().apply { loaded(); projectDialog.list().click(0); click(R.id.etChooseCategory) }
        // The "+" must be visible for the owner before it is tapped.
        form.categoryDialog.findViewById<View>(R.id.ivCreate).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        next(form, com.solvotor.extam.ui.CreateUpdateCategoryActivity::class.java).apply {
            type(R.id.etCategory, "Paint")
            // Picking the first colour and icon rows lets the category be saved.
            listOf(R.id.recyclerViewColor, R.id.recyclerViewIcons).forEach { findViewById<RecyclerView>(it).click(0) }
            click(R.id.btnCreateCategory); waitUntil("category saved") { isFinishing } }
        // Pausing and resuming is what reloads the pick lists; the test then waits for the two
        // categories.
        c.pause().resume(); form.loaded(categories = 2)
        // The category dialog is still open on return, and row 1 is expected to be the new
        // "Paint".
        form.categoryDialog.apply { assertTrue(isShowing); list().click(1) }
        form.apply { click(R.id.etVendorName); vendorDialog.findViewById<View>(R.id.ivCreate).performClick() }
        next(form, com.solvotor.extam.ui.CreateUpdateVendorActivity::class.java).apply {
            type(R.id.etVendorName, "Zeta Hardware"); type(R.id.etContactNumber, "9876543210")
            click(R.id.btnCreateVendor); waitUntil("vendor saved") { isFinishing } }
        c.pause().resume(); form.loaded(categories = 2, vendors = 2)
        form.vendorDialog.apply { assertTrue(isShowing); list().click(1) }
        assertEquals(listOf("Paint", "Zeta Hardware"), listOf(R.id.etChooseCategory, R.id.etVendorName).map { form.text(it) })
    }

    // The date window of others than the owner: a member's reopened draft keeps its project's 30 days back, no more.
    @Test
    fun aMemberBooksOnlyWithinTheProjectsDays() {
        // An `ownerId` of -1 makes the signed-in user no owner, so the project's 30-day limit
        // applies.
        mainWith("Co"); seed(); MainActivity.ownerId = -1 // as for a member of someone else's company
        val day = LocalDate.now()
        // The expense is dated 40 days back, 10 days outside the 30-day window.
        val form = open(expense(0, "${day.minusDays(40)}T10:00:00"), "1")
        form.click(R.id.btnCreateExpense)
        // Saving is refused with a dialog while the form stays open; the dialog is dismissed to
        // continue.
        ShadowDialog.getLatestDialog().apply { assertTrue(isShowing && !form.isFinishing) }.dismiss() // "Expense Date Issue"
        form.click(R.id.etExpenseDate)
        val picker = ShadowDialog.getLatestDialog() as android.app.DatePickerDialog
        // `minDate` is in epoch milliseconds; converted in the system zone, it must fall on today
        // minus 30 days.
        assertEquals(day.minusDays(30), java.time.Instant.ofEpochMilli(picker.datePicker.minDate).atZone(java.time.ZoneId.systemDefault()).toLocalDate())
        // DatePicker months are zero-based, hence `monthValue - 1`; 3 days back lies inside the
        // window.
        day.minusDays(3).let { picker.updateDate(it.year, it.monthValue - 1, it.dayOfMonth) }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("date picked") { !picker.isShowing }
        form.click(R.id.btnCreateExpense)
        waitUntil("booked") { form.isFinishing }
        // `take(10)` keeps the yyyy-MM-dd part of the stored date-time.
        assertEquals(listOf("1", "${day.minusDays(3)}"), expenses().single().let { listOf(it.str("ActionType"), it.str("ExpenseDate")!!.take(10)) })
    }
}
