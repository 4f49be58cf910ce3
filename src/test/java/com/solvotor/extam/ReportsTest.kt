/*
 * Checks the reports dashboard and its drill-downs: category and item summaries, the project
 * filter, the category and item reports, paging, and the back stack between tabs and pushed
 * screens. booked seeds one company with two projects and four expenses through post; only the two
 * booked ones count toward the figures. Screens are opened by the bottom navigation or pushed into
 * the main frame with show, read through rows, which waits for a list's count before laying it
 * out, and driven with tap and pick. main, bridge and tower are set by booked or mainWith, so
 * every test calls one of them first.
 */
package com.solvotor.extam

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solvotor.extam.fragment.AllItemsFragment
import com.solvotor.extam.fragment.CategoryReportFragment
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.fragment.ItemReportFragment
import com.solvotor.extam.fragment.ReportsFragment
import com.solvotor.extam.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReportsTest : AppTest() {

    /**
     * Set by booked or mainWith; every fragment helper goes through it, so using one earlier
     * throws.
     */
    private lateinit var main: MainActivity
    private lateinit var bridge: String
    private lateinit var tower: String

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Read from prefs on each use, so it is the user signed in by mainWith, and "0" before that.
     */
    private val userId get() = prefs.getString("USER_ID", "0")!!

    /**
     * Adds a project under the current main account and returns only its ProjectId, as a string.
     */
    private fun project(name: String): String = post("projects/AddUpdateProject", JSONObject().put("UserId", userId)
        .put("AccountId", MainActivity.mainAccountId).put("Name", name).put("StartDate", "2024-01-01").put("EndDate", "2024-12-31")
        .put("Budget", "1000").put("Address", "1 Main St").put("IsFinished", "false")).getJSONObject("Data").getString("ProjectId")

    /** Books an itemised expense (items as name to amount); ActionType 0 keeps it a draft. Returns its id. */
    private fun expense(projectId: String, categoryId: Int, head: String, items: Map<String, Int>, actionType: Int = 1): String {
        val list = JSONArray()
        // Each item has quantity 1 and a rate and amount equal to its value, so the bill amount is
        // the plain sum: Rice 200 and Oil 100 give 300.
        items.forEach { (n, a) -> list.put(JSONObject().put("ItemName", n).put("Quantity", 1).put("Rate", a).put("Amount", a)) }
        return post("Expenses/AddUpdateExpense", JSONObject().put("UserId", userId).put("AccountId", MainActivity.mainAccountId)
            .put("ProjectId", projectId).put("CategoryId", categoryId).put("ExpenseHead", head).put("VendorName", "Mart")
            .put("Amount", items.values.sum()).put("PaidBy", "1").put("ExpenseDate", "2024-03-01").put("ActionType", actionType)
            .put("IsItemize", "true").put("ItemList", list)).getJSONObject("Data").getString("ExpenseId")
    }

    /** Two projects: Bridge bought food (rice, oil) and has a draft and a rejected bill; Tower paid for travel (fuel). */
    private fun booked() {
        main = mainWith("Acme")
        bridge = project("Bridge")
        tower = project("Tower")
        // Only the two booked bills count, Food 300 and Travel 500, a total of 800; the draft's
        // 999 and the rejected 700 are left out, so Travel shows 62.50% (500/800) and Food 37.50%
        // (300/800).
        expense(bridge, 1, "Food", mapOf("Rice" to 200, "Oil" to 100))
        expense(tower, 2, "Travel", mapOf("Fuel" to 500))
        expense(bridge, 1, "Food", mapOf("Sugar" to 999), actionType = 0)
        // The expense is first booked and then acted on with ActionType "5", which turns it into
        // the rejected bill.
        post("Expenses/ActionOnExpense", JSONObject().put("ExpenseId", expense(bridge, 1, "Food", mapOf("Rice" to 700))).put("ActionType", "5"))
    }

    /** The dashboard as the bottom navigation's destination opens it: no arguments, so all projects. */
    private fun fromBottomNav(): ReportsFragment = show(ReportsFragment())

    /**
     * Arguments are set even when null, so the dashboard from fromBottomNav gets none; idle then
     * runs the scheduled commit so the view exists.
     */
    private fun <T : Fragment> show(f: T, args: Bundle? = null): T {
        f.arguments = args
        main.supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        idle()
        return f
    }

    /**
     * The fragment now in the main frame; the !! throws when the frame is empty, as after back has
     * popped the last pushed screen.
     */
    private fun shown(): Fragment = main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!

    /** The texts of one view of every row, once the list holds [count] rows. */
    private fun Fragment.rows(list: Int, count: Int, text: Int = R.id.tvTitle): List<String> {
        val rv = requireView().findViewById<RecyclerView>(list)
        waitUntil("$count rows") { rv.adapter?.itemCount == count }
        // The 1000 by 5000 layout is tall enough for every row the tests wait for, so each
        // position has a holder.
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        return (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(text).text.toString() }
    }

    private fun Fragment.tap(list: Int, row: Int) {
        val rv = requireView().findViewById<RecyclerView>(list)
        // Needs a holder at that position, so the list must already be laid out, as rows does;
        // idle lets the screen the click opens attach.
        rv.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** Picks the row named [name] in a pick-list dialog. */
    private fun pick(dialog: android.app.Dialog, name: String, count: Int) {
        val rv = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil("the pick list") { rv.adapter?.itemCount == count }
        rv.measure(0, 0); rv.layout(0, 0, 1000, 5000)
        val names = (0 until count).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvTitle).text.toString() }
        // An absent name gives index -1, which has no holder, so the !! throws and the test fails
        // at once.
        rv.findViewHolderForAdapterPosition(names.indexOf(name))!!.itemView.performClick()
        idle()
    }

    @Test
    fun theDashboardSummarisesBookedExpensesByCategoryAndItemAndTheProjectFilterNarrowsThem() {
        booked()
        val reports = fromBottomNav()
        // Categories come largest first: Travel 500/800 = 62.50%, Food 300/800 = 37.50%.
        assertEquals(listOf("Travel (62.50%)", "Food (37.50%)"), reports.rows(R.id.recyclerViewCategorySummary, 2))
        // Items likewise: Fuel 500/800 = 62.50%, Rice 200/800 = 25.00%, Oil 100/800 = 12.50%.
        assertEquals(listOf("Fuel (62.50%)", "Rice (25.00%)", "Oil (12.50%)"), reports.rows(R.id.recyclerViewItems, 3))
        reports.requireView().findViewById<View>(R.id.etProject).performClick()
        // From the all-projects dashboard the picker lists both projects, 2 rows.
        pick(reports.projectDialog, "Bridge", 2)
        reports.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        // Narrowed to Bridge the total is 300: Food is all of it, Rice 200/300 = 66.67%, Oil
        // 100/300 = 33.33%, and the label names the project.
        assertEquals(listOf("Food (100.00%)"), reports.rows(R.id.recyclerViewCategorySummary, 1))
        assertEquals(listOf("Rice (66.67%)", "Oil (33.33%)"), reports.rows(R.id.recyclerViewItems, 2))
        assertEquals("For Bridge", reports.text(R.id.tvFilterBy))
    }

    // A project's Reports button opens the dashboard for that project
    @Test
    fun aProjectsReportsShowOnlyThatProject() {
        booked()
        // The projectId and projectName arguments open the dashboard already narrowed; Tower's
        // only bill is Travel 500, so each list holds one row at 100.00%.
        val reports = show(ReportsFragment(), Bundle().apply { putString("projectId", tower); putString("projectName", "Tower") })
        assertEquals(listOf("Travel (100.00%)"), reports.rows(R.id.recyclerViewCategorySummary, 1))
        assertEquals(listOf("Fuel (100.00%)"), reports.rows(R.id.recyclerViewItems, 1))
        assertEquals("For Tower", reports.text(R.id.tvFilterBy))
    }

    @Test
    fun theProjectPickerOffersAllProjectsAndTheOtherProjectsOnly() {
        booked()
        val reports = show(ReportsFragment(), Bundle().apply { putString("projectId", tower); putString("projectName", "Tower") })
        // The narrowed first load is awaited before the picker opens.
        reports.rows(R.id.recyclerViewCategorySummary, 1)
        reports.requireView().findViewById<View>(R.id.etProject).performClick()
        pick(reports.projectDialog, "All Projects", 2)
        assertEquals("All Projects", reports.text(R.id.etProject))
        reports.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        assertEquals(listOf("Travel (62.50%)", "Food (37.50%)"), reports.rows(R.id.recyclerViewCategorySummary, 2))
        assertEquals("All Projects", reports.text(R.id.tvFilterBy))
    }

    @Test
    fun aCompanyWithoutBookedExpensesHasNoSummaryToShow() {
        main = mainWith("Empty Co")
        expense(project("Bridge"), 1, "Food", mapOf("Sugar" to 10), actionType = 0)
        val reports = fromBottomNav()
        waitUntil("the empty summaries") { reports.requireView().findViewById<View>(R.id.tvNoCategorySummary).visibility == View.VISIBLE }
        waitUntil("no items") { reports.requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        assertEquals(View.GONE, reports.requireView().findViewById<View>(R.id.btnShowAllItems).visibility)
    }

    @Test
    fun aCategoryRowOpensTheCategoryReportAndItsProjectFilterNarrowsIt() {
        booked()
        expense(tower, 1, "Food", mapOf("Bread" to 50))
        val reports = fromBottomNav()
        val heads = reports.rows(R.id.recyclerViewCategorySummary, 2)
        reports.tap(R.id.recyclerViewCategorySummary, heads.indexOf("Food (41.18%)"))
        val report = shown() as CategoryReportFragment
        report.rows(R.id.recyclerViewTransactions, 2, R.id.tvAmount)
        assertEquals("Food", report.text(R.id.etCategory))
        report.requireView().findViewById<View>(R.id.etProject).performClick()
        // The category report's picker lists All Projects and both projects, 3 rows.
        pick(report.projectDialog, "Tower", 3)
        report.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        assertEquals("Tower", report.projectName)
        assertTrue(report.rows(R.id.recyclerViewTransactions, 1, R.id.tvAmount).single().contains("50"))
        // The label joins project, category and a date range from 2019-01-01 to an end date the
        // test leaves open.
        assertTrue(report.text(R.id.tvFilterBy).startsWith("For Tower, Food, From 2019-01-01 To "))
    }

    @Test
    fun aCategoryReportWithNoExpensesForTheFilterSaysSo() {
        booked()
        val report = show(CategoryReportFragment(), Bundle().apply {
            // This report takes projectId as an Int, whereas the dashboard takes it as a String.
            putInt("projectId", bridge.toInt()); putString("projectName", "Bridge"); putInt("categoryId", 2); putString("categoryName", "Travel")
        })
        waitUntil("the empty report") { report.requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        assertEquals(View.GONE, report.requireView().findViewById<View>(R.id.recyclerViewTransactions).visibility)
    }

    @Test
    fun theCategoryReportLoadsTheNextPageWhenScrolledToTheEnd() {
        booked()
        repeat(24) { expense(bridge, 3, "Tools", mapOf("Nail" to it + 1)) }
        val report = show(CategoryReportFragment(), Bundle().apply { putInt("categoryId", 3); putString("categoryName", "Tools") })
        val rv = report.requireView().findViewById<RecyclerView>(R.id.recyclerViewTransactions)
        waitUntil("the first page") { rv.adapter?.itemCount == 20 }
        // Exact 300-pixel specs keep the list short, so the scroll has room to reach the end and
        // trigger the next page.
        val spec = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY)
        rv.measure(spec, spec); rv.layout(0, 0, 300, 300)
        rv.scrollBy(0, 100000)
        waitUntil("the second page") { rv.adapter?.itemCount == 24 }
        assertEquals(2, report.pageNo)
    }

    @Test
    fun anItemRowOpensTheItemReport() {
        booked()
        val reports = fromBottomNav()
        reports.tap(R.id.recyclerViewItems, reports.rows(R.id.recyclerViewItems, 3).indexOf("Rice (25.00%)"))
        val report = shown() as ItemReportFragment
        assertEquals(listOf("200.0"), report.rows(R.id.recyclerViewItemsReport, 1, R.id.tvPrice))
        assertEquals(listOf("300"), report.rows(R.id.recyclerViewItemsReport, 1, R.id.tvBillTotal))
        assertEquals("'Rice' Report", main.supportActionBar!!.title)
        report.requireView().findViewById<View>(R.id.etProject).performClick()
        pick(report.projectDialog, "Tower", 3)
        report.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        waitUntil("the empty report") { report.requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
    }

    @Test
    fun showAllListsEveryItemBeyondTheDashboardsFive() {
        booked()
        expense(tower, 2, "Travel", mapOf("Toll" to 40, "Tea" to 20, "Road map" to 10))
        val reports = fromBottomNav()
        assertEquals(5, reports.rows(R.id.recyclerViewItems, 5).size)
        reports.requireView().findViewById<View>(R.id.btnShowAllItems).performClick()
        idle()
        val all = shown() as AllItemsFragment
        val items = all.rows(R.id.recyclerViewAllItems, 6)
        assertEquals("Road map (1.15%)", items.last())
        // Position 5 is Road map, the smallest of the six.
        all.tap(R.id.recyclerViewAllItems, 5)
        assertEquals("'Road map' Report", main.supportActionBar!!.title)
        assertEquals(listOf("10.0"), (shown() as ItemReportFragment).rows(R.id.recyclerViewItemsReport, 1, R.id.tvPrice))
    }

    // Back pops the screen on top, then the tabs; a bottom-navigation tap clears the drill-downs; the top screen owns the toolbar
    @Test
    fun backPopsTheDrillDownsOneByOneAndTheBottomNavigationClearsThem() {
        booked()
        // The tabs live in the nav host's child fragment manager, apart from the screens pushed
        // into frameLayout.
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        // Selects a tab when one is given, then returns the host's primary navigation fragment,
        // the tab on show.
        fun tab(item: Int? = null): Fragment {
            if (item != null) main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = item
            idle()
            return host.childFragmentManager.primaryNavigationFragment!!
        }
        // Drills from a dashboard into its Food report; waiting for the items first lets the
        // dashboard finish loading, and the report holds one row, Bridge's 300, since the draft
        // and the rejected bill are left out.
        fun foodOf(reports: Fragment): CategoryReportFragment {
            reports.rows(R.id.recyclerViewItems, 3)
            reports.tap(R.id.recyclerViewCategorySummary, reports.rows(R.id.recyclerViewCategorySummary, 2).indexOf("Food (37.50%)"))
            return (shown() as CategoryReportFragment).apply { rows(R.id.recyclerViewTransactions, 1, R.id.tvAmount) }
        }
        foodOf(tab(R.id.navigation_reports))
        // Selecting the tab again clears the pushed report, so the frame is empty and the tab's
        // own dashboard is returned.
        val reports = tab(R.id.navigation_reports) as ReportsFragment
        assertNull(main.supportFragmentManager.findFragmentById(R.id.frameLayout))
        val report = foodOf(reports)
        // Dashboard and report are both alive, yet the menu holds one filter item, which belongs
        // to the top screen.
        val menu = shadowOf(main).optionsMenu
        assertEquals(1, (0 until menu.size()).count { menu.getItem(it).itemId == R.id.action_filter })
        shadowOf(main).clickMenuItem(R.id.action_filter)
        // The filter click opens the report's filter panel and leaves the dashboard's closed.
        assertEquals(View.VISIBLE, report.requireView().findViewById<View>(R.id.layoutFilter).visibility)
        assertEquals(View.GONE, reports.requireView().findViewById<View>(R.id.layoutFilter).visibility)
        report.tap(R.id.recyclerViewTransactions, 0)
        val details = shown() as DetailsFragment
        waitUntil("the expense") { details.requireView().findViewById<TextView>(R.id.tvTitle).text.isNotEmpty() }
        // Each back press removes one level: the details, then the report, then the reports tab
        // gives way to home, and from home the activity finishes.
        main.onBackPressed()
        idle()
        assertSame(report, shown())
        main.onBackPressed()
        assertNull(main.supportFragmentManager.findFragmentById(R.id.frameLayout))
        assertSame(reports, tab())
        main.onBackPressed()
        val home = tab() as HomeFragment
        // Home is taken as ready once its recent-expenses list has an adapter.
        waitUntil("home's recent expenses") { home.requireView().findViewById<RecyclerView>(R.id.recyclerViewAllRecentTransactions).adapter != null }
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
