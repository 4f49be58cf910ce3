/*
 * Shows one employee's profile header and a list of paid leaves for a date range, with the total
 * number of paid days. The view is built once. onViewCreated sets the default range from a fixed
 * start date to today and wires up the two date pickers. Each onResume fetches the profile and the
 * leave summary through VolleyController and shows a shimmer placeholder until the summary
 * arrives. A filter panel is opened from the menu and closed by Apply, the bottom view or Back;
 * Apply copies the date fields into strStartDate and strEndDate and fetches the summary again.
 */
package com.solvotor.extam.fragment

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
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
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.PaidLeavesAdapter
import com.solvotor.extam.data.Employee
import com.solvotor.extam.data.LeaveSummaryData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

class EmployeeLeavesReportFragment : Fragment(), View.OnClickListener {

    /**
     * Log tag used for the raw responses of both requests.
     */
    private val TAG: String = "EmployeeLeavesReportFragment"

    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences

    private var root: View? = null

    /**
     * Stays 0 when the fragment has no arguments, and Bundle.getInt also returns 0 for a missing
     * key; both request URLs send this value.
     */
    private var employeeId = 0
    /**
     * Set in onViewCreated before onResume builds the summary URL, and replaced by the field texts
     * whenever Apply runs.
     */
    private lateinit var strStartDate: String
    private lateinit var strEndDate: String

    /**
     * Last start date chosen, used to preset the start picker; the month is zero-based like
     * Calendar, so month 01 in the text is kept as 0.
     */
    private var uYear: Int = 0
    private var uMonth: Int = 0
    private var uDay: Int = 0

    /**
     * One controller is kept for the fragment's life and is shared by both requests.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    /**
     * The view is inflated once and cached in root, so a later call returns the same hierarchy
     * with whatever its widgets already hold.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, onCreateOptionsMenu is never called and the filter item never appears.
        setHasOptionsMenu(true)
        if (root == null) {
            root = inflater.inflate(
                R.layout.fragment_employee_leaves_report,
                container,
                false
            )
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // show toolbar and bottom view
        (requireActivity() as MainActivity).supportActionBar!!.show()
        // bottomNavView is a static on MainActivity, and the !! throws if it has not been set by
        // the time this screen opens.
        MainActivity.bottomNavView!!.visibility = BottomNavigationView.VISIBLE

        // update title
        (requireActivity() as MainActivity).supportActionBar?.title = getString(R.string.paid_leaves_summary)

        // USER_DATA supplies USER_ID for the loginUserId parameter of the summary request.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Must exist before onResume, because getEmployee shows it straight away.
        progressDialog = Utils.progressDialog(requireActivity())

        if (arguments != null) {
            employeeId = requireArguments().getInt("EmployeeId")
        }

        // This format is for API use
        @SuppressLint("SimpleDateFormat") val sdfAPI = SimpleDateFormat("yyyy-MM-dd")

        // Formatted the way the API expects (yyyy-MM-dd), so the default end date is today,
        // zero-padded.
        val strCurrentDate = sdfAPI.format(Date())

        strEndDate = strCurrentDate
        // Default start of the range; it is also parsed below to preset the start picker.
        strStartDate = "2019-01-01"

        requireView().findViewById<TextInputEditText>(R.id.etStartDate)
            .text = Editable.Factory.getInstance().newEditable(strStartDate)

        requireView().findViewById<TextInputEditText>(R.id.etEndDate)
            .text = Editable.Factory.getInstance().newEditable(strEndDate)

        // Splits the start date text on dashes; DatePickerDialog months run 0 to 11, so one is
        // subtracted from the month part.
        val date: List<String> = strStartDate.split("-")
        uYear = date[0].toInt()
        uMonth = date[1].toInt()
        uMonth -= 1
        uDay = date[2].toInt()

        // The dialog is first built on today's date and then moved by updateDate to the remembered
        // start, so reopening it shows the last pick.
        requireView().findViewById<TextInputEditText>(R.id.etStartDate).setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR) // current year
            val mMonth = c.get(Calendar.MONTH) // current month
            val mDay = c.get(Calendar.DAY_OF_MONTH) // current day

            // date picker dialog
            val datePicker = DatePickerDialog(
                requireActivity(),
                { _, year, monthOfYear, dayOfMonth ->
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                        .text = Editable.Factory.getInstance().newEditable("$year-${monthOfYear + 1}-$dayOfMonth")

                    uYear = year
                    uMonth = monthOfYear
                    uDay = dayOfMonth

                }, mYear, mMonth, mDay
            )
            // Days after the current moment cannot be picked.
            datePicker.datePicker.maxDate = System.currentTimeMillis()
            datePicker.updateDate(uYear, uMonth, uDay)
            datePicker.show()
        }

        // No end date is remembered, so this picker always opens on today.
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c.get(Calendar.YEAR) // current year
            val mMonth = c.get(Calendar.MONTH) // current month
            val mDay = c.get(Calendar.DAY_OF_MONTH) // current day

            // date picker dialog
            val datePicker = DatePickerDialog(
                requireActivity(),
                { _, year, monthOfYear, dayOfMonth ->
                    requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                        .text = Editable.Factory.getInstance().newEditable("$year-${monthOfYear + 1}-$dayOfMonth")
                }, mYear, mMonth, mDay
            )
            datePicker.datePicker.maxDate = System.currentTimeMillis()
            datePicker.show()
        }

        // Both clicks go to onClick below, which dispatches on the view id.
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)

    }

    /**
     * Runs on every resume, not only the first, so returning to this screen reloads both the
     * profile and the summary.
     */
    override fun onResume() {
        super.onResume()

        getEmployee()
        // The list is hidden and the shimmer shown until the summary callback swaps them back.
        requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves).visibility = View.GONE

        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()

