/*
 * Shows a bottom sheet with the recent history of one expense item. When the view is created, it
 * reads the item and account id from the fragment arguments and sets the title. If a network is
 * available, it shows a progress bar and sends a GET request through the shared Volley queue. The
 * response listener parses the JSON envelope, fills itemHistoryList and switches between the list
 * view and the empty-state text. The error listener only hides the progress bar.
 */
package com.solvotor.extam.fragment

import com.solvotor.extam.request.VolleyRequestService
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ItemListHistoryAdapter
import com.solvotor.extam.data.ExpenseItemList
import com.solvotor.extam.data.ItemHistoryList
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.logging.Logger

class ItemHistoryDialogFragment : BottomSheetDialogFragment() {
    // Logging
    private val log = Logger.getLogger(ItemHistoryDialogFragment::class.java.name)

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Parsed from the "item_data" argument; its itemName feeds both the dialog title and the
     * itemName query parameter.
     */
    private var expenseItemList: ExpenseItemList? = null
    /**
     * Overwritten in onViewCreated; if the "account_id" argument is absent, toString on the null
     * result yields the text "null", which is then sent as the accountId value.
     */
    private var accountId: String = "0"
    /**
     * Parsed rows are appended here, and the adapter receives this same list instance rather than
     * a copy.
     */
    private var itemHistoryList: ArrayList<ItemHistoryList> = ArrayList()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_dialog_item_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments

        // The "item_data" parcelable must be present, because the title line below dereferences it
        // with a non-null assertion.
        expenseItemList = arguments!!.getParcelable("item_data")
        accountId = arguments.getString("account_id").toString()

        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // Text view with title set for dialog
        requireView().findViewById<TextView>(R.id.tvTitle).text = expenseItemList!!.itemName + " History"

        // Calling getItemHistory function to fetch data syncing with server
        if (Utils().verifyAvailableNetwork(activity!!)) {
            // The spinner is made visible only on this path; with no network, the Toast is the
            // only feedback and no request is sent.
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            getItemHistory()
        } else {
            Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    private fun getItemHistory() {
        // Worked example: with accountId "12" and item name "Cement Bags", the query becomes
        // accountId=12&projectId=0&itemName=Cement+Bags&record=5, since URLEncoder turns the space
        // into a plus sign; projectId and record are fixed.
        val url = "${VolleyRequestService.BASE_URL}Expenses/GetLatestExpenseItems/?accountId=" +
                accountId + "&projectId=0&itemName=" +
                URLEncoder.encode(expenseItemList!!.itemName.toString(), "UTF-8") + "&record=5"
        // Request the latest history entries for the item from the server.
        val req =
            StringRequest(Request.Method.GET, url, { response ->
                if (view == null || activity == null) return@StringRequest
                try {
                val resultResponse = response.toString()

                val mainJSONObject = JSONObject(resultResponse)
                // getBoolean throws JSONException when IsSuccess is missing or not a boolean,
                // which sends control to the catch block below.
                val success = mainJSONObject.getBoolean("IsSuccess")

                if (success) {
                    val jsonArray = mainJSONObject.getJSONArray("Data")
                    if (jsonArray.length() > 0) {
                        // Loop through the array elements
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            // Each entry needs nested User and Project objects with a Name key; a
                            // missing key throws mid-loop, so rows added before it stay in the
                            // list.
                            val userJsonObject = jsonObject.getJSONObject("User")
                            val projectJsonObject = jsonObject.getJSONObject("Project")
                            this.itemHistoryList.add(
                                ItemHistoryList(
                                    jsonObject.getString("ExpenseDate"),
                                    jsonObject.getString("Item"),
                                    jsonObject.getString("Rate").toDouble(),
                                    jsonObject.getString("Qty").toDouble(), userJsonObject.getString("Name"),
                                    projectJsonObject.getString("Name")
                                )
                            )

                        }

                        // The layout is vertical and not reversed, so rows appear in the order the
                        // server returned them.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewHistoryItems).layoutManager =
                            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                        val itemListHistoryAdapter = ItemListHistoryAdapter(this.activity!!, itemHistoryList)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewHistoryItems).adapter =
                            itemListHistoryAdapter

                        // The listener returns early if the dialog was dismissed before the
                        // response arrives.
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.VISIBLE
                        // The list is revealed only after its adapter is attached, and the spinner
                        // is hidden in the same step.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewHistoryItems).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoHistory).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    } else {
                        // Set error alert message
                        requireView().findViewById<TextView>(R.id.tvNoHistory).visibility = View.VISIBLE
                        // An empty Data array ends in the same state as IsSuccess being false: the
                        // message is shown, the container and list are hidden and the spinner
                        // stops.
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewHistoryItems).visibility = View.GONE
                        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    }
                } else {
                    // Set error alert message
                    requireView().findViewById<TextView>(R.id.tvNoHistory).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewHistoryItems).visibility = View.GONE
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
                } catch (e: JSONException) {
                    // A malformed body is only logged; every view keeps the visibility it had,
                    // including a visible progress bar.
                    log.warning("Invalid history response: $e")
                }
            }) { volleyError ->
                if (view == null) return@StringRequest
                // Dismiss any progress bar and log that the user encountered an error.
                log.warning("Volley error: $volleyError")
                // Only the spinner changes on a network error or on the six-second timeout; the
                // list and the empty text keep their current visibility.
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        // 6 second timeout, no retries.
        req.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(activity!!).addToRequestQueue(req)

    }

}
