/*
 * Robolectric tests for the vendor and customer forms, the vendor payment, receipt and sale forms,
 * the two ledgers and the pick sheets. company() signs in, creates an account, launches the app
 * through SplashActivity to reach MainActivity, and adds a bank and a project. Each test fills a
 * form with type() and click(), waits until the activity finishes, then inspects the saved records
 * in the backend maps, filtered to this account by mine(). FakeContacts is registered under the
 * contacts authority only inside answerContactPick, so the form's contact picker reads its single
 * row.
 */
package com.solvotor.extam

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.textfield.TextInputLayout
import com.solvotor.extam.fragment.CustomerLedgerFragment
import com.solvotor.extam.fragment.CustomerListBottomSheetFragment
import com.solvotor.extam.fragment.VendorLedgerFragment
import com.solvotor.extam.fragment.VendorsListDialogFragment
import com.solvotor.extam.stub.expenseState
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.ui.CreateUpdateCustomerActivity
import com.solvotor.extam.ui.CreateUpdatePaymentReceiveActivity
import com.solvotor.extam.ui.CreateUpdateVendorActivity
import com.solvotor.extam.ui.CreateUpdateVendorPaymentActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.SplashActivity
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

/** The phone's contacts as the picker returns them: one row, read through the picked Uri. */
class FakeContacts : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the Uri, projection, selection and sort order, and always returns the same single
     * row of number and display name.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
            .apply { addRow(arrayOf("+91 98765-43210", "Ravi Traders")) }
    /**
     * The other operations do nothing; the form only reads contacts.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class VendorsTest : AppTest() {
    /**
     * Assigned only in company(), so tests that show fragments or click the bottom navigation call
     * it first.
     */
    lateinit var main: MainActivity
    val userId get() = prefs.getString("USER_ID", null)!!
    val account get() = MainActivity.mainAccountId

    /** A signed-in owner of one company, on the main screen; a project (with its creator as member) and a bank. */
    fun company(): Int {
        val user = signedIn()
        // The account is created for the signed-in user before the app is launched.
        post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", "Co")
            .put("User", JSONObject().put("Name", "Owner")))
        // Launches from the package's own launcher intent; next() then follows the splash to
        // MainActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        main = next(splash, MainActivity::class.java)
        // An active bank handled by this user, which the payment and sale forms need before their
        // bank lists count as loaded.
        post("Banks/AddUpdateBank", JSONObject().put("AccountId", account).put("AccountHolderName", "Main")
            .put("AccountNo", "123456789").put("HandleByUserId", userId).put("IsActive", "true"))
        return post("projects/AddUpdateProject", JSONObject().put("AccountId", account).put("Name", "Site A").put("UserId", userId).put("StartDate", "2024-01-01T00:00:00")
            .put("AllowTransactionDays", "30")).getJSONObject("Data").getInt("ProjectId")
    }

    /**
     * Same request as in the screen tests, but the id is read as an Int.
     */
    fun vendor(name: String, extra: JSONObject = JSONObject()): Int = post("Vendors/AddUpdateVendor",
        extra.put("VendorId", "0").put("AccountId", account).put("VendorName", name).put("SubmittedBy", userId)).getJSONObject("Data").getInt("VendorId")

    fun customer(name: String): Int = post("Customers/AddUpdateCustomer", JSONObject().put("CustomerId", "0").put("AccountId", account)
        .put("CustomerName", name).put("SubmittedBy", userId)).getJSONObject("Data").getInt("CustomerId")

    /**
     * The with object is changed in place and defaults to payment mode "1"; ids and the action are
     * sent as strings, and the new VendorPaymentId is returned.
     */
    fun payVendor(project: Int, vendor: Int, amount: String, action: Int, with: JSONObject = JSONObject().put("PaymentMode", "1")) =
        post("VendorPayments/AddUpdateVendorPayment", with
        .put("VendorPaymentId", "0").put("AccountId", account).put("ProjectId", "$project").put("VendorId", "$vendor").put("Amount", amount)
        .put("ActionType", "$action").put("SubmittedBy", userId).put("VendorPaymentDate", "2024-3-5T10:00:00.000"))
        .getJSONObject("Data").getInt("VendorPaymentId")

    /**
     * setClass points the given intent at cls, so extras added by the caller reach the activity;
     * setup() runs it through to resumed.
     */
    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** Records of this company in the stand-in. */
    fun mine(records: Map<Int, com.google.gson.JsonObject>) = records.values.filter { it.get("AccountId").asString == account }
    /**
     * Measures and lays out at 1000 by 3000 so rows are bound before counts or holders are read.
     */
    fun RecyclerView.rows(): Int { measure(0, 0); layout(0, 0, 1000, 3000); return adapter?.itemCount ?: 0 }
    /**
     * Binds the rows first, then clicks the item view at position i; the !! throws if that row was
     * not laid out.
     */
    fun RecyclerView.click(i: Int) { rows(); findViewHolderForAdapterPosition(i)!!.itemView.performClick() }
    /**
     * The pick dialogs of the forms all keep their list under R.id.recyclerView.
     */
    fun android.app.Dialog.list(): RecyclerView = findViewById(R.id.recyclerView)
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Casts to the AppCompat AlertDialog, so the receipt's duplicate prompt, a framework
     * AlertDialog, is confirmed separately below.
     */
    fun yes() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Arguments are set before the commit so the fragment has them at creation; the wait makes
     * sure its view exists.
     */
    fun show(f: Fragment, args: Bundle): Fragment {
        f.arguments = args
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        waitUntil { f.isResumed }
        return f
    }
    fun bundle(vararg kv: Pair<String, String>) = Bundle().apply { kv.forEach { putString(it.first, it.second) } }
    /**
     * Registers the contacts provider, taps the end icon of the contact field and checks that a
     * pick intent was started, then returns a content Uri under that authority so the form's query
     * reaches FakeContacts.
     */
    fun answerContactPick(a: Activity) {
        Robolectric.setupContentProvider(FakeContacts::class.java, "com.android.contacts")
        a.findViewById<TextInputLayout>(R.id.tilContactNumber).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.contacts/data/1")))
    }

    // A new vendor from a picked contact, with deals-in tags, GST; then the owner locks it.
    @Test
    fun createsAVendorWithTagsAndTheOwnerLocksIt() {
        company()
        val form = start(CreateUpdateVendorActivity::class.java)
        answerContactPick(form)
        // The picked number is stored with its country code, space and dash dropped.
        assertEquals("9876543210", form.findViewById<EditText>(R.id.etContactNumber).text.toString())
        // Typing a trailing comma or space turns the text into a tag, and the tags are saved
        // joined by a comma and a space.
        form.type(R.id.etDealsIn, "Cement,")
        form.type(R.id.etDealsIn, "Steel ")
        form.type(R.id.etGST, "27AAAPL1234C1ZV")
        form.click(R.id.btnCreateVendor)
        waitUntil("saved") { form.isFinishing }
        // single() also proves that exactly one vendor was created.
        val v = mine(backend.vendors).single()
        assertEquals("Cement, Steel", v.get("Tags").asString)
        assertEquals("27AAAPL1234C1ZV", v.get("GSTNo").asString)

        // Passing the vendor's id as a string extra opens the form in edit mode.
        val edit = start(CreateUpdateVendorActivity::class.java, Intent().putExtra("vendorId", v.get("VendorId").asString))
        waitUntil("loaded") { edit.findViewById<EditText>(R.id.etGST).text.isNotEmpty() }
        // The lock box is visible because the signed-in user owns the company.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.cbLock).visibility)
        edit.click(R.id.cbLock)
        edit.click(R.id.btnCreateVendor)
        waitUntil("updated") { edit.isFinishing }
        // v was fetched before the update and is not fetched again, so this relies on the backend
        // updating its stored object in place.
        assertTrue(v.get("IsLocked").asBoolean)
    }

    @Test
    fun aVendorNeedsANameAndAValidNumber() {
        company()
        val form = start(CreateUpdateVendorActivity::class.java)
        form.click(R.id.btnCreateVendor)
        // An empty name is flagged on the field itself, without a request.
        assertEquals("Please enter vendor name", form.findViewById<EditText>(R.id.etVendorName).error)
        form.type(R.id.etVendorName, "Short")
        // A three-digit number is refused with a toast and the form stays open.
        form.type(R.id.etContactNumber, "123")
        form.click(R.id.btnCreateVendor)
        assertEquals("Please check your Phone number.", toast())
        assertFalse(form.isFinishing)
    }

    // The vendor's ledger (opening balance less payments), then its PDF shared; a later from-date brings the balance forward.
    @Test
    fun showsTheVendorLedgerAndSharesItsPdf() {
        val project = company()
        // Worked ledger: opening 1000 less the counted payment of 400 gives a net of 600.
        val v = vendor("Ledger Co", JSONObject().put("OpeningBalance", "1000"))
        payVendor(project, v, "400", 1)
        payVendor(project, v, "50", 0) // a draft does not count
        val f = show(VendorLedgerFragment(), bundle("accountId" to account, "projectId" to "0", "vendorId" to "$v", "vendorName" to "Ledger Co"))
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger)
        // Two rows, the opening balance and the counted payment, since the draft of 50 is left
        // out.
        waitUntil("ledger") { list.rows() == 2 }
        assertTrue(f.requireView().findViewById<TextView>(R.id.tvNetBottom).text.contains("600"))
        // Sharing asks for confirmation first; after yes, the PDF goes out through a chooser
        // intent.
        shadowOf(main).clickMenuItem(R.id.action_share_ledger)
        yes()
        waitUntil("share sheet") { shadowOf(main).nextStartedActivity?.action == Intent.ACTION_CHOOSER }
        // A from-date later than the payment folds the earlier rows into one carried-forward row,
        // leaving the net at 600.
        f.requireView().findViewById<EditText>(R.id.etStartDate).setText("2024-3-6")
        f.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        waitUntil("the window") { list.rows() == 1 }
        assertEquals("Balance brought forward", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue(f.requireView().findViewById<TextView>(R.id.tvNetBottom).text.contains("600"))
    }

    // The vendor sheet lists the company's named vendors and offers to create one.
    @Test
    fun theVendorSheetListsVendorsAndCreatesOne() {
        company(); vendor("Beta"); vendor("Alpha")
        // This sheet's argument keys use underscores, unlike the ledger's.
        val sheet = VendorsListDialogFragment().apply { arguments = bundle("account_id" to account, "project_id" to "0", "type" to "expense") }
        sheet.show(main.supportFragmentManager, "vendors")
        val list = { sheet.requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors) }
        // The sheet's view is null until it is shown, so it is checked before the list is read.
        waitUntil("vendors") { sheet.view != null && list().rows() == 2 }
        sheet.requireView().findViewById<View>(R.id.tvCreateVendor).performClick()
        assertEquals(CreateUpdateVendorActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    fun paymentForm(intent: Intent = Intent()): CreateUpdateVendorPaymentActivity {
        val form = start(CreateUpdateVendorPaymentActivity::class.java, intent)
        // Waits until the project, vendor and bank lists have loaded; only the bank list's adapter
        // count is checked.
        waitUntil("pick lists") { form.projectDialog.list().rows() > 0 && form.vendorDialog.list().rows() > 0 && (form.bankDialog.list().adapter?.itemCount ?: 0) > 0 }
        return form
    }

    // An online payment to a vendor from a bank.
    @Test
    fun recordsAnOnlineVendorPaymentFromABank() {
        val project = company(); vendor("Supplier")
        val form = paymentForm()
        // With no vendor chosen the form refuses with a toast.
        form.click(R.id.btnCreateVendorPayment)
        assertEquals("Please select vendor", toast())
        // Choosing a project enables the date field.
        form.projectDialog.list().click(0)
        assertTrue(form.findViewById<TextInputLayout>(R.id.tilDate).isEnabled)
        form.vendorDialog.list().click(0)
        // Online mode with no bank is refused; switching to cash then saves with payment mode 1.
        form.click(R.id.mcvOnline)
        form.click(R.id.btnCreateVendorPayment)
        assertEquals("Please select bank", toast())
        form.click(R.id.mcvCash)
        form.type(R.id.etAmount, "2500")
        form.click(R.id.btnCreateVendorPayment)
        waitUntil("saved") { form.isFinishing }
        val p = mine(backend.vendorPayments).single()
        assertEquals(1, p.get("PaymentMode").asInt)
        assertEquals(1, p.get("ActionType").asInt)
        assertEquals("$project", p.get("ProjectId").asString)
        // The payer is recorded as the signed-in user.
        assertEquals(userId, p.get("PaidByUserId").asString)
    }

    // Leaving with a project and vendor chosen saves a draft; the draft can be deleted.
    @Test
    fun savesAndDeletesAVendorPaymentDraft() {
        company(); vendor("Supplier")
        val form = paymentForm()
        form.projectDialog.list().click(0)
        form.vendorDialog.list().click(0)
        form.type(R.id.etAmount, "75")
        // Leaving with a project and vendor chosen asks whether to keep a draft; yes saves it with
        // action type 0.
        form.onBackPressed()
        yes()
        waitUntil("draft") { form.isFinishing }
        val draft = mine(backend.vendorPayments).single()
        assertEquals(0, draft.get("ActionType").asInt)

        // Reopening by id loads the draft; delete asks for confirmation, and yes removes the
        // record.
        val again = paymentForm(Intent().putExtra("vendorPaymentId", draft.get("VendorPaymentId").asString))
        waitUntil("draft loaded") { again.findViewById<EditText>(R.id.etAmount).text.toString() == "75" }
        shadowOf(again).clickMenuItem(R.id.action_delete)
        yes()
        waitUntil("deleted") { again.isFinishing }
        assertTrue(mine(backend.vendorPayments).isEmpty())
    }

    // A payment sent back for review reopens with its reason and goes back as revised.
    @Test
    fun revisesAVendorPaymentSentBackForReview() {
        val project = company(); val v = vendor("Supplier")
        // A bank payment in mode "3", sent back with ActionType "3" and a remark before the form
        // opens.
        val id = payVendor(project, v, "300", 1, JSONObject().put("PaymentMode", "3").put("BankId", mine(backend.banks).single().get("BankId").asString))
        post("VendorPayments/ActionOnVendorPayment", JSONObject().put("VendorPaymentId", "$id").put("ActionType", "3").put("Remarks", "Wrong amount"))
        val form = paymentForm(Intent().putExtra("vendorPaymentId", "$id"))
        // The remark appears with the prefix "Reason : ".
        waitUntil("loaded") { form.findViewById<TextView>(R.id.tvRemarks).text.toString() == "Reason : Wrong amount" }
        form.type(R.id.etAmount, "350")
        form.click(R.id.btnCreateVendorPayment)
        waitUntil("resubmitted") { form.isFinishing }
        // Resubmitting a sent-back payment sets action type 4 and saves the new amount while
        // keeping the bank.
        assertEquals(4, backend.vendorPayments[id]!!.get("ActionType").asInt)
        assertEquals("350", backend.vendorPayments[id]!!.get("Amount").asString)
        assertEquals(mine(backend.banks).single().get("BankId").asString, backend.vendorPayments[id]!!.get("BankId").asString)
    }

    @Test
    fun onlyADraftCanBeDeleted() {
        val project = company(); val v = vendor("Supplier")
        // Action type 1 is not a draft, so deletion is refused with a toast and the form stays
        // open.
        val id = payVendor(project, v, "300", 1)
        val form = paymentForm(Intent().putExtra("vendorPaymentId", "$id"))
        waitUntil("loaded") { form.findViewById<EditText>(R.id.etAmount).text.isNotEmpty() }
        shadowOf(form).clickMenuItem(R.id.action_delete)
        yes()
        waitUntil("refused") { toast() == "Only a draft can be deleted" }
        assertFalse(form.isFinishing)
    }

    // A customer from a picked contact.
    @Test
    fun createsACustomerFromAContact() {
        company()
        val form = start(CreateUpdateCustomerActivity::class.java)
        answerContactPick(form)
        // The customer's name is filled from the contact's display name.
        assertEquals("Ravi Traders", form.findViewById<EditText>(R.id.etCustomerName).text.toString())
        form.type(R.id.etCity, "Pune")
        form.click(R.id.btnCreateCustomer)
        waitUntil("saved") { form.isFinishing }
        val c = mine(backend.customers).single()
        // The stored number drops the country code, space and dash, as for vendors.
        assertEquals("9876543210", c.get("ContactNo").asString)
        assertEquals("Pune", c.get("City").asString)
    }

    fun receiptForm(): CreateUpdatePaymentReceiveActivity {
        val form = start(CreateUpdatePaymentReceiveActivity::class.java)
        // Waits for the project and customer lists; the member list loads only after a project is
        // chosen.
        waitUntil("pick lists") { form.projectDialog.list().rows() > 0 && form.customerDialog.list().rows() > 0 }
        return form
    }

    // The customer's ledger of sales (drafts left out) and receipts.
    @Test
    fun showsTheCustomerLedger() {
        val project = company()
        val c = customer("Buyer")
        // Two sales of 2000, one counted (action "1") and one draft (action "0"), so the ledger's
        // debit is 2000.
        for (action in listOf("1", "0")) post("CreditEntries/AddUpdateCreditEntry", JSONObject().put("UserId", userId).put("AccountId", account)
            .put("ProjectId", "$project").put("CustomerId", "$c").put("ActionType", action).put("Amount", "2000").put("AgainstTypeId", "1"))
        val form = receiptForm()
        form.projectDialog.list().click(0)
        waitUntil("members") { form.memberDialog.list().rows() > 0 }
        form.memberDialog.list().click(0)
        form.customerDialog.list().click(0)
        form.type(R.id.etAmount, "900")
        form.click(R.id.btnCreatePaymentReceive)
        waitUntil("saved") { form.isFinishing }
        val f = show(CustomerLedgerFragment(), bundle("customerId" to "$c", "customerName" to "Buyer"))
        val list = f.requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger)
        waitUntil("ledger") { list.rows() == 2 }
        val cur = MainActivity.currencySymbol
        // Worked footers: debit 2000, credit is the 900 receipt, net 2000 − 900 = 1100.
        assertEquals(listOf(2000, 900, 1100).map { cur + java.math.BigDecimal(it).setScale(MainActivity.decimalDigit) },
            listOf(R.id.tvDebitBottom, R.id.tvCreditBottom, R.id.tvNetBottom).map { f.requireView().findViewById<TextView>(it).text.toString() })
    }

    // The customer sheet fills the receipt's customer.
    @Test
    fun theCustomerSheetPicksACustomer() {
        company(); customer("Buyer")
        val form = receiptForm()
        // Shown on the form's own fragment manager, so picking a row fills the form's customer
        // name and customerId.
        val sheet = CustomerListBottomSheetFragment().apply { arguments = bundle("account_id" to account, "project_id" to "0") }
        sheet.show(form.supportFragmentManager, "customers")
        val list = { sheet.requireView().findViewById<RecyclerView>(R.id.recyclerViewCustomers) }
        waitUntil("customers") { sheet.view != null && list().rows() == 1 }
        list().click(0)
        assertEquals("Buyer", form.findViewById<EditText>(R.id.etCustomerName).text.toString())
        assertEquals(mine(backend.customers).single().get("CustomerId").asInt, form.customerId)
    }

    // A cash receipt, then the same receipt again asks before booking it twice.
    @Test
    fun recordsAPaymentReceiptAndAsksBeforeADuplicate() {
        company(); customer("Buyer")
        // Round 0 saves normally; in round 1 the same receipt draws a prompt that must be accepted
        // before it is saved.
        repeat(2) { round ->
            val form = receiptForm()
            form.click(R.id.btnCreatePaymentReceive)
            assertEquals("Please choose project", toast())
            form.projectDialog.list().click(0)
            waitUntil("members") { form.memberDialog.list().rows() > 0 }
            form.memberDialog.list().click(0)
            form.customerDialog.list().click(0)
            form.type(R.id.etAmount, "500")
            form.click(R.id.btnCreatePaymentReceive)
            if (round == 1) {
                // The duplicate prompt is a framework AlertDialog, so yes() cannot be used here.
                waitUntil("asked") { (ShadowDialog.getLatestDialog() as? android.app.AlertDialog)?.isShowing == true }
                (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            }
            waitUntil("saved") { form.isFinishing }
        }
        // Both receipts were booked, the second after the prompt.
        assertEquals(2, mine(backend.paymentReceives).size)
        // The receiver is the member picked, which is the signed-in user.
        assertEquals(userId, mine(backend.paymentReceives).first().get("ToUserId").asString)
    }

    /** A company with a project, a customer, and "Cement" sold before (a draft), which the item box suggests. */
    fun sale(): Pair<Int, Int> {
        val project = company(); val c = customer("Buyer")
        // A draft sale holding the item "Cement" makes the item box suggest it later.
        post("CreditEntries/AddUpdateCreditEntry", JSONObject().put("UserId", userId).put("AccountId", account).put("ProjectId", "$project")
            .put("CustomerId", "$c").put("ActionType", "0").put("Items", org.json.JSONArray().put(JSONObject().put("ItemName", "Cement"))))
        return project to c
    }
    /**
     * Loaded means the project, customer and bank lists are filled and no progress dialog is
     * showing.
     */
    fun CreateUpdateCreditEntriesActivity.loaded() = projectDialog.list().rows() > 0 && customerDialog.list().rows() > 0 &&
        (bankDialog.list().adapter?.itemCount ?: 0) > 0 && !ShadowDialog.getLatestDialog().isShowing
    /** Adds the suggested item (typing first, if given) at 10 x 350 + 18 % tax. */
    fun CreateUpdateCreditEntriesActivity.addItem(typed: String?) {
        click(R.id.btnAddItem)
        val d = ShadowDialog.getLatestDialog()
        typed?.let { d.findViewById<EditText>(R.id.acItem).setText(it) }
        val hints = d.findViewById<RecyclerView>(R.id.recyclerViewItems)
        // Waits for exactly one suggestion, Cement, to be visible before clicking it.
        waitUntil("suggestions") { hints.visibility == View.VISIBLE && hints.rows() == 1 }
        hints.click(0)
        // Worked amounts: 10 × 350 = 3500, tax 18 % of 3500 = 630, total 3500 + 630 = 4130.
        mapOf(R.id.etQuantity to "10", R.id.etPrice to "350", R.id.etTaxPercentage to "18").forEach { (id, v) -> d.findViewById<EditText>(id).setText(v) }
        d.findViewById<View>(R.id.btnSave).performClick()
    }

    // A cash-credit sale paid online into a bank, with an autocompleted item, two auto-notified schedules and a
    // bill; then the receipt screen opens with the entry.
    @Test
    fun recordsASaleAndOffersToReceiveItsPayment() {
        val (project, c) = sale()
        // The book-transaction tab opens a dialog whose entry card starts the sale form.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_book_transaction
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.mcvEntry).performClick()
        val form = next(main, CreateUpdateCreditEntriesActivity::class.java)
        waitUntil("pick lists") { form.loaded() }
        form.projectDialog.list().click(0)
        form.customerDialog.list().click(0)
        form.addItem("cem")
        // The two schedules, 2000 + 2130, add up to the 4130 total.
        mapOf("1-5-2030" to "2000", "1-6-2030" to "2130").forEach { (day, amount) ->
            form.click(R.id.btnAddSchedules)
            val plan = ShadowDialog.getLatestDialog()
            plan.findViewById<EditText>(R.id.etScheduleDate).setText(day)
            plan.findViewById<EditText>(R.id.etScheduleAmount).setText(amount)
            plan.findViewById<View>(R.id.btnSave).performClick()
            if (amount == "2000") form.click(R.id.cbNotify) // offered once there is a schedule
        }
        // Cash-credit paid online needs a bank, so saving first fails with a toast.
        form.click(R.id.mcvCashCredit)
        form.click(R.id.mcvOnline)
        form.click(R.id.btnCreateEntry)
        assertEquals("Please choose bank", toast())
        form.click(R.id.etBank)
        form.bankDialog.list().click(0)
        // Chooses the gallery, writes an 8 by 8 PNG into filesDir and returns it through the
        // FileProvider authority as the picked image.
        form.click(R.id.tvAddInvoice)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.clGallery).performClick()
        val bill = java.io.File(app.filesDir, "bill.png").apply { outputStream().use {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) } }
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(androidx.core.content.FileProvider.getUriForFile(app, "com.solvotor.extam.files", bill)))
        form.click(R.id.btnCreateEntry)
        // Saving shows a prompt offering to receive the payment.
        waitUntil("prompt") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.endsWith("Want to receive payment?"))
        // Picks the record with action type 2, not the draft that sale() created.
        val e = mine(backend.expenseState.creditEntries).single { it.get("ActionType").asInt == 2 }
        // Expects against type 3, payment mode 3, the one bank, and the signed-in user as the
        // bank's user.
        assertEquals(listOf(c, 3, 3, mine(backend.banks).single().get("BankId").asInt, userId.toInt()),
            listOf("CustomerId", "AgainstTypeId", "PaymentMode", "BankId", "BankUserId").map { e.get(it).asInt })
        assertEquals("4130.0", e.get("Amount").asString)
        val i = e.getAsJsonArray("Items").single().asJsonObject
        // Tax 630 and line amount 4130, as worked above.
        assertEquals("Cement 630.0 4130.0", "${i.get("ItemName").asString} ${i.get("TaxAmount").asDouble} ${i.get("Amount").asDouble}")
        // Schedule dates are saved in year-month-day form, and both schedules are auto-notified.
        assertEquals(listOf("2030-05-01 2000.0 true", "2030-06-01 2130.0 true"), e.getAsJsonArray("Schedules").map { it.asJsonObject }
            .map { "${it.get("ScheduleDate").asString.take(10)} ${it.get("Amount").asDouble} ${it.get("IsAutoNotify").asBoolean}" })
        assertTrue(e.get("IsAutoNotify").asBoolean)
        // The bill is stored under the credit/ prefix with the entry's file name.
        assertTrue(backend.uploads.containsKey("credit/" + e.get("DocumentFile").asString))
        yes()
        // Accepting the prompt opens the receipt form filled with the sale's customer, project and
        // the 4130 amount.
        val receipt = next(form, CreateUpdatePaymentReceiveActivity::class.java)
        waitUntil("receipt lists") { receipt.customerId == c && receipt.memberDialog.list().rows() > 0 && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(project, receipt.projectId)
        assertEquals("4130", receipt.findViewById<EditText>(R.id.etAmount).text.toString())
    }

    @Test
    fun aSaleRefusesAnItemItAlreadyHas() {
        sale()
        val form = start(CreateUpdateCreditEntriesActivity::class.java)
        waitUntil("pick lists") { form.loaded() }
        form.projectDialog.list().click(0)
        form.addItem("cem")
        // The second add types nothing, yet the cleared box suggests Cement again and the form
        // refuses it with a toast, leaving one item row.
        form.addItem(null) // the box, cleared, suggests "Cement" again
        assertEquals("Item already exist in this expense", toast())
        assertEquals(1, form.findViewById<RecyclerView>(R.id.recyclerViewItems).rows())
    }
}
