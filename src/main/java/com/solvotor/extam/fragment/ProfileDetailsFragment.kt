/*
 * Hosts the profile screen as three tabs over a ViewPager2 whose pages come from ProfileAdapter.
 * onViewCreated shows the action bar and bottom navigation and sets the title. It then rebuilds
 * the Basic, Personal and Documents tabs and links tab selection to the pager. Because swiping is
 * off, the tabs are the only way to change page.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ProfileAdapter
import com.solvotor.extam.ui.MainActivity
import com.google.android.material.tabs.TabLayout

class ProfileDetailsFragment : Fragment() {
    private val TAG = "ProfileDetailsFragment"

    private lateinit var sharedPreferences: SharedPreferences
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reusing the cached root means onViewCreated runs again on the same views, so the
        // tabs and listener are cleared there before being added again.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_profile_details, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        (requireActivity() as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (requireActivity() as MainActivity).supportActionBar?.title = getString(R.string.my_profile)

        // A fresh adapter is attached every time the view is set up, including when the cached
        // root is reused.
        requireView().findViewById<ViewPager2>(R.id.viewPager).adapter = ProfileAdapter(this)
        // With swiping turned off, the page changes only through the tab listener below.
        requireView().findViewById<ViewPager2>(R.id.viewPager).isUserInputEnabled = false
        requireView().findViewById<TabLayout>(R.id.tabLayout).clearOnTabSelectedListeners()
        requireView().findViewById<TabLayout>(R.id.tabLayout).removeAllTabs()
        // Tab positions 0, 1 and 2 are passed straight to the pager as page indices, so this tab
        // order must match the page order in ProfileAdapter.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText("Basic"))
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText("Personal"))
        requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(requireView().findViewById<TabLayout>(R.id.tabLayout).newTab().setText("Documents"))
        requireView().findViewById<TabLayout>(R.id.tabLayout).tabMode = TabLayout.MODE_SCROLLABLE
        // Selecting a tab moves the pager to the same position. For example, tapping Documents at
        // position 2 shows page 2. Reselecting or unselecting a tab does nothing.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem = tab!!.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
    }
}
