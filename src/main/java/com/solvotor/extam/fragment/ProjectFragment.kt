/*
 * Shows one project's screen: a summary card with received, expense and net amounts, a strip of
 * project members, and a strip of transactions under approval. On each resume, getProjectDetails
 * fetches the summary through VolleyController, fills the card and sets roleId, then calls
 * loadData. loadData starts getMembers (only for role 1 or 3) and getUnderApprovals, which send
 * their own Volley requests in parallel. Each of these methods swaps a shimmer placeholder for
 * real content when its response arrives. Clicks and the search menu item replace the activity's
 * frameLayout with another fragment, pushing it onto the back stack.
 */
package com.solvotor.extam.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.solvotor.expensemanager.adapter.MembersAdapter
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.PendingExpenseAdapter
import com.solvotor.extam.data.ExpenseList
import com.solvotor.extam.data.MemberList
import com.solvotor.extam.data.ProjectDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.AddMemberActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

/**
 * One onClick method serves all five clickable views registered in onViewCreated and picks its
 * action by view id.
 */
class ProjectFragment : Fragment(), View.OnClickListener {

    private val TAG: String = "ProjectFragment"
    /**
     * Set from the "project_id" argument in onViewCreated and sent as the projectId in every
     * request and every bundle this fragment builds.
     */
    private var projectId: Int = 0
    /**
     * lateinit: onViewCreated must set both dates before getUnderApprovals builds its URL, or
     * reading them throws UninitializedPropertyAccessException.
     */
    private lateinit var strFromDate: String
    private lateinit var strToDate: String
    /**
     * Sent unchanged as the actionType query value of the under-approval request and never
     * reassigned here.
     */
    private var typeId: Int? = 255
    /**
     * Stays 0 until a successful project-details response sets it, and loadData reads it to decide
     * whether the members section is shown. A refresh that runs before that response arrives uses
     * the old value.
     */
    private var roleId: Int = 0
    private var projectName: String? = null
    /**
     * Null until getProjectDetails succeeds. The card click checks it for null, and the
     * member-update click reads it with !!.
     */
    private var projectDataList: ProjectDataList? = null
    /**
     * Holds the "USER_DATA" preferences. This fragment reads USER_ID for request URLs and
     * MOBILE_NO to filter the member list.
     */
    internal lateinit var sharedPreferences: SharedPreferences

    //initializing required classes
    val service = VolleyRequestService( )
    /**
     * Built once for each fragment instance. Only getProjectDetails uses it; the other two
     * requests go straight to VolleySingleton.
     */
    val apiController = VolleyController( service )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Without this call the framework would not call onCreateOptionsMenu, and the search item
        // would not appear.
        setHasOptionsMenu( true )
        return inflater.inflate( R.layout.fragment_project, container, false )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated( view, savedInstanceState )

        // Both !! and parseInt require a "project_id" argument whose string is a whole number. A
        // missing argument throws NullPointerException, and text such as "12a" throws
        // NumberFormatException.
        projectId = Integer.parseInt( arguments!!.getString( "project_id" )!! )
        projectName = arguments!!.getString( "project_name" )

        //show tool bar
        ( activity as MainActivity ).supportActionBar!!.show( )

        //show bottom navigation
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        //seting toolbar title
        ( activity as MainActivity ).supportActionBar?.title = projectName

        // The mode comment refers to Context.MODE_PRIVATE, whose numeric value is 0.
        sharedPreferences = activity!!.getSharedPreferences( "USER_DATA", Context.MODE_PRIVATE ) // 0 - for private mode

        //setting dates
        strToDate = SimpleDateFormat( "yyyy-MM-dd" ).format( Date( ) )
        // The range for pending transactions runs from this fixed start date to today, with today
        // formatted as yyyy-MM-dd, for example 2019-01-01 to the current day.
        strFromDate = "2019-01-01"

