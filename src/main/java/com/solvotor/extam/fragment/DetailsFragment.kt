package com.solvotor.extam.fragment

import androidx.fragment.app.Fragment

/**
 * A transaction's details, opened with the arguments "type" (Expense, VendorPayment, Transfer,
 * PaymentReceive, CreditEntry ...) and "id". Only the members the ledger rows use so far: its screen (fragment_details,
 * job U6) is not written yet and shows nothing; the history-and-details issue writes it.
 */
class DetailsFragment : Fragment() {
    companion object {
        /** The type of the entry shown ("Expense", "Credit" ...); ExpenseItemListAdapter reads it. */
        var type: String? = null
    }
}
