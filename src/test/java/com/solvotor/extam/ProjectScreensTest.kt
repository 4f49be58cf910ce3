/*
 * Runs the project list, dashboard, search and inbox screens inside MainActivity. Records are
 * first posted to the test backend; then a fragment is committed into the frame layout, and its
 * views are read once its loads have answered. idle() runs the main looper's queued tasks, which
 * carries out fragment transactions and the work that clicks post, while waitUntil polls for
 * answers that arrive later. Rows are reached by forcing a measure and layout on a RecyclerView so
 * its view holders exist. me and acc are read anew on every use, so after another user signs in
 * they name that user and company.
 */
package com.solvotor.extam

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.fragment.AllProjectsFragment
import com.solvotor.extam.fragment.NotificationFragment
import com.solvotor.extam.fragment.ProjectFragment
import com.solvotor.extam.ui.CreateUpdateProjectActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.SplashActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProjectScreensTest : AppTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private val me get() = prefs.getString("USER_ID", "0")!!
    private val acc get() = MainActivity.mainAccountId

    /**
     * Every project is created as not finished, with a budget and a date range, and only its new
     * ProjectId is returned.
     */
    private fun project(name: String): String = post("projects/AddUpdateProject", JSONObject().put("UserId", me).put("AccountId", acc)
        .put("Name", name).put("Budget", "1000").put("StartDate", "2024-01-01").put("EndDate", "2099-12-30").put("IsFinished", "false"))
        .getJSONObject("Data").getString("ProjectId")

    /** Invites a new number to the project under a name; returns the member's user id. */
    private fun invite(projectId: String, name: String): Int {
        // MemberId "0" asks for a new member record, under a fresh number from newNumber().
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", projectId).put("UserId", me).put("Members",
            JSONArray().put(JSONObject().put("MemberId", "0").put("Name", name).put("MobileNo", newNumber()).put("RoleId", 2))))
        // The id is read from the last member record, so this relies on backend.members keeping
        // insertion order.
        return backend.members.values.last().get("ToUserId").asInt
    }

    /**
     * idle() carries out the committed transaction, so the fragment's view exists when the
     * fragment is returned.
     */
    private fun <T : Fragment> MainActivity.show(f: T): T {
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        idle()
        return f
    }

    /**
     * The fragment now in the frame layout; the !! throws if there is none.
     */
    private fun MainActivity.top(): Fragment = supportFragmentManager.findFragmentById(R.id.frameLayout)!!

    private fun dashboard(main: MainActivity, id: String, name: String) = main.show(ProjectFragment().apply {
        arguments = Bundle().apply { putString("project_id", id); putString("project_name", name) }
    }).also { f ->
        // the dashboard uses its view when its answers come: let them come before another screen replaces it
        waitUntil("the dashboard's members and items under approval") {
            // Either the under-approval list getting an adapter or its empty-state text turning
            // visible shows that this load has answered.
            f.list(R.id.recyclerViewMembers).adapter != null && (f.list(R.id.recyclerViewUnderApproval).adapter != null ||
                f.requireView().findViewById<View>(R.id.tvNoUnderApproval).visibility == View.VISIBLE)
        }
    }

    /**
     * Exact specs fix the RecyclerView at 1000 pixels wide and height pixels tall, so only rows
     * that fit in that height get view holders. Callers pass 1500 or 5000 where rows are tall or
     * every row must be reachable, and the !! throws for a position that was not bound.
     */
    private fun RecyclerView.row(i: Int, height: Int = 500): View {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, height)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Fragment.list(id: Int) = requireView().findViewById<RecyclerView>(id)

    // The account's projects in a grid; a card opens the project's dashboard
    @Test
    fun theProjectListOpensTheDashboard() {
        val main = mainWith("Acme")
        // Bridge is created first, so Tower is expected at position 1 of the grid.
        project("Bridge"); val tower = project("Tower")
        val list = main.show(AllProjectsFragment()).list(R.id.recyclerViewProjects)
        waitUntil("the projects") { list.adapter?.itemCount == 2 }
        assertEquals("Tower", list.row(1).text(R.id.tvTitle))
        list.row(1).performClick()
        idle()
        val dashboard = main.top() as ProjectFragment
        // The card passes its project's id to the dashboard in the project_id argument.
        assertEquals(tower, dashboard.requireArguments().getString("project_id"))
        waitUntil("the dashboard") { dashboard.requireView().text(R.id.tvProjectName) == "Tower" }
    }

    // The create card and menu are the owner's; a member of another's company sees the projects only
    @Test
    fun onlyTheOwnerIsOfferedToCreateAProject() {
        val main = mainWith("Acme")
        val list = main.show(AllProjectsFragment())
        val card = list.requireView().findViewById<View>(R.id.mainCardView)
        // The card turns visible only after loading, hence the wait.
        waitUntil("the create card") { card.visibility == View.VISIBLE }
        card.performClick()
        assertEquals(CreateUpdateProjectActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val p = project("Bridge")
        val number = newNumber()
        // The member is added with a fresh number and no name. The UpdateMemberAction call that
        // follows sets ActionType 1 on that newest record before the number signs in.
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", p).put("UserId", me).put("Members",
            JSONArray().put(JSONObject().put("MemberId", "0").put("MobileNo", number).put("RoleId", 2))))
        post("ProjectMembers/UpdateMemberAction", JSONObject().put("MemberId", backend.members.values.last().get("MemberId").asString).put("ActionType", "1"))
        // signedIn(number) makes the member the current user, and the splash screen then starts
        // that user's main screen.
        signedIn(number)
        val member = next(Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get(), MainActivity::class.java)
        val theirs = member.show(AllProjectsFragment())
        // The member sees only the one project they were added to.
        waitUntil("the projects") { theirs.list(R.id.recyclerViewProjects).adapter?.itemCount == 1 }
        assertEquals(View.GONE, theirs.requireView().findViewById<View>(R.id.mainCardView).visibility)
        // RoboMenu is filled through onCreatePanelMenu, which builds the options menu as the
        // toolbar would, so the create item's visibility can be read.
        val menu = org.robolectric.fakes.RoboMenu(member).also { member.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, it) }
        assertFalse(menu.findItem(R.id.action_create).isVisible)
    }

    // The dashboard's received, expense and net amounts computed from the records, and the other members
    @Test
    fun theDashboardShowsTotalsAndMembers() {
        val main = mainWith("Acme")
        val p = project("Bridge")
        // The invited member is the one other member that the dashboard lists.
        invite(p, "Ravi")
        val customer = post("Customers/AddUpdateCustomer", JSONObject().put("AccountId", acc).put("CustomerName", "Mehta"))
            .getJSONObject("Data").getString("CustomerId")
        post("PaymentReceives/AddUpdatePaymentReceive", JSONObject().put("AccountId", acc).put("ProjectId", p).put("CustomerId", customer)
            .put("Amount", "500").put("ToUserId", me).put("SubmittedBy", me))
        // The expense is submitted with ActionType 1 and then given ActionType 2 through
        // ActionOnExpense; the 200 asserted below shows it counted as an expense.
        val expense = post("Expenses/AddUpdateExpense", JSONObject().put("UserId", me).put("AccountId", acc).put("ProjectId", p)
            .put("Amount", "200").put("ActionType", "1")).getJSONObject("Data").getString("ExpenseId")
        post("Expenses/ActionOnExpense", JSONObject().put("ExpenseId", expense).put("ActionType", "2"))
        val dashboard = dashboard(main, p, "Bridge")
        val members = dashboard.list(R.id.recyclerViewMembers)
        waitUntil("the members") { members.adapter?.itemCount == 1 }
        val v = dashboard.requireView()
        // Net is received minus expense: 500 − 200 = 300. substringBefore('.') drops any decimal
        // part, so 500.00 reads as 500.
        assertEquals(listOf("500", "200", "300"), listOf(R.id.tvReceivedValue, R.id.tvExpenseValue, R.id.tvNetValue)
            .map { v.text(it).substringBefore('.') })
        assertEquals("Ravi", members.row(0).text(R.id.tvName))
    }

    // The dashboard's buttons open the project's reports, history and everything under approval
    @Test
    fun theDashboardButtonsOpenReportsHistoryAndUnderApproval() {
        val main = mainWith("Acme")
        val p = project("Bridge")
        // Five expenses give the project records before its buttons are tried.
        repeat(5) {
            post("Expenses/AddUpdateExpense", JSONObject().put("UserId", me).put("AccountId", acc).put("ProjectId", p)
                .put("Amount", "10").put("ExpenseHead", "Cement").put("ActionType", "1"))
        }
        mapOf(R.id.btnReports to "ReportsFragment", R.id.btnRecentTransactions to "HistoryFragment",
            R.id.btnShowAllUnderApproval to "AllUnderApprovalFragment").forEach { (button, screen) ->
            val dashboard = dashboard(main, p, "Bridge")
            val b = dashboard.requireView().findViewById<View>(button)
            // The buttons turn visible only after the dashboard has loaded.
            waitUntil("the button") { b.visibility == View.VISIBLE }
            b.performClick()
            idle()
            assertEquals(screen, main.top().javaClass.simpleName)
            // HistoryFragment takes the project under project_Id and the other two screens under
            // projectId. get(...).toString() compares the value whatever type it was stored as.
            assertEquals(p, main.top().requireArguments().get(if (screen == "HistoryFragment") "project_Id" else "projectId").toString())
        }
    }

    // The search from the dashboard finds every kind of record, and each hit opens its screen
    @Test
    fun aSearchHitOfEachKindOpensItsScreen() {
        // Every seeded record's name contains Alpha, and the lower-case query still finds all
        // seven groups, so the search ignores case.
        val main = mainWith("Acme")
        val p = project("Alpha Tower")
        invite(p, "Alpha Ravi")
        post("Categories/AddUpdateCategory", JSONObject().put("AccountId", acc).put("CategoryId", "0").put("CategoryName", "Alpha cement"))
        post("Vendors/AddUpdateVendor", JSONObject().put("AccountId", acc).put("VendorName", "Alpha Steel"))
        post("Customers/AddUpdateCustomer", JSONObject().put("AccountId", acc).put("CustomerName", "Alpha Homes"))
        post("Expenses/AddUpdateExpense", JSONObject().put("UserId", me).put("AccountId", acc).put("ProjectId", p).put("Amount", "90")
            .put("ExpenseHead", "Alpha bricks bill").put("ActionType", "1")
            .put("ItemList", JSONArray().put(JSONObject().put("ItemName", "Alpha bricks").put("Quantity", 1).put("Rate", 90).put("Amount", 90))))
        val dashboard = dashboard(main, p, "Alpha Tower")
        waitUntil("the dashboard") { dashboard.requireView().text(R.id.tvProjectName) == "Alpha Tower" }
        // The search menu item on the dashboard opens SearchFragment on top.
        shadowOf(main).clickMenuItem(R.id.search_action)
        idle()
        mapOf("Project" to "ProjectFragment", "Category" to "CategoryReportFragment", "Item" to "ItemReportFragment",
            "Member" to "MemberDetailsFragment", "Vendor" to "VendorDetailsFragment", "Customer" to "CustomerDetailFragment",
            "Transactions" to "DetailsFragment").forEach { (group, screen) ->
            val search = main.top()
            assertEquals("SearchFragment", search.javaClass.simpleName)
            // The query is typed again on each round, after popping back has returned to the
            // search screen.
            search.requireView().findViewById<EditText>(R.id.etSearch).setText("alpha")
            val groups = search.list(R.id.recyclerViewSearch)
            waitUntil("the hits") { groups.adapter?.itemCount == 7 }
            // Groups are found by title, not by position. The 5000 pixel height lets all seven
            // group rows bind.
            val at = (0 until 7).first { groups.row(it, 5000).text(R.id.tvTitle) == group }
            // The first hit in the group's inner list is the one clicked.
            groups.row(at, 5000).findViewById<RecyclerView>(R.id.recyclerViewSearchList).row(0).performClick()
            idle()
            assertEquals(screen, main.top().javaClass.simpleName)
            // the screen uses its view when its answers come: let them come before going back
            repeat(50) { idle(); Thread.sleep(20) }
            // Popping the opened screen brings SearchFragment back on top for the next group.
            main.supportFragmentManager.popBackStackImmediate()
        }
    }

    @Test
    fun aSearchWithoutHitsShowsTheEmptyState() {
        val main = mainWith("Acme")
        val search = main.show(com.solvotor.extam.fragment.SearchFragment())
        search.requireView().findViewById<EditText>(R.id.etSearch).setText("nothing like this")
        // A query that matches nothing shows tvNoData and hides the result list.
        val empty = search.requireView().findViewById<View>(R.id.tvNoData)
        waitUntil("the empty state") { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, search.list(R.id.recyclerViewSearch).visibility)
    }

    /** A second user of the project who sends the signed-in user money and a request. */
    private fun sender(p: String): String = invite(p, "Ravi").toString()

    // The bell opens the inbox; a transfer is answered (and so read), a request marked read, a row opens its record;
    // a receipt recorded as taken by the user is denied from the inbox
    @Test
    fun theInboxListsMarksReadAndOpensTheRecord() {
        val main = mainWith("Acme")
        val p = project("Bridge")
        val ravi = sender(p)
        val transfer = post("transfers/AddUpdateTransfer", JSONObject().put("FromUserId", ravi).put("ToUserId", me).put("ProjectId", p)
            .put("Amount", "300").put("TransferHead", "Cash")).getJSONObject("Data").getString("TransferId")
        post("PaymentRequests/AddUpdatePaymentRequest", JSONObject().put("FromUserId", ravi).put("ToUserId", me).put("ProjectId", p)
            .put("Amount", "50").put("RequestHead", "Fuel"))
        val customer = post("Customers/AddUpdateCustomer", JSONObject().put("AccountId", acc).put("CustomerName", "Zed")).getJSONObject("Data").getString("CustomerId")
        post("PaymentReceives/AddUpdatePaymentReceive", JSONObject().put("AccountId", acc).put("ProjectId", p).put("CustomerId", customer)
            .put("Amount", "80").put("ToUserId", me).put("SubmittedBy", ravi))
        main.findViewById<View>(R.id.ivNotification).performClick()
        idle()
        // The bell shows the inbox through the navigation host, so it is found as that host's
        // primary navigation fragment rather than in the frame layout.
        val inbox = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment as NotificationFragment
        val list = inbox.list(R.id.recyclerViewNotification)
        // The transfer, the request and the receipt each give one notification.
        waitUntil("the notifications") { list.adapter?.itemCount == 3 }
        // They are listed newest first: the receipt, posted last, is row 0, the request row 1 and
        // the transfer row 2. Rows get 1500 pixels so all three bind.
        val receipt = list.row(0, 1500)
        assertEquals("Ravi recorded 80 from Zed as received by you. Did you receive the amount?", receipt.text(R.id.tvTitle))
        // No on the receipt denies it; the wait below finds it at ActionType 2.
        receipt.findViewById<View>(R.id.tvNo).performClick()
        val request = list.row(1, 1500)
        assertEquals("Ravi requested 50 from you.", request.text(R.id.tvTitle))
        // An unread request has the lightBlue background until it is marked read.
        assertEquals(ContextCompat.getColor(app, R.color.lightBlue), (request.findViewById<View>(R.id.layout).background as ColorDrawable).color)
        request.findViewById<View>(R.id.tvMarkAsRead).performClick()
        val answer = list.row(2, 1500)
        assertEquals(View.VISIBLE, answer.findViewById<View>(R.id.tvYes).visibility)
        // Yes on the transfer answers it, giving it ActionType 1.
        answer.findViewById<View>(R.id.tvYes).performClick()
        // Waits until every answer is stored and no notification of this project still has
        // LastAction 0.
        waitUntil("the answers") { backend.transfers[transfer.toInt()]!!.get("ActionType").asInt == 1 &&
            backend.paymentReceives.values.last().get("ActionType").asInt == 2 &&
            backend.notifications.values.filter { it.get("ProjectId").asString == p }.none { it.get("LastAction").asString == "0" } }
        // Clicking the transfer's row opens DetailsFragment with type Received and the transfer's
        // id.
        answer.performClick()
        idle()
        assertEquals("DetailsFragment", main.top().javaClass.simpleName)
        assertEquals(listOf("Received", transfer), listOf("type", "id").map { main.top().requireArguments().getString(it) })
    }

    // The inbox: 20 a page, the next page loaded at the end of the list; an empty inbox says so
    @Test
    fun theInboxPagesByTwentyAndSaysWhenEmpty() {
        val main = mainWith("Acme")
        // With no records, the inbox shows tvNoNotification.
        val empty = main.show(NotificationFragment())
        waitUntil("the empty inbox") { empty.requireView().findViewById<View>(R.id.tvNoNotification).visibility == View.VISIBLE }
        val p = project("Bridge")
        val ravi = sender(p)
        // Twenty-one transfers with amounts 1 to 21, one more than a page holds.
        repeat(21) {
            post("transfers/AddUpdateTransfer", JSONObject().put("FromUserId", ravi).put("ToUserId", me).put("ProjectId", p).put("Amount", "${it + 1}"))
        }
        val list = main.show(NotificationFragment()).list(R.id.recyclerViewNotification)
        waitUntil("the first page") { list.adapter?.itemCount == 20 }
        // row(0) forces a layout so the scroll has rows to move through. Scrolling far past the
        // end reaches the last row, which loads the second page.
        list.row(0)
        list.scrollBy(0, 100000)
        waitUntil("the second page") { list.adapter?.itemCount == 21 }
        // Newest first means position 20, the 21st row, is the transfer of 1, the first one made.
        assertEquals("Ravi transferred 1 to you. Did you receive the amount?", list.apply { scrollToPosition(20) }.row(20).text(R.id.tvTitle))
    }
}
