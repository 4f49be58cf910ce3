package com.solvotor.extam

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.SplashActivity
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

    fun MainActivity.drawer(id: Int): View =
        findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0).findViewById(id)

    @Test
    fun switchingTheCompanyChangesTheCurrentAccount() {
        val main = mainWith("First Co", "Second Co")
        assertEquals("Second Co", MainActivity.mainAccountName)
        main.drawer(R.id.tv_company_name).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerViewCompany)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("First Co", first.findViewById<TextView>(R.id.tvName).text.toString())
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
            R.id.mcvCreatePayroll to "PayrollFragment").forEach { (card, screen) ->
            nav.selectedItemId = R.id.navigation_key_data
            ShadowDialog.getLatestDialog().findViewById<View>(card).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.javaClass.simpleName)
        }
        mapOf(R.id.iv_company_logo to "CompanyDetailFragment", R.id.iv_header to "ProfileDetailsFragment",
            R.id.tv_subscription_history to "OrdersFragment").forEach { (item, screen) ->
            main.drawer(item).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen, main.supportFragmentManager.findFragmentById(R.id.frameLayout)!!.javaClass.simpleName)
        }
        main.drawer(R.id.tv_choose_plan).performClick()
        assertEquals("com.solvotor.extam.ui.ChooseSubscriptionActivity", shadowOf(main).nextStartedActivity.component!!.className)
    }
}
