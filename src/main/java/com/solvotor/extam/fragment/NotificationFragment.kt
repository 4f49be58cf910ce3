/*
 * Shows the signed-in user's notifications as a paged list loaded from a web API, with a shimmer
 * placeholder, swipe-to-refresh and more pages loaded as the user scrolls. onViewCreated reads the
 * user id from preferences and calls getNotifications, which fetches page 1, builds the adapter
 * and attaches a scroll listener. That listener calls getLoadMoreNotifications, which appends each
 * further page into the same list the adapter holds. The fields pageNo, path, apiDataReceived,
 * loadMore and increaseCount are shared by these calls to control which page is requested and
 * when. Adapter callbacks post actions on transfers, mark items read, or open a project screen for
 * an item.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.NotificationAdapter
import com.solvotor.extam.data.Member.Member
import com.solvotor.extam.data.NotificationDataList
import com.solvotor.extam.data.NotificationList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.gson.Gson
import org.json.JSONObject

/**
 * Implements NotificationAdapter.UpdateNotification, so the adapter built in getNotifications
 * passes item positions back to the overrides below, which index into notificationList.
 */
class NotificationFragment : Fragment(), NotificationAdapter.UpdateNotification {
    /**
     * Relative endpoint of the most recent GET. getNotifications, the scroll listener and
     * getMemberDetails all overwrite it, and getLoadMoreNotifications reads whatever value was set
     * last.
     */
    var path: String? = null
    var userId: String? = null
    private lateinit var progressDialog: Dialog
    private val TAG = "NotificationFragment"
    private var root: View? = null
    /**
     * Set to true when a fetch starts. onViewCreated checks it, so coming back to this fragment
     * with its cached view does not reload the list. A refresh resets it, and so does a response
     * that arrives after the view is gone.
     */
    private var apiDataReceived = false
    /**
     * Holds page 1 as parsed. Later pages are appended into its inner list, and the adapter and
     * the position-based callbacks all read this same object.
     */
    private var notificationList: NotificationList? = null
    private lateinit var sharedPreferences: SharedPreferences
    private var nextNotificationPage: NotificationList? = null
    /**
     * Page number sent in the query, with pages of 20 items. A refresh resets it to 1, and each
     * scroll-triggered load adds one.
     */
    var pageNo = 1
    /**
     * Both this flag and increaseCount must be true before a scroll can request the next page.
     * Both are cleared when a page load fails or reports IsSuccess false, which stops paging until
     * a refresh sets them again.
     */
    private var loadMore = true
    /**
     * Cleared the moment a next-page request starts, so scroll events during that request cannot
     * raise pageNo again. It is set back to true only after a successful page.
     */
    var increaseCount = true
    private var notificationAdapter: NotificationAdapter? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (root == null) {
            // The view is inflated only once and cached in root, so returning to this fragment
            // reuses it with its list still in place.
            root = inflater.inflate(R.layout.fragment_notification, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.title = getString(R.string.notification)
        // The user id comes from the "USER_DATA" preferences and falls back to "0" when missing.
        // That value is placed directly into the notifications query.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)
        userId = sharedPreferences.getString("USER_ID", "0")
        val utils = Utils()
        // The first load runs only when the network is available and no fetch has happened yet.
        // Without a network a toast is shown and the list stays empty until the user refreshes.
        if (utils.verifyAvailableNetwork(activity!!)) {
            if (!apiDataReceived) {
                getNotifications()
            }
        } else {
            Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
        //Refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                // A refresh resets all paging state to page 1 before refetching, so the scroll
                // listener can page again after it had stopped.
                val utils = Utils()
                if (utils.verifyAvailableNetwork(activity!!)) {
                    apiDataReceived = false
                    increaseCount = true
                    loadMore = true
                    pageNo = 1
                    getNotifications()

                } else {
                    Toast.makeText(
                            activity!!,
                            getString(R.string.no_internet),
                            Toast.LENGTH_SHORT
                    ).show()
                }
                // The swipe spinner is cleared straight away, whatever the outcome; the shimmer
                // shows progress for the fetch instead.
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    .isRefreshing = false
            }
    }
    /**
     * Hides the list and shows the shimmer, then requests page pageNo. On a successful response it
     * builds a fresh layout manager and adapter and attaches the paging scroll listener. Otherwise
     * it shows the "no notification" text.
     */
    private fun getNotifications() {
        apiDataReceived = true
        // Cleared before the request; it is reassigned only when the response reports IsSuccess
        // true.
        notificationList = null
        requireView().findViewById<RecyclerView>(R.id.recyclerViewNotification).visibility =
            View.GONE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
            View.VISIBLE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
        // Example: pageNo 3 asks for the third page of 20 items for this user.
        path = "Notifications/GetNotifications/?loginUserId=$userId&pageSize=20&pageNo=$pageNo"
        val volleyRequestService = VolleyRequestService()
        val volleyController = VolleyController(volleyRequestService)

        // The callback receives the response as a JSONObject, or null when there is none.
        volleyController.get(path!!, activity as Context) {
            Log.e(TAG, "$it")
            // The fragment's view was destroyed before the response arrived. Resetting the flag
            // makes the next onViewCreated fetch again.
            if (view == null) {
                apiDataReceived = false
                return@get
            }
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewNotification) != null) {
                if (it != null) {
                    if (it.getBoolean("IsSuccess")) {
                        notificationList =
                            Gson().fromJson(it.toString(), NotificationList::class.java)
                        requireView().findViewById<TextView>(R.id.tvNoNotification).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewNotification).visibility =
                            View.VISIBLE
                        // A new manager and adapter replace the old ones on every load, so a
                        // refresh shows page 1 only.
                        val manager = LinearLayoutManager(activity)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewNotification).layoutManager =
                            manager
                        notificationAdapter = NotificationAdapter(
                            activity!!,
                            notificationList!!,
                            this@NotificationFragment
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewNotification).adapter =
                            notificationAdapter
                        // These counters are captured by the listener below and updated on each
                        // downward scroll.
                        var visibleItemCount = 0
                        var totalItemCount = 0
                        var pastVisiblesItems = 0
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewNotification).addOnScrollListener(object :
                            RecyclerView.OnScrollListener() {
                            override fun onScrolled(
                                recyclerView: RecyclerView,
                                dx: Int,
                                dy: Int
                            ) {
                                super.onScrolled(recyclerView, dx, dy)
                                if (dy > 0) { //check for scroll down
                                    visibleItemCount = manager.childCount
                                    totalItemCount = manager.itemCount
                                    pastVisiblesItems = manager.findFirstVisibleItemPosition()
                                    // Triggers when the last item is on screen. Example: with 10
                                    // children visible and the first visible position at 10, 10 +
                                    // 10 >= 20 items, so the next page is requested.
                                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                        val utils = Utils()
                                        if (utils.verifyAvailableNetwork(activity!!)) {
                                            // increaseCount is cleared before pageNo is raised, so
                                            // a burst of scroll events produces only one request
                                            // per page.
                                            if (loadMore && increaseCount) {
                                                increaseCount = false
                                                pageNo++
                                                path = "Notifications/GetNotifications/?loginUserId=$userId&pageSize=20&pageNo=$pageNo"
                                                getLoadMoreNotifications()
                                            }
                                        } else {
                                            Toast.makeText(
                                                activity!!,
                                                getString(R.string.no_internet),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    }
                                }
                            }
                        })
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoNotification).visibility =
                            View.VISIBLE
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoNotification).visibility =
                        View.VISIBLE
                }
            }
            // The shimmer is stopped and hidden on every path that reaches this point, whether the
            // load succeeded or not.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
        }
    }

    /**
     * Requests the page named by path under a blocking progress dialog, then appends its items to
     * notificationList. On success it re-enables paging; on an unsuccessful or empty response it
     * stops paging.
     */
    internal fun getLoadMoreNotifications() {
        apiDataReceived = true
        progressDialog.show()
        nextNotificationPage = null
        val volleyRequestService = VolleyRequestService()
        val volleyController = VolleyController(volleyRequestService)

        volleyController.get(path!!, activity as Context) {
            Log.e(TAG, "$it")
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewNotification) != null) {
                if (it != null) {
                    if (it.getBoolean("IsSuccess")) {
                        nextNotificationPage =
                            Gson().fromJson(it.toString(), NotificationList::class.java)
                        // Items are appended in server order after the existing ones, so the
                        // positions of earlier items, which the callbacks rely on, do not change.
                        for (i in 0 until nextNotificationPage!!.notificationData!!.notificationDataList.size) {
                            notificationList!!.notificationData!!.notificationDataList.add(
                                nextNotificationPage!!.notificationData!!.notificationDataList[i]
                            )
                        }
                        // The whole list is rebound because the adapter holds the same list object
                        // that was just extended.
                        notificationAdapter!!.notifyDataSetChanged()
                        loadMore = true
                        increaseCount = true
                    } else {
                        // An IsSuccess false response is treated as the end of the pages, and no
                        // further loads happen until a refresh.
                        loadMore = false
                        increaseCount = false
                    }
                } else {
                    loadMore = false
                    increaseCount = false
                }
            }
            // The dialog is dismissed in every case, including when the view is already gone.
            progressDialog.dismiss()
        }
    }

    /**
     * Posts a member action for the given item: its entityId is sent as MemberId, with the action
     * type and the current time. The response is not used and nothing changes locally. A failure
     * only logs and shows a toast on the passed context.
     */
    fun notificationStatus(
        notificationDataList: NotificationDataList,
        type: Int,
        context: Context
    ) {
        val params: MutableMap<String, String> =
            HashMap()
        params["MemberId"] = notificationDataList.entityId.toString()
        params["ActionType"] = type.toString()
        params["ActionOn"] = Utils().getCurrentDateTime()
        val parameters = JSONObject(params)
        val memberUrl = "${VolleyRequestService.BASE_URL}ProjectMembers/UpdateMemberAction"
        val userRequest = JsonObjectRequest(
                Request.Method.POST,
                memberUrl,
                parameters,
                Response.Listener { response: JSONObject ->
                    JSONObject(response.toString())
                },
                Response.ErrorListener { e ->
                    Log.e(TAG, "notificationStatus: $e")
                    Toast.makeText(
                            context,
                            "Volley error: $e",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            )
        // 6000 ms timeout with 0 retries, so each action is attempted once and a timeout is
        // reported to the error listener.
        userRequest.retryPolicy = DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        VolleySingleton.getInstance(context).addToRequestQueue(userRequest)
    }

    /**
     * Posts an action on a payment receive, with entityId as the receive id and toUserId as
     * SubmittedBy. ActionOn and SubmittedOn come from two separate calls to getCurrentDateTime.
     * Only the response is logged; no list item is updated.
     */
    fun paymentStatus(
        notificationDataList: NotificationDataList,
        type: Int,
        context: Context
    ) {
        val params: MutableMap<String, String> =
            HashMap()
        params["PaymentReceiveId"] = notificationDataList.entityId.toString()
        params["SubmittedBy"] = notificationDataList.toUserId.toString()
        params["ActionType"] = type.toString()
        params["ActionOn"] = Utils().getCurrentDateTime()
        params["SubmittedOn"] = Utils().getCurrentDateTime()
        val parameters = JSONObject(params)
        val memberUrl =
            "${VolleyRequestService.BASE_URL}PaymentReceives/ActionOnPaymentReceive"
        val userRequest = JsonObjectRequest(
                Request.Method.POST,
                memberUrl,
                parameters,
                Response.Listener { response: JSONObject ->
                    Log.e(TAG, "paymentStatus: $response")
                    JSONObject(response.toString())
                },
                Response.ErrorListener { e ->
                    Log.e(TAG, "paymentStatus: $e")
                    Toast.makeText(
                            context,
                            "Volley error: $e",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            )
        userRequest.retryPolicy = DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        VolleySingleton.getInstance(context).addToRequestQueue(userRequest)
    }

    /**
     * Posts an accept or reject for the transfer at this adapter position. On success, type 1 or 2
     * rewrites that item's text and sets lastAction to "1", then redraws only that row. Any other
     * type changes nothing but still redraws the row.
     */
    override fun updateTransferFund(position: Int, type: Int) {
        val params: MutableMap<String, String> =
            HashMap()
        params["TransferId"] =
            notificationList!!.notificationData!!.notificationDataList[position]!!.entityId.toString()
        params["ToUserId"] =
            notificationList!!.notificationData!!.notificationDataList[position]!!.toUserId.toString()
        params["ActionOn"] = Utils().getCurrentDateTime()
        params["ActionType"] = type.toString()
        val parameters = JSONObject(params)
        val transferUrl = "${VolleyRequestService.BASE_URL}transfers/ActionOnTransfer"
        val userRequest = JsonObjectRequest(
                Request.Method.POST,
                transferUrl,
                parameters,
                Response.Listener { response: JSONObject ->
                    JSONObject(response.toString())
                    when (type) {
                        1 -> {
                            // The replace changes only text that contains the exact phrase,
                            // leading space included. Example: "... Did you receive the amount?"
                            // becomes "... You accepted."; any other text stays as it was.
                            notificationList!!.notificationData!!.notificationDataList[position]!!.notificationText =
                                notificationList!!.notificationData!!.notificationDataList[position]!!.notificationText!!.replace(
                                    " Did you receive the amount?",
                                    " You accepted."
                                )
                            // A lastAction other than "0" makes getMemberDetails open
                            // ProjectFragment instead of ProjectDetailFragment for this item.
                            notificationList!!.notificationData!!.notificationDataList[position]!!.lastAction =
                                "1"
                        }
                        2 -> {
                            notificationList!!.notificationData!!.notificationDataList[position]!!.notificationText =
                                notificationList!!.notificationData!!.notificationDataList[position]!!.notificationText!!.replace(
                                    " Did you receive the amount?",
                                    " You rejected."
                                )
                            notificationList!!.notificationData!!.notificationDataList[position]!!.lastAction =
                                "1"
                        }
                    }
                    notificationAdapter!!.notifyItemChanged(position)
                },
                Response.ErrorListener { e ->
                    Log.e(TAG, "transferStatus: $e")
                    Toast.makeText(
                            context,
                            "Volley error: $e",
                            Toast.LENGTH_SHORT
                    ).show()
                }
            )
        userRequest.retryPolicy = DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        // The request is queued through the host activity, not through a passed context as in the
        // two methods above.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(userRequest)
    }

    /**
     * Sends the item's notificationId to the mark-as-read endpoint. Nothing is changed in the
     * local list, and a failure is only logged, with no toast.
     */
    override fun markAsRead(position: Int) {
        val params: MutableMap<String, String> =
            HashMap()
        params["NotificationId"] =
            notificationList!!.notificationData!!.notificationDataList[position]!!.notificationId!!
        val parameters = JSONObject(params)
        val notificationUrl = "${VolleyRequestService.BASE_URL}Notifications/MarkAsRead"
        val userRequest = JsonObjectRequest(
                Request.Method.POST,
                notificationUrl,
                parameters,
                Response.Listener { response: JSONObject ->
                    JSONObject(response.toString())
                },
                Response.ErrorListener { e ->
                    Log.e(TAG, "markAsReadNotification: $e")
                }
            )
        userRequest.retryPolicy = DefaultRetryPolicy(
                6000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        VolleySingleton.getInstance(activity!!).addToRequestQueue(userRequest)
    }

    /**
     * Fetches the member behind the item's entityId, then opens a project screen. Items with
     * lastAction "0" go to ProjectDetailFragment, and the rest go to ProjectFragment. Each screen
     * receives the project id under its own key, "projectId" or "project_id".
     */
    override fun getMemberDetails(position: Int) {
        // This overwrites the shared path. A later page load is unaffected, because the scroll
        // listener rebuilds path before it calls getLoadMoreNotifications.
        path = "projectmembers/getmember/?memberId=" +
                notificationList!!.notificationData!!.notificationDataList[position]!!.entityId
        val volleyRequestService = VolleyRequestService()
        val volleyController = VolleyController(volleyRequestService)
        volleyController.get(path!!, activity as Context) {
            Log.e(TAG, "$it")
            // The response is acted on only while the list view still exists, so no navigation
            // happens after this fragment's view is gone.
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewNotification) != null) {
                if (it != null) {
                    val member =
                        Gson().fromJson(it.toString(), Member::class.java)
                    if (notificationList!!.notificationData!!.notificationDataList[position]!!.lastAction == "0") {
                        val fragment: Fragment = ProjectDetailFragment()
                        val fragmentManager = activity!!.supportFragmentManager
                        val transaction = fragmentManager.beginTransaction()
                        val args = Bundle()
                        args.putString(
                            "projectId",
                            member!!.memberData!!.projectId.toString()
                        )
                        fragment.arguments = args
                        transaction.replace(R.id.frameLayout, fragment)
                        // Adding the transaction to the back stack lets Back return here, where
                        // the cached root view shows the list again without a refetch.
                        transaction.addToBackStack(null)
                        transaction.commit()
                    } else {
                        val fragment: Fragment = ProjectFragment()
                        val fragmentManager = activity!!.supportFragmentManager
                        val transaction = fragmentManager.beginTransaction()
                        val args = Bundle()
                        args.putString(
                            "project_id",
                            member!!.memberData!!.projectId.toString()
                        )
                        fragment.arguments = args
                        transaction.replace(R.id.frameLayout, fragment)
                        transaction.addToBackStack(null)
                        transaction.commit()
                    }
                }
            }
        }
    }
}
