/*
 * Loads and lists the bank records of the logged-in user's current account. Each time the fragment
 * resumes with a network connection, it hides the list and the empty-state text, shows a shimmer
 * placeholder and calls getBanks. getBanks requests the banks through VolleyController. Its
 * callback either fills the RecyclerView through BanksAdapter or shows the empty-state text, then
 * always removes the shimmer. The toolbar's create action opens CreateUpdateBankActivity to add a
 * bank.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.BanksAdapter
import com.solvotor.extam.data.BankData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateBankActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson

class BanksFragment : Fragment() {

    /**
     * One request service and controller are made per fragment instance, and the controller wraps
     * this service for every call in getBanks.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private val TAG = "BanksFragment"
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called, so the create action would not appear.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_banks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar!!.show()
        // Relies on MainActivity's static bottom navigation view already being set; it is forced
        // visible on every view creation.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (requireActivity() as MainActivity).supportActionBar?.title = getString(R.string.banks)
        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
    }

    override fun onResume() {
        super.onResume()
        // When offline, only a toast is shown, and the list, empty text and shimmer keep whatever
        // visibility they last had.
        if (Utils().verifyAvailableNetwork(requireActivity())) {
            // The list and empty text are hidden first, so only the loading shimmer shows until
            // the response callback decides which one to reveal.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewBanks).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoBanks).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
            getBanks()
        } else {
            Toast.makeText(
                requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT
            ).show()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.create_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create -> {
                startActivity(Intent(activity, CreateUpdateBankActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getBanks() {
        // The account id is appended unencoded; loginUser and its loginUserData must be non-null
        // or the !! throws before any request.
        val url = "Banks/GetBanks/?accountId=" + MainActivity.loginUser!!.loginUserData!!.currentAccountId

        // The response arrives asynchronously, so the view may already be destroyed, for example
        // after navigating away. Returning here keeps requireView from throwing.
        apiController.get(url, requireActivity()) { banksResponse ->
            if (view == null) return@get
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewBanks) != null) {
                if (banksResponse != null) {
                    // A response with IsSuccess false is handled like an empty result: the list is
                    // hidden and the no-banks text is shown.
                    if (banksResponse.getBoolean("IsSuccess")) {
                        val bankData =
                            Gson().fromJson(banksResponse.toString(), BankData::class.java)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewBanks).layoutManager =
                            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                        val adapter =
                            BanksAdapter(requireActivity(), bankData)
                        // A new adapter is attached on every load, so each resume replaces the
                        // list with fresh server data.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewBanks).adapter =
                            adapter
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewBanks).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoBanks).visibility = View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewBanks).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoBanks).visibility =
                            View.VISIBLE
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewBanks).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoBanks).visibility = View.VISIBLE
                }
            }
            // This runs after every branch, including an unsuccessful or null response, so the
            // placeholder never keeps spinning once a response is handled.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
                .stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                View.GONE
        }
    }
}