        //setting click listener for swipe to refresh
        requireView( ).findViewById<SwipeRefreshLayout>( R.id.swipeRefreshLayout ).setOnRefreshListener {

            // A pull to refresh reloads only the members and under-approval sections through
            // loadData. The summary card is not fetched again. The spinner is turned off right
            // after the requests are queued, not when they finish.
            if (Utils( ).verifyAvailableNetwork( activity!! )) {
                loadData( );
            } else {
                Toast.makeText( activity!!, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
            }
            //To disable Refreshing the icon
            requireView( ).findViewById<SwipeRefreshLayout>( R.id.swipeRefreshLayout ).isRefreshing = false
        }

        //setting click listeners
        requireView( ).findViewById<ImageView>( R.id.ivUpdateMembers ).setOnClickListener( this )
        // All five views point to this fragment's onClick, so each new clickable view also needs a
        // branch in its when.
        requireView( ).findViewById<MaterialCardView>( R.id.cardView ).setOnClickListener( this )
        requireView( ).findViewById<MaterialButton>( R.id.btnReports ).setOnClickListener( this )
        requireView( ).findViewById<MaterialButton>( R.id.btnRecentTransactions ).setOnClickListener( this )
        requireView( ).findViewById<MaterialButton>( R.id.btnShowAllUnderApproval ).setOnClickListener( this )
    }



    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu( menu, inflater )
        // Adds the search item that onOptionsItemSelected handles.
        inflater.inflate( R.menu.search_menu, menu )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Search opens SearchFragment in frameLayout with a back-stack entry, so Back returns
        // here. The item counts as handled even when there is no network and only a toast is
        // shown.
        return if (item.itemId == R.id.search_action) {
            if (Utils( ).verifyAvailableNetwork( activity!! )) {
                val fragment = SearchFragment( )
                val fragmentManager = activity!!.supportFragmentManager
                val fragmentTransaction = fragmentManager.beginTransaction( )
                fragmentTransaction.replace( R.id.frameLayout, fragment )
                fragmentTransaction.addToBackStack( null )
                fragmentTransaction.commit( )
            } else {
                Toast.makeText( activity!!, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
            }
            true
        } else {
            super.onOptionsItemSelected( item )
        }
    }

    override fun onResume() {
        super.onResume( )

        //check for internet availability
        if (activity?.let { Utils( ).verifyAvailableNetwork( it ) }!!) {
            // The card and two buttons stay hidden until the details response arrives. Because
            // this runs in onResume, the screen is fetched again each time the fragment resumes,
            // such as on return from a pushed fragment or from AddMemberActivity.
            requireView( ).findViewById<MaterialCardView>( R.id.cardView ).visibility = View.GONE
            requireView( ).findViewById<MaterialButton>( R.id.btnReports ).visibility = View.GONE
            requireView( ).findViewById<MaterialButton>( R.id.btnRecentTransactions ).visibility = View.GONE

            // shimmerLayoutB stands in for the summary until the response callback in
            // getProjectDetails stops it and hides it.
            requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutB ).visibility = View.VISIBLE
            requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutB ).startShimmer( )

