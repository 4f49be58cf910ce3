/*
 * Shows the current account's vendors in a list that is loaded from the server each time the
 * fragment resumes. onViewCreated shows the action bar and bottom navigation and reads the
 * "USER_DATA" preferences, which getVendors needs later, so it must run before onResume starts a
 * fetch. onResume swaps the list area for a shimmer placeholder, clears the shared
 * vendorDataArrayList and calls getVendors. The getVendors callback parses the reply with Gson,
 * sorts and filters the vendors, copies them into CategoriesDataList rows for ItemsAdapter, and
 * then hides the shimmer. The options menu has a create action that opens
 * CreateUpdateVendorActivity when a network is available.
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
import com.solvotor.extam.adapter.ItemsAdapter
import com.solvotor.extam.data.CategoriesDataList
import com.solvotor.extam.data.VendorList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateVendorActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson

class VendorFragment : Fragment() {

    private val TAG = "VendorFragment"
    /**
     * Set in onViewCreated and read by getVendors, so a fetch before the view exists would fail
     * with an uninitialized lateinit property.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Rows handed to ItemsAdapter. The list is cleared on every resume before a fetch, so a new
     * load does not append to the rows from the previous one.
     */
    private var vendorDataArrayList =  arrayListOf<CategoriesDataList>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call the fragment's onCreateOptionsMenu is not invoked and the create
        // action never appears.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_vendor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).supportActionBar!!.show()
        // bottomNavView is a nullable static on MainActivity, and the !! throws if it has not been
        // set yet.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar
            ?.setTitle(getString(R.string.vendors))
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
    }

    /**
     * Runs on every return to the fragment, including after CreateUpdateVendorActivity closes, so
     * the list is fetched again then.
     */
    override fun onResume() {
        super.onResume()
        if(Utils().verifyAvailableNetwork(requireActivity())) {
            // The list and the empty text are both hidden and the shimmer is shown, so only the
            // placeholder is visible until the callback hides it at its end.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoVendors).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
            vendorDataArrayList.clear()
            getVendors()
        }else{
            // With no network nothing is fetched, and the earlier list and its visibility stay as
            // they were.
            Toast.makeText(requireActivity(), getString(R.string.no_internet), 0).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.create_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_create -> {
                if(Utils().verifyAvailableNetwork(requireActivity())) {
                    startActivity(
                        Intent(
                            requireActivity(),
                            CreateUpdateVendorActivity::class.java
                        )
                    )
                }else{
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), 0).show()
                }
                // Returns true for the create item whether or not the activity was started, which
                // marks the item as handled.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun getVendors(){
        // The query carries the current account id from MainActivity.loginUser and the stored
        // USER_ID. If USER_ID is missing, the literal text "null" is sent. For example, account 7
        // and user 12 give "Vendors/getVendors/?accountId=7&loginUserId=12".
        val endPoint = "Vendors/getVendors/?accountId=" +
                MainActivity.loginUser!!.loginUserData!!.currentAccountId +
                "&loginUserId=" +
                sharedPreferences.getString("USER_ID", "null")
        // The callback returns early if the view is gone by the time the reply comes back.
        apiController.get(endPoint, requireActivity()) {
            if (view == null) return@get
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors) != null) {
                if (it != null) {
                    // A reply that lacks IsSuccess, or has it set to false, goes to the else
                    // branch, which shows the "no vendors" text.
                    if (it.has("IsSuccess") && it.getBoolean("IsSuccess")) {
                        // A successful response with an empty Data array ends with the
                        // "no vendors" text shown after this block.
                        if (it.getJSONArray("Data").length() > 0) {
                            val vendorList =
                                Gson().fromJson(it.toString(), VendorList::class.java)
                            // Sorting is skipped when there are zero entries or only one.
                            if(vendorList.vendorDataArrayList.size > 1){
                                vendorList.vendorDataArrayList.sortWith(VendorNameComparator())
                            }
                            // Entries with a null or empty vendorName are dropped after sorting,
                            // so a response whose Data array is non-empty but holds only unnamed
                            // vendors also ends with the "no vendors" text.
                            vendorList.vendorDataArrayList.removeAll(VendorNameEmpty)
                            if (vendorList.vendorDataArrayList.size > 0) {
                                for (i in vendorList.vendorDataArrayList.indices) {
                                    // Only the lock state, id, name and picture URL are carried
                                    // into the generic CategoriesDataList row. Every other
                                    // position is null.
                                    vendorDataArrayList.add(
                                        CategoriesDataList(
                                            vendorList.vendorDataArrayList[i].isLocked,
                                            null,
                                            null,
                                            null,
                                            null,
                                            vendorList.vendorDataArrayList[i].vendorId,
                                            vendorList.vendorDataArrayList[i].vendorName,
                                            null,
                                            null,
                                            null,
                                            null,
                                            vendorList.vendorDataArrayList[i].defaultPictureUrl
                                        )
                                    )
                                }
                                // The layout manager and a new adapter are set on every successful
                                // load, replacing the previous adapter rather than updating it.
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).layoutManager =
                                    LinearLayoutManager(
                                        requireActivity(),
                                        LinearLayoutManager.VERTICAL,
                                        false
                                    )
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).adapter = ItemsAdapter(requireActivity(), vendorDataArrayList, "Vendor")
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tvNoVendors).visibility = View.GONE
                            }
                        }
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoVendors).visibility = View.VISIBLE
                    }
                } else {
                    // A null reply leads to the same empty state as an unsuccessful one.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewVendors).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoVendors).visibility = View.VISIBLE
                }
            }
            // Catches the paths that leave the list empty without setting the text, such as an
            // empty Data array. The check also runs when the RecyclerView lookup above found
            // nothing.
            if (vendorDataArrayList.isEmpty()) {
                requireView().findViewById<TextView>(R.id.tvNoVendors).visibility = View.VISIBLE
            }
            // Stops the shimmer started in onResume whatever the outcome, unless the callback
            // already returned because the view was gone.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
        }
    }
}
