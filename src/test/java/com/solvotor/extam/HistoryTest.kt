/*
 * Robolectric tests for the history list, its project and type filters, the member profile and the
 * under-approval list, all hosted in MainActivity. Each test seeds records with post calls for the
 * signed-in user and puts a fragment into frameLayout with show. It then polls with waitUntil,
 * because the lists fill from replies that come after the transaction has run. Rows are read
 * through row, which forces a layout pass so view holders exist. A profile is settled before a
 * test leaves it or ends, and me is read only after mainWith has run.
 */
package com.solvotor.extam

import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.extam.fragment.AllUnderApprovalFragment
import com.solvotor.extam.fragment.HistoryFragment
import com.solvotor.extam.fragment.MemberDetailsFragment
import com.solvotor.extam.ui.ApproveExpenseActivity
import com.solvotor.extam.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppTest() {

    /**
     * Runs what is queued on the main looper, so a committed transaction and the work it posts are
     * done before the test reads views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * A getter, so USER_ID is read from the preferences at each use and follows whichever user is
     * signed in at that moment; "0" comes back when the key is absent.
     */
    private val me get() = prefs.getString("USER_ID", "0")!!

    /**
     * AddUpdateProject is sent with no ProjectId, so the backend creates a project rather than
     * updating one and makes the creator its first accepted member with role 1. That membership is
     * what lets the project show in the creator's lists. The new id is read from the reply's Data.
     */
    private fun project(name: String): Int = post("projects/AddUpdateProject", JSONObject().put("UserId", me)
        .put("AccountId", MainActivity.mainAccountId).put("Name", name).put("StartDate", "2024-01-01").put("EndDate", "2024-12-31")
        .put("Budget", "1000").put("IsFinished", "false")).getJSONObject("Data").getInt("ProjectId")

    /**
     * Posts an expense in the main account and returns its ExpenseId. In the under-approval test
     * the default action 1 gives the row labelled Pending and 0 gives the draft. Vendor, date and
     * payer are the same for every call.
     */
    private fun expense(projectId: Int, head: String, amount: String, action: Int = 1, user: String = me): Int =
        post("Expenses/AddUpdateExpense", JSONObject().put("UserId", user).put("AccountId", MainActivity.mainAccountId)
            .put("ProjectId", projectId).put("ExpenseHead", head).put("VendorName", "Shop").put("Amount", amount)
            .put("ExpenseDate", "2024-3-5T10:00:00.000").put("PaidBy", "1").put("ActionType", action))
            .getJSONObject("Data").getInt("ExpenseId")

    /** A second member of the project (an invited number), and a transfer to that member. */
    private fun transferToNewMember(projectId: Int, amount: String) {
        // The user record is found afterwards by this number with first, so the invited number
        // must not match an earlier user.
        val number = newNumber()
        // With no MemberId, the backend's AddUpdateMembers creates a user for an unknown number
        // and keeps the given name. It then adds a pending invitation row (ActionType 0) with role
        // 2 for this project.
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", projectId).put("UserId", me)
            .put("Members", JSONArray().put(JSONObject().put("MobileNo", number).put("Name", "Asha").put("RoleId", "2"))))
        // AddUpdateMembers replies with no data, so the new member's id is taken from the
        // backend's users by its number.
        val to = backend.users.values.first { it.get("MobileNo").asString == number }.get("UserId").asString
        // The transfer goes from the signed-in user to the invited member while the invitation is
        // still unanswered.
        post("transfers/AddUpdateTransfer", JSONObject().put("FromUserId", me).put("ToUserId", to).put("ProjectId", projectId)
            .put("Amount", amount).put("TransferHead", "Site cash").put("TransferDate", "2024-03-06T09:00:00"))
    }

    /**
     * Arguments are set before the commit so they are in place when the fragment starts. Each
     * screen replaces the one in frameLayout and joins the back stack, so popBackStackImmediate
     * brings back the previous screen. idle makes the asynchronous commit run before the fragment
     * is returned.
     */
    private fun <T : Fragment> MainActivity.show(f: T, args: Bundle? = null): T {
        f.arguments = args
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        idle()
        return f
    }

    /**
     * Used after a tap to learn which screen it opened, since the app swaps the fragments in
     * frameLayout itself.
     */
    private fun MainActivity.shown(): Fragment? = supportFragmentManager.findFragmentById(R.id.frameLayout)
    private fun Fragment.list(id: Int): RecyclerView = requireView().findViewById(id)
    /**
     * Gives 0 while no adapter is set, so a wait comparing counts keeps polling instead of failing
     * on null.
     */
    private fun RecyclerView.count() = adapter?.itemCount ?: 0
    /**
     * Without a real layout pass the list binds no view holders, so it is measured (specs of 0
     * mean unspecified) and laid out in a 1000 by 2000 box first. A position that is outside the
     * adapter or does not fit that box has no holder and fails the !!.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(0, 0); layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Taps a filter field and picks the named entry of the pick list it opens. */
    private fun Fragment.pick(field: Int, name: String) {
        // The pick list is taken as the latest dialog after this click.
        requireView().findViewById<View>(field).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView)
        // The entries arrive later, so each check lays the list out again until a row titled name
        // is bound; the first such row is then clicked.
        waitUntil("the $name entry") { (0 until list.count()).any { list.row(it).text(R.id.tvTitle) == name } }
        list.row((0 until list.count()).first { list.row(it).text(R.id.tvTitle) == name }).performClick()
    }

    /** Waits for the profile's three replies (it must not be left before they come). */
    private fun MemberDetailsFragment.settled() = waitUntil("the profile's replies") {
        // Three conditions: the title is filled, the pending list has an adapter, and either the
        // projects list has one or the no-projects message is visible, which covers a member with
        // no projects.
        requireView().findViewById<TextView>(R.id.tvTitle).text.isNotEmpty() && list(R.id.recyclerViewPendingExpense).adapter != null &&
            (list(R.id.recyclerViewProjects).adapter != null || requireView().findViewById<View>(R.id.tvNoProjects).visibility == View.VISIBLE)
    }

    /** The history tab's screen, hosted over the main screen as the app's screens open each other. */
    private fun history(main: MainActivity): HistoryFragment = main.show(HistoryFragment())

    // The history screen lists what was booked; the project filter narrows it
    @Test
    fun historyListsBookedTransactionsAndTheProjectFilterNarrowsThem() {
        val main = mainWith("Co")
        val bridge = project("Bridge")
        expense(bridge, "Cement", "1200")
        expense(project("Road"), "Tar", "300")
        val f = history(main)
        val list = f.list(R.id.recyclerViewAllRecentTransactions)
        // Two rows: one expense in each project, polled because the list fills from a reply after
        // the screen opens.
        waitUntil("both expenses") { list.count() == 2 }
        // The test does not fix the order of the two rows, so both are checked for the Bridge
        // expense's sentence.
        assertTrue(list.row(0).text(R.id.tvText).contains("spent for Cement in Bridge from Shop") ||
            list.row(1).text(R.id.tvText).contains("spent for Cement in Bridge from Shop"))
        // Picking a project only fills the field; the list changes after Apply is tapped.
        f.pick(R.id.etProject, "Bridge")
        f.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        waitUntil("the Bridge expense only") { list.count() == 1 && list.row(0).text(R.id.tvText).contains("Cement") }
        // The filter summary is expected to begin with the chosen project's name, "For Bridge, "
        // when Bridge was picked.
        assertTrue(f.requireView().findViewById<TextView>(R.id.tvFilterBy).text.startsWith("For Bridge, "))
    }

    // The type filter takes several kinds; a company with nothing to show says so
    @Test
    fun theTypeFilterKeepsTheChosenKindsAndAnEmptyHistorySaysSo() {
        val main = mainWith("Co")
        val f = history(main)
        // The screen is opened before anything is booked, so the empty message must show first.
        waitUntil("the empty message") { f.requireView().findViewById<View>(R.id.tvNoData).visibility == View.VISIBLE }
        val site = project("Site")
        expense(site, "Bricks", "50")
        transferToNewMember(site, "500")
        // The payment request goes to the last entry of backend.users, which the test expects to
        // be the member transferToNewMember has just added.
        post("PaymentRequests/AddUpdatePaymentRequest", JSONObject().put("FromUserId", me).put("ProjectId", site)
            .put("ToUserId", backend.users.values.last().get("UserId").asString).put("Amount", "20").put("RequestHead", "Fuel"))
        // The three records were posted after the screen loaded; the test expects them to show
        // after Apply asks for the list again.
        f.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        val list = f.list(R.id.recyclerViewAllRecentTransactions)
        // Three rows: the expense, the transfer and the payment request.
        waitUntil("all three") { list.count() == 3 }
        f.requireView().findViewById<View>(R.id.etTransaction).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val types = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows 1 and 3 of the type list are ticked. The label after OK, "Expenses,Transfers",
        // shows that those positions hold those two kinds and that the chosen names are joined
        // with commas.
        types.row(1).performClick(); types.row(3).performClick()
        dialog.findViewById<View>(R.id.btnOK).performClick()
        assertEquals("Expenses,Transfers", f.requireView().findViewById<TextView>(R.id.etTransaction).text.toString())
        f.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        // With the type filter applied the payment request drops out, leaving 2.
        waitUntil("the expense and the transfer") { list.count() == 2 }
        // The transfer's sentence names its receiver, the invited member.
        assertTrue((0..1).any { list.row(it).text(R.id.tvText).contains("transfer to Asha") })
    }

    // A row's picture opens the member's profile with the per-project summary
    @Test
    fun aRowOpensTheMembersProfile() {
        val main = mainWith("Co")
        // Gives the signed-in user a name and an email, which the profile shows in its title and
        // email fields.
        post("Users/AddUpdateUser", JSONObject().put("UserId", me).put("Name", "Ravi").put("Email", "ravi@example.com"))
        expense(project("Bridge"), "Cement", "1200")
        val f = history(main)
        val list = f.list(R.id.recyclerViewAllRecentTransactions)
        waitUntil("the expense") { list.count() == 1 }
        // The picture on the row, not the row itself, opens the profile; idle runs the transaction
        // that shows it.
        list.row(0).findViewById<View>(R.id.imageCard).performClick()
        idle()
        val profile = main.shown() as MemberDetailsFragment
        profile.settled()
        assertEquals("Ravi", profile.requireView().findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("ravi@example.com", profile.requireView().findViewById<TextView>(R.id.tvEmail).text.toString())
        // One project row, since the user belongs only to the project made here.
        assertEquals(1, profile.list(R.id.recyclerViewProjects).count())
    }

    // From the profile, the member's items under approval and the member's transactions
    @Test
    fun theProfileOpensTheMembersPendingItemsAndTransactions() {
        val main = mainWith("Co")
        val bridge = project("Bridge")
        expense(bridge, "Cement", "1200")
        expense(bridge, "Paint", "80", action = 0)
        transferToNewMember(bridge, "500")
        // The profile reads projectId and userId as strings from its arguments; "0" is passed as
        // the project id here.
        val profile = main.show(MemberDetailsFragment(), Bundle().apply { putString("projectId", "0"); putString("userId", me) })
        profile.settled()
        assertEquals(2, profile.list(R.id.recyclerViewPendingExpense).count())
        profile.requireView().findViewById<View>(R.id.btnShowAllUnderApproval).performClick()
        idle()
        val pending = main.shown() as AllUnderApprovalFragment
        waitUntil("the member's items") { pending.list(R.id.recyclerViewUnderApproval).count() == 2 }
        // Popping the back stack recreates the profile's view, so its lists load again and it is
        // settled once more before the next tap.
        main.supportFragmentManager.popBackStackImmediate()
        (main.shown() as MemberDetailsFragment).apply { settled() }.requireView().findViewById<View>(R.id.btnRecentTransactions).performClick()
        idle()
        // The recent-transactions button opens a HistoryFragment for this member; two rows are
        // expected.
        val history = main.shown() as HistoryFragment
        val list = history.list(R.id.recyclerViewAllRecentTransactions)
        waitUntil("the member's transactions") { list.count() == 2 }
    }

    // The owner disables a member of the company from the member's profile menu; the owner's own profile has no such menu
    @Test
    fun theOwnerDisablesAnotherMemberButNotThemself() {
        val main = mainWith("Co")
        val bridge = project("Bridge")
        transferToNewMember(bridge, "500")
        expense(bridge, "Cement", "1200")
        // Taken as the invitation that transferToNewMember has just made.
        val invite = backend.members.values.last()
        // Accepting (ActionType 1) adds the invitee to the account's member set in the backend,
        // which the check after disabling reads.
        post("ProjectMembers/UpdateMemberAction", JSONObject().put("MemberId", invite.get("MemberId").asString).put("ActionType", "1"))
        // The invited member's user id, passed to the profile and looked for in accountMembers.
        val asha = invite.get("ToUserId").asInt
        val own = main.show(MemberDetailsFragment(), Bundle().apply { putString("projectId", "0"); putString("userId", me) })
        own.settled()
        // The owner's own profile must not offer disabling, which this menu item's visibility
        // shows.
        assertFalse(shadowOf(main).optionsMenu.findItem(R.id.action_disable).isVisible)
        val ashas = main.show(MemberDetailsFragment(), Bundle().apply { putString("projectId", "0"); putString("userId", asha.toString()) })
        ashas.settled()
        assertEquals(View.VISIBLE, ashas.requireView().findViewById<View>(R.id.tvNoPendingExpense).visibility) // the owner's expense is not Asha's
        assertTrue(shadowOf(main).optionsMenu.findItem(R.id.action_disable).isVisible)
        // Disabling goes through a confirmation dialog, confirmed with its positive button.
        shadowOf(main).clickMenuItem(R.id.action_disable)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The app returns to the owner's profile by itself; === checks that it is the very
        // fragment shown before, not a new one.
        waitUntil("back to the owner's profile") { main.shown() === own }
        assertEquals("Member disabled successfully", ShadowToast.getTextOfLatestToast())
        // The backend's RemoveMemberFromAccount drops the user from the account's member set and
        // marks their membership rows inactive (Status 0).
        assertFalse(backend.accountMembers[MainActivity.mainAccountId.toInt()]!!.contains(asha))
        // The returned profile is settled before the test ends, so its replies are not left
        // pending.
        own.settled()
    }

    // The under-approval list and its type filter; an approver's tap on a pending row opens the approval screen
    @Test
    fun underApprovalListFiltersByTypeAndARowOpensTheApproval() {
        val main = mainWith("Co")
        val bridge = project("Bridge")
        val pendingId = expense(bridge, "Cement", "1200")
        expense(bridge, "Paint", "80", action = 0)
        // The third expense then gets ActionType 2 through ActionOnExpense; the list below expects
        // only the other two, so that expense is no longer under approval.
        expense(bridge, "Sand", "40").also { post("Expenses/ActionOnExpense", JSONObject().put("ExpenseId", it).put("ActionType", "2")) }
        // The project id goes in as an Int here, unlike the profile's string arguments.
        val f = main.show(AllUnderApprovalFragment(), Bundle().apply { putInt("projectId", bridge) })
        val list = f.list(R.id.recyclerViewUnderApproval)
        waitUntil("the pending and the draft") { list.count() == 2 }
        // Picking "Pending" and applying keeps the action-1 expense and drops the draft.
        f.pick(R.id.etType, "Pending")
        f.requireView().findViewById<View>(R.id.btnApplyNow).performClick()
        waitUntil("the pending one") { list.count() == 1 }
        assertEquals("Pending", list.row(0).text(R.id.tvAction))
        list.row(0).performClick()
        // Tapping a pending row opens ApproveExpenseActivity; next returns it as started from
        // main, and its intent carries the expense id as a string.
        val approve = next(main, ApproveExpenseActivity::class.java)
        assertEquals(pendingId.toString(), approve.intent.getStringExtra("expenseId"))
    }
}
