/*
 * Shows one member's profile screen. It reads the member id from the fragment arguments and the
 * account id from MainActivity, then sends three independent Volley GET requests. Their responses
 * fill the profile header, a horizontal strip of pending approvals and a vertical list of
 * projects, and they can arrive in any order. Each handler first checks that the view still
 * exists, then binds its data and dismisses the one shared progress dialog. The parsed profile is
 * kept in profileData, which the call, email, ledger and disable actions read later. The disable
 * menu item stays hidden until the profile response decides whether it should show; confirming it
 * posts a removal request and pops back.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.request.VolleyRequestService
import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.MemberProjectsAdapter
import com.solvotor.extam.adapter.PendingExpenseAdapter
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.data.ProfileDataList
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.MainActivity.Companion.bottomNavView
import com.solvotor.extam.ui.MainActivity.Companion.mainAccountId
import com.solvotor.extam.ui.MainActivity.Companion.ownerId
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

/**
 * Acts as its own click listener for the three navigation buttons, so onClick dispatches on the
 * clicked view id.
 */
class MemberDetailsFragment : Fragment(), View.OnClickListener {
    /**
     * Ids default to "0" and are replaced in onViewCreated before any request is built, since
     * every URL and bundle reads them.
     */
    private var userId: String = "0"
    private var roleId: String = "0"
    private var accountId: String = "0"
    private var projectId: String = "0"
    /**
     * One dialog is shared by all three loaders, and each of their listeners dismisses it. It must
     * be created in onViewCreated before any request is queued, because the lateinit would throw
     * if a listener touched it earlier.
     */
    private lateinit var progressDialog: Dialog
    /**
     * Stays null until the member-details response arrives. The call, email, ledger and disable
     * paths read it, and several of them use !!, so they assume that response has already been
     * parsed.
     */
    private var profileData: ProfileDataList? = null
    private val TAG = "MemberDetailsFragment"
    /**
     * Assigned in onCreateOptionsMenu. The member-details listener dereferences it with !!, so the
     * menu must exist by the time that response comes back.
     */
    private var actionDisable: MenuItem? = null

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Sent unchanged as the actionType query parameter of the pending-approvals request; it is not
     * reassigned anywhere in this class.
     */
    private var typeId: Int = 255
    /**
     * Both bounds are filled in onViewCreated and only read by getPendingExpenses, so that request
     * must not be built before they are set.
     */
    private lateinit var strToDate: String
    private lateinit var strFromDate: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu would not run, actionDisable would stay null, and
        // the !! uses in the profile listener would fail.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_member_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar!!.show()
        bottomNavView!!.visibility = View.VISIBLE
        (requireActivity() as MainActivity).supportActionBar?.title = getString(R.string.member_profile)
        bottomNavView!!.visibility = View.VISIBLE
        // Opens the same preferences file and USER_ID key that the request URLs and the disable
        // body read for the logged-in user.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        // The account comes from MainActivity's shared companion state, not from the arguments, so
        // it reflects whichever account is currently selected there.
        accountId = mainAccountId
        // getString returns a nullable String, and toString() on null gives the literal text
        // "null". A missing argument therefore becomes the string "null" here instead of failing
        // at this point.
        projectId = requireArguments().getString("projectId").toString()
        userId = requireArguments().getString("userId").toString()

        // Formats today as yyyy-MM-dd, so the pending query covers the fixed start date in
        // strFromDate up to and including today.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        strToDate = simpleDateFormat.format(Date())
        strFromDate = "2019-01-01"

        val utils = Utils()
        // Only the network check gates the first load. The three calls queue their requests
        // without waiting for each other, so the sections can fill in any order.
        if (utils.verifyAvailableNetwork(requireActivity())) {
            getMemberDetails()
            getPendingExpenses()
            getMemberProjects()
        } else
            Toast.makeText(
                requireActivity(),
                getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()

        // Pull-to-refresh shows the shared progress dialog and then sends all three requests
        // again.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                progressDialog.show()
                getMemberDetails()
                getPendingExpenses()
                getMemberProjects()
            } else
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            // The swipe spinner is cleared straight away, because the progress dialog shown above
            // signals the reload until a listener dismisses it.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        }

