/*
 * Shows the account's projects in a grid and fetches them again each time the fragment resumes.
 * onViewCreated shows the action bar and the shared bottom navigation, loads the USER_DATA
 * preferences and makes the empty-state card open CreateUpdateProjectActivity when a network is
 * available. onResume hides the list and card, starts the shimmer placeholder and calls
 * getProjects. The GET response then picks the grid column count, sets the adapter and decides
 * whether the create card or the create menu action is visible. Those create controls are offered
 * only when the stored USER_ID equals MainActivity.ownerId, and the owner branch of the callback
 * uses actionCreate with !!, so it relies on onCreateOptionsMenu having run before the response
 * arrives.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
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
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ProjectAdapter
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateProjectActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_all_projects.*

import org.json.JSONObject

class AllProjectsFragment : Fragment() {
    // LIFECYCLE
    //**********************************************************************************************************************************************************************************//
    private val TAG = "AllProjectsFragment"

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    private var progressDialog: Dialog? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Kept so the request callback can toggle the create action after the menu is built; it is
     * null until onCreateOptionsMenu runs.
     */
    private var actionCreate: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is not invoked for this fragment, so actionCreate
        // is never assigned.
        setHasOptionsMenu(true)

        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_all_projects, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).supportActionBar!!.show()
        // bottomNavView is static state on MainActivity, shared by every screen that touches it,
        // so this screen sets it back to visible itself.
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        //Set title
        (activity as MainActivity).supportActionBar?.title = getString(R.string.all_projects)

        //Get saved user data
        //************************************************************************************************//
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        //Loader
        progressDialog = Utils.progressDialog(activity!!)

        //************************************************************************************************//
        //Click listener for mainCard view
        mainCardView.setOnClickListener {
            // The create screen opens only when a network is available; otherwise a short toast is
            // shown and nothing else changes.
            if (Utils().verifyAvailableNetwork(activity!!)) {
                startActivity(Intent(activity, CreateUpdateProjectActivity::class.java))

            } else {
                Toast.makeText(
                    activity!!, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onResume() {
        // This runs on first display and again on returning from CreateUpdateProjectActivity, so a
        // newly created project appears without a manual refresh; the shimmer stays until
        // getProjects' callback replaces it.
        super.onResume()

        //************************************************************************************************//
        recyclerViewProjects.visibility = View.GONE
        shimmerLayoutP.visibility = View.VISIBLE
        shimmerLayoutP.startShimmer()
        mainCardView.visibility = View.GONE

        getProjects()
    }

    //OPTIONS MENU
    //************************************************************************************************************************************************************************************//
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.create_menu, menu)

        actionCreate = menu.findItem(R.id.action_create)
        // USER_ID is stored as a string and the "0" default gives 0 when it is missing; for
        // example, a stored "12" with ownerId 12 shows the action, and any other id hides it.
        if (MainActivity.ownerId == Integer.parseInt(sharedPreferences.getString("USER_ID", "0")!!)) {
            actionCreate!!.isVisible = true
        } else {
            actionCreate!!.isVisible = false
        }
    }

    //This hook is called whenever an item in menu is selected
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This uses the same network-gated navigation as the card click, so both entry points
        // behave the same; returning true marks the item as handled.
        if (item.itemId == R.id.action_create) {
            if (Utils().verifyAvailableNetwork(activity!!)) {
                startActivity(Intent(activity, CreateUpdateProjectActivity::class.java))

            } else {
                Toast.makeText(
                    activity!!, getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    //VOLLEY REQUEST
    //************************************************************************************************************************************************************************************//
    private fun getProjects() {
        // For example, mainAccountId 5 and a stored USER_ID "12" give
        // "...projects/GetProjects/?accountId=5&loginUserId=12&pageSize=0&pageNo=1", with the page
        // values fixed; a missing USER_ID puts the literal text null in the query.
        val url: String = "${VolleyRequestService.BASE_URL}projects/GetProjects/?accountId=" +
                MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString("USER_ID", "null") + "&pageSize=0&pageNo=1"

        val request =
            StringRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    val strResp = response.toString()
                    val jsonObject = JSONObject(strResp)

                    // Synthetic view lookups return null once the fragment's view is destroyed, so
                    // a response that arrives after leaving the screen makes no UI changes.
                    if (recyclerViewProjects != null) {
                        if (jsonObject.getBoolean("IsSuccess")) {
                            val projectList = Gson().fromJson(
                                response.toString(),
                                ProjectList::class.java
                            )

                            val noOfProjects = projectList.projectDataList.size
                            val screenSize = Utils().getScreenSize(activity!!)
                            // The value from getScreenSize is compared with 6.5: for example, 7.0
                            // gives a 4-column grid and 5.5 gives 2 columns.
                            val noOfColumns = if (screenSize > 6.5) 4 else 2
                            recyclerViewProjects!!.layoutManager =
                                GridLayoutManager(activity, noOfColumns)
                            recyclerViewProjects.adapter =
                                ProjectAdapter(activity!!, projectList!!, noOfProjects, "Detail")
                            recyclerViewProjects.visibility = View.VISIBLE

                            //If the current login user and project created user is same, show the Card view
                            if (MainActivity.ownerId == Integer.parseInt(sharedPreferences.getString("USER_ID", "null")!!)) {
                                if (noOfProjects == 0) {
                                    mainCardView.visibility = View.VISIBLE
                                    actionCreate!!.isVisible = false
                                } else {
                                    mainCardView.visibility = View.GONE
                                    actionCreate!!.isVisible = true
                                }
                            }
                        } else {
                            //If the current login user and project created user is same, show the Card view
                            if (MainActivity.ownerId == Integer.parseInt(sharedPreferences.getString("USER_ID", "null")!!)) {
                                mainCardView.visibility = View.VISIBLE
                                actionCreate!!.isVisible = false
                            }

                            recyclerViewProjects!!.visibility = View.GONE
                            tvNoProjects.visibility = View.GONE
                        }


                        // The shimmer stops on both the success and failure branches, but only
                        // while the view exists.
                        shimmerLayoutP.stopShimmer()
                        shimmerLayoutP.visibility = View.GONE
                    }
                },
                Response.ErrorListener { error ->
                    if (tvNoProjects != null) {
                        tvNoProjects.visibility = View.VISIBLE
                        shimmerLayoutP.stopShimmer()
                        shimmerLayoutP.visibility = View.GONE
                    }
                })

        // A 6000 ms timeout with 0 retries means a slow server fails once, after six seconds, into
        // the error listener instead of being resent.
        request.retryPolicy =
            DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

        VolleySingleton.getInstance(activity!!).addToRequestQueue(request)

    }
}
