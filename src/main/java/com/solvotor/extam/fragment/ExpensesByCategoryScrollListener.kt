/*
 * Pages in more category expenses as the CategoryReportFragment list is scrolled down. On each
 * downward scroll it writes the visible, total and first-visible counts into the shared IntRef
 * holders. When the last item comes into view, it bumps the fragment's pageNo, rebuilds its url
 * with every active filter and calls loadMoreExpensesByCategory. The fragment's loadMore and
 * increaseCount flags gate this. increaseCount is cleared before each request, so no further page
 * loads until it is set true again.
 */
package com.solvotor.extam.fragment

import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils

import kotlin.jvm.internal.Ref

/**
 * The counts are written into these refs rather than kept locally, so any holder of the same refs
 * sees the latest values.
 */
class ExpensesByCategoryScrollListener(
    val visibleItemCount: Ref.IntRef,
    val layoutManager: LinearLayoutManager,
    val totalItemCount: Ref.IntRef,
    val pastVisiblesItems: Ref.IntRef,
    val fragment: CategoryReportFragment
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Upward scrolls (dy < 0) and layout-only calls (dy == 0) never trigger a page load.
        if (dy > 0) {
            //check for scroll down
            with(layoutManager) {
                visibleItemCount.element = childCount
                totalItemCount.element = itemCount
                pastVisiblesItems.element = findFirstVisibleItemPosition()

                // Example: with 5 children on screen, the first visible at position 15 and 20
                // items in total, 5 + 15 >= 20 triggers a load.
                if (visibleItemCount.element + pastVisiblesItems.element >= totalItemCount.element) {
                    if (Utils().verifyAvailableNetwork(fragment.requireActivity())) {
                        if (fragment.loadMore && fragment.increaseCount) {
                            // Cleared before the request so that the many scroll events fired
                            // while it is in flight do not request the same page again.
                            fragment.increaseCount = false
                            fragment.pageNo += 1

                            // If USER_ID is absent, the literal text "null" is sent as
                            // loginUserId; pageSize stays 20 while pageNo advances.
                            fragment.url =
                                "Expenses/GetExpensesByCategory?loginUserId=${fragment.sharedPreferences.getString("USER_ID", "null")}&fromDate=${fragment.strStartDate}&toDate=${fragment.strEndDate}&accountId=${MainActivity.mainAccountId}&projectId=${fragment.projectId}&record=0&userId=${fragment.memberId}&vendorId=${fragment.vendorId}&categoryId=${fragment.categoryId}&pageSize=20&pageNo=${fragment.pageNo}"

                            fragment.loadMoreExpensesByCategory()
                        }
                    } else {
                        // While offline, this toast repeats on every downward scroll event that
                        // reaches the end of the list.
                        Toast.makeText(
                            fragment.requireActivity(),
                            fragment.requireActivity().getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }
}
