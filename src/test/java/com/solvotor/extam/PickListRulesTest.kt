/*
 * Builds small lists in memory, sorts them with the name comparators and prunes them with the
 * filter predicates, then compares the surviving names in order. Sorting comes before removal, so
 * the expected order of what remains is the comparator's order.
 */
package com.solvotor.extam

import com.solvotor.extam.data.BankDataList
import com.solvotor.extam.data.CustomerDataList
import com.solvotor.extam.data.ProjectDataList
import com.solvotor.extam.data.VendorDataList
import com.solvotor.extam.ui.CustomerNameComparator
import com.solvotor.extam.ui.GetBanksActiveFilter
import com.solvotor.extam.ui.GetCustomersNoNameFilter
import com.solvotor.extam.ui.GetCustomersNoNameFilterAlt
import com.solvotor.extam.ui.GetExpenseProjectsFinishedFilter
import com.solvotor.extam.ui.GetProjectsFinishedFilter
import com.solvotor.extam.ui.GetVendorsNoNameFilter
import com.solvotor.extam.ui.VendorNameComparator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rules the pick lists of the transaction forms and the vendor and customer lists rest on: vendors and
 * customers sorted by name, without the nameless ones; finished projects and inactive banks left out.
 */
@RunWith(RobolectricTestRunner::class)
class PickListRulesTest : AppTest() {

    @Test
    fun vendorAndCustomerListsAreSortedByNameWithoutNamelessEntries() {
        // The vendor with an empty name sorts to the front under an ascending comparator, and must
        // then be the one removed, leaving Alpha before Zeta.
        val vendors = arrayListOf(VendorDataList(vendorName = "Zeta"), VendorDataList(vendorName = ""), VendorDataList(vendorName = "Alpha"))
        vendors.sortWith(VendorNameComparator()); vendors.removeAll(GetVendorsNoNameFilter)
        assertEquals(listOf("Alpha", "Zeta"), vendors.map { it.vendorName })
        // The middle customer keeps the constructor's default name.
        val customers = arrayListOf(CustomerDataList(customerName = "Mira"), CustomerDataList(), CustomerDataList(customerName = "Ben"))
        // Both no-name filters run in turn, so the expectation holds as long as one of them
        // removes the customer with the default name.
        customers.sortWith(CustomerNameComparator()); customers.removeAll(GetCustomersNoNameFilter); customers.removeAll(GetCustomersNoNameFilterAlt)
        assertEquals(listOf("Ben", "Mira"), customers.map { it.customerName })
    }

    @Test
    fun finishedProjectsAndInactiveBanksAreLeftOut() {
        // filterNot keeps what a predicate rejects, so both finished filters must answer true for
        // the project marked finished and false for the open one.
        val projects = listOf(ProjectDataList(name = "Open"), ProjectDataList(name = "Done", isFinished = true))
        assertEquals(listOf("Open"), projects.filterNot(GetExpenseProjectsFinishedFilter).map { it.name })
        assertEquals(listOf("Open"), projects.filterNot(GetProjectsFinishedFilter).map { it.name })
        // Closed keeps the default isActive. removeAll drops what the predicate accepts, and Main
        // survives, so GetBanksActiveFilter answers true for that bank and false for the active
        // one.
        val banks = arrayListOf(BankDataList(bankName = "Main", isActive = true), BankDataList(bankName = "Closed"))
        banks.removeAll(GetBanksActiveFilter)
        assertEquals(listOf("Main"), banks.map { it.bankName })
    }
}
