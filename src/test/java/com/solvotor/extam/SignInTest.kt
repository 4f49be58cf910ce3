/*
 * Drives the app's start and sign-in flows end to end under Robolectric against the test backend:
 * splash routing with and without a saved session, the update prompt, stale tokens, offline retry,
 * phone and SMS code checks, company creation, profile completion, the new-user menu and the
 * app-lock PIN. Each test seeds state through prefs or backend posts, then launches an activity.
 * It then uses next to follow the activity that was started and asserts where control lands. The
 * splash navigates only after a delay, so tests move the main looper's clock forward before
 * following it. codeScreen must run before enter, and it stores its controller so the same login
 * activity can be paused and resumed later.
 */
package com.solvotor.extam

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.PhoneAuthProvider
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.fragment.CodeFragment
import com.solvotor.extam.ui.CompanyBankInfoActivity
import com.solvotor.extam.ui.CreateNewAccountActivity
import com.solvotor.extam.ui.GetStartedActivity
import com.solvotor.extam.ui.LoginActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.NewUserActivity
import com.solvotor.extam.ui.SplashActivity
import com.solvotor.extam.ui.SuccessActivity
import com.solvotor.extam.ui.UpdateProfileActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest : AppTest() {

    /**
     * Passing the package's launch intent starts the splash as the launcher would, and setup takes
     * it through create, start and resume. Each call builds a new activity, so a test can change
     * prefs or the backend and then start the app again.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * Fails the test if no dialog has been shown, or if the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The login screen hosts a navigation host at nav_host_fragment, and the screen it currently
     * shows is its child manager's primary navigation fragment. Both !! fail at once if either is
     * absent.
     */
    private fun LoginActivity.screen() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!

    @Test
    fun startWithoutSessionGoesToTheTourFirstThenToLogin() {
        val splash = splash()
        // The splash navigates from a delayed post, so two seconds of looper time must pass before
        // next can see the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        next(splash, GetStartedActivity::class.java)
        // A stored device id marks the tour as already seen, so the second start goes straight to
        // login.
        prefs.edit().putInt("APP_DEVICE_ID", 1).commit()
        val again = splash()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        next(again, LoginActivity::class.java)
    }

    @Test
    fun startRestoresTheSessionIntoTheMainScreen() {
        val user = signedIn()
        // Only a user who has an account is restored into the main screen; a signed-in user
        // without one lands on NewUserActivity, as aNewUserCreatesTheCompany shows.
        post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", "Acme"))
        val main = next(splash(), MainActivity::class.java)
        val loginUser = main.intent.getParcelableExtra<LoginUser>("loginUser")!!
        assertEquals("Acme", loginUser.loginUserData!!.accountDataList[0].accountName)
        // mainAccountId is static on MainActivity and must match the first account carried in the
        // intent's LoginUser.
        assertEquals(loginUser.loginUserData!!.accountDataList[0].accountId, MainActivity.mainAccountId)
    }

    // An update that is not mandatory can be put off: CANCEL goes on into the app
    @Test
    fun aNewerServerVersionAsksToUpdate() {
        val user = signedIn()
        post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", "Acme"))
        // A server version above "1" brings up the update dialog. The finally block sets it back
        // even when an assertion fails, so the raised version does not outlive this test.
        backend.appVersion = "2"
        try {
            val splash = splash()
            // The version arrives from a server call, so the dialog shows asynchronously and must
            // be polled for.
            waitUntil("update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertEquals("UPDATE", dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
            dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            next(splash, MainActivity::class.java)
            assertEquals("Acme", MainActivity.mainAccountName)
        } finally {
            backend.appVersion = "1"
        }
    }

    @Test
    fun aStaleSessionIsClearedAndGoesToLogin() {
        signedIn()
        // A token the backend does not accept makes the session restore fail. The splash then
        // clears the stored user and opens login.
        prefs.edit().putString("TOKEN", "expired").commit()
        next(splash(), LoginActivity::class.java)
        assertNull(prefs.getString("USER_ID", null))
    }

    @Test
    fun withoutNetworkTheSplashOffersTryAgain() {
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Keeps the real network info so it can be put back before the retry.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // A disconnected WIFI network makes the splash show its no-connection layout instead of
        // navigating.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true,
            android.net.NetworkInfo.State.DISCONNECTED))
        val splash = splash()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.layoutNoConnection).visibility)
        // The network must be restored before Try Again is tapped, or the retry would find the
        // device offline again.
        cm.setActiveNetworkInfo(online)
        splash.findViewById<View>(R.id.btnTryAgain).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // No device id or session is stored, so the retry follows the first-start path into the
        // tour.
        next(splash, GetStartedActivity::class.java)
    }

    @Test
    fun theNumberIsCheckedAgainstTheCountryThenConfirmed() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val number = login.findViewById<TextInputEditText>(R.id.etPhoneNumber)
        // Five digits fail the country's length check, which shows the toast and keeps the user on
        // this screen.
        number.setText("12345")
        login.findViewById<View>(R.id.btnContinue).performClick()
        assertEquals("Please check your Phone number.", toast())
        number.setText("9876543210")
        login.findViewById<View>(R.id.btnContinue).performClick()
        // A valid number first asks for confirmation; only the positive button sends the code.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling commits the navigation so that the code fragment becomes the primary navigation
        // fragment.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.screen() is CodeFragment)
    }

    /**
     * Set by codeScreen. Reading it before codeScreen has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var codeController: ActivityController<LoginActivity>

    private fun codeScreen(number: String): LoginActivity {
        codeController = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val login = codeController.get()
        login.findViewById<TextInputEditText>(R.id.etPhoneNumber).setText(number)
        login.findViewById<View>(R.id.btnContinue).performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The login prefixes +91 to the number. lastCodeSentTo stays null until the send
        // completes, so the wait ends once a code exists for that number.
        waitUntil("the code to be sent") { PhoneAuthProvider.lastCodeSentTo("+91$number") != null }
        return login
    }

    private fun LoginActivity.enter(code: String) {
        // Fills the six digit fields one character each, so the code must have at least six
        // characters or the indexing throws. Verify is tapped only after all six are set.
        listOf(R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6).forEachIndexed { i, id ->
            findViewById<TextInputEditText>(id).setText(code[i].toString())
        }
        findViewById<View>(R.id.btnVerify).performClick()
    }

    @Test
    fun theSmsCodeSignsANewUserIn() {
        val number = newNumber()
        val login = codeScreen(number)
        val code = PhoneAuthProvider.lastCodeSentTo("+91$number")!!
        // the user leaves for the SMS and comes back with its code
        codeController.pause().resume().postResume()
        shadowOf(Looper.getMainLooper()).idle()
        login.enter(code)
        val newUser = next(login, NewUserActivity::class.java)
        assertEquals(number, newUser.intent.getParcelableExtra<LoginUser>("loginUser")!!.loginUserData!!.mobileNo)
        assertEquals(number, prefs.getString("MOBILE_NO", null))
        // A new sign-in stores the mobile number and sets LOCATION to "OFF".
        assertEquals("OFF", prefs.getString("LOCATION", null))
    }

    @Test
    fun aWrongSmsCodeIsRefused() {
        val number = newNumber()
        val login = codeScreen(number)
        // Adds one and wraps at a million, so the result is always a six-digit code that differs
        // from the one sent. For example, "000123" becomes "000124", and "999999" becomes
        // "000000".
        val wrong = ((PhoneAuthProvider.lastCodeSentTo("+91$number")!!.toInt() + 1) % 1000000).toString().padStart(6, '0')
        login.enter(wrong)
        waitUntil("the refusal") { toast() == "Invalid Code" }
        // A refused code leaves no user id behind.
        assertNull(prefs.getString("USER_ID", null))
    }

    @Test
    fun aSignedInUserWithACompanyGetsTheSuccessScreenThenMain() {
        val number = newNumber()
        val user = signedIn(number)
        post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", "Shop"))
        // Clearing prefs drops the local session, so the user must sign in again by SMS. The
        // backend still holds the user and the account.
        prefs.edit().clear().commit()
        val login = codeScreen(number)
        login.enter(PhoneAuthProvider.lastCodeSentTo("+91$number")!!)
        val success = next(login, SuccessActivity::class.java)
        // A returning user with an account gets the login_success text, not the account-created
        // text that aNewUserCreatesTheCompany checks.
        assertEquals(app.getString(R.string.login_success), success.findViewById<TextView>(R.id.tv2).text.toString())
        success.findViewById<View>(R.id.btnStarted).performClick()
        next(success, MainActivity::class.java)
        assertEquals("Shop", MainActivity.mainAccountName)
    }

    @Test
    fun aNewUserCreatesTheCompany() {
        signedIn()
        // This user has no account yet, so the splash routes to NewUserActivity.
        val newUser = next(splash(), NewUserActivity::class.java)
        newUser.findViewById<View>(R.id.btnCreateCompany).performClick()
        val create = next(newUser, CreateNewAccountActivity::class.java)
        create.findViewById<View>(R.id.btnCreateCompany).performClick()
        // The form checks the company name first, then the email; each refusal is a toast, and the
        // form stays open.
        assertEquals("Please enter company name", toast())
        create.findViewById<TextView>(R.id.etCompanyName).text = "Builders"
        create.findViewById<TextView>(R.id.etAccountEmail).text = "mail"
        create.findViewById<View>(R.id.btnCreateCompany).performClick()
        assertEquals("Please enter valid email", toast())
        create.findViewById<TextView>(R.id.etAccountEmail).text = "a@b.in"
        create.findViewById<TextView>(R.id.etContactPerson).text = "Ravi"
        create.findViewById<View>(R.id.btnCreateCompany).performClick()
        val success = next(create, SuccessActivity::class.java)
        assertEquals("Your account has been created successfully.", success.findViewById<TextView>(R.id.tv2).text.toString())
        success.findViewById<View>(R.id.btnStarted).performClick()
        val bankInfo = next(success, CompanyBankInfoActivity::class.java)
        bankInfo.findViewById<View>(R.id.btnContinue).performClick()
        val main = next(bankInfo, MainActivity::class.java)
        // The success screen carries the new AccountId, and the main screen adopts it as
        // mainAccountId.
        assertEquals(success.intent.getStringExtra("AccountId"), MainActivity.mainAccountId)
        // the first main screen fetches the session that holds the new company: its name, its owner, its plan
        val header = main.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigation_view).getHeaderView(0)
        // The drawer header fills from a later server fetch, so the test polls for the name rather
        // than reading it at once.
        waitUntil("the new company") { header.findViewById<TextView>(R.id.tv_company_name).text.toString() == "Builders" }
        assertEquals(prefs.getString("USER_ID", null), MainActivity.ownerId.toString())
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameLayout) is com.solvotor.extam.fragment.RequestFragment)
        header.findViewById<View>(R.id.tv_choose_plan).performClick()
        val plans = next(main, com.solvotor.extam.ui.ChooseSubscriptionActivity::class.java)
        // A newly created company starts on the Trial plan; the plan list itself loads later.
        assertEquals("Current Plan : Trial", plans.findViewById<TextView>(R.id.tvPlan).text.toString())
        waitUntil("the plans") { (plans.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) > 0 }
        // the next start finds the new company
        next(splash(), MainActivity::class.java)
        assertEquals("Builders", MainActivity.mainAccountName)
        main.finish()
    }

    // A user without a name, email or gender gives them first; the drawer then shows the name
    @Test
    fun aUserWithoutAProfileGivesItBeforeTheMainScreen() {
        val user = signedIn()
        post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", "Acme"))
        // Setting Gender to JSON null on the stored user makes the profile incomplete, which sends
        // main to the profile form.
        backend.users[user.getInt("UserId")]!!.add("Gender", com.google.gson.JsonNull.INSTANCE)
        // The splash's next started intent is used to build MainActivity under a controller, so
        // the test can pause and resume it once the profile is saved.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash()).let { s ->
            waitUntil("the main screen") { s.peekNextStartedActivity() != null }; s.nextStartedActivity }).setup()
        val form = next(main.get(), UpdateProfileActivity::class.java)
        // The form hides Cancel here, so the profile cannot be skipped.
        assertEquals(View.GONE, form.findViewById<View>(R.id.btnCancel).visibility)
        // The form is prefilled from the server, so it waits until the email shows before editing.
        waitUntil("the user's profile") { form.findViewById<TextView>(R.id.etEmail).text.isNotEmpty() }
        form.findViewById<TextView>(R.id.etName).text = "Asha Rao"
        form.findViewById<android.widget.RadioGroup>(R.id.radioGroup).check(R.id.rbFemale)
        form.findViewById<TextView>(R.id.etDOB).text = "1-2-1990"
        form.findViewById<View>(R.id.btnUpdateProfile).performClick()
        waitUntil("saved") { form.isFinishing }
        // Pausing and resuming makes main refresh the drawer header with the saved name.
        main.pause().resume()
        val header = main.get().findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigation_view).getHeaderView(0)
        assertEquals("Asha Rao", header.findViewById<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun theNewUserMenuCallsHelpsAndLogsOut() {
        signedIn()
        val newUser = next(splash(), NewUserActivity::class.java)
        // The popup is a private field, read by reflection; renaming the field breaks this test.
        val popup = NewUserActivity::class.java.getDeclaredField("popup").apply { isAccessible = true }.get(newUser) as PopupMenu
        // Without the CALL_PHONE permission the call action would not start an ACTION_CALL intent.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE)
        popup.menu.performIdentifierAction(R.id.action_call_us, 0)
        assertEquals(Intent.ACTION_CALL, shadowOf(newUser).nextStartedActivity.action)
        popup.menu.performIdentifierAction(R.id.action_help, 0)
        assertTrue(shadowOf(newUser).nextStartedActivity.dataString!!.endsWith("company-site.example/"))
        popup.menu.performIdentifierAction(R.id.action_log_out, 0)
        // Logging out needs confirmation, after which the app restarts at the splash with the user
        // id cleared.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        next(newUser, SplashActivity::class.java)
        assertNull(prefs.getString("USER_ID", null))
    }

    @Test
    fun theAppLockPinUnlocksAtLaunch() {
        val user = signedIn()
        post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", "Lock"))
        // With a PIN stored, the splash shows its lock layout after the session loads, so it must
        // be waited for.
        post("users/UpdateAppLockPin", JSONObject().put("UserId", user.getString("UserId")).put("AppLockPin", "4321"))
        val splash = splash()
        waitUntil("the lock") { splash.findViewById<View>(R.id.layoutLock).visibility == View.VISIBLE }
        val pin = splash.findViewById<TextView>(R.id.etPin)
        // Focus is set as a tap would set it, before any text is typed.
        shadowOf(splash).setCurrentFocus(pin) // the user taps the field
        pin.text = "1234"
        // A wrong PIN shows a toast and keeps the lock. The right one lets the splash go on to
        // main.
        assertEquals("Incorrect Pin", toast())
        pin.text = "4321"
        next(splash, MainActivity::class.java)
    }
}
