/*
 * Robolectric tests for creating and editing projects, inviting members and setting their roles,
 * and answering invitations on the home screen. They also cover the home summary, the project and
 * company details with their sharing buttons, and the backend's permission checks. Each test signs
 * a number in through main, most seed records with post, and screens are either built with
 * Robolectric.buildActivity or reached through next, which returns the activity another one
 * started. Several values pass between steps as shared state rather than arguments: the USER_ID
 * preference, MainActivity's static account id, name and decimal digits, and HomeFragment's static
 * account data. For that reason main runs before any seeding.
 */
package com.solvotor.extam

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
import com.solvotor.extam.data.ProjectDataList
import com.solvotor.extam.fragment.CompanyDetailFragment
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.fragment.ProjectDetailFragment
import com.solvotor.extam.stub.projectJson
import com.solvotor.extam.ui.AddMemberActivity
import com.solvotor.extam.ui.CreateUpdateCompanyActivity
import com.solvotor.extam.ui.CreateUpdateProjectActivity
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

@RunWith(RobolectricTestRunner::class)
class ProjectsTest : AppTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs a number in (with a company when named) and opens the main screen as the start does. */
    private fun main(company: String? = "Acme", number: String = newNumber()): MainActivity {
        // With a company name, an account is created for the user before login, so the main screen
        // opens on it. With null none is made, which serves an invitee, and a second opening for a
        // number that already has a company, as in the fractional-budget test.
        val user = signedIn(number)
        company?.let { post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", it)) }
        val login = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91").put("MobileNo", number)
            .put("AuthenticationToken", "t").put("AuthenticationUsing", "Firebase"))
        // The login reply is turned into LoginUser with Gson and handed over as the "loginUser"
        // extra; setup drives the activity through create, start and resume.
        val intent = Intent(app, MainActivity::class.java).putExtra("loginUser", Gson().fromJson(login.toString(), LoginUser::class.java))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * This helper also sets an address and returns the whole Data object, which the backend builds
     * as the project seen by its creator, so tests read ProjectId from it either as a string or as
     * an int.
     */
    private fun project(name: String = "Bridge"): JSONObject = post("projects/AddUpdateProject", JSONObject()
        .put("UserId", prefs.getString("USER_ID", "0")).put("AccountId", MainActivity.mainAccountId).put("Name", name)
        .put("StartDate", "2024-01-01").put("EndDate", "2024-12-31").put("Budget", "1000").put("Address", "1 Main St")
        .put("IsFinished", "false")).getJSONObject("Data")

    /**
     * The caller sets any arguments on the fragment before this runs.
     */
    private fun <T : Fragment> MainActivity.show(f: T): T {
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, f).addToBackStack(null).commit()
        idle()
        return f
    }

    /**
     * Forces measure and layout in a 1000 by 2000 box so view holders are bound; a position that
     * does not fit has no holder and fails the !!.
     */
    private fun RecyclerView.row(i: Int): View {
        measure(0, 0); layout(0, 0, 1000, 2000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun creatingAProjectGoesOnToAddingMembersWithRoles() {
        main()
        // The employee added to the account is the only contact the members screen lists, hence
        // the count of 1 below.
        post("employees/AddEmployee", JSONObject().put("AccountId", MainActivity.mainAccountId).put("Name", "Ravi")
            .put("MobileNo", "7000000001").put("CountryCode", "+91"))
        val form = Robolectric.buildActivity(CreateUpdateProjectActivity::class.java,
            Intent(app, CreateUpdateProjectActivity::class.java)).setup().get()
        // The form shows a dialog while it loads the company's defaults; fields are filled only
        // once it has closed.
        waitUntil("the company defaults") { !ShadowDialog.getLatestDialog().isShowing }
        mapOf(R.id.etProjectName to "Bridge", R.id.etStartDate to "2024-1-5", R.id.etEndDate to "2024-12-31",
            R.id.etBudget to "5000", R.id.etAddress to "1 Main St").forEach { (id, v) -> form.findViewById<EditText>(id).setText(v) }
        form.findViewById<View>(R.id.btnCreateProject).performClick()
        // Saving a new project goes on to the members screen; next returns that activity as
        // started by the form.
        val members = next(form, AddMemberActivity::class.java)
        assertEquals("Project created successfully", toast())
        val list = members.findViewById<RecyclerView>(R.id.recyclerViewMembers)
        waitUntil("the contacts") { list.adapter!!.itemCount == 1 }
        assertEquals("Ravi", list.row(0).text(R.id.tvName))
        // Sets role 3 on row 0 by calling the activity's method with the row's member id "0", its
        // name, its number and the role.
        members.changeRole(0, "0", "Ravi", "7000000001", 3)
        members.findViewById<View>(R.id.btnAddMembers).performClick()
        // The screen finishes once the members are saved, which is what the wait polls for.
        waitUntil("the invitation") { members.isFinishing }
        val invite = backend.members.values.last()
        // The last member row is the new invitation: role 3 as chosen, and ActionType 0 because
        // the backend's AddUpdateMembers saves a new row as a pending invitation.
        assertEquals(3, invite.get("RoleId").asInt)
        assertEquals(0, invite.get("ActionType").asInt)
    }

    // The members screen of a project: a member who is no contact is listed too, and a role given to it changes that member
    @Test
    fun everyMemberIsListedAndARoleChangeUpdatesThatMember() {
        main()
        // One number becomes an employee of the account and so a contact; the other does not, yet
        // both are added to the project with role 2.
        val ravi = newNumber(); val other = newNumber()
        post("employees/AddEmployee", JSONObject().put("AccountId", MainActivity.mainAccountId).put("Name", "Ravi Kumar")
            .put("MobileNo", ravi).put("CountryCode", "+91"))
        val p = project()
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", p.getString("ProjectId")).put("UserId", prefs.getString("USER_ID", "0"))
            .put("Members", org.json.JSONArray().put(JSONObject().put("MemberId", "0").put("MobileNo", ravi).put("RoleId", 2))
                .put(JSONObject().put("MemberId", "0").put("MobileNo", other).put("RoleId", 2))))
        // The members screen gets project_data as the app would: the backend's projectJson for the
        // signed-in user, turned into ProjectDataList with Gson.
        val members = Robolectric.buildActivity(AddMemberActivity::class.java, Intent(app, AddMemberActivity::class.java)
            .putExtra("project_data", Gson().fromJson(backend.projectJson(backend.projects[p.getInt("ProjectId")]!!, prefs.getString("USER_ID", "0")!!.toInt()).toString(), ProjectDataList::class.java))).setup().get()
        val list = members.findViewById<RecyclerView>(R.id.recyclerViewMembers)
        // Two rows, one per member, including the number that is no contact.
        waitUntil("the members") { list.adapter?.itemCount == 2 }
        // single fails unless exactly one of the two rows shows the non-contact number.
        val row = (0 until 2).map { list.row(it) }.single { it.text(R.id.tvNumber) == other }
        // The role spinner's listener is called as if position 3 had been selected.
        row.findViewById<android.widget.Spinner>(R.id.spinnerRole).let { it.onItemSelectedListener!!.onItemSelected(it, null, 3, 3) }
        members.findViewById<View>(R.id.btnAddMembers).performClick()
        waitUntil("saved") { members.isFinishing }
        // The user the backend created for the non-contact number.
        val otherUser = backend.users.values.single { it.get("MobileNo").asString == other }.get("UserId")
        // single also proves that saving made no second row for this member. The backend rewrites
        // RoleId on a row whose MemberId it finds, and it skips a new row for a user already in
        // the project.
        assertEquals(3, backend.members.values.single { it.get("ProjectId").asString == p.getString("ProjectId") && it.get("ToUserId") == otherUser }
            .get("RoleId").asInt)
    }

    // The invitee, with no company of their own, starts the app into the inviting company's home
    @Test
    fun theInviteeAcceptsOnTheHomeScreenAndSeesTheProjectSummary() {
        main()
        val p = project()
        val invitee = newNumber()
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", p.getString("ProjectId")).put("UserId", prefs.getString("USER_ID", "0"))
            .put("Members", org.json.JSONArray().put(JSONObject().put("MemberId", "0").put("CountryCode", "+91").put("MobileNo", invitee).put("RoleId", 2))))
        // The invitee is only signed in and has no company of their own; the start goes through
        // SplashActivity from the launcher intent.
        signedIn(invitee)
        val home = next(Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().get(), MainActivity::class.java)
        // The main account becomes the inviting company even though the invitee holds no account.
        assertEquals("Acme", MainActivity.mainAccountName)
        val invitations = home.findViewById<RecyclerView>(R.id.recyclerViewPendingInvitation)
        waitUntil("the invitation") { invitations.adapter?.itemCount == 1 }
        assertEquals("In Project : Bridge", invitations.row(0).text(R.id.tvProject))
        invitations.row(0).findViewById<View>(R.id.btnAccept).performClick()
        // Accepting sets the invitation's ActionType to 1, and the backend lists a project only
        // for a user with an accepted, active membership, so the summary goes from 0 rows to 1.
        waitUntil("the project summary") { home.findViewById<RecyclerView>(R.id.recyclerViewProjectSummary).adapter?.itemCount == 1 }
        assertEquals("Invitation accepted", toast())
        // With no invitation left, the whole pending-invitation section is hidden.
        assertEquals(View.GONE, home.findViewById<View>(R.id.layoutPendingInvitation).visibility)
        assertEquals("Bridge", home.findViewById<RecyclerView>(R.id.recyclerViewProjectSummary).row(0).text(R.id.tvTitle))
    }

    @Test
    fun theHomeSummarisesAProjectWhoseBudgetHasAFraction() {
        val number = newNumber()
        // The same number is used twice. The first main creates the company, then the project is
        // added. The second main, without a company, opens the main screen again so that its
        // summary loads with the project.
        main(number = number)
        post("projects/AddUpdateProject", JSONObject().put("UserId", prefs.getString("USER_ID", "0")).put("AccountId", MainActivity.mainAccountId)
            .put("Name", "Bridge").put("StartDate", "2024-01-01").put("EndDate", "2024-12-31").put("Budget", "1500.50").put("IsFinished", "false"))
        val summary = main(null, number).findViewById<RecyclerView>(R.id.recyclerViewProjectSummary)
        waitUntil("the project summary") { summary.adapter?.itemCount == 1 }
        // Nothing has been spent, so the row shows 0.00%, with two decimals, against a budget of
        // 1500.50.
        assertEquals("0.00%", summary.row(0).text(R.id.tvPercentage))
    }

    @Test
    fun aDeniedInvitationLeavesNoProject() {
        main()
        val p = project()
        val invitee = newNumber()
        post("ProjectMembers/AddUpdateMembers", JSONObject().put("ProjectId", p.getString("ProjectId")).put("UserId", prefs.getString("USER_ID", "0"))
            .put("Members", org.json.JSONArray().put(JSONObject().put("MemberId", "0").put("MobileNo", invitee).put("RoleId", 1))))
        val home = main(company = null, number = invitee)
        val invitations = home.findViewById<RecyclerView>(R.id.recyclerViewPendingInvitation)
        waitUntil("the invitation") { invitations.adapter?.itemCount == 1 }
        // Denying sets ActionType 2 and Status 0, which takes the row out of the pending
        // invitations and gives the invitee no role in the project.
        invitations.row(0).findViewById<View>(R.id.btnDeny).performClick()
        waitUntil("the answer") { toast() == "Invitation denied" }
        // With no accepted project, the summary shows its empty message.
        waitUntil("the empty summary") { home.findViewById<View>(R.id.tvNoProjectSummary).visibility == View.VISIBLE }
    }

    // A project's details, edit by the creator, delete
    @Test
    fun theCreatorSeesDetailsEditsAndDeletesTheProject() {
        val main = main()
        val p = project("Tower")
        // The project id goes to the details screen as a string argument.
        val details = main.show(ProjectDetailFragment().apply { arguments = android.os.Bundle().apply { putString("projectId", p.getString("ProjectId")) } })
        waitUntil("the details") { details.requireView().text(R.id.tvProjectName) == "Tower" }
        assertEquals("1 Main St", details.requireView().text(R.id.tvAddress))
        // The edit menu item opens CreateUpdateProjectActivity filled from the project.
        shadowOf(main).clickMenuItem(R.id.action_edit)
        val edit = next(main, CreateUpdateProjectActivity::class.java)
        assertEquals("Tower", edit.findViewById<EditText>(R.id.etProjectName).text.toString())
        edit.findViewById<EditText>(R.id.etProjectName).setText("Tower B")
        edit.updateMapLocation(19.07, 72.87) // the marker dropped on the full-screen map
        edit.findViewById<View>(R.id.btnCreateProject).performClick()
        waitUntil("the update") { edit.isFinishing }
        assertEquals("Tower B", backend.projects[p.getInt("ProjectId")]!!.get("Name").asString)
        // The coordinates are stored as the form sent them, read back here as strings joined with
        // a comma.
        assertEquals("19.07,72.87", backend.projects[p.getInt("ProjectId")]!!.let { it.get("Latitude").asString + "," + it.get("Longitude").asString })
        // A second form opens in update mode through project_data, built from the backend's record
        // as in the members test; delete is offered from its menu.
        val again = Robolectric.buildActivity(CreateUpdateProjectActivity::class.java, Intent(app, CreateUpdateProjectActivity::class.java)
            .putExtra("project_data", Gson().fromJson(backend.projectJson(backend.projects[p.getInt("ProjectId")]!!, prefs.getString("USER_ID", "0")!!.toInt()).toString(), ProjectDataList::class.java))).setup().get()
        shadowOf(again).clickMenuItem(R.id.action_delete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the delete") { again.isFinishing }
        // The backend only marks the project as deleted and keeps the record, so it can still be
        // read here.
        assertTrue(backend.projects[p.getInt("ProjectId")]!!.get("IsDeleted").asBoolean)
    }

    // Share the project's card (an image made by the server) and its location
    @Test
    fun theProjectCardAndLocationAreShared() {
        val main = main()
        val p = project("Dock")
        // The coordinates are written straight onto the stored record, so the details screen reads
        // them from the backend.
        backend.projects[p.getInt("ProjectId")]!!.apply { addProperty("Latitude", "19.07"); addProperty("Longitude", "72.87") }
        val details = main.show(ProjectDetailFragment().apply { arguments = android.os.Bundle().apply { putString("projectId", p.getString("ProjectId")) } })
        waitUntil("the details") { details.requireView().text(R.id.tvProjectName) == "Dock" }
        details.requireView().findViewById<View>(R.id.btnShareLocation).performClick()
        // The share button starts a chooser that wraps the share intent in EXTRA_INTENT; its text
        // must end with the maps query built from the two coordinates.
        val location = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(location.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("maps/?q=19.07,72.87"))
        details.requireView().findViewById<View>(R.id.btnShareCard).performClick()
        lateinit var card: Intent
        // The card is shared only after the backend replies with the image URL, so the started
        // activity is polled. nextStartedActivity removes what it returns, so the intent is
        // captured inside the wait.
        waitUntil("the card") { shadowOf(main).nextStartedActivity?.also { card = it } != null }
        assertEquals("V-CARD", card.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun theProjectFormChecksItsFields() {
        main()
        val form = Robolectric.buildActivity(CreateUpdateProjectActivity::class.java, Intent(app, CreateUpdateProjectActivity::class.java)).setup().get()
        val name = form.findViewById<EditText>(R.id.etProjectName)
        // The checks come one at a time, in the order name, name length, start date; each tap
        // stops at the first failing field and sets its error.
        form.findViewById<View>(R.id.btnCreateProject).performClick()
        assertEquals("Please enter Project Name", name.error.toString())
        name.setText("B")
        form.findViewById<View>(R.id.btnCreateProject).performClick()
        // "B" is one character, below the minimum of 2.
        assertEquals("Project name must have 2 characters", name.error.toString())
        name.setText("Bridge")
        form.findViewById<View>(R.id.btnCreateProject).performClick()
        assertEquals("Please select Start Date", form.findViewById<EditText>(R.id.etStartDate).error.toString())
        assertFalse(form.isFinishing)
    }

    @Test
    fun onlyTheCreatorMayDeleteAProject() {
        main()
        val p = project()
        // SubmittedBy is not the creator's id; the backend compares it with the project's
        // CreatedBy as strings and refuses.
        val reply = post("projects/MoveToTrashProject", JSONObject().put("ProjectId", p.getString("ProjectId")).put("SubmittedBy", "999999"))
        assertFalse(reply.getBoolean("IsSuccess"))
        assertEquals("Only the creator can delete this project", reply.getString("Message"))
    }

    private fun MainActivity.company(): CompanyDetailFragment =
        show(CompanyDetailFragment().apply { arguments = android.os.Bundle().apply { putParcelable("account_data", HomeFragment.accountDataList) } })

    // The owner views the company and edits it, its policies and its tracking interval
    @Test
    fun theOwnerViewsAndEditsTheCompany() {
        val main = main()
        // The account gets a description, a city, 3 decimal places and auto-approval before the
        // details open.
        post("accounts/AddUpdateAccount", JSONObject().put("AccountId", MainActivity.mainAccountId).put("UserId", prefs.getString("USER_ID", "0"))
            .put("AccountName", "Acme").put("Description", "Builders").put("City", "Pune").put("DecimalPlaces", "3").put("IsAutoApprove", "true"))
        val details = main.company()
        waitUntil("the details") { details.requireView().text(R.id.tvCompanyDesc) == "Builders" }
        assertEquals("Pune", details.requireView().text(R.id.tvCity))
        // The company's 3 decimal places end up in MainActivity.decimalDigit.
        assertEquals(3, MainActivity.decimalDigit)
        shadowOf(main).clickMenuItem(R.id.action_edit)
        val edit = next(main, CreateUpdateCompanyActivity::class.java)
        // The form shows a dialog while it loads the countries; it is used once that dialog
        // closes.
        waitUntil("the countries") { !ShadowDialog.getLatestDialog().isShowing }
        edit.findViewById<EditText>(R.id.etAccountEmail).setText("info@acme.example")
        edit.findViewById<View>(R.id.btnUpdateCompany).performClick()
        // Updating needs a country and then a time zone; each missing one stops the save with a
        // toast.
        assertEquals("Please select country", toast())
        // Picks the country at index 0 of the loaded list.
        edit.countryData(0)
        edit.findViewById<View>(R.id.btnUpdateCompany).performClick()
        assertEquals("Please select timezone", toast())
        // The time-zone index is looked up in TimeZone.getAvailableIDs, so the form's list is
        // expected in that array's order.
        edit.timeZoneData(java.util.TimeZone.getAvailableIDs().indexOf("Asia/Kolkata"))
        edit.findViewById<EditText>(R.id.etInterval).setText("5")
        edit.findViewById<View>(R.id.btnUpdateCompany).performClick()
        waitUntil("the update") { edit.isFinishing }
        val account = backend.accounts[MainActivity.mainAccountId.toInt()]!!
        assertEquals("Asia/Kolkata", account.get("TimeZoneName").asString)
        assertEquals("info@acme.example", account.get("AccountEmail").asString)
        assertEquals("5", account.get("LocationInterval").asString) // the company's tracking interval
        assertTrue(account.get("IsAutoApprove").asBoolean) // a policy left untouched stays as it was
    }

    @Test
    fun theCompanyCardAndLocationAreShared() {
        val main = main()
        val details = main.company()
        details.requireView().findViewById<View>(R.id.btnShareLocation).performClick()
        // With no coordinates stored, sharing the location only shows a toast.
        assertEquals("Location is not available", toast())
        post("accounts/AddUpdateAccount", JSONObject().put("AccountId", MainActivity.mainAccountId).put("UserId", prefs.getString("USER_ID", "0"))
            .put("AccountName", "Acme").put("Latitude", "18.52").put("Longitude", "73.85"))
        // A new details screen is shown so that the coordinates just stored are read.
        val again = main.company()
        // The tap waits until the loading dialog has closed.
        waitUntil("the details") { backend.accounts.isNotEmpty() && !ShadowDialog.getLatestDialog().isShowing }
        again.requireView().findViewById<View>(R.id.btnShareLocation).performClick()
        val location = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(location.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("maps/?q=18.52,73.85"))
        again.requireView().findViewById<View>(R.id.btnShareCard).performClick()
        lateinit var card: Intent
        // As for the project card, the card arrives after a reply and is taken inside the wait.
        waitUntil("the card") { shadowOf(main).nextStartedActivity?.also { card = it } != null }
        assertEquals("V-CARD", card.getStringExtra(Intent.EXTRA_TITLE))
    }

    @Test
    fun onlyTheOwnerMayEditTheCompany() {
        main()
        // A user other than the owner asks for the edit; only the refusal message is checked.
        val reply = post("accounts/AddUpdateAccount", JSONObject().put("AccountId", MainActivity.mainAccountId).put("UserId", "999999").put("AccountName", "X"))
        assertEquals("Only the owner can edit the company", reply.getString("Message"))
    }
}