            //calling api only if internet connection is available
            getProjectDetails( )
        } else {
            Toast.makeText( activity, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
        }
    }

    //displays data to the view
    private fun loadData() {

        //calling api only if internet connection is available
        if (activity?.let { Utils( ).verifyAvailableNetwork( it ) }!!) {

            // Each load clears the under-approval section back to its shimmer, so stale rows from
            // an earlier load never show while the new request is in flight.
            requireView( ).findViewById<TextView>( R.id.tvUnderApproval ).visibility = View.GONE
            requireView( ).findViewById<MaterialButton>( R.id.btnShowAllUnderApproval ).visibility = View.GONE
            requireView( ).findViewById<RecyclerView>( R.id.recyclerViewUnderApproval ).visibility = View.GONE
            requireView( ).findViewById<TextView>( R.id.tvNoUnderApproval ).visibility = View.GONE
            requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutUA ).visibility = View.VISIBLE
            requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutUA ).startShimmer( )

            // Only roles 1 and 3 get the members section. Its header, edit icon, list and empty
            // text are hidden behind a shimmer until getMembers decides which of them to show.
            if (roleId == 1 || roleId == 3) {
                requireView( ).findViewById<ConstraintLayout>( R.id.layoutMembers ).visibility = View.VISIBLE
                requireView( ).findViewById<TextView>( R.id.tvMembers ).visibility = View.GONE
                requireView( ).findViewById<ImageView>( R.id.ivUpdateMembers ).visibility = View.GONE
                requireView( ).findViewById<RecyclerView>( R.id.recyclerViewMembers ).visibility = View.GONE
                requireView( ).findViewById<TextView>( R.id.tvNoMembers ).visibility = View.GONE
                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutM ).visibility = View.VISIBLE
                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutM ).startShimmer( )

                getMembers( )
            } else {
                // For any other roleId, including the starting 0, the whole members layout is
                // hidden and no members request is sent.
                requireView( ).findViewById<ConstraintLayout>( R.id.layoutMembers ).visibility = View.GONE
            }

            //loading transactions under approval
            getUnderApprovals( )
        } else {
            Toast.makeText( activity, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
        }
    }

    override fun onClick(v: View?) {
        // The !! assumes the framework always passes a non-null view, which holds for listeners
        // set with setOnClickListener.
        when (v!!.id) {
            R.id.ivUpdateMembers -> {
                if (Utils( ).verifyAvailableNetwork( activity!! )) {
                    // A finished project only shows a toast. Otherwise the whole ProjectDataList
                    // goes to AddMemberActivity as the "project_data" extra.
                    if (projectDataList!!.isFinished) {
                        Toast.makeText( activity!!, "This project is finished", Toast.LENGTH_SHORT ).show( )
                    } else {
                        val i = Intent( activity, AddMemberActivity::class.java )
                        i.putExtra( "project_data", projectDataList )
                        startActivity( i )
                    }
                } else {
                    Toast.makeText( activity!!, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
                }

            }

            R.id.cardView -> {
                // The card does nothing until the details response has filled projectDataList.
                if (projectDataList != null) {
                    if (Utils( ).verifyAvailableNetwork( activity!! )) {
                        val projectDetailFragment = ProjectDetailFragment( )
                        val fragmentManager = activity!!.supportFragmentManager
                        val fragmentTransaction = fragmentManager.beginTransaction( )

                        val bundle = Bundle( )
                        // The id here comes from the fetched project data, stored as a string
                        // under "projectId", not from the projectId field.
                        bundle.putString( "projectId", projectDataList!!.projectId )
                        projectDetailFragment.arguments = bundle

                        fragmentTransaction.replace( R.id.frameLayout, projectDetailFragment )
                        fragmentTransaction.addToBackStack( null )
                        fragmentTransaction.commit( )
                    } else {
                        Toast.makeText( activity!!, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
                    }
                }
            }

            R.id.btnReports -> {
                if (Utils( ).verifyAvailableNetwork( activity!! )) {
                    val fragment = ReportsFragment( )
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction( )

                    //bundle to send data to the fragment
                    val bundle = Bundle( )
                    // Reports gets the id as a string under "projectId" along with the name from
                    // the arguments. The receiving fragment must read these same keys and types.
                    bundle.putString( "projectId", projectId.toString( ) )
                    bundle.putString( "projectName", projectName )
                    fragment.arguments = bundle

                    fragmentTransaction.replace( R.id.frameLayout, fragment )
                    fragmentTransaction.addToBackStack( null )
                    fragmentTransaction.commit( )
                } else {
                    Toast.makeText( activity!!, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
                }
            }

            R.id.btnRecentTransactions -> {
                if (Utils( ).verifyAvailableNetwork( activity!! )) {
                    val fragment = HistoryFragment( )
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction( )

                    //bundle to send data to the fragment
                    val bundle = Bundle( )
                    // Member "0" and the "project_Id" key (with a capital I) are what
                    // HistoryFragment is given here. Any change to these keys must match that
                    // fragment.
                    bundle.putString( "accountId", MainActivity.mainAccountId )
                    bundle.putString( "member_id", "0" )
                    bundle.putString( "project_Id", projectId.toString( ) )
                    fragment.arguments = bundle

                    fragmentTransaction.replace( R.id.frameLayout, fragment )
                    fragmentTransaction.addToBackStack( null )
                    fragmentTransaction.commit( )
                } else {
                    Toast.makeText( activity!!, getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
                }
            }

            R.id.btnShowAllUnderApproval -> {
                if (Utils( ).verifyAvailableNetwork( activity!! )) {
                    val fragment = AllUnderApprovalFragment( )
                    val fragmentManager = activity!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction( )

                    val bundle = Bundle( )
                    // Unlike the other screens, this one gets projectId as an Int, so the receiver
                    // must use getInt.
                    bundle.putInt( "projectId", projectId )
                    fragment.arguments = bundle

                    fragmentTransaction.replace( R.id.frameLayout, fragment )
                    fragmentTransaction.addToBackStack( null )
                    fragmentTransaction.commit( )
                } else {
                    Toast.makeText( activity!!, activity!!.getString( R.string.no_internet ), Toast.LENGTH_SHORT ).show( )
                }
            }
        }
    }

    //API- to get project details
    private fun getProjectDetails() {
        // This is a relative path, unlike the two direct requests below, which prepend BASE_URL
        // themselves. A missing USER_ID is sent as the literal text "null".
        val url = "projects/GetProject/?projectId=" + projectId +
                "&loginUserId=" + sharedPreferences.getString( "USER_ID", "null" ) +
                "&isWithProjects=true&noOfProjects=0&isSwitchAccount=true"

        // The callback may run after the fragment's view is gone. The view check skips all UI work
        // in that case, so requireView cannot throw.
        apiController.get( url, activity!! ) {
            if (it != null && view != null) {
                Log.e( TAG, "getProjectDetails: $it" )
                val jsonObject = JSONObject( it.toString( ) )
                // On a false IsSuccess, the amounts, title, logo and roleId are left as they were,
                // yet the card is still revealed and loadData still runs.
                val isSuccess = jsonObject.getBoolean( "IsSuccess" )

                if (isSuccess) {
                    val dataJsonObject = jsonObject.getJSONObject( "Data" )
                    // Gson maps the Data object into ProjectDataList. The same JSON is also read
                    // field by field below for the displayed values.
                    projectDataList = Gson( ).fromJson( dataJsonObject.toString( ), ProjectDataList::class.java )

                    //setting toolbar title
                    (activity as MainActivity).supportActionBar?.title = projectDataList!!.name

                    val receiveAmountString = dataJsonObject.getString( "ReceiveAmount" )
                    // Amount strings are parsed as BigDecimal to avoid binary rounding, then
                    // scaled to the app's decimal digits. For example, with a scale of 2, "12.345"
                    // becomes 12.35 and "7" becomes 7.00.
                    val receivedAmount = BigDecimal( receiveAmountString ).setScale( MainActivity.decimalDigit, RoundingMode.HALF_UP )
                    requireView( ).findViewById<TextView>( R.id.tvReceivedValue ).text = receivedAmount.toString( )

                    val expenseAmountString = dataJsonObject.getString( "ExpenseAmount" )
                    val expensedAmount = BigDecimal( expenseAmountString ).setScale( MainActivity.decimalDigit, RoundingMode.HALF_UP )
                    requireView( ).findViewById<TextView>( R.id.tvExpenseValue ).text = expensedAmount.toString( )

                    val netAmountString = dataJsonObject.getString( "NetAmount" )
                    val netAmount = BigDecimal( netAmountString ).setScale( MainActivity.decimalDigit, RoundingMode.HALF_UP )
                    requireView( ).findViewById<TextView>( R.id.tvNetValue ).text = netAmount.toString( )

                    //getting account currency symbol
                    MainActivity.currencySymbol = dataJsonObject.getString( "CurrencySymbol" )

                    // Until the logo URL loads, or if it fails, the launcher background drawable
                    // is shown in ivProfile.
                    Glide.with( activity!! ).load( dataJsonObject.getString( "LogoUrl" ) ).placeholder( R.drawable.ic_launcher_background ).into( requireView( ).findViewById( R.id.ivProfile ) as ImageView )

                    requireView( ).findViewById<TextView>( R.id.tvProjectName ).text = dataJsonObject.getString( "Name" )
                    requireView( ).findViewById<TextView>( R.id.tvProjectDesc ).text = dataJsonObject.getString( "Description" )
                    // This must be set before loadData runs a few lines below, because loadData
                    // uses it to decide on the members request.
                    roleId = dataJsonObject.getString( "RoleId" ).toInt()
                }

                // The card and buttons are revealed and the shimmer is removed whether or not
                // IsSuccess was true.
                requireView( ).findViewById<MaterialCardView>( R.id.cardView ).visibility = View.VISIBLE
                requireView( ).findViewById<MaterialButton>( R.id.btnReports ).visibility = View.VISIBLE
                requireView( ).findViewById<MaterialButton>( R.id.btnRecentTransactions ).visibility = View.VISIBLE

                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutB ).stopShimmer( )
                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutB ).visibility = View.GONE

                //displays the data in the view
                loadData( )
            }
        } //response
    }

    private fun getMembers() {
        // This builds a full URL from BASE_URL and sends the request straight through
        // VolleySingleton, not through apiController.
        val url = "${VolleyRequestService.BASE_URL}ProjectMembers/GetMembers/?projectId=" + projectId + "&userId=" + sharedPreferences.getString( "USER_ID", "null" )

        //stringRequest
        val request = StringRequest( Request.Method.GET, url, Response.Listener {
            // The body is parsed before the view check, so malformed JSON throws here even if the
            // view is already gone.
            val jsonObject = JSONObject( it.toString( ) )

            //checking whether there is any view available ot not
            if (view?.findViewById<RecyclerView>( R.id.recyclerViewMembers ) != null) {
                // The recyclerViewMembers lookup above doubles as the check that the view still
                // exists, which keeps the requireView calls from throwing.
                val gson = Gson( )
                val isSuccess = jsonObject.getBoolean( "IsSuccess" )

                if (isSuccess) {
                    // The whole response, not just Data, is mapped into MemberList. The logged-in
                    // user is then removed by matching mobileNo against the stored MOBILE_NO. If
                    // MOBILE_NO is not stored, only members whose mobileNo is null are dropped.
                    val data = gson.fromJson( it.toString( ), MemberList::class.java )

                    //leaving out the logged-in user
                    data.membersDataList.removeIf { member ->
                        member.mobileNo == sharedPreferences.getString( "MOBILE_NO", null )
                    }

                    //adapter to show the members
                    val membersAdapter = MembersAdapter( activity!!, data )

                    //setting adapter and layout manager
                    val llm = LinearLayoutManager( activity, LinearLayoutManager.HORIZONTAL, false )
                    requireView( ).findViewById<RecyclerView>( R.id.recyclerViewMembers ).layoutManager = llm
                    requireView( ).findViewById<RecyclerView>( R.id.recyclerViewMembers ).adapter = membersAdapter

                    requireView( ).findViewById<TextView>( R.id.tvMembers ).visibility = View.VISIBLE
                    requireView( ).findViewById<ImageView>( R.id.ivUpdateMembers ).visibility = View.VISIBLE

                    // The count is taken after the current user is removed, so a project whose
                    // only member is that user shows the "no members" text.
                    if (data.membersDataList.size > 0) {
                        requireView( ).findViewById<TextView>( R.id.tvNoMembers ).visibility = View.GONE
                        requireView( ).findViewById<RecyclerView>( R.id.recyclerViewMembers ).visibility = View.VISIBLE
                    } else {
                        requireView( ).findViewById<TextView>( R.id.tvNoMembers ).visibility = View.VISIBLE
                        requireView( ).findViewById<RecyclerView>( R.id.recyclerViewMembers ).visibility = View.GONE
                    }
                } else {
                    // On a false IsSuccess, the header and edit icon still appear so members can
                    // be added, along with the empty-state text.
                    requireView( ).findViewById<TextView>( R.id.tvMembers ).visibility = View.VISIBLE
                    requireView( ).findViewById<ImageView>( R.id.ivUpdateMembers ).visibility = View.VISIBLE
                    requireView( ).findViewById<TextView>( R.id.tvNoMembers ).visibility = View.VISIBLE
                }

                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutM ).stopShimmer( )
                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutM ).visibility = View.GONE
            }
        }, Response.ErrorListener {
            // On a network or server error, only the shimmer is removed. The header, icon and list
            // stay hidden from loadData.
            Log.e( TAG, "getMembers: $it" )
            view?.findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutM )?.stopShimmer( )
            view?.findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutM )?.visibility = View.GONE
        } )

        // A 6000 ms timeout with 0 retries, so a slow request fails once instead of being sent
        // again.
        request.retryPolicy = DefaultRetryPolicy( 6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT )

        VolleySingleton.getInstance( activity!! ).addToRequestQueue( request )
    }

    private fun getUnderApprovals() {
        // This asks for only the first page of 5 pending transactions for this project and
        // account, over the fixed date range. A missing USER_ID is sent as "null".
        val url = "${VolleyRequestService.BASE_URL}Commons/GetUnderApprovalTransactions/?loginUserId=" +
                "" + sharedPreferences.getString( "USER_ID", "null" ) +   // loginUserId
                "&fromDate=" + strFromDate + // fromDate
                "&toDate=" + strToDate + // toDate
                "&pageSize=5&pageNo=1" +
                "&accountId=" + MainActivity.mainAccountId + // accountId
                "&projectId=" + projectId + // projectId
                "&userId=0&actionType=" + typeId // actionType

        val request = StringRequest( Request.Method.GET, url, Response.Listener {
            Log.e( TAG, "getUnderApprovals: $it" )
            val jsonObject = JSONObject( it.toString( ) )

            //checking whether there is any view available ot not
            if (view?.findViewById<RecyclerView>( R.id.recyclerViewUnderApproval ) != null) {
                requireView( ).findViewById<TextView>( R.id.tvUnderApproval ).visibility = View.VISIBLE
                val gson = Gson( )
                val isSuccess = jsonObject.getBoolean( "IsSuccess" )

                if (isSuccess) {
                    val data = gson.fromJson( it.toString( ), ExpenseList::class.java )

                    //adapter to show the transactions under approval
                    val underApprovalAdapter = PendingExpenseAdapter( activity!!, data, 0, true, "Main" )

                    //setting adapter and layout manager
                    val llm = LinearLayoutManager( activity, LinearLayoutManager.HORIZONTAL, false )
                    requireView( ).findViewById<RecyclerView>( R.id.recyclerViewUnderApproval ).layoutManager = llm
                    requireView( ).findViewById<RecyclerView>( R.id.recyclerViewUnderApproval ).adapter = underApprovalAdapter

                    if (data.expenseDataList.size > 0) {
                        requireView( ).findViewById<TextView>( R.id.tvNoUnderApproval ).visibility = View.GONE
                        requireView( ).findViewById<RecyclerView>( R.id.recyclerViewUnderApproval ).visibility = View.VISIBLE

                        // A full page of 5 may mean more exist, so "show all" appears. For
                        // example, 5 rows show the button, while 3 rows hide it.
                        if (data.expenseDataList.size >= 5) {
                            requireView( ).findViewById<MaterialButton>( R.id.btnShowAllUnderApproval ).visibility = View.VISIBLE
                        } else {
                            requireView( ).findViewById<MaterialButton>( R.id.btnShowAllUnderApproval ).visibility = View.GONE
                        }

                    } else {
                        requireView( ).findViewById<TextView>( R.id.tvNoUnderApproval ).visibility = View.VISIBLE
                        requireView( ).findViewById<RecyclerView>( R.id.recyclerViewUnderApproval ).visibility = View.GONE
                    }

                } else {
                    // On a false IsSuccess, the list is hidden and the empty-state text is shown,
                    // the same as for an empty result.
                    requireView( ).findViewById<RecyclerView>( R.id.recyclerViewUnderApproval ).visibility = View.GONE
                    requireView( ).findViewById<TextView>( R.id.tvNoUnderApproval ).visibility = View.VISIBLE
                }

                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutUA ).stopShimmer( )
                requireView( ).findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutUA ).visibility = View.GONE
            }
        }, Response.ErrorListener {
            // On a request failure, the shimmer is replaced by the empty-state text. The
            // tvUnderApproval header, which a response would show, stays hidden.
            Log.e( TAG, "getUnderApprovals: $it" )
            view?.findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutUA )?.stopShimmer( )
            view?.findViewById<ShimmerFrameLayout>( R.id.shimmerLayoutUA )?.visibility = View.GONE
            view?.findViewById<TextView>( R.id.tvNoUnderApproval )?.visibility = View.VISIBLE
        } )

        // Same policy as getMembers: a 6000 ms timeout and no retry.
        request.retryPolicy = DefaultRetryPolicy( 6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT )

        VolleySingleton.getInstance( activity!! ).addToRequestQueue( request )
    }
}
