/*
 * Drives the app's first screens under Robolectric: the get-started tour, the request screen, the
 * PIN keypad, PIN creation and change, the decimal setting and the transaction help. Users and
 * companies are first made through post calls, so each screen loads against data that is already
 * stored. Each test then builds an activity with start, which applies the given extras to its
 * intent and runs it to resumed. It acts by clicking views and checks the next started activity,
 * toasts, shared preferences, static fields on MainActivity or the backend's replies.
 */
package com.solvotor.extam

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.fragment.RequestFragment
import com.solvotor.extam.ui.CompanyBankInfoActivity
import com.solvotor.extam.ui.CreateUpdatePinActivity
import com.solvotor.extam.ui.GetStartedActivity
import com.solvotor.extam.ui.LoginActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.PinActivity
import com.solvotor.extam.ui.SettingsActivity
import com.solvotor.extam.ui.TransactionHelpActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreensTest : AppTest() {

    /**
     * setup() takes the activity through create, start and resume, so views and listeners are
     * ready when it is returned. The extras lambda runs on the intent before that, so onCreate
     * already sees them.
     */
    private fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T =
        Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup().get()

    /**
     * Runs every task queued on the main looper, such as pager page changes and fragment commits,
     * so their effects show before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A signed-in user with a company, as the backend hands it to the app at sign-in. */
    private fun userWithCompany(): Pair<LoginUser, String> {
        val user = signedIn()
        // The account is created first and the login comes after it, so the LoginUser read from
        // the reply is taken once the company exists. The account id is returned beside it for
        // screens that take it as an extra.
        val accountId = post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId"))
            .put("AccountName", "Acme")).getJSONObject("Data").getString("AccountId")
        val login = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91")
            .put("MobileNo", user.getString("MobileNo")).put("AuthenticationToken", "t").put("AuthenticationUsing", "Firebase"))
        return Gson().fromJson(login.toString(), LoginUser::class.java) to accountId
    }

    /**
     * Clicks each id in turn, so one call enters a whole key sequence; an id missing from the
     * layout makes findViewById return null and the call throw.
     */
    private fun Activity.click(vararg ids: Int) = ids.forEach { findViewById<View>(it).performClick() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Throws if the activity has no support action bar.
     */
    private fun AppCompatActivity.title() = supportActionBar!!.title.toString()

    /** The main screen of a user with a company, with a drawer item tapped. */
    private fun <T : Activity> fromDrawer(item: Int, cls: Class<T>): T {
        val main = start(MainActivity::class.java) { putExtra("loginUser", userWithCompany().first) }
        // The drawer entries are views inside header 0 of the navigation view, not menu items, so
        // they are clicked directly.
        main.findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById<View>(item).performClick()
        return next(main, cls)
    }

    @Test
    fun theTourRegistersTheDeviceAndGetStartedGoesToSignIn() {
        val tour = start(GetStartedActivity::class.java)
        // The tour registers the device in the background; the wait holds until a positive device
        // id is stored, 0 being the default read when none is.
        waitUntil("the device id") { prefs.getInt("APP_DEVICE_ID", 0) > 0 }
        // Three Next clicks move from page 0 to page 3, the last page, where Next is hidden and
        // Get Started leads on to sign-in.
        tour.click(R.id.btnNext, R.id.btnNext, R.id.btnNext)
        idle()
        val pager = tour.findViewById<ViewPager>(R.id.viewPager)
        assertEquals(3, pager.currentItem)
        // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, so this
        // finds the fragment shown on page 3.
        val page = tour.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:3")!!
        assertEquals("Analyse your Expenses", page.requireView().findViewById<TextView>(R.id.tv1).text.toString())
        assertEquals(View.INVISIBLE, tour.findViewById<View>(R.id.btnNext).visibility)
        tour.click(R.id.btnGetStarted)
        next(tour, LoginActivity::class.java)
    }

    @Test
    fun swipingBackFromTheLastPageShowsNextAgain() {
        val tour = start(GetStartedActivity::class.java)
        val pager = tour.findViewById<ViewPager>(R.id.viewPager)
        // Setting the page directly stands in for a swipe: page 3 shows Get Started, and going
        // back to page 1 must bring Next back and hide Get Started.
        pager.currentItem = 3
        idle()
        assertEquals(View.VISIBLE, tour.findViewById<View>(R.id.btnGetStarted).visibility)
        pager.currentItem = 1
        idle()
        assertEquals(View.VISIBLE, tour.findViewById<View>(R.id.btnNext).visibility)
        assertEquals(View.INVISIBLE, tour.findViewById<View>(R.id.btnGetStarted).visibility)
    }

    // The company the start hands on is registered on the web
    @Test
    fun theRequestScreenOpensTheWebRegistration() {
        val user = signedIn()
        val account = post("accounts/CreateAccountFromApp", JSONObject().put("UserId", user.getString("UserId")).put("AccountName", "Co"))
            .getJSONObject("Data").getString("AccountId")
        val login = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91")
            .put("MobileNo", user.getString("MobileNo")).put("AuthenticationToken", "t").put("AuthenticationUsing", "Firebase"))
        // The stored name feeds the header greeting checked below.
        prefs.edit().putString("NAME", "Ravi").commit()
        val main = start(MainActivity::class.java) {
            // Both the login and the AccountId extras are given; with them the main screen shows
            // RequestFragment, as asserted below.
            putExtra("loginUser", Gson().fromJson(login.toString(), LoginUser::class.java)); putExtra("AccountId", account)
        }
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.frameLayout) is RequestFragment)
        assertEquals("Welcome Ravi", main.text(R.id.tvHeader))
        // btnContinue is looked up inside the fragment's container, so only the button of the
        // request screen is clicked.
        main.findViewById<View>(R.id.frameLayout).findViewById<View>(R.id.btnContinue).performClick()
        // The registration opens as an ACTION_VIEW intent, read from Robolectric's record of
        // started activities rather than launched.
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://www.app-portal.example/register/", browser.dataString)
    }

    @Test
    fun theKeypadUnlocksIntoTheNotification() {
        val (loginUser, accountId) = userWithCompany()
        // The keypad compares what is entered with the PIN stored under APP_LOCK_PIN.
        prefs.edit().putString("APP_LOCK_PIN", "4321").commit()
        val lock = start(PinActivity::class.java) {
            // The notification extras go to the lock screen so the test can check that
            // MainActivity receives them unchanged after unlocking.
            putExtra("loginUser", loginUser); putExtra("NotificationId", "7"); putExtra("FromUserId", "3")
            putExtra("AccountId", accountId); putExtra("NotificationType", "Expense"); putExtra("Type", "Expense")
        }
        // Keys four, three, two, one enter 4321, matching the stored PIN, and the check key
        // submits it.
        lock.click(R.id.tvFour, R.id.tvThree, R.id.tvTwo, R.id.tvOne, R.id.ivCheck)
        val main = next(lock, MainActivity::class.java)
        assertEquals("Welcome to Extam", toast())
        assertEquals("7", main.intent.getStringExtra("NotificationId"))
        assertEquals("Expense", main.intent.getStringExtra("NotificationType"))
        // mainAccountId is a static field, filled from the AccountId extra that was handed on.
        assertEquals(accountId, MainActivity.mainAccountId)
    }

    @Test
    fun theKeypadRefusesAShortOrWrongPin() {
        prefs.edit().putString("APP_LOCK_PIN", "4321").commit()
        val lock = start(PinActivity::class.java)
        // Check on an empty entry gives the enter-a-PIN message; after two digits it gives the
        // length message instead.
        lock.click(R.id.ivCheck)
        assertEquals("Please enter 4 digit pin", toast())
        lock.click(R.id.tvFour, R.id.tvThree, R.id.ivCheck)
        assertEquals("Pin must be 4 digits", toast())
        // Backspace drops the 3 from 43, leaving 4; then 2, 1, 1 make 4211, a full-length entry
        // that differs from 4321, so only the wrong-PIN message appears.
        lock.click(R.id.ivBackSpace, R.id.tvTwo, R.id.tvOne, R.id.tvOne, R.id.ivCheck)
        assertEquals("4211", lock.text(R.id.etPin))
        assertEquals("Incorrect Pin", toast())
        // No activity is started after any of the refusals.
        assertNull(shadowOf(lock).nextStartedActivity)
    }

    /**
     * Each PIN row is four one-digit fields named row1 to row4, found by resource name: for 1234
     * on etEnterPin, etEnterPin1 gets 1 and etEnterPin4 gets 4.
     */
    private fun Activity.type(row: String, pin: String) = pin.forEachIndexed { i, c ->
        findViewById<TextView>(resources.getIdentifier("$row${i + 1}", "id", packageName)).text = c.toString()
    }

    /**
     * Logs in again with the mobile number kept in preferences and reads AppLockPin from the
     * reply, so the PIN the backend holds is seen, not the local one. optString gives an empty
     * string if the field is absent.
     */
    private fun serverPin(): String? = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91")
        .put("MobileNo", prefs.getString("MOBILE_NO", null)).put("AuthenticationToken", "t")
        .put("AuthenticationUsing", "Firebase")).getJSONObject("Data").optString("AppLockPin")

    @Test
    fun aPinIsCreatedThenChanged() {
        prefs.edit().putString("APP_LOCK_PIN", "null").commit() // as SplashActivity stores "no PIN"
        val create = fromDrawer(R.id.tv_set_pin, CreateUpdatePinActivity::class.java)
        // With no PIN stored the screen is in create mode: titled Create PIN and without the
        // old-PIN row.
        assertEquals("Create PIN", create.title())
        assertEquals(View.GONE, create.findViewById<View>(R.id.layoutOld).visibility)
        create.type("etEnterPin", "1234")
        create.type("etConfirmPin", "1234")
        create.click(R.id.btnSetPin)
        // The wait ends when the activity finishes after saving; only then are the local and
        // server PINs compared.
        waitUntil("the PIN to be saved") { create.isFinishing }
        assertEquals("1234", prefs.getString("APP_LOCK_PIN", null))
        assertEquals("1234", serverPin())

        // Now that a PIN is stored, the screen opens in update mode, which asks for the old PIN.
        val update = start(CreateUpdatePinActivity::class.java)
        assertEquals("Update PIN", update.title())
        update.type("etOldPin", "1234")
        update.type("etEnterPin", "5678")
        update.type("etConfirmPin", "5678")
        update.click(R.id.btnSetPin)
        waitUntil("the new PIN to be saved") { update.isFinishing }
        assertEquals("5678", prefs.getString("APP_LOCK_PIN", null))
        assertEquals("5678", serverPin())
    }

    @Test
    fun aPinNeedsFourDigitsTheSameConfirmationAndTheOldPin() {
        signedIn()
        val create = start(CreateUpdatePinActivity::class.java)
        // Only two digits are filled in the first row, so the length check fails before the
        // confirmation is compared.
        create.type("etEnterPin", "12")
        create.click(R.id.btnSetPin)
        assertEquals("Pin must be 4 digits", toast())
        create.type("etEnterPin", "1234")
        // Same length but different digits: 1234 against 1243.
        create.type("etConfirmPin", "1243")
        create.click(R.id.btnSetPin)
        assertEquals("Both pin should be same", toast())

        // A stored PIN of 1234 puts the next screen in update mode; an old PIN of 9999 is refused,
        // and both the stored PIN and the open activity stay as they were.
        prefs.edit().putString("APP_LOCK_PIN", "1234").commit()
        val update = start(CreateUpdatePinActivity::class.java)
        update.type("etOldPin", "9999")
        update.type("etEnterPin", "5678")
        update.type("etConfirmPin", "5678")
        update.click(R.id.btnSetPin)
        assertEquals("Incorrect Old Pin", toast())
        assertEquals("1234", prefs.getString("APP_LOCK_PIN", null))
        assertTrue(!update.isFinishing)
    }

    @Test
    fun theDecimalDigitsAreChosenAndKept() {
        val settings = fromDrawer(R.id.tv_setting, SettingsActivity::class.java)
        assertEquals("Settings", settings.title())
        assertEquals("0", settings.text(R.id.tvValue))
        settings.click(R.id.tvDecimal)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Picks the item at position 2 of the choice dialog; the label, the stored preference and
        // the static field all become 2.
        dialog.listView.performItemClick(null, 2, 2)
        assertEquals("2", settings.text(R.id.tvValue))
        assertEquals("2", prefs.getString("DECIMAL_DIGITS", null))
        assertEquals(2, MainActivity.decimalDigit)
        // The static is cleared so the next assertions prove SettingsActivity reloads it from the
        // stored preference and not from memory.
        MainActivity.decimalDigit = 0
        assertEquals("2", start(SettingsActivity::class.java).text(R.id.tvValue))
        assertEquals(2, MainActivity.decimalDigit)
    }

    @Test
    fun theHelpExplainsTheTransactionTypes() {
        val main = start(MainActivity::class.java) { putExtra("loginUser", userWithCompany().first) }
        // Selecting the book-transaction tab opens a dialog rather than a screen; its help icon
        // leads on to TransactionHelpActivity.
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_book_transaction
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ivHelp).performClick()
        val help = next(main, TransactionHelpActivity::class.java)
        assertEquals("Help", help.title())
        assertTrue(help.text(R.id.tvExpenseExample).startsWith("For example : If you make a purchase"))
        // The vendor and transfer examples name their types in the typographic single quotes
        // U+2018 and U+2019.
        assertTrue(help.text(R.id.tvVendorExample).contains("\u2018Vendor Payment\u2019"))
        assertTrue(help.text(R.id.tvTransferExample).contains("\u2018Transfer Payment\u2019"))
    }
}
