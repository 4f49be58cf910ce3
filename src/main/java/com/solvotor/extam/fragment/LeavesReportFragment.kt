/*
 * Shows the signed-in user's paid leave summary for a date range, fetched from the server and
 * listed in a RecyclerView. The range starts at a fixed start date and ends today, and the user
 * can change it through a filter panel with two date pickers. Pressing Apply copies the picked
 * dates into the range fields and fetches again. Each fetch hides the list and shows a shimmer
 * placeholder until the callback fills the list or shows the no-data text. The Back key closes an
 * open filter panel before it leaves the screen.
 */
package com.solvotor.extam.fragment

import android.app.DatePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvotor.extam.R
import com.solvotor.extam.adapter.PaidLeavesAdapter
import com.solvotor.extam.data.LeaveSummaryData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_leaves_report.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LeavesReportFragment : Fragment(), View.OnClickListener {

    private val TAG = "LeavesReportFragment"

    /**
     * Date range sent with each request. It is set in onViewCreated and overwritten from the text
     * fields only when Apply is pressed, so picking dates alone never changes what gets fetched.
     */
    private lateinit var strStartDate : String
    private lateinit var strEndDate : String

    private lateinit var sharedPreferences : SharedPreferences

    /**
     * The inflated view is cached, so a fragment whose view is created again reuses the same
     * hierarchy instead of inflating a new one.
     */
    private var root : View? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    private var leaveSummaryData : LeaveSummaryData? = null

    /**
     * Date last shown in the start picker. uMonth is zero-based like Calendar and DatePicker
     * months.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        if(root == null){
            root = inflater.inflate(R.layout.fragment_leaves_report, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity as MainActivity).supportActionBar?.title = getString(R.string.paid_leaves_summary)

        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The end date defaults to today in yyyy-MM-dd form, the same form the request URL sends.
        strEndDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        strStartDate = "2019-01-01"

        etStartDate.text = Editable.Factory.getInstance().newEditable(strStartDate)
        etEndDate.text = Editable.Factory.getInstance().newEditable(strEndDate)
        val systemDate = strStartDate.split("-")
        val year = systemDate[0].toInt()
        val month = systemDate[1].toInt()
        val day = systemDate[2].toInt()
        uYear = year
        // Subtract one because the string month is one-based and the picker's is zero-based, so
        // "-01-" becomes uMonth 0.
        uMonth = month - 1
        uDay = day

        etStartDate.setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR)
            val mMonth = c.get(Calendar.MONTH)
            val mDay = c.get(Calendar.DAY_OF_MONTH)
            val datePickerDialog = DatePickerDialog(this.activity!!,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    etStartDate.text = Editable.Factory.getInstance().newEditable("$year-${month+1}-$dayOfMonth")
                    // Remember the pick so the start picker reopens on it. The text is written
                    // without zero padding and adds one to the zero-based month, so month index 2,
                    // day 5 of year Y is shown as "Y-3-5".
                    uYear = year
                    uMonth = month
                    uDay = dayOfMonth
                }, mYear, mMonth, mDay)
            // Both pickers block future dates by capping the selectable date at the current
            // moment.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            // Replaces the today-based initial date passed to the constructor with the remembered
            // start date.
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        etEndDate.setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR)
            val mMonth = c.get(Calendar.MONTH)
            val mDay = c.get(Calendar.DAY_OF_MONTH)
            // The end picker keeps no remembered state, so it always opens on today, whatever was
            // picked before.
            val datePickerDialog = DatePickerDialog(this.activity!!,
                DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    etEndDate.text = Editable.Factory.getInstance().newEditable("$year-${month+1}-$dayOfMonth")
                }, mYear, mMonth, mDay)
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        btnApplyNow.setOnClickListener(this)
        bottomView.setOnClickListener (this)
    }

    override fun onResume() {
        super.onResume()
        // Every resume fetches again and shows the shimmer until getPaidLeavesSummary's callback
        // hides it.
        recyclerViewPaidLeaves.visibility = View.GONE
        shimmerLayout.visibility = View.VISIBLE
        shimmerLayout.startShimmer()

        getPaidLeavesSummary()
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        // The root must be focusable and focused to get key events. Back first closes an open
        // filter panel and only otherwise goes on to the activity.
        root!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (layoutFilter.visibility == View.VISIBLE) {
                    layoutFilter.visibility = View.GONE
                } else {
                    activity!!.onBackPressed()
                }
                // Only ACTION_UP of Back is consumed. ACTION_DOWN and other keys return false and
                // go on to normal handling.
                true
            } else {
                false
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.filter_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_filter -> {
                // The filter menu item toggles the panel open or closed.
                if (layoutFilter.visibility == View.VISIBLE){
                    layoutFilter.visibility = View.GONE
                }else {
                    layoutFilter.visibility = View.VISIBLE
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnApplyNow -> {
                val utils = Utils()
                // Without a network connection the filter stays open, and only a toast is shown.
                if (utils.verifyAvailableNetwork(activity!!)) {
                    layoutFilter.visibility = View.GONE
                    // These assignments must come before getPaidLeavesSummary, which reads the
                    // range fields when it builds the URL.
                    strStartDate = etStartDate.text.toString()
                    strEndDate = etEndDate.text.toString()

                    layout.visibility = View.GONE
                    recyclerViewPaidLeaves.visibility = View.GONE
                    shimmerLayout.visibility = View.VISIBLE
                    shimmerLayout.startShimmer()

                    getPaidLeavesSummary()
                } else {
                    Toast.makeText(activity!!, activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }

            // A tap on bottomView closes an open filter panel and does nothing otherwise.
            R.id.bottomView -> {
                if (layoutFilter.visibility == View.VISIBLE){
                    layoutFilter.visibility = View.GONE
                }
            }
        }
    }

    private fun getPaidLeavesSummary() {
        // A missing USER_ID is sent as "0". pageSize=0 with pageNo=1 is sent with every request.
        val getURL = "Salaries/GetPaidLeaves/?loginUserId=${sharedPreferences.getString("USER_ID", "0")}" +
                "&accountId=${MainActivity.mainAccountId}&fromDate=$strStartDate&toDate=$strEndDate&pageSize=0&pageNo=1"
        apiController.get(getURL, activity!!) { result ->
            Log.e(TAG, "$result")
            // The callback may arrive after the fragment's view is gone. In that case the
            // synthetic lookup yields null and the UI update is skipped.
            if (recyclerViewPaidLeaves != null) {
                if (result != null) {
                    // The whole response JSON is parsed into LeaveSummaryData only when IsSuccess
                    // is true. A false flag or a null result shows the no-data text instead.
                    if (result.getBoolean("IsSuccess")) {
                        leaveSummaryData = Gson().fromJson(result.toString(), LeaveSummaryData::class.java)

                        recyclerViewPaidLeaves.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
                        val adapter = PaidLeavesAdapter(activity!!, leaveSummaryData!!, "Employee")
                        recyclerViewPaidLeaves.adapter = adapter
                        recyclerViewPaidLeaves.visibility = View.VISIBLE
                        tvNoData.visibility = View.GONE
                        layout.visibility = View.VISIBLE
                    } else {
                        recyclerViewPaidLeaves.visibility = View.GONE
                        tvNoData.visibility = View.VISIBLE
                        layout.visibility = View.GONE
                    }
                } else {
                    recyclerViewPaidLeaves.visibility = View.GONE
                    tvNoData.visibility = View.VISIBLE
                    layout.visibility = View.GONE
                }
                // The shimmer is stopped on success, on failure and on a null result alike.
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
            }
        }
    }
}
