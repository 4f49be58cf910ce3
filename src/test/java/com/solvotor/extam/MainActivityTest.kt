/*
 * Exercises MainActivity's drawer, bottom navigation, home-screen lists, attendance toggle and
 * notification taps under Robolectric. Each test seeds the test backend through post and reaches
 * MainActivity through mainWith or the launcher's SplashActivity. It then taps views and waits for
 * the replies the screens render. Last, it checks screen classes, started intents, preferences and
 * the records left in backend. companyWithMember signs in twice, so the owner holds the session
 * while the member's items are addressed to the owner.
 */
package com.solvotor.extam

import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.messaging.RemoteMessage
import com.solvotor.extam.fragment.CompanyDetailFragment
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.ui.CreateUpdateTransferPaymentActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.SplashActivity
import com.solvotor.extam.stub.str
import com.solvotor.extam.utils.MyFirebaseMessagingService
import com.solvotor.extam.utils.ForegroundLocationService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    /**
     * The drawer's controls are looked up in the NavigationView's first header view.
     */
    fun MainActivity.drawer(id: Int): View =
        findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById(id)

    @Test
    fun switchingTheCompanyChangesTheCurrentAccount() {
        // The company created last is current at the start, as the first assertion shows.
        val main = mainWith("First Co", "Second Co")
        assertEquals("Second Co", MainActivity.mainAccountName)
        main.drawer(R.id.tv_company_name).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerViewCompany)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("First Co", first.findViewById<TextView>(R.id.tvName).text.toString())
        // Tapping a company row switches the statics at once: the account name, HomeFragment's
        // account data and the drawer label are read straight after, with no wait.
        first.performClick()
        assertEquals("First Co", MainActivity.mainAccountName)
        assertEquals("First Co", HomeFragment.accountDataList!!.accountName)
        assertEquals("First Co", (main.drawer(R.id.tv_company_name) as TextView).text.toString())
    }

    @Test
    fun loggingOutForgetsTheSessionAndGoesToTheStart() {
        val main = mainWith("Co")
        main.drawer(R.id.tv_log_out).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        next(main, SplashActivity::class.java)
        // The stored USER_ID is removed, so the null default comes back.
        assertNull(prefs.getString("USER_ID", null))
    }

    @Test
    fun theDialogsAndTheDrawerOpenTheScreensBroughtIn() {
        val main = mainWith("Co")
        val nav = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottom_nav_view)
        mapOf(R.id.mcvExpense to "CreateUpdateExpenseActivity", R.id.mcvEntry to "CreateUpdateCreditEntriesActivity",
            R.id.mcvVendorPayment to "CreateUpdateVendorPaymentActivity", R.id.mcvPaymentReceive to "CreateUpdatePaymentReceiveActivity",
            R.id.mcvTransferPayment to "CreateUpdateTransferPaymentActivity", R.id.mcvRequestPayment to "CreateUpdatePaymentRequestActivity")
            .forEach { (card, screen) ->
                nav.selectedItemId = R.id.navigation_book_transaction
                ShadowDialog.getLatestDialog().findViewById<View>(card).performClick()
                assertEquals("com.solvotor.extam.ui.$screen", shadowOf(main).nextStartedActivity.component!!.className)
            }
        mapOf(R.id.mcvEmployees to "EmployeesFragment", R.id.mcvBank to "BanksFragment", R.id.mcvCategory to "CategoriesFragment",
            R.id.mcvCreatePayroll to "PayrollFragment", R.id.mcvTaskList to "TaskListFragment",
            R.id.mcvVendor to "VendorFragment", R.id.mcvCustomer to "CustomerFragment",
            R.id.mcvProject to "AllProjectsFragment").forEach { (card, screen) ->
            nav.selectedItemId = R.id.navigation_key_data
            ShadowDialog.getLatestDialog().findViewById<View>(card).performClick()
            // Key-data cards replace the frameLayout fragment instead of starting an activity, so
            // the looper is idled before the class is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.javaClass.simpleName)
            // the list screens use their view when the answer comes: let it come before the next screen replaces them
            waitUntil("$screen loaded") { main.findViewById<View>(R.id.shimmerLayout)?.visibility != View.VISIBLE }
        }
        mapOf(R.id.iv_company_logo to "CompanyDetailFragment", R.id.iv_header to "ProfileDetailsFragment",
            R.id.tv_subscription_history to "OrdersFragment").forEach { (item, screen) ->
            main.drawer(item).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.javaClass.simpleName)
        }
        main.findViewById<View>(R.id.layoutUnderApproval).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("AllUnderApprovalFragment", main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.javaClass.simpleName)
        // Waiting for the shimmer to hide keeps the under-approval reply from landing after the
        // bottom tabs change the screen.
        waitUntil("the items under approval") { main.findViewById<View>(R.id.shimmerLayoutUA).visibility != View.VISIBLE }
        // The bottom tabs swap the nav host's children; the current one is its
        // primaryNavigationFragment.
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        mapOf(R.id.navigation_history to "HistoryFragment", R.id.navigation_reports to "ReportsFragment", R.id.navigation_home to "HomeFragment")
            .forEach { (item, screen) ->
                nav.selectedItemId = item
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(screen, host.childFragmentManager.primaryNavigationFragment!!.javaClass.simpleName)
            }
        // The plan link starts ChooseSubscriptionActivity instead of showing a fragment.
        main.drawer(R.id.tv_choose_plan).performClick()
        assertEquals("com.solvotor.extam.ui.ChooseSubscriptionActivity", shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Without measure and layout the list holds no view holders to return.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(0, 0); layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** A member's number, a signed-in owner with a company and a project the member is in; returns member, owner, company, project. */
    private fun companyWithMember(): List<String> {
        // The member signs in first, and its MOBILE_NO is read before the second sign-in replaces
        // the stored session with the owner's.
        val member = signedIn().getString("UserId")
        val memberNo = prefs.getString("MOBILE_NO", "")
        // The owner, signed in last, is the user the app starts as whenever start() runs.
        val owner = signedIn().getString("UserId")
        val account = post("accounts/CreateAccountFromApp", JSONObject().put("UserId", owner).put("AccountName", "Co"))
            .getJSONObject("Data").getString("AccountId")
        val project = post("projects/AddUpdateProject", JSONObject().put("UserId", owner).put("AccountId", account).put("Name", "Bridge")
            .put("StartDate", "2024-01-01").put("EndDate", "2024-12-31").put("Budget", "1000").put("IsFinished", "false"))
            .getJSONObject("Data").getString("ProjectId")
        // The member is added by mobile number only, with MemberId "0".
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", project).put("UserId", owner)
            .put("Members", org.json.JSONArray().put(JSONObject().put("MemberId", "0").put("MobileNo", memberNo).put("RoleId", 2))))
        return listOf(member, owner, account, project)
    }

    /**
     * Goes in through the launcher intent and SplashActivity and returns the MainActivity that
     * follows it.
     */
    private fun start(): MainActivity = next(Robolectric.buildActivity(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get(), MainActivity::class.java)

    // A transfer to the user, a receipt they took and a payment asked of them wait on the home screen
    @Test
    fun theHomeScreenAnswersTransfersReceiptsAndRequests() {
        val (member, owner, account, project) = companyWithMember()
        val customer = post("Customers/AddUpdateCustomer", JSONObject().put("AccountId", account).put("CustomerName", "Zed"))
            .getJSONObject("Data").getString("CustomerId")
        // All three items go from the member to the signed-in owner, which is why they wait on the
        // owner's home screen.
        val fuel = post("transfers/AddUpdateTransfer", JSONObject().put("FromUserId", member).put("ToUserId", owner).put("ProjectId", project)
            .put("Amount", "100").put("TransferHead", "Fuel")).getJSONObject("Data").get("TransferId").toString()
        post("PaymentReceives/AddUpdatePaymentReceive", JSONObject().put("AccountId", account).put("ProjectId", project)
            .put("CustomerId", customer).put("Amount", "50").put("ToUserId", owner).put("SubmittedBy", member))
        post("PaymentRequests/AddUpdatePaymentRequest", JSONObject().put("FromUserId", member).put("ToUserId", owner)
            .put("ProjectId", project).put("Amount", "30").put("RequestHead", "Cement"))
        val main = start()
        val list = main.findViewById<RecyclerView>(R.id.recyclerViewPendingReceipt)
        waitUntil("the three waiting rows") { list.adapter?.itemCount == 3 }
        assertEquals(listOf("Transfer Payment", "Payment Receive", "Payment Request"),
            (0..2).map { list.row(it).findViewById<TextView>(R.id.tvType).text.toString() })
        list.row(0).findViewById<View>(R.id.btnAccept).performClick()
        // The answered transfer leaves the list, so the receipt moves up to row 0 for the next
        // tap.
        waitUntil("the transfer answered") { toast() == "Transfer accepted" && list.adapter?.itemCount == 2 }
        list.row(0).findViewById<View>(R.id.btnDeny).performClick()
        waitUntil("the receipt answered") { toast() == "Payment receive updated successfully" && list.adapter?.itemCount == 1 }
        // accepting the request pays it: the transfer form comes filled from it and settles it
        list.row(0).findViewById<View>(R.id.btnAccept).performClick()
        val form = next(main, CreateUpdateTransferPaymentActivity::class.java)
        assertEquals(listOf("Cement", "30"), listOf(R.id.etTransferHead, R.id.etAmount).map { form.findViewById<TextView>(it).text.toString() })
        // The member field fills after a later reply, hence the wait; it shows the requesting
        // member's name from backend.users.
        waitUntil("the member who asked") { form.findViewById<TextView>(R.id.etMember).text.toString() == backend.users[member.toInt()]!!.str("Name") }
        assertEquals("Bridge", form.findViewById<TextView>(R.id.etProject).text.toString())
        form.findViewById<View>(R.id.btnCreateTransferPayment).performClick()
        waitUntil("the transfer") { form.isFinishing }
        // A fresh start reloads the home screen; with every item answered, the pending block is
        // gone.
        val again = start().findViewById<View>(R.id.layoutPendingTransfers)
        waitUntil("nothing waits") { again.visibility == View.GONE }
        // The accepted transfer, the denied receipt and the paid request end with ActionType 1, 2
        // and 1 in the backend.
        assertEquals(listOf(1, 2, 1), listOf(backend.transfers[fuel.toInt()]!!, backend.paymentReceives.values.last(),
            backend.paymentRequests.values.last()).map { it.get("ActionType").asInt })
        // The last transfer is the one the form created: it pays the member who asked and carries
        // the request's id.
        val paid = backend.transfers.values.last()
        assertEquals(listOf(member, backend.paymentRequests.values.last().str("PaymentRequestId")), listOf(paid.str("ToUserId"), paid.str("PaymentRequestId")))
    }

    // The latest expenses with who booked them and where; each vendor's totals, all of them a tap away
    @Test
    fun theHomeScreenShowsRecentExpensesAndTheVendorSummary() {
        val (_, owner, account, project) = companyWithMember()
        fun vendor(name: String) = post("Vendors/AddUpdateVendor", JSONObject().put("AccountId", account).put("VendorName", name))
            .getJSONObject("Data").getString("VendorId")
        // Only the first vendor gets an expense and a payment; the second has neither.
        val steel = vendor("Steel Traders Ltd"); vendor("Sand Supply Co")
        post("Expenses/AddUpdateExpense", JSONObject().put("UserId", owner).put("AccountId", account).put("ProjectId", project)
            .put("ExpenseHead", "Steel rods").put("VendorId", steel).put("VendorName", "Steel Traders Ltd").put("Amount", "650").put("PaidBy", "3"))
        post("VendorPayments/AddUpdateVendorPayment", JSONObject().put("AccountId", account).put("ProjectId", project)
            .put("VendorId", steel).put("Amount", "400").put("SubmittedBy", owner))
        val main = start()
        val recent = main.findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions)
        waitUntil("the recent expense") { recent.adapter?.itemCount == 1 }
        // The booking user appears as "User " followed by the owner's mobile number.
        assertEquals("User ${backend.users[owner.toInt()]!!.str("MobileNo")}", recent.row(0).findViewById<TextView>(R.id.tvMemberName).text.toString())
        assertEquals("Spent for Steel rods in Bridge from Steel Traders Ltd", recent.row(0).findViewById<TextView>(R.id.tvText).text.toString())
        val vendors = main.findViewById<RecyclerView>(R.id.recyclerViewVendorSummary)
        waitUntil("the vendor summary") { vendors.adapter?.itemCount == 2 }
        // Rows are matched by title, since the test does not fix the order of the two vendors.
        val row = (0..1).map { vendors.row(it) }.first { it.findViewById<TextView>(R.id.tvTitle).text == "Steel Traders Ltd" }
        // Worked example: purchases of 650 less payments of 400 give a balance of 250, each
        // printed with two decimals after MainActivity.currencySymbol.
        assertEquals(listOf("400.00", "650.00", "250.00").map { MainActivity.currencySymbol + it },
            listOf(R.id.tvVendorPaid, R.id.tvVendorPurchase, R.id.tvVendorBalance).map { row.findViewById<TextView>(it).text.toString() })
        main.findViewById<View>(R.id.btnShowAllVendors).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val all = main.findViewById<RecyclerView>(R.id.recyclerViewAllVendors)
        waitUntil("all vendors") { all.adapter?.itemCount == 2 }
        // Row 1 of the full list is expected to be the steel vendor, whose id the opened screen
        // receives as vendorId.
        all.row(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(steel, main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireArguments().getString("vendorId"))
        // Waits for the latest dialog to close, so the vendor screen's loading ends before the
        // test does.
        waitUntil("the vendor's profile") { !ShadowDialog.getLatestDialog().isShowing }
    }

    // A draft sales entry reopens from the home screen, a due schedule opens its entry; customers show what they owe
    @Test
    fun theHomeScreenReopensDraftEntriesOpensDueSchedulesAndShowsCustomerBalances() {
        val (_, owner, account, project) = companyWithMember()
        val customer = post("Customers/AddUpdateCustomer", JSONObject().put("AccountId", account).put("CustomerName", "Zed"))
            .getJSONObject("Data").getString("CustomerId")
        // Every entry gets one scheduled instalment of 100; the action argument separates the
        // booked entry from the draft.
        fun entry(action: String, amount: String) = post("CreditEntries/AddUpdateCreditEntry", JSONObject().put("UserId", owner)
            .put("AccountId", account).put("ProjectId", project).put("CustomerId", customer).put("ActionType", action)
            .put("Amount", amount).put("AgainstTypeId", "1").put("EntryDate", "2024-02-01").put("IsScheduled", "true")
            .put("Schedules", org.json.JSONArray().put(JSONObject().put("ScheduleDate", "2024-03-01").put("Amount", "100"))))
            .getJSONObject("Data").getString("CreditEntryId")
        val booked = entry("1", "500")
        val draft = entry("0", "70")
        post("PaymentReceives/AddUpdatePaymentReceive", JSONObject().put("AccountId", account).put("ProjectId", project)
            .put("CustomerId", customer).put("Amount", "200").put("ToUserId", owner).put("SubmittedBy", owner))
        val main = start()
        val customers = main.findViewById<RecyclerView>(R.id.recyclerViewCustomerSummary)
        waitUntil("the customer summary") { customers.adapter?.itemCount == 1 }
        // Worked example: the booked 500 less the 200 received leaves 300; the draft's 70 is not
        // added.
        org.junit.Assert.assertTrue(customers.row(0).findViewById<TextView>(R.id.tvVendorBalance).text.contains("300"))
        val drafts = main.findViewById<RecyclerView>(R.id.recyclerViewPendingEntries)
        waitUntil("the draft entry") { drafts.adapter?.itemCount == 1 }
        drafts.row(0).performClick()
        val form = shadowOf(main).nextStartedActivity
        assertEquals("com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity", form.component!!.className)
        // The entry id arrives as a serializable extra and is compared as text.
        assertEquals(draft, form.getSerializableExtra("entryId").toString())
        val due = main.findViewById<RecyclerView>(R.id.recyclerViewSchedules)
        // Only the booked entry's schedule is listed, though the draft has one too.
        waitUntil("the due schedule of the booked entry only") { due.adapter?.itemCount == 1 }
        due.row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A schedule row opens a screen in frameLayout whose id argument is the booked entry's id.
        assertEquals(booked, main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireArguments().getString("id"))
        val people = main.findViewById<RecyclerView>(R.id.recyclerViewMemberWiseSummary)
        waitUntil("the member summary") { people.adapter?.itemCount == 1 }
        // The member summary shows the 200 the owner received.
        org.junit.Assert.assertTrue(people.row(0).findViewById<TextView>(R.id.tvReceive).text.contains("200"))
        customers.row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("CustomerDetailFragment", main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.javaClass.simpleName)
        // Each profile is left only after its latest dialog closes, so its replies arrive while
        // its view is still there.
        waitUntil("the customer's profile") { !ShadowDialog.getLatestDialog().isShowing }
        people.row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(owner, main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireArguments().getString("userId"))
        waitUntil("the member's profile") { !ShadowDialog.getLatestDialog().isShowing }
    }

    // The drawer's toggle opens an attendance; every tenth fix the location service takes is sent to it
    @Test
    fun theAttendanceToggleSendsTheLocationToTheAttendance() {
        val main = mainWith("Co")
        main.drawer(R.id.btn_attendance).performClick()
        // The toggle stores the new attendance's id; the wait ends once the stored value is no
        // longer the default "0".
        waitUntil("the attendance") { prefs.getString("ATTENDANCE_ID", "0") != "0" }
        // nextStartedService returns the intent the toggle started the service with, reused below
        // to build it.
        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundLocationService::class.java.name, started.component!!.className)
        // GPS is enabled before the service is created and started, so its start finds the
        // provider on.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val service = Robolectric.buildService(ForegroundLocationService::class.java, started).create().startCommand(0, 1).get()
        // After nine fixes, nothing has been sent yet, so the attendance still has zero locations.
        repeat(9) { service.onLocationChanged(Location("gps").apply { latitude = 12.9; longitude = 77.6 }) }
        assertEquals(0, backend.attendances.values.last().getAsJsonArray("Locations").size())
        // The tenth fix sends all ten at once: the count goes from 0 straight to 10.
        service.onLocationChanged(Location("gps").apply { latitude = 13.0; longitude = 77.7 })
        waitUntil("the ten fixes") { backend.attendances.values.last().getAsJsonArray("Locations").size() == 10 }
        // A second toggle closes the attendance: the id goes back to "0" and the location service
        // is stopped.
        main.drawer(R.id.btn_attendance).performClick()
        assertEquals("0", prefs.getString("ATTENDANCE_ID", null))
        assertEquals(ForegroundLocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    // A tapped notification goes through the start into its whole company, to the record it names, over home
    @Test
    fun aTappedNotificationOpensItsRecord() {
        // One signed-in user, the owner, who is also named as the sender of every notification
        // below.
        val owner = signedIn().getString("UserId")
        val account = post("accounts/CreateAccountFromApp", JSONObject().put("UserId", owner).put("AccountName", "Orchid Interiors"))
            .getJSONObject("Data").getString("AccountId")
        val project = post("projects/AddUpdateProject", JSONObject().put("UserId", owner).put("AccountId", account)
            .put("Name", "Garden Villa").put("StartDate", "2024-01-01")).getJSONObject("Data").getString("ProjectId")
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val notifications = app.getSystemService(NotificationManager::class.java)
        fun tap(type: String, vararg data: Pair<String, String>): MainActivity {
            // Clearing first leaves exactly one notification after each message, so single() picks
            // the new one.
            notifications.cancelAll()
            // The message is built from a Bundle and handed straight to the service;
            // NotificationType, AccountId and FromUserId go with each one, plus any extra pairs.
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("gcm.n.e", "1"); putString("gcm.n.title", "Orchid Interiors"); putString("gcm.n.body", "An update")
                putString("NotificationType", type); putString("AccountId", account); putString("FromUserId", owner)
                data.forEach { putString(it.first, it.second) }
            }))
            // The notification's content PendingIntent holds the intent a tap would send; it
            // starts SplashActivity, which leads on to MainActivity.
            val tapped = shadowOf(shadowOf(notifications).allNotifications.single().contentIntent).savedIntent
            return next(Robolectric.buildActivity(SplashActivity::class.java, tapped).setup().get(), MainActivity::class.java)
        }
        fun MainActivity.onTop() = supportFragmentManager.findFragmentById(R.id.frameLayout)

        // Type "5" with a ProjectId opens that project's dashboard over home, in the company the
        // message names.
        val main = tap("5", "ProjectId" to project)
        // the dashboard uses its view when its answers come: let them come before Back removes it
        waitUntil("the project's dashboard") { main.findViewById<TextView>(R.id.tvProjectName)?.text.toString() == "Garden Villa" &&
            main.findViewById<RecyclerView>(R.id.recyclerViewMembers).adapter != null &&
            main.findViewById<View>(R.id.tvNoUnderApproval).visibility == View.VISIBLE }
        assertEquals("Orchid Interiors", (main.drawer(R.id.tv_company_name) as TextView).text.toString())
        // The message's company is now current, and its owner is the signed-in user.
        assertEquals(owner.toInt(), MainActivity.ownerId)
        // The first Back removes the dashboard, leaving frameLayout empty with home under the nav
        // host; the second finishes the activity.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.onTop())
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        org.junit.Assert.assertTrue(host.childFragmentManager.primaryNavigationFragment is HomeFragment)
        main.onBackPressed()
        org.junit.Assert.assertTrue(main.isFinishing)

        // Type "2" with no extra field opens the company's profile.
        val profile = tap("2")
        waitUntil("the company's profile") { profile.onTop() is CompanyDetailFragment && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals("Orchid Interiors", profile.findViewById<TextView>(R.id.tvCompanyName).text.toString())

        // Type "12" starts ApproveExpenseActivity with the message's ExpenseId as the expenseId
        // extra and leaves frameLayout empty.
        val approving = tap("12", "ExpenseId" to "41")
        // The start comes after the launch flow settles, so the test polls with peek, which leaves
        // the intent for nextStartedActivity.
        waitUntil("the approval") { shadowOf(approving).peekNextStartedActivity() != null }
        val approval = shadowOf(approving).nextStartedActivity
        assertEquals("com.solvotor.extam.ui.ApproveExpenseActivity", approval.component!!.className)
        assertEquals("41", approval.getStringExtra("expenseId"))
        assertNull(approving.onTop())
    }
}
