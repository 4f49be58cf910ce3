/*
 * Exercises transfers, payment requests, banks and categories against the in-memory backend
 * through the real activities and fragments. `company` builds the shared starting point: it posts
 * an account, logs in to start `MainActivity` with the login result, then adds a project and a
 * member "Asha" whose backend user id it looks up by a fresh mobile number. Forms are started
 * directly with `start`, and lists are shown inside the main screen with `show`. `pick` and `row`
 * wait for a list's adapter to hold the wanted row and lay the list out before clicking, so the
 * row's view exists. Results are read back from the backend's maps, which are keyed by id.
 */
package com.solvotor.extam

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.fragment.BanksFragment
import com.solvotor.extam.fragment.CategoriesFragment
import com.solvotor.extam.stub.str
import com.solvotor.extam.ui.CreateUpdateBankActivity
import com.solvotor.extam.ui.CreateUpdateCategoryActivity
import com.solvotor.extam.ui.CreateUpdatePaymentRequestActivity
import com.solvotor.extam.ui.CreateUpdateTransferPaymentActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.CommonData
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TransfersTest : AppTest() {

    /** The signed-in owner's company, a project of theirs and one other member of it. */
    private class Company(val main: MainActivity, val userId: String, val accountId: String, val projectId: String, val memberId: Int)

    /** An owner with a company and a project with member Asha, on the main screen as after sign-in. */
    private fun company(): Company {
        val user = signedIn()
        val userId = user.getString("UserId")
        /**
         * The new account's id scopes every bank, category and project posted below.
         */
        val accountId = post("accounts/CreateAccountFromApp", JSONObject().put("UserId", userId).put("AccountName", "Acme"))
            .getJSONObject("Data").getString("AccountId")
        /**
         * The login response is turned into a `LoginUser` with Gson and handed to `MainActivity`,
         * so the screen starts as it does after sign-in.
         */
        val login = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91")
            .put("MobileNo", user.getString("MobileNo")).put("AuthenticationToken", "t").put("AuthenticationUsing", "Firebase"))
        val main = start(MainActivity::class.java) { putExtra("loginUser", Gson().fromJson(login.toString(), LoginUser::class.java)) }
        /**
         * `AllowTransactionDays` is "0" here, unlike the expense tests.
         */
        val projectId = post("projects/AddUpdateProject", JSONObject().put("UserId", userId).put("AccountId", accountId)
            .put("Name", "Site A").put("StartDate", "2024-01-01").put("AllowTransactionDays", "0")).getJSONObject("Data").getString("ProjectId")
        /**
         * A fresh number keeps the lookup below down to the one user this call creates, so `first`
         * finds Asha.
         */
        val number = newNumber()
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", projectId).put("UserId", userId).put("Members", JSONArray().put(
            JSONObject().put("CountryCode", "+91").put("MobileNo", number).put("Name", "Asha").put("RoleId", 2).put("FromUserId", userId))))
        /**
         * The backend assigns the member a user id; it is found by mobile number because the
         * members call's response is not used.
         */
        val memberId = backend.users.values.first { it.str("MobileNo") == number }.get("UserId").asInt
        return Company(main, userId, accountId, projectId, memberId)
    }

    /**
     * `setup()` runs the activity through create, start and resume before it is returned.
     */
    private fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    /**
     * Runs the main looper's pending tasks, which is what executes a committed fragment
     * transaction.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun Activity.type(id: Int, text: String) = findViewById<TextView>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** The row of a list, laid out as on screen. */
    private fun RecyclerView.row(i: Int): View {
        // Waits until the adapter has more than `i` items, then lays the list out in a 1000×5000
        // box so row `i` gets a view holder.
        waitUntil("row $i") { (adapter?.itemCount ?: 0) > i }
        measure(0, 0); layout(0, 0, 1000, 5000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Opens a form's pick dialog and taps a row of it. */
    private fun Activity.pick(field: Int, row: Int = 0) {
        click(field)
        // The latest dialog is the pick dialog opened by the click just before, so its list is the
        // one tapped.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView).row(row).performClick()
    }

    private fun Company.show(fragment: Fragment): View {
        // Replaces the main screen's content and adds to the back stack. The commit is
        // asynchronous, so `idle` must run before `requireView`, which throws if the fragment has
        // no view.
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).addToBackStack(null).commit()
        idle()
        return fragment.requireView()
    }

    /**
     * Returns the backend's Data object, which holds the new BankId; the opening balance is 100.
     */
    private fun Company.bank(accountNo: String) = post("Banks/AddUpdateBank", JSONObject().put("BankId", "0")
        .put("AccountId", accountId).put("BankName", "State Bank").put("AccountHolderName", "Acme").put("AccountNo", accountNo)
        .put("IFSCCode", "SBIN0001").put("OpeningBalance", "100").put("HandleByUserId", userId).put("IsActive", "true"))
        .getJSONObject("Data")

    /**
     * Returns the new CategoryId, which the tests use as the key in `backend.categories`.
     */
    private fun Company.category(name: String) = post("Categories/AddUpdateCategory", JSONObject().put("CategoryId", 0)
        .put("CategoryName", name).put("AccountId", accountId).put("Icon", "icon_rent").put("ColorCode", "#E53935")
        .put("IsDeleted", false).put("SubmittedBy", userId)).getJSONObject("Data").getInt("CategoryId")

    @Test
    fun transferringToAMemberSavesTheTransferAndAsksThemToConfirm() {
        val co = company()
        val form = start(CreateUpdateTransferPaymentActivity::class.java)
        form.pick(R.id.etProject)
        // Picking a project is what shows the payment-mode section.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.layoutPaymentMode).visibility)
        // Row 0 of the member list is expected to be Asha, the project's only other member.
        form.pick(R.id.etMember)
        assertEquals("Asha", form.findViewById<TextView>(R.id.etMember).text.toString())
        form.type(R.id.etTransferHead, "Site advance"); form.type(R.id.etAmount, "500")
        form.click(R.id.btnCreateTransferPayment)
        waitUntil("the transfer") { form.isFinishing }
        val transfer = backend.transfers.values.last()
        assertEquals(co.memberId, transfer.get("ToUserId").asInt)
        assertEquals("Site advance", transfer.str("TransferHead"))
        assertEquals(500, transfer.get("Amount").asInt)
        // With no cheque chosen, the stored BankId is 0.
        assertEquals(0, transfer.get("BankId").asInt)
        // Only the notification text's ending is checked.
        assertTrue(backend.notifications.values.last().str("NotificationText")!!.endsWith(" Did you receive the amount?"))
    }

    @Test
    fun aChequeTransferNeedsABankAndSendsIt() {
        val co = company()
        // A 12-digit account number, masked below as 8 X's plus its last four digits.
        val bankId = co.bank("123456789012").getInt("BankId")
        val form = start(CreateUpdateTransferPaymentActivity::class.java)
        form.pick(R.id.etProject); form.pick(R.id.etMember)
        form.type(R.id.etTransferHead, "Cement"); form.type(R.id.etAmount, "90")
        form.click(R.id.mcvCheque)
        // Choosing cheque reveals the bank chooser, which then becomes required.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.tilChooseBank).visibility)
        form.click(R.id.btnCreateTransferPayment)
        assertEquals("Please select bank", toast())
        form.pick(R.id.etBank)
        // The label is the holder name "Acme" plus the masked number: 12 digits give "XXXXXXXX"
        // and "9012".
        assertEquals("Acme (XXXXXXXX9012)", form.findViewById<TextView>(R.id.etBank).text.toString())
        form.click(R.id.btnCreateTransferPayment)
        waitUntil("the transfer") { form.isFinishing }
        assertEquals(bankId, backend.transfers.values.last().get("BankId").asInt)
        // TransferMode is expected to be 2 after the cheque card was chosen.
        assertEquals(2, backend.transfers.values.last().get("TransferMode").asInt)
    }

    @Test
    fun aTransferNeedsAProjectAndTheServersConsent() {
        company()
        val form = start(CreateUpdateTransferPaymentActivity::class.java)
        // The project check comes first; the toast appears at once, with no wait.
        form.click(R.id.btnCreateTransferPayment)
        assertEquals("Please select project", toast())
        form.pick(R.id.etProject); form.pick(R.id.etMember)
        // An amount of 0 gets past the form's checks; the server's refusal comes back as a toast
        // and the form stays open.
        form.type(R.id.etTransferHead, "Advance"); form.type(R.id.etAmount, "0")
        form.click(R.id.btnCreateTransferPayment)
        waitUntil("the refusal") { toast() == "Amount must be greater than zero" }
        assertFalse(form.isFinishing)
    }

    @Test
    fun requestingAPaymentFromAMemberSavesTheRequest() {
        val co = company()
        val form = start(CreateUpdatePaymentRequestActivity::class.java)
        // With nothing filled in, the payment head is the first field reported.
        form.click(R.id.btnCreateRequestPayment)
        assertEquals("Please enter payment head", toast())
        form.type(R.id.etRequestHead, "Tiles")
        form.pick(R.id.etProject); form.pick(R.id.etMember)
        form.type(R.id.etAmount, "1200"); form.type(R.id.etDescription, "For the lobby")
        form.click(R.id.btnCreateRequestPayment)
        waitUntil("the request") { form.isFinishing }
        val request = backend.paymentRequests.values.last()
        assertEquals(co.userId, request.str("FromUserId"))
        assertEquals(co.memberId, request.get("ToUserId").asInt)
        assertEquals("Tiles", request.str("RequestHead"))
        // A new request is expected to be stored with ActionType 0.
        assertEquals(0, request.get("ActionType").asInt)
    }

    @Test
    fun theBanksListShowsTheCompanysBanksAndOpensOneToEdit() {
        val co = company()
        // 11 digits, shown masked as seven X's plus the last four, "6554".
        co.bank("99887766554")
        val view = co.show(BanksFragment())
        val list = view.findViewById<RecyclerView>(R.id.recyclerViewBanks)
        waitUntil("the banks") { list.visibility == View.VISIBLE }
        val row = list.row(0)
        assertEquals("State Bank", row.findViewById<TextView>(R.id.tvBankName).text.toString())
        assertEquals("XXXXXXX6554", row.findViewById<TextView>(R.id.tvAccountNumber).text.toString())
        row.performClick()
        // Tapping a row opens the bank form in update mode, with the full, unmasked number.
        val edit = next(co.main, CreateUpdateBankActivity::class.java)
        assertEquals("Update Bank", edit.findViewById<TextView>(R.id.btnCreateBank).text.toString())
        assertEquals("99887766554", edit.findViewById<TextView>(R.id.etAccountNumber).text.toString())
    }

    @Test
    fun aBankIsCreatedAfterItsChecksAndRefusedTwice() {
        val co = company()
        // Both calls first try the 7-character number "1234567", which must set the field error,
        // and then save with the 8-character "12345678".
        fun create(): CreateUpdateBankActivity = start(CreateUpdateBankActivity::class.java).apply {
            type(R.id.etAccountHolder, "Acme"); type(R.id.etBankName, "City Bank"); type(R.id.etAccountNumber, "1234567")
            type(R.id.etIFSC, "CITI0001"); type(R.id.etOpeningBalance, "2500"); findViewById<android.widget.CheckBox>(R.id.cbIsActive).isChecked = true
            click(R.id.btnCreateBank)
            assertEquals("Account Number must be more then 8 characters", findViewById<EditText>(R.id.etAccountNumber).error.toString())
            type(R.id.etAccountNumber, "12345678"); click(R.id.btnCreateBank)
        }
        val first = create()
        waitUntil("the bank") { first.isFinishing }
        val bank = backend.banks.values.last()
        assertEquals(co.accountId, bank.str("AccountId"))
        assertEquals("City Bank", bank.str("BankName"))
        assertTrue(bank.get("IsActive").asBoolean)
        // The second create repeats the same account number, so the server refuses it and the form
        // stays open.
        val again = create()
        waitUntil("the refusal") { toast() == "A bank with this account number already exists" }
        assertFalse(again.isFinishing)
    }

    @Test
    fun aBankIsUpdatedAndDeleted() {
        val co = company()
        // The bank is then edited through the banks list, whose only row is this bank.
        val id = co.bank("55554444333").getInt("BankId")
        co.show(BanksFragment()).findViewById<RecyclerView>(R.id.recyclerViewBanks).row(0).performClick()
        val edit = next(co.main, CreateUpdateBankActivity::class.java)
        edit.type(R.id.etBankName, "State Bank Main"); edit.click(R.id.btnCreateBank)
        waitUntil("the update") { edit.isFinishing }
        assertEquals("State Bank Main", backend.banks[id]!!.str("BankName"))
        // Reopened with the stored bank passed as a `BankDataList` extra, parsed from the
        // backend's JSON.
        val again = start(CreateUpdateBankActivity::class.java) { putExtra("bank", Gson().fromJson(backend.banks[id].toString(),
            com.solvotor.extam.data.BankDataList::class.java)) }
        // The menu item is handed to `onOptionsItemSelected` directly, which shows the confirm
        // dialog accepted on the next line.
        again.onOptionsItemSelected(RoboMenuItem(R.id.action_delete))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the deletion") { again.isFinishing }
        // The record stays in the map with IsDeleted set to true rather than being removed.
        assertTrue(backend.banks[id]!!.get("IsDeleted").asBoolean)
    }

    @Test
    fun categoriesAreDisabledSelectedAndMerged() {
        val co = company()
        // Created in this order; the list rows are used as Rent at 0, Fuel at 1 and Diesel at 2.
        val rent = co.category("Rent"); val fuel = co.category("Fuel"); val diesel = co.category("Diesel")
        val fragment = CategoriesFragment()
        val list = co.show(fragment).findViewById<RecyclerView>(R.id.recyclerViewCategories)
        // Tapping the used icon on Rent's row sets its IsDeleted flag.
        list.row(0).findViewById<View>(R.id.ivUsed).performClick()
        waitUntil("the update") { toast() == "Category updated successfully" }
        assertTrue(backend.categories[rent]!!.get("IsDeleted").asBoolean)
        // A long click starts selection mode and sets the static `isItemSelected` flag.
        list.row(1).performLongClick()
        assertTrue(CategoriesFragment.isItemSelected)
        list.row(2).performClick()
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_merge))
        val dialog = ShadowDialog.getLatestDialog()
        // Row 0 of the merge dialog is chosen as the category to keep, and Fuel is the one
        // expected to survive.
        dialog.findViewById<RecyclerView>(R.id.recyclerViewMerge).row(0).performClick()
        dialog.findViewById<View>(R.id.btnMerge).performClick()
        waitUntil("the merge") { toast() == "Categories merged successfully" }
        assertTrue(backend.categories.containsKey(fuel))
        assertFalse(backend.categories.containsKey(diesel))
        // The list reloads after the merge to two rows, and selection mode has ended.
        waitUntil("the reload") { list.adapter?.itemCount == 2 }
        assertFalse(CategoriesFragment.isItemSelected)
    }

    @Test
    fun onlyTheOwnerEditsCategoriesAndAMergeNeedsTwo() {
        val co = company()
        co.category("Rent")
        val fragment = CategoriesFragment()
        val list = co.show(fragment).findViewById<RecyclerView>(R.id.recyclerViewCategories)
        list.row(0).performLongClick()
        // A merge with only one category selected is refused with a toast.
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_merge))
        assertEquals("Please select at least two categories to merge", toast())
        // Tapping the only selected row clears it, which ends selection mode.
        list.row(0).performClick()
        assertFalse(CategoriesFragment.isItemSelected)
        // An `ownerId` of -1 makes the user no owner, so tapping a row no longer opens the editor.
        MainActivity.ownerId = -1 // as for a member of someone else's company
        list.row(0).performClick()
        assertEquals("Only admin can edit category", toast())
    }

    @Test
    fun aCategoryIsCreatedWithItsColourAndIconThenRecoloured() {
        val co = company()
        val fragment = CategoriesFragment()
        co.show(fragment)
        fragment.onOptionsItemSelected(RoboMenuItem(R.id.action_create))
        val form = next(co.main, CreateUpdateCategoryActivity::class.java)
        form.click(R.id.btnCreateCategory)
        assertEquals("Please enter category name", toast())
        form.type(R.id.etCategory, "Hosting")
        // Colour row 3 must be stored as `CommonData.colorList[3]`, and icon row 4 as
        // "icon_domains_and_hosting".
        form.findViewById<RecyclerView>(R.id.recyclerViewColor).row(3).performClick()
        form.findViewById<RecyclerView>(R.id.recyclerViewIcons).row(4).performClick()
        form.click(R.id.btnCreateCategory)
        waitUntil("the category") { form.isFinishing }
        val category = backend.categories.values.last()
        assertEquals("Hosting", category.str("CategoryName"))
        assertEquals(CommonData.colorList[3], category.str("ColorCode"))
        assertEquals("icon_domains_and_hosting", category.str("Icon"))
        // A new fragment is shown so the list reloads; Hosting is its only row.
        co.show(CategoriesFragment()).findViewById<RecyclerView>(R.id.recyclerViewCategories).row(0).performClick()
        val edit = next(co.main, CreateUpdateCategoryActivity::class.java)
        // In edit mode the name can no longer be changed, only the colour and icon.
        assertFalse(edit.findViewById<View>(R.id.etCategory).isEnabled)
        edit.findViewById<RecyclerView>(R.id.recyclerViewColor).row(5).performClick()
        edit.click(R.id.btnCreateCategory)
        waitUntil("the update") { edit.isFinishing }
        // Reads the object taken from `backend.categories` before the edit, after the update has
        // finished.
        assertEquals(CommonData.colorList[5], category.str("ColorCode"))
        assertFalse(category.get("IsDeleted").asBoolean)
    }
}
