/*
 * Supplies three profile pages to a ViewPager2 (basic, personal and documents), creating a new
 * fragment for each position.
 */
package com.solvotor.extam.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.solvotor.extam.fragment.ProfileBasicFragment
import com.solvotor.extam.fragment.ProfileDocumentsFragment
import com.solvotor.extam.fragment.ProfilePersonalFragment

class ProfileAdapter(fragment : Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int {
        // Must stay equal to the number of when branches below; positions outside 0 to 2 fall back
        // to the basic page.
        return 3
    }

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> ProfileBasicFragment()
            1 -> ProfilePersonalFragment()
            2 -> ProfileDocumentsFragment()
            else -> ProfileBasicFragment()
        }
    }
}
