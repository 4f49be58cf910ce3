/*
 * Predicate that treats a member summary as settled by rounding each of its three amounts exactly
 * with BigDecimal.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.data.MembersSummaryDataList
import java.math.BigDecimal
import java.math.RoundingMode

internal object ProjectMemberSettledCheck :
    (MembersSummaryDataList) -> Boolean {
    /**
     * True when the received, expense and transfer amounts all round to zero.
     */
    override fun invoke(list: MembersSummaryDataList): Boolean {
        // HALF_DOWN keeps a tie at zero: 0.5 rounds to 0 and counts as settled, while 0.51 rounds
        // to 1; a null amount throws.
        return (BigDecimal(list.receiveAmount!!).setScale(0, RoundingMode.HALF_DOWN).toInt() == 0 &&
                BigDecimal(list.expenseAmount!!).setScale(0, RoundingMode.HALF_DOWN).toInt() == 0 &&
                BigDecimal(list.transferAmount!!).setScale(0, RoundingMode.HALF_DOWN).toInt() == 0)
    }
}
