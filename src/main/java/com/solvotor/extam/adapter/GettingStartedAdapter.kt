/*
 * Supplies the pages of a getting-started pager by mapping positions 0 to 3 to four fragments in
 * order. tabCount alone decides how many pages the pager shows.
 */
package com.solvotor.extam.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.solvotor.extam.fragment.FirstFragment
import com.solvotor.extam.fragment.FourthFragment
import com.solvotor.extam.fragment.SecondFragment
import com.solvotor.extam.fragment.ThirdFragment

class GettingStartedAdapter(
    private var fragmentManager: FragmentManager,
    private var tabCount: Int
) :
    FragmentPagerAdapter(fragmentManager) {

    override fun getItem(position: Int): Fragment {

        // Any position outside 0 to 3 falls back to FirstFragment, so a tabCount of 5 shows the
        // first page again as the fifth.
        return when (position) {
            0 -> {
                FirstFragment()
            }
            1 -> {
                SecondFragment()
            }
            2 -> {
                ThirdFragment()
            }
            3 -> {
                FourthFragment()
            }
            else -> FirstFragment()
        }
    }

    /**
     * With tabCount 4, each fragment appears exactly once.
     */
    override fun getCount(): Int {
        return tabCount
    }
}
