package com.solvotor.extam

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solvotor.extam.ui.CreateUpdateCreditEntriesActivity
import com.solvotor.extam.ui.CreateUpdateExpenseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The two merged transaction forms, opened from the create-transaction dialog as a user does. */
@RunWith(RobolectricTestRunner::class)
class TransactionFormsTest : AppTest() {

    private fun <T : android.app.Activity> fromDialog(card: Int, cls: Class<T>): T {
        val main = mainWith("Co")
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_book_transaction
        ShadowDialog.getLatestDialog().findViewById<View>(card).performClick()
        return next(main, cls)
    }

    @Test
    fun anExpenseNeedsAProject() {
        val form = fromDialog(R.id.mcvExpense, CreateUpdateExpenseActivity::class.java)
        form.findViewById<View>(R.id.btnCreateExpense).performClick()
        assertEquals("Please choose project", toast())
    }

    @Test
    fun aSalesEntryNeedsAProject() {
        val form = fromDialog(R.id.mcvEntry, CreateUpdateCreditEntriesActivity::class.java)
        form.findViewById<View>(R.id.btnCreateEntry).performClick()
        assertEquals("Please select project", toast())
    }
}
