/*
 * Walks the app by simulated touch under Robolectric, from the launch intent through sign-in,
 * company setup and profile to the main tabs and drawer. It checks the layout of each screen it
 * reaches. Activity.check settles the paused main looper, then visits the window's view tree and
 * any shown dialog, asserting size and bounds for the app's own views. tap scrolls a control into
 * view, presses its centre, confirms the control itself took the press, then releases it. Text is
 * set directly before the button that reads it is tapped.
 */
package com.solvotor.extam

import android.app.Activity
import android.graphics.Picture
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.auth.PhoneAuthProvider
import com.solvotor.extam.ui.CompanyBankInfoActivity
import com.solvotor.extam.ui.CreateNewAccountActivity
import com.solvotor.extam.ui.CreateUpdateExpenseActivity
import com.solvotor.extam.ui.GetStartedActivity
import com.solvotor.extam.ui.LoginActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.NewUserActivity
import com.solvotor.extam.ui.SplashActivity
import com.solvotor.extam.ui.SuccessActivity
import com.solvotor.extam.ui.UpdateProfileActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * A phone of 360 by 740 dp, walked by touch from the launcher: on each screen every control and text of the app's
 * layouts has a size and lies on the screen (or in what scrolls), and each control the walk taps is reached by the tap.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneScreenTest : AppTest() {

    /** The ids the app's own layouts declare (a library's inner views are the library's business). */
    private val ownIds = File("src/main/res/layout").listFiles()!!
        .flatMap { f -> Regex("@\\+id/(\\w+)").findAll(f.readText()).map { it.groupValues[1] }.toList() }.toSet()

    /** A second of the phone's time: the looper runs and, as a phone draws each frame, the window is drawn (which moves the drawer). */
    private fun settle(root: View? = null) = repeat(10) {
        // This advances the paused main looper's clock by 100 ms and runs the tasks that come due,
        // so ten rounds make one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Drawing into a Picture recording runs the draw pass without a real surface; a root that
        // has no width yet is skipped.
        root?.takeIf { it.width > 0 }?.let { r -> Picture().apply { r.draw(beginRecording(r.width, r.height)); endRecording() } }
        // A real-time pause gives work on other threads a chance to progress between looper
        // rounds.
        Thread.sleep(10)
    }

    /**
     * A dialog that was dismissed is dropped, so it is neither checked nor searched by
     * Activity.tap.
     */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * getResourceEntryName throws for ids that are not resources; runCatching turns that into
     * null, so those views are never asserted.
     */
    private fun idName(v: View): String? = if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    /**
     * This gives screen coordinates; for example, a view at (16, 100) that is 328 by 48 gives
     * Rect(16, 100, 344, 148).
     */
    private fun onScreen(v: View): Rect = IntArray(2).let { v.getLocationOnScreen(it); Rect(it[0], it[1], it[0] + v.width, it[1] + v.height) }

    /**
     * This walks every ancestor up to the root, so any scrolling container above the view excuses
     * it in that direction only.
     */
    private fun scrolls(v: View, vertical: Boolean): Boolean = generateSequence(v.parent as? View) { it.parent as? View }.any {
        // && binds tighter than ||, so a RecyclerView counts only when its layout manager scrolls
        // that way, while the listed container types always count.
        it is RecyclerView && (if (vertical) it.layoutManager?.canScrollVertically() else it.layoutManager?.canScrollHorizontally()) == true ||
            (if (vertical) it is ScrollView || it is NestedScrollView || it is AbsListView else it is HorizontalScrollView || it is ViewPager)
    }

    /** Every shown control or text of the app's layouts in this window has a size and lies on the screen. */
    private fun check(where: String, root: View, screen: Rect) {
        fun visit(v: View) {
            // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
            // skipped whole.
            if (!v.isShown) return
            val name = idName(v)
            // Views without an id from the app's layouts, and non-clickable empty texts, are not
            // asserted, but their children still are.
            if (name != null && name in ownIds && (v.isClickable || v is TextView && v.text.isNotEmpty())) {
                val r = onScreen(v)
                assertTrue("$where: $name is 0 px ($r)", v.width > 0 && v.height > 0)
                // Each axis is judged on its own, so a view in a vertical ScrollView must still
                // fit across the screen.
                assertTrue("$where: $name is off the screen ($r)", scrolls(v, false) || r.left >= screen.left && r.right <= screen.right)
                assertTrue("$where: $name is off the screen ($r)", scrolls(v, true) || r.top >= screen.top && r.bottom <= screen.bottom)
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        visit(root)
    }

    private fun Activity.check(): Activity {
        settle()
        check(javaClass.simpleName, window.decorView, onScreen(window.decorView))
        // A dialog's views are bounded by the activity's decor view, not the dialog's own window.
        shownDialog()?.let { check("${javaClass.simpleName} dialog", it.window!!.decorView, onScreen(window.decorView)) }
        // Returning the activity lets calls chain, as in login.check().tap(...).
        return this
    }

    /** A finger on the control's middle: the control must be the one pressed (nothing covers it), then it is clicked. */
    private fun tap(v: View) {
        // With immediate set to true, scrolling ancestors jump rather than animate; the settle
        // that follows lets layout finish before coordinates are read.
        v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
        settle()
        // Window coordinates match what the root view expects for dispatched events.
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        // For a view at (20, 600) that is 320 by 56, the touch lands at (180, 628).
        val x = at[0] + v.width / 2f
        val y = at[1] + v.height / 2f
        val t = SystemClock.uptimeMillis()
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // Inside a scrolling container a view shows pressed only after the tap timeout, so waiting
        // past it makes isPressed meaningful either way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + 10L))
        assertTrue("${idName(v) ?: v} is not reached by a touch at ($x, $y)", v.isPressed)
        // Reusing the down time t ties the UP to the same gesture, and an UP on the pressed view
        // performs its click.
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        // Passing the root makes settle draw frames, which moves the drawer as it opens or closes.
        settle(v.rootView)
    }

    /**
     * A shown dialog is searched first, and when it lacks the id the activity's own views are
     * used.
     */
    private fun Activity.tap(id: Int) = tap(shownDialog()?.findViewById(id) ?: findViewById<View>(id))

    /**
     * Text is set without a keyboard or focus, so no tap is needed first.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    @Test
    fun aNewUserWalksFromTheStartToTheMainScreensByTouch() {
        val number = newNumber()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val tour = next(splash, GetStartedActivity::class.java).check()
        // The tour's Next button is tapped three times, with the page checked after each tap.
        repeat(3) { tour.tap(R.id.btnNext); tour.check() }
        tour.tap(R.id.btnGetStarted)
        val login = next(tour, LoginActivity::class.java).check()
        login.type(R.id.etPhoneNumber, number)
        login.tap(R.id.btnContinue)
        // android.R.id.button1 is an AlertDialog's positive button, so it is found through the
        // shown dialog.
        login.check().tap(android.R.id.button1)
        waitUntil("the code") { PhoneAuthProvider.lastCodeSentTo("+91$number") != null }
        login.check()
        val code = PhoneAuthProvider.lastCodeSentTo("+91$number")!!
        // Each of the six fields gets one character of the code in order; a code shorter than six
        // characters throws here.
        listOf(R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6).forEachIndexed { i, id -> login.type(id, code[i].toString()) }
        login.tap(R.id.btnVerify)
        val newUser = next(login, NewUserActivity::class.java).check()
        newUser.tap(R.id.btnCreateCompany)
        val create = next(newUser, CreateNewAccountActivity::class.java).check()
        create.type(R.id.etCompanyName, "Green Valley Builders Private Limited")
        create.type(R.id.etAccountEmail, "office@greenvalley.in")
        create.type(R.id.etContactPerson, "Ravi Kumar")
        create.tap(R.id.btnCreateCompany)
        val success = next(create, SuccessActivity::class.java).check()
        success.tap(R.id.btnStarted)
        val bank = next(success, CompanyBankInfoActivity::class.java).check()
        bank.tap(R.id.btnContinue)
        val main = next(bank, MainActivity::class.java)
        val profile = next(main, UpdateProfileActivity::class.java).check()
        profile.tap(R.id.rbMale)
        profile.type(R.id.etDOB, "1-2-1990")
        profile.tap(R.id.btnUpdateProfile)
        // The profile screen finishing is taken as the sign that the save went through.
        waitUntil("the profile saved") { profile.isFinishing }
        main.check()
        // The tabs are checked in turn and end on home.
        for (tab in listOf(R.id.navigation_history, R.id.navigation_reports, R.id.navigation_home)) { main.tap(tab); main.check() }
        main.tap(R.id.navigation_book_transaction)
        main.check().tap(R.id.mcvExpense)
        next(main, CreateUpdateExpenseActivity::class.java).check()
        main.tap(R.id.navigation_key_data)
        main.check().tap(R.id.mcvCreatePayroll)
        main.check()
        // the drawer opens by its button in the action bar
        tap(ArrayList<View>().also { main.window.decorView.findViewsWithText(it, app.getString(R.string.navigation_drawer_open),
            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single())
        // The drawer's Choose plan entry is reached only after the drawer has opened through the
        // settled frames.
        main.check().tap(R.id.tv_choose_plan)
        next(main, com.solvotor.extam.ui.ChooseSubscriptionActivity::class.java).check()
    }
}
