/*
 * Pages in more transactions for HistoryFragment as the user scrolls down. On each downward scroll
 * it writes the child count, item count and first visible position into IntRef holders shared with
 * its creator. When the last item comes into view it builds the next page's GetTransactions URL
 * from the fragment's filter fields and calls loadMoreRecentTransaction. A request is sent only
 * while the fragment's loadMore and increaseCount flags are both true, and increaseCount is
 * cleared here first.
 */
package com.solvotor.extam.fragment

import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.utils.Utils

import kotlin.jvm.internal.Ref

class RecentTransactionScrollListener(
    private val visibleItemCount: Ref.IntRef,
    private val layoutManager: LinearLayoutManager,
    private val totalItemCount: Ref.IntRef,
    private val pastVisibleItems: Ref.IntRef,
    private val fragment: HistoryFragment
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only downward scrolls (dy > 0) are checked; upward scrolls and calls with dy 0 do
        // nothing.
        if (dy > 0) {
            //check for scroll down
            visibleItemCount.element = layoutManager.childCount
            totalItemCount.element = layoutManager.itemCount
            pastVisibleItems.element = layoutManager.findFirstVisibleItemPosition()
            // For example, 8 visible children starting at position 12 of 20 items gives 8 + 12 =
            // 20 >= 20, so the end has been reached.
            if (visibleItemCount.element + pastVisibleItems.element >= totalItemCount.element) {
                if (Utils().verifyAvailableNetwork(fragment.activity!!)) {
                    if (fragment.loadMore && fragment.increaseCount) {
                        // Clearing increaseCount before the request keeps further scroll events
                        // from asking for the same page again.
                        fragment.increaseCount = false
                        // pageNo is raised before the URL is built, so the URL asks for the next
                        // page of 20.
                        fragment.pageNo += 1
                        fragment.url =
                            "Commons/GetTransactions/?loginUserId=" + fragment.sharedPreferences.getString(
                                "USER_ID",
                                "null"
                            ) + "&accountId=" + fragment.accountId +
                                "&projectId=" + fragment.projectId + "&userId=" + fragment.memberId + "&vendorId=" + fragment.vendorId +
                                "&fromDate=" + fragment.strStartDate + "&toDate=" + fragment.strEndDate + "&pageSize=20&pageNo=" + fragment.pageNo +
                                "&transactionType=" + fragment.typeId + "&invoiceFileStatus=" + fragment.invoiceId + "&hasSupportingDocument="+fragment.hasSupportingDoc
                        fragment.loadMoreRecentTransaction()
                    }
                } else
                    Toast.makeText(
                        fragment.activity!!,
                        fragment.activity!!.getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }
}
