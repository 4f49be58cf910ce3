/*
 * Shows the employee list of the logged-in user's current account and fetches it again each time
 * the fragment resumes. onResume hides the list and the empty message, starts a shimmer
 * placeholder and calls getEmployees. Its callback replaces the shimmer with either a RecyclerView
 * backed by EmployeesAdapter or the empty message. The create menu item opens
 * UpdateEmployeeProfileActivity, and on a later resume a nonzero
 * UpdateEmployeeProfileActivity.employeeId makes this fragment push EmployeeProfileDetailsFragment
 * for that id.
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.EmployeesAdapter
import com.solvotor.extam.data.EmployeeData
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.UpdateEmployeeProfileActivity
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson

class EmployeesFragment : Fragment() {

    private val TAG = "EmployeesFragment"

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * apiController is built once per fragment instance around its own VolleyRequestService and is
     * used by getEmployees.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    private var employeeDataList = ArrayList<EmployeeDataList>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Without setHasOptionsMenu(true) the host would not call onCreateOptionsMenu or
        // onOptionsItemSelected on this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_employees, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity?)!!.supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity?)!!.supportActionBar?.title = getString(R.string.employees)

        // sharedPreferences is lateinit, so reading it before onViewCreated throws.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.let { inflater.inflate(R.menu.create_menu, it) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // action_create is consumed by returning true whether or not a network is present; every
        // other item goes to super.
        if (item.itemId == R.id.action_create) {
            if (Utils().verifyAvailableNetwork(activity!!))
                startActivity(
                    Intent(
                        activity as Context,
                        UpdateEmployeeProfileActivity::class.java
                    )
                )
            else
                Toast.makeText(
                    activity!!,
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the return from UpdateEmployeeProfileActivity, so
        // changes made there show up without a manual refresh. Without a network only a toast
        // appears and the views keep their previous state.
        if (Utils().verifyAvailableNetwork(activity!!)) {
            requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tvNoEmployees).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
            getEmployees()
        } else
            Toast.makeText(
                activity!!,
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            )
                .show()

        // For example, an employeeId of 42 is put in the bundle under "employeeId", and the
        // details fragment replaces frameLayout's content on the back stack, so Back returns here.
        // The fetch started above may still be pending; its callback returns early if this view
        // has been destroyed by then.
        if (UpdateEmployeeProfileActivity.employeeId != 0) {
            val fragment = EmployeeProfileDetailsFragment()
            val activity = context as FragmentActivity
            val fragmentManager = activity.supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            val bundle = Bundle()
            bundle.putInt(
                "employeeId",
                UpdateEmployeeProfileActivity.employeeId
            )
            fragment.arguments = bundle
            fragmentTransaction.replace(R.id.frameLayout, fragment)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    private fun getEmployees() {
        // The account id comes from MainActivity.loginUser, and the !! calls throw if no user or
        // login data is set.
        val url =
            "employees/GetEmployees/?accountId=" + MainActivity.loginUser!!.loginUserData!!.currentAccountId
        // A reply that arrives after the view is destroyed or the fragment is detached is ignored.
        apiController.get(url, activity!!) { success ->
            if (view == null || activity == null) return@get
            // This null check runs only after the view check above, so requireView cannot throw
            // here.
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees) != null) {
                if (success != null) {
                    // A response with IsSuccess false is handled like an empty list: the list is
                    // hidden and tvNoEmployees is shown.
                    if (success.getBoolean("IsSuccess")) {
                        // Gson maps the whole response JSON onto EmployeeData. Each successful
                        // fetch sets a fresh LayoutManager and EmployeesAdapter, replacing any
                        // previous ones.
                        val employeeData = Gson().fromJson(
                            success.toString(),
                            EmployeeData::class.java
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees).layoutManager =
                            LinearLayoutManager(activity as Context, RecyclerView.VERTICAL, false)
                        val employeesAdapter = EmployeesAdapter(activity!!, employeeData)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees).adapter =
                            employeesAdapter
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoEmployees).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoEmployees).visibility =
                            View.VISIBLE
                    }
                } else {
                    // A null response also shows the empty message instead of the list.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployees).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoEmployees).visibility =
                        View.VISIBLE
                }
            }
            // The shimmer is stopped and hidden on every outcome past the early return, including
            // when the RecyclerView isn't found.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                View.GONE
        }
    }
}