        getEmployeeLeavesSummary()

        // The root has to hold focus so that its key listener receives the Back key.
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        // Only the release of Back is consumed: it first closes an open filter panel and otherwise
        // passes Back to the activity; other keys return false and pass on.
        root!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                } else {
                    requireActivity().onBackPressed()
                }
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

    /**
     * The filter item toggles the panel between shown and hidden; other items go to the default
     * handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_filter) {
            if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.VISIBLE
            }
            true
        } else super.onOptionsItemSelected(item)
    }

    /**
     * The !! throws if a null view is passed.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnApplyNow -> {
                // Without a network the filter stays open, a toast is shown, and the dates in use
                // are not changed.
                if (Utils().verifyAvailableNetwork(requireActivity())) {

                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE

                    // The field texts become the new range, whether they come from the pickers or
                    // are still the defaults.
                    strStartDate = requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                        .text.toString()

                    strEndDate = requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                        .text.toString()

                    // The list, header layout and bottom total are hidden while loading; the
                    // summary callback shows them again on success.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()

                    getEmployeeLeavesSummary()
                } else {
                    Toast.makeText(requireActivity(), requireActivity().getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
            // A tap on the bottom view only closes an open filter panel and does nothing
            // otherwise.
            R.id.bottomView -> if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
            }
        }
    }

    /**
     * Shows the progress dialog, requests the profile by account and employee id, fills the header
     * from the result, and then dismisses the dialog.
     */
    private fun getEmployee() {
        progressDialog.show()

        val url = ("employees/GetEmployee/?accountId=${MainActivity.mainAccountId}&employeeId=$employeeId")

        apiController.get(url, requireActivity()) { response ->
            Log.e(TAG, "getProfile: $response")

            // A null response, a response without IsSuccess, or a false IsSuccess leaves the
            // header untouched but still reaches the dismiss below.
            if (response != null && response.has("IsSuccess")) {
                if (response.getBoolean("IsSuccess")) {
                    val employee = Gson().fromJson(response.toString(), Employee::class.java)

                    Glide.with(requireActivity()).load(employee.employeeDataList!!.thumbImageUrl).into(requireView().findViewById<ImageView>(R.id.ivLogo))
                    requireView().findViewById<TextView>(R.id.tvName).text = employee.employeeDataList!!.name

                    // Department, designation and code are each set with a label prefix when
                    // present, and their view is hidden when the value is null or empty.
                    if (!employee.employeeDataList!!.department.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvDepartment).text = "Department: ${employee.employeeDataList!!.department}"
                    } else {
                        requireView().findViewById<TextView>(R.id.tvDepartment).visibility = View.GONE
                    }

                    if (!employee.employeeDataList!!.designation.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvDesignation).text = "Designation: ${employee.employeeDataList!!.designation}"
                    } else {
                        requireView().findViewById<TextView>(R.id.tvDesignation).visibility = View.GONE
                    }
                    if (!employee.employeeDataList!!.employeeCode.isNullOrEmpty()) {
                        requireView().findViewById<TextView>(R.id.tvEmployeeCode).text = "Employee Code: ${employee.employeeDataList!!.employeeCode}"
                    } else {
                        requireView().findViewById<TextView>(R.id.tvEmployeeCode).visibility = View.GONE
                    }
                }
            }

            progressDialog.dismiss()
        }
    }

    /**
     * Builds the summary query from the stored user id, where a missing USER_ID is sent as "0",
     * plus the account, the employee and the current date range.
     */
    private fun getEmployeeLeavesSummary() {

        val sb = StringBuilder()
        sb.append("Salaries/GetPaidLeaves/?")
        sb.append("loginUserId=").append(sharedPreferences.getString("USER_ID", "0"))
        sb.append("&accountId=").append(MainActivity.mainAccountId)
        sb.append("&employeeId=").append(employeeId)
        sb.append("&fromDate=").append(strStartDate)
        sb.append("&toDate=").append(strEndDate)
        sb.append("&pageSize=0&pageNo=1")

        // The callback may run after the user has left this screen, so it checks for the view
        // before touching any widgets.
        apiController.get(sb.toString(), requireActivity()) { response ->
            Log.e(TAG, response.toString())

            // view is null once the fragment's view is gone, and the callback then returns before
            // the shimmer code at the end.
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves) == null) {
                return@get
            }

            if (response != null) {
                if (response.getBoolean("IsSuccess")) {
                    val leaveSummary = Gson().fromJson(response.toString(), LeaveSummaryData::class.java)

                    // leaves without any paid days are not listed
                    leaveSummary.leaveSummaryDataList!!.removeAll { it.paidLeaveDays == 0 }

                    // A fresh layout manager and adapter are set on each successful load,
                    // replacing the previous list.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves).layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

                    val adapter = PaidLeavesAdapter(requireActivity(), leaveSummary, "Leave")
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves).adapter = adapter
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves).visibility = View.VISIBLE

                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.VISIBLE

                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE

                    // Totals the paid days left after the filter; entries of 2, 0 and 3 days leave
                    // two rows and show 5.
                    var sum = 0
                    for (i in leaveSummary.leaveSummaryDataList!!.indices) {
                        sum += leaveSummary.leaveSummaryDataList!![i].paidLeaveDays!!
                    }

                    requireView().findViewById<TextView>(R.id.tvSum).text = sum.toString()

                } else {
                    // A false IsSuccess shows the no-data message and hides the list, header
                    // layout and total, the same as a null response below.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                }
            } else {
                requireView().findViewById<RecyclerView>(R.id.recyclerViewEmployeesLeaves).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
            }

            // Every path that reaches here clears the shimmer, whether the request succeeded,
            // failed or returned nothing.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
        }
    }
}