        requireView().findViewById<TextView>(R.id.tvMobile).setOnClickListener {
            // Calling is only offered once a number has been loaded. Without the CALL_PHONE
            // permission it asks for it first, and the call is placed from
            // onRequestPermissionsResult instead.
            if (!profileData?.mobileNo.isNullOrEmpty()) {
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // This request code must match the branch in onRequestPermissionsResult that
                    // starts the call after the user grants access.
                    requestPermissions(
                        arrayOf(Manifest.permission.CALL_PHONE),
                        122
                    )
                } else startActivity(
                    Intent(
                        Intent.ACTION_CALL,
                        Uri.parse("tel:" + profileData!!.mobileNo)
                    )
                )
            }
        }

        requireView().findViewById<TextView>(R.id.tvEmail).setOnClickListener {
            // Builds a send intent with the loaded address as the only recipient and an empty
            // subject, body and CC.
            if (!profileData?.email.isNullOrEmpty()) {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(profileData!!.email)
                )
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "")
                emailIntent.putExtra(Intent.EXTRA_TEXT, "")
                emailIntent.putExtra(Intent.EXTRA_CC, "")
                emailIntent.type = "text/html"
                // Limits the intent to a single mail app package before wrapping it in a chooser
                // titled "Send mail".
                emailIntent.setPackage("com.google.android.gm")
                startActivity(Intent.createChooser(emailIntent, "Send mail"))
            }
        }

        // All three buttons share this fragment's onClick, which checks the network and a
        // non-empty userId before replacing the current fragment.
        requireView().findViewById<MaterialButton>(R.id.btnLedger).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnRecentTransactions).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnShowAllUnderApproval).setOnClickListener(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // If request is cancelled, the result arrays are empty.
        when (requestCode) {
            // Only one permission is requested under this code, so only the first grant result is
            // checked. On grant it places the call that the click handler deferred, using the
            // number that handler already checked.
            122 -> {
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                ) {
                    startActivity(
                        Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + profileData!!.mobileNo)
                        )
                    )
                } else Toast.makeText(requireActivity(), "Permission DENIED", Toast.LENGTH_SHORT)
                    .show()
            }

        }
    }

    /**
     * The disable item is inflated hidden. The member-details listener later shows it only when
     * the rules there allow it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.disable_menu, menu)
        actionDisable = menu.findItem(R.id.action_disable)
        actionDisable!!.isVisible = false
    }

    /**
     * Returns true for the disable item even when offline, so the event counts as handled and only
     * the toast is shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_disable -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity()))
                    disableDialog()
                else
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each branch follows the same order: network check, then userId check, then build a bundle
     * and replace frameLayout.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnLedger -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity()))
                    if (userId.isNotEmpty()) {
                        // With a loaded profile, the ledger gets the server's userId and the
                        // member's name as its title. Before that response arrives, it falls back
                        // to the argument userId and an empty title.
                        if (profileData != null) {
                            val memberLedgerFragment = MemberLedgerFragment()
                            val fragmentManager = requireActivity().supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("userId", profileData!!.userId)
                            bundle.putString("accountId", accountId)
                            bundle.putString("projectId", "0")
                            bundle.putString("title", profileData!!.name)
                            memberLedgerFragment.arguments = bundle
                            // Replacing the fragment and adding it to the back stack lets the back
                            // button return to this profile.
                            fragmentTransaction.replace(R.id.frameLayout, memberLedgerFragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        } else {
                            val memberLedgerFragment = MemberLedgerFragment()
                            val fragmentManager = requireActivity().supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            val bundle = Bundle()
                            bundle.putString("userId", userId)
                            bundle.putString("accountId", accountId)
                            bundle.putString("projectId", "0")
                            bundle.putString("title", "")
                            memberLedgerFragment.arguments = bundle
                            fragmentTransaction.replace(R.id.frameLayout, memberLedgerFragment)
                            fragmentTransaction.addToBackStack(null)
                            fragmentTransaction.commit()
                        }
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            "User not exist",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                else
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
            }

            R.id.btnRecentTransactions -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity()))
                    if (userId.isNotEmpty()) {
                        val fragment = HistoryFragment()
                        val fragmentManager = requireActivity().supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        val bundle = Bundle()
                        // HistoryFragment reads only string extras here. Its type and vendor
                        // filters are set to "0", and the vendor name to the literal "null".
                        bundle.putString("accountId", accountId)
                        bundle.putString("member_id", userId)
                        bundle.putString("type_id", "0")
                        bundle.putString("vendorId", "0")
                        bundle.putString("vendorName", "null")
                        fragment.arguments = bundle
                        fragmentTransaction.replace(R.id.frameLayout, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            "User not exist",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                else
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
            }

            R.id.btnShowAllUnderApproval -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity()))
                    if (userId.isNotEmpty()) {
                        val fragment = AllUnderApprovalFragment()
                        val fragmentManager = requireActivity().supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction()
                        val bundle = Bundle()
                        // AllUnderApprovalFragment takes the member id as an Int, so userId must
                        // be a numeric string here, or toInt() throws NumberFormatException.
                        bundle.putInt("memberId", userId.toInt())
                        fragment.arguments = bundle
                        fragmentTransaction.replace(R.id.frameLayout, fragment)
                        fragmentTransaction.addToBackStack(null)
                        fragmentTransaction.commit()
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            "User not exist",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                else
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }

    /**
     * Get the member's profile details
     */
    private fun getMemberDetails() {
        // Asks for the profile of userId within mainAccountId and treats the raw body as text,
        // which Gson then maps.
        val stringRequest = StringRequest(
            Request.Method.GET, "${VolleyRequestService.BASE_URL}Users/GetUser/?userId=" +
                    "$userId&accountId=$mainAccountId",
            Response.Listener { response ->
                if (view == null) {
                    // The response can arrive after the view has been destroyed. In that case it
                    // only dismisses the dialog and returns, because requireView() would throw.
                    progressDialog.dismiss()
                    return@Listener
                }
                // Gson maps the whole response body onto ProfileDataList, and that result replaces
                // any profile loaded earlier.
                profileData = Gson().fromJson(response.toString(), ProfileDataList::class.java)
                if (requireView().findViewById<ImageView>(R.id.ivLogo) != null) {
                    // Glide shows the launcher background as a placeholder while the picture URL
                    // loads into ivLogo.
                    Glide.with(requireActivity())
                        .load(profileData!!.defaultPictureUrl)
                        .placeholder(R.drawable.ic_launcher_background)
                        .into(requireView().findViewById(R.id.ivLogo))
                    // Missing values get fixed fallbacks: "--" for the name and "Not Available"
                    // for email, gender and address. The mobile number is shown as returned.
                    if (profileData!!.name != null)
                        requireView().findViewById<TextView>(R.id.tvTitle).text =
                            profileData!!.name
                    else requireView().findViewById<TextView>(R.id.tvTitle).text = "--"


                    requireView().findViewById<TextView>(R.id.tvMobile).text =
                        profileData!!.mobileNo
                    if (!profileData!!.email.isNullOrEmpty())
                        requireView().findViewById<TextView>(R.id.tvEmail).text =
                            profileData!!.email
                    else requireView().findViewById<TextView>(R.id.tvEmail).text = "Not Available"

                    if (!profileData!!.gender.isNullOrEmpty())
                        requireView().findViewById<TextView>(R.id.tvGender).text =
                            profileData!!.gender
                    else requireView().findViewById<TextView>(R.id.tvGender).text = "Not Available"

                    // Joins the non-empty parts with ", ". For example, an empty address with city
                    // "C", no state and zip "Z" gives ", C, Pin Code : Z". Only when all four
                    // parts are empty does "Not Available" show.
                    var address = ""
                    if (!profileData!!.address.isNullOrEmpty()) address = profileData!!.address!!
                    if (!profileData!!.city.isNullOrEmpty()) address = "$address, ${profileData!!.city}"
                    if (!profileData!!.state.isNullOrEmpty()) address = "$address, ${profileData!!.state}"
                    if (!profileData!!.zipCode.isNullOrEmpty()) address =
                        "$address, Pin Code : ${profileData!!.zipCode}"
                    if (address.isNotEmpty()) requireView().findViewById<TextView>(R.id.tvAddress).text =
                        address
                    else requireView().findViewById<TextView>(R.id.tvAddress).text = "Not Available"

                    // The disable item can show only when the logged-in USER_ID, read with a
                    // default of "0", equals ownerId. Anyone else never sees it.
                    if (ownerId == sharedPreferences.getString("USER_ID", "0")!!.toInt()) {
                        // The owner viewing their own profile cannot disable themselves.
                        if (ownerId == userId.toInt()) actionDisable!!.isVisible = false
                        // Otherwise the option follows the member's enable status.
                        else actionDisable!!.isVisible = profileData!!.enableStatus
                    } else {
                        actionDisable!!.isVisible = false
                    }
                }

                // Dismisses the shared dialog on every path that reaches the end, whether or not
                // ivLogo was found.
                progressDialog.dismiss()
            },
            Response.ErrorListener {
                progressDialog.dismiss()
            }
        )
        // Waits up to 6000 ms for one attempt. With zero retries the backoff multiplier never
        // takes effect, so a slow server goes straight to the error listener.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Adds the request to the app-wide Volley queue, so it runs alongside the other two
        // loaders.
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(stringRequest)
    }

    /**
     * Get the Pending Expenses
     */
    private fun getPendingExpenses() {
        // Requests only the first page of five under-approval items for this member in the
        // account, across all projects (projectId=0), for the computed date range. A missing
        // USER_ID is sent as the text "null".
        val url = "${VolleyRequestService.BASE_URL}Commons/GetUnderApprovalTransactions/?" +
                "loginUserId=${sharedPreferences.getString("USER_ID", "null")}" +
                "&fromDate=$strFromDate&toDate=$strToDate&pageSize=5&pageNo=1&accountId=$accountId&projectId=0&userId=$userId" +
                "&actionType=$typeId"
        val jsonObjectRequest =
            StringRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    if (view == null) {
                        progressDialog.dismiss()
                        return@Listener
                    }
                    val strResponse = response.toString()
                    // The body is parsed twice: once as a JSONObject to read IsSuccess, then with
                    // Gson into ExpenseList for the adapter.
                    val responseJson = JSONObject(strResponse)
                    if (requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense) != null)
                        if (responseJson.getBoolean("IsSuccess")) {
                            val expenseList = Gson().fromJson(strResponse, ExpenseList::class.java)
                            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense) != null) {
                                // A horizontal layout makes the pending items a side-scrolling
                                // strip.
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense).layoutManager =
                                    LinearLayoutManager(
                                        requireActivity(), LinearLayoutManager.HORIZONTAL, false
                                    )
                                val adapter =
                                    PendingExpenseAdapter(
                                        requireActivity(),
                                        expenseList,
                                        0,
                                        false,
                                        "Main"
                                    )
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense).adapter =
                                    adapter
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense).visibility =
                                    View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tvNoPendingExpense).visibility =
                                    View.GONE
                                // Visibility is decided by the list size. Any items show the
                                // strip, and none show the empty label.
                                if (expenseList.expenseDataList.size > 0) {
                                    requireView().findViewById<TextView>(R.id.tvNoPendingExpense).visibility =
                                        View.GONE
                                    requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense).visibility =
                                        View.VISIBLE
                                    // The request asks for five items per page, so a full page of
                                    // five means more may exist. Five returned shows the Show All
                                    // button; three returned hides it.
                                    if (expenseList.expenseDataList.size >= 5) {
                                        requireView().findViewById<MaterialButton>(R.id.btnShowAllUnderApproval).visibility =
                                            View.VISIBLE
                                    } else {
                                        requireView().findViewById<MaterialButton>(R.id.btnShowAllUnderApproval).visibility =
                                            View.GONE
                                    }
                                } else {
                                    requireView().findViewById<TextView>(R.id.tvNoPendingExpense).visibility =
                                        View.VISIBLE
                                    requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense).visibility =
                                        View.GONE
                                }
                            }
                        } else {
                            // When IsSuccess is false, the server's list is ignored and the empty
                            // label is shown instead.
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewPendingExpense).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.tvNoPendingExpense).visibility =
                                View.VISIBLE
                        }
                    progressDialog.dismiss()
                },
                Response.ErrorListener {
                    progressDialog.dismiss()
                })
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(jsonObjectRequest)
    }

    /**
     * Get the Project and expenses member wise
     */
    private fun getMemberProjects() {
        // Fetches a per-project summary of this member within the account for the logged-in user.
        val url = "${VolleyRequestService.BASE_URL}Commons/GetAllProjectSummaryUserWise/?" +
                "loginUserId=${sharedPreferences.getString("USER_ID", "null")}" +
                "&accountId=$accountId&userId=$userId"
        val jsonObjectRequest =
            StringRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    if (view == null) {
                        progressDialog.dismiss()
                        return@Listener
                    }
                    val strResponse = response.toString()
                    val responseJson = JSONObject(strResponse)
                    if (requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects) != null)
                        if (responseJson.getBoolean("IsSuccess")) {
                            // Checks that the Data array is non-empty before Gson parses the full
                            // body into ProjectList. An empty array shows the "no projects" label
                            // instead.
                            val jsonArray = responseJson.getJSONArray("Data")
                            if (jsonArray.length() > 0) {
                                val projectList =
                                    Gson().fromJson(response.toString(), ProjectList::class.java)
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects).visibility =
                                    View.VISIBLE
                                requireView().findViewById<TextView>(R.id.tvNoProjects).visibility =
                                    View.GONE
                                // A vertical layout lists the projects one under another, unlike
                                // the horizontal pending strip.
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects).layoutManager =
                                    LinearLayoutManager(
                                        requireActivity(), LinearLayoutManager.VERTICAL, false
                                    )
                                val adapter =
                                    MemberProjectsAdapter(
                                        requireActivity(),
                                        projectList,
                                        "Member"
                                    )
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects).adapter =
                                    adapter
                            } else {
                                requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects).visibility =
                                    View.GONE
                                requireView().findViewById<TextView>(R.id.tvNoProjects).visibility =
                                    View.VISIBLE
                            }
                        } else {
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewProjects).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.tvNoProjects).visibility =
                                View.VISIBLE
                        }

                    // Dismisses the shared dialog once the projects section has been bound.
                    progressDialog.dismiss()
                },
                Response.ErrorListener {

                })
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(jsonObjectRequest)
    }


    /**
     * The confirmation cannot be dismissed by tapping outside it. Tapping YES while offline shows
     * a toast and leaves the dialog open so the user can try again.
     */
    private fun disableDialog() {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Disable?")
            .setMessage("Are you sure you want to Disable ${profileData!!.name}?")
            .setCancelable(false)
            .setPositiveButton("YES") { dialog, which ->

                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity())) {
                    disableMember()
                    dialog.dismiss()
                } else
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
            }
            .setNegativeButton("NO") { dialog, which ->
                dialog.dismiss()
            }
            .show()
    }

    private fun disableMember() {
        // The removal body names the logged-in user as submitter, the viewed member as target, the
        // current account, and project "0".
        val postData = HashMap<String, Any>().apply {
            put("SubmittedBy", sharedPreferences.getString("USER_ID", "null").toString())
            put("ToUserId", userId)
            put("AccountId", mainAccountId)
            put("ProjectId", "0")
        }
        // JSONObject(Map) turns the map into the JSON body that JsonObjectRequest posts.
        val jsonObject = JSONObject(postData)
        // The POST response is already a JSONObject; it is re-parsed from its string form before
        // IsSuccess is read.
        val jsObjRequest = JsonObjectRequest(
            Request.Method.POST, "${VolleyRequestService.BASE_URL}ProjectMembers/RemoveMemberFromAccount",
            jsonObject,
            Response.Listener { response ->
                if (!isAdded) return@Listener
                val strResponse = response.toString()
                val jsonResObject = JSONObject(strResponse)
                // Only a successful result shows the server's Message and leaves the screen. A
                // false IsSuccess changes nothing the user can see.
                if (jsonResObject.getBoolean("IsSuccess")) {
                    Toast.makeText(
                        requireActivity(),
                        jsonResObject.getString("Message"),
                        Toast.LENGTH_SHORT
                    ).show()
                    // Goes back so the removed member's profile is no longer shown.
                    requireActivity().onBackPressed()
                }
            }, Response.ErrorListener { error: VolleyError ->
                if (!isAdded) return@ErrorListener
                // Network and HTTP failures show the Volley error's text as a toast.
                Toast.makeText(
                    requireActivity(), error.toString(), Toast.LENGTH_SHORT
                ).show()
            }
        )
        // Uses the same single 6000 ms attempt as the loaders, with no retries.
        jsObjRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(jsObjRequest)
    }
}
