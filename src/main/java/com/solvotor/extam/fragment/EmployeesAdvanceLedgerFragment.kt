/*
 * Shows an employee's advance ledger for a date range chosen in a filter panel, with totals and an
 * option to share the ledger as a PDF. On view creation the date fields get defaults and, when
 * online, a full-screen employee picker is built; its list is fetched from the server, and picking
 * an item stores the id in the companion employeeId. The apply button copies the fields into
 * strStartDate and strEndDate, switches to a shimmer placeholder and calls getReport. getReport's
 * callback fills the list and the bottom totals and reveals the share action. Sharing runs the
 * storage permission check, a confirmation dialog and getPdf, which reuses the dates and employee
 * of the last applied filter.
 */
package com.solvotor.extam.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.EmployeeAdvanceLedgerAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.EmployeeAdvanceLedgerData
import com.solvotor.extam.data.EmployeeData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.DownloadShareFile
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * Implements View.OnClickListener itself, so the employee field, the apply button and the bottom
 * view all share one onClick that dispatches on the view id.
 */
class EmployeesAdvanceLedgerFragment : Fragment(), View.OnClickListener {

    private val TAG = "EmployeesAdvanceLedgerFragment"
    /**
     * Assigned in onViewCreated and read for USER_ID by getReport and getPdf, so those can only
     * run after the view has been created.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Shown before the employee list request and before the PDF request; getEmployees and the
     * getPdf callback dismiss it.
     */
    private lateinit var progressDialog: Dialog
    private val service = VolleyRequestService()
    /**
     * Every server call in this fragment goes through apiController.get with a path and query
     * string plus a callback that receives the JSONObject response or null.
     */
    private val apiController = VolleyController(service)
    lateinit var employeeDialog: Dialog
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    private var etSearchEmployee: EditText? = null
    private var recyclerViewEmployee: RecyclerView? = null
    private var employeeAdapter: ListItemsAdapter? = null
    /**
     * Cleared at the start of each getEmployees call and refilled from the response; the same list
     * instance is handed to the picker's ListItemsAdapter.
     */
    private var employeeArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    /**
     * Cached across calls to onCreateView, so returning to this fragment reuses the same view
     * tree; onResume also uses it to attach the back-key listener.
     */
    private var root: View? = null
    /**
     * Stays true until the first successful apply click. While it is true, back always leaves the
     * fragment and taps on bottomView do nothing.
     */
    private var start = true
    /**
     * Hidden when the menu is created and shown only after a successful report. getReport
     * dereferences it with !!, so the menu must exist before a report response arrives.
     */
    private var actionShare: MenuItem? = null
    /**
     * Hold the range of the last applied filter, not the live field text; getPdf builds its query
     * from these, so editing the fields without applying does not change the PDF.
     */
    private lateinit var strStartDate: String
    private lateinit var strEndDate: String
    /**
     * The date the start picker reopens at, with a zero-based month as DatePicker uses; the
     * default "2019-01-01" gives 2019, 0 and 1.
     */
    private var uYear: Int = 0
    private var uMonth: Int = 0
    private var uDay: Int = 0
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * the storage request.
     */
    private val REQUEST_PERMISSION_CODE = 101

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed so the fragment's onCreateOptionsMenu and onOptionsItemSelected take part in the
        // activity's menu.
        setHasOptionsMenu(true)
        // Inflation happens only once per instance, so employeeId is reset to 0 only then; a
        // cached root keeps the previous employee choice.
        if (root == null) {
            employeeId = 0
            root = inflater.inflate(R.layout.fragment_employees_advance_ledger, container, false)
        }
        return root
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity!! as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        (activity!! as MainActivity).supportActionBar?.title = getString(R.string.advance_ledger)

        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        // The end date defaults to today in yyyy-MM-dd form, while the start date defaults to a
        // fixed value; both are written into the fields so applying without picking still sends a
        // full range.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        strEndDate = dateFormat.format(Date())
        strStartDate = "2019-01-01"

        requireView().findViewById<TextInputEditText>(R.id.etStartDate)
            .setText(Editable.Factory.getInstance().newEditable(strStartDate))
        requireView().findViewById<TextInputEditText>(R.id.etEndDate)
            .setText(Editable.Factory.getInstance().newEditable(strEndDate))

        val utils = Utils()
        if (utils.verifyAvailableNetwork(activity!!)) {
            progressDialog.show()
            // The employee picker dialog and its list request are only set up when the network is
            // available. Without it, employeeDialog stays uninitialised and tapping the employee
            // field does not open it.
            createEmployeeDialog()
        } else {
            Toast.makeText(
                activity,
                getString(R.string.no_internet), Toast.LENGTH_SHORT
            ).show()
        }

        // Parses the default start date into the picker state; this relies on three numeric parts
        // separated by "-".
        val sDate = strStartDate.split("-")

        /*start date dialog */

        uYear = sDate[0].toInt()
        // DatePicker months run 0 to 11, so January's "01" becomes 0.
        uMonth = sDate[1].toInt() - 1
        uDay = sDate[2].toInt()
        requireView().findViewById<TextInputEditText>(R.id.etStartDate)
            .setOnClickListener {
                val cldr = Calendar.getInstance()
                val year = cldr.get(Calendar.YEAR)
                val month = cldr.get(Calendar.MONTH)
                val day = cldr.get(Calendar.DAY_OF_MONTH)
                // The dialog is built with today's date, but updateDate below moves it to the last
                // chosen start date. The listener writes the date without zero padding, so month
                // index 2 and day 5 come out as "-3-5".
                val picker = DatePickerDialog(
                    activity!!,
                    DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                        requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                            .setText(
                                Editable.Factory.getInstance()
                                    .newEditable("$mYear-${mMonth + 1}-$mDay")
                            )
                        // Storing the choice makes the next opening of the start picker begin at
                        // it.
                        uYear = mYear
                        uMonth = mMonth
                        uDay = mDay
                    }, year, month, day
                )
                // Blocks picking a date later than now.
                picker.datePicker.maxDate = System.currentTimeMillis()
                picker.updateDate(uYear, uMonth, uDay)
                picker.show()
            }

        requireView().findViewById<TextInputEditText>(R.id.etEndDate)
            .setOnClickListener {
                val cldr = Calendar.getInstance()
                val year = cldr.get(Calendar.YEAR)
                val month = cldr.get(Calendar.MONTH)
                val day = cldr.get(Calendar.DAY_OF_MONTH)
                // The end date choice is not stored, so this picker always opens at today whatever
                // the field holds.
                val picker = DatePickerDialog(
                    activity!!,
                    DatePickerDialog.OnDateSetListener { _, mYear, mMonth, mDay ->
                        requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                            .setText(
                                Editable.Factory.getInstance()
                                    .newEditable("$mYear-${mMonth + 1}-$mDay")
                            )
                    }, year, month, day
                )
                // Same upper bound as the start picker: no future end date.
                picker.datePicker.maxDate = System.currentTimeMillis()
                picker.show()
            }

        requireView().findViewById<TextInputEditText>(R.id.etEmployee)
            .setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow)
            .setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView)
            .setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        this.root!!.isFocusableInTouchMode = true
        this.root!!.requestFocus()
        // The root was made focusable and given focus above, because the key listener only
        // receives events while the view holds focus.
        this.root!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // Before any report is requested, back simply goes to the activity; afterwards the
                // first back press closes an open filter panel instead.
                if (start) {
                    activity!!.onBackPressed()
                } else {
                    if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                        requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                            View.GONE
                    } else {
                        activity!!.onBackPressed()
                    }
                }
                // Consuming the ACTION_UP of back keeps the activity from handling it a second
                // time; all other keys and actions return false and pass through.
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ledger_menu, menu)
        // The share item is hidden until getReport succeeds, so sharing is offered only when a
        // ledger is on screen.
        actionShare = menu.findItem(R.id.action_share_ledger)!!
        actionShare!!.isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Toggles the filter panel between visible and gone on each tap.
            R.id.action_filter -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.VISIBLE
                }
                true
            }
            R.id.action_share_ledger -> {
                // Does nothing until an employee has been picked, since the PDF query needs a real
                // employeeId.
                if (employeeId != 0) {
                    checkPermissions()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.etEmployee -> {
                // The field is cleared and the adapter filter reset to "" so the picker opens with
                // the full list. If the dialog was never created (offline at start), the field
                // just ends up empty.
                requireView().findViewById<TextInputEditText>(R.id.etEmployee).text!!.clear()
                employeeAdapter?.filter?.filter("")
                if (::employeeDialog.isInitialized) employeeDialog.show()
            }
            // Checks run in order: network first, then employee choice; each failure only shows a
            // toast and changes no state.
            R.id.btnApplyNow -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(activity!!)) {
                    if (employeeId != 0) {
                        requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                            View.GONE

                        // The dates come from whatever text the fields hold, which is either the
                        // defaults or the picker's unpadded output.
                        strStartDate = requireView().findViewById<TextInputEditText>(R.id.etStartDate).text.toString()
                        strEndDate = requireView().findViewById<TextInputEditText>(R.id.etEndDate).text.toString()
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReports).visibility =
                            View.GONE
                        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                            View.VISIBLE
                        requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                        // From here on, back and bottomView taps close the filter panel before
                        // anything else.
                        start = false
                        // Builds a summary from the trimmed employee name and the two dates, such
                        // as "Showing Result : For <name> From 2019-01-01 To <today>".
                        requireView().findViewById<TextView>(R.id.tvFilterBy).text =
                            "Showing Result : For " +
                                    requireView().findViewById<TextInputEditText>(R.id.etEmployee).text!!.trim() +
                                    " From " + strStartDate + " To " + strEndDate
                        getReport()
                    } else {
                        Toast.makeText(
                            activity!!,
                            "Please choose employee", Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                        activity!!,
                        activity!!.getString(R.string.no_internet), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.bottomView -> {
                if (!start) {
                    if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                        requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                            View.GONE
                    }
                }
            }
        }
    }

    /**
     * Builds the ledger query from the stored user id (default "0"), the main account, the chosen
     * employee and the applied range. pageSize=0 with pageNo=1 is sent as a fixed pair.
     */
    private fun getReport() {
        val finalUrl =
            "Salaries/GetEmployeeAdvanceLedger/?loginUserId=" + sharedPreferences.getString(
                "USER_ID", "0"
            ) +
                    "&accountId=" + MainActivity.mainAccountId +
                    "&employeeId=" + employeeId +
                    "&fromDate=" + strStartDate + "&toDate=" + strEndDate +
                    "&pageSize=0&pageNo=1"
        apiController.get(finalUrl, activity!!) { response: JSONObject? ->
            Log.e(TAG, response.toString())
            // The response arrives later. The view is checked first, since requireView() throws
            // if the fragment's view is gone by then.
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewReports) != null) {
                if (response != null) {
                    // On success the whole response is mapped by Gson onto
                    // EmployeeAdvanceLedgerData, and a new adapter and layout manager replace any
                    // earlier ones.
                    if (response.getBoolean("IsSuccess")) {
                        val data = Gson().fromJson(
                            response.toString(),
                            EmployeeAdvanceLedgerData::class.java
                        )
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReports).layoutManager =
                            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                        val adapter = EmployeeAdvanceLedgerAdapter(activity!!, data!!)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReports).adapter =
                            adapter
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReports).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                            View.VISIBLE
                        actionShare!!.isVisible = true

                        requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                            View.GONE

                        // Totals are summed as Int over every row; rows with advance 500 and 0 and
                        // deducation 0 and 200 give 500 and 200. A row with a null amount throws
                        // because of !!.
                        var totalAdvance = 0
                        var totalDeducation = 0
                        for (i in 0 until data.employeeAdvanceLedgerDataList!!.count()) {
                            totalAdvance += data.employeeAdvanceLedgerDataList!![i].advance!!
                            totalDeducation += data.employeeAdvanceLedgerDataList!![i].deducation!!
                        }
                        requireView().findViewById<TextView>(R.id.tvAdvanceBottom).text =
                            totalAdvance.toString()
                        requireView().findViewById<TextView>(R.id.tvDeducationBottom).text =
                            totalDeducation.toString()

                        // The remaining figure is read from the last ledger row, not summed, so
                        // the list order from the response decides it; an empty list leaves it
                        // blank.
                        requireView().findViewById<TextView>(R.id.tvRemainingBottom).text =
                            data.employeeAdvanceLedgerDataList!!.lastOrNull()?.let { it.entityRemaining!!.toString() } ?: ""
                    } else {
                        // An unsuccessful response hides the list, the result layout, the totals
                        // bar and the share action and shows the no-data text.
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewReports).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                            View.GONE
                        actionShare!!.isVisible = false

                        requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                            View.GONE
                    }
                } else {
                    // A null response is handled the same way as an unsuccessful one.
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewReports).visibility =
                        View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoData).visibility =
                        View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                        View.GONE
                    actionShare!!.isVisible = false

                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                        View.GONE
                }
                // The shimmer is stopped in all three outcomes, but only while the view still
                // exists.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
                    .stopShimmer()
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Builds the picker dialog once per view creation and then starts the employee request. The
     * view fields must be assigned first, because the getEmployees callback checks
     * recyclerViewEmployee.
     */
    private fun createEmployeeDialog() {
        employeeDialog = Dialog(activity!!)
        employeeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        employeeDialog.setContentView(R.layout.dialog_layout)
        // A transparent window background and MATCH_PARENT in both directions make the dialog fill
        // the screen with only its layout visible.
        employeeDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        employeeDialog.window!!.setLayout(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        ivBack = employeeDialog.findViewById(R.id.ivBack)
        tvHeader = employeeDialog.findViewById(R.id.tvHeader)
        etSearchEmployee = employeeDialog.findViewById(R.id.etSearch)

        tvHeader!!.text = getString(R.string.employees)

        recyclerViewEmployee = employeeDialog.findViewById(R.id.recyclerView)

        ivBack!!.setOnClickListener {
            employeeDialog.dismiss()
        }
        etSearchEmployee!!.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {

                }

                // Any change to the search text re-filters the list; an empty query is sent as ""
                // so the full list comes back. Typing before the employee list has loaded does
                // nothing because the adapter is still null.
                override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    if (employeeAdapter != null) {
                        if (s!!.isNotEmpty()) {
                            employeeAdapter!!.filter.filter(s.toString())
                        } else {
                            employeeAdapter!!.filter.filter("")
                        }
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )

        getEmployees()
    }

    private fun getEmployees() {
        val finalUrl =
            "employees/GetEmployees/?accountId=" + MainActivity.mainAccountId
        // The list is emptied before the request, so repeated calls do not duplicate entries.
        employeeArrayList.clear()
        apiController.get(finalUrl, activity!!) { response: JSONObject? ->
            Log.e(TAG, response.toString())
            // Responses that arrive before the dialog's views exist are ignored.
            if (recyclerViewEmployee != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        val data = Gson().fromJson(
                            response.toString(),
                            EmployeeData::class.java
                        )
                        // Each employee becomes one list item, with its one-based position i + 1
                        // as the first argument and the full employee record attached.
                        for (i in 0 until data.employeeDataList.count()) {
                            employeeArrayList.add(
                                CategoriesAllDataModel(
                                    i + 1,
                                    data.employeeDataList[i].employeeId!!,
                                    data.employeeDataList[i].name,
                                    imageUrl = data.employeeDataList[i].thumbImageUrl,
                                    employeeDataList = data.employeeDataList[i]
                                )
                            )
                        }
                        recyclerViewEmployee!!.layoutManager = LinearLayoutManager(activity!!)
                        employeeAdapter = ListItemsAdapter(activity!!, employeeArrayList, "Employee")
                        recyclerViewEmployee!!.adapter = employeeAdapter
                        // Picking an item writes the name into the employee field, stores the id
                        // and closes the picker; the report itself is requested only on apply.
                        employeeAdapter!!.setOnItemClick { data ->
                            requireView().findViewById<TextInputEditText>(R.id.etEmployee)
                                .setText(
                                    Editable.Factory.getInstance()
                                        .newEditable(data.name)
                                )
                            // This writes the companion field, so the choice is shared by every
                            // instance until a new view is inflated; 0 means no employee is
                            // chosen yet.
                            employeeId = data.id
                            employeeDialog.dismiss()
                        }
                    }
                }
            }
        }
        // This dismiss sits outside the callback, so it runs as soon as get returns and does not
        // wait for the response handler.
        progressDialog.dismiss()
    }

    /*permission handling*/

    private fun checkPermissions() {
        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for each
        // permission.
        val result: Int = ActivityCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val result1: Int = ActivityCompat.checkSelfPermission(
            activity!!,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // The sum is 0 only when both permissions are granted: granted plus denied gives -1, and
        // both denied gives -2.
        if (result + result1 == PackageManager.PERMISSION_GRANTED) {
            shareDialog()
        } else {
            // Both branches make the same request, so whether a rationale would be shown makes no
            // difference here.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    REQUEST_PERMISSION_CODE
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Android delivers empty result arrays when the request is interrupted. The sum test then
        // works as in checkPermissions: 0 only if both entries are granted.
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Check for both permissions
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                shareDialog()
            } else {
                MaterialAlertDialogBuilder(activity!!)
                    .setTitle("Please Grant Permissions")
                    .setMessage("To download & share ledger pdf please grant Storage permissions, " +
                            "Tap YES for allow permissions to save photos, media and files on your device.")
                    .setPositiveButton("YES") { dialogInterface, _ ->
                        dialogInterface.dismiss()
                        // Opens this app's details screen in system settings, so the user can
                        // grant storage access by hand after a refusal.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + activity!!.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                    .setNegativeButton("NO") { dialogInterface, _ ->
                        Toast.makeText(
                            activity!!,
                            "You can't download and share files",
                            Toast.LENGTH_SHORT
                        ).show()
                        dialogInterface.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }


    /**
     * Asks for confirmation before downloading; on Yes the progress dialog is shown here and
     * dismissed in the getPdf callback.
     */
    private fun shareDialog() {
        MaterialAlertDialogBuilder(activity!!)
            .setTitle("Share PDF")
            .setMessage("Want to share a pdf file for this ledger with someone on messaging services?")
            .setPositiveButton("Yes") { dialogInterface, _ ->
                val utils = Utils()
                if (utils.verifyAvailableNetwork(activity!!)) {
                    progressDialog.show()
                    getPdf()
                } else {
                    Toast.makeText(
                        activity!!,
                        getString(R.string.no_internet), Toast.LENGTH_SHORT
                    ).show()
                }
                dialogInterface.dismiss()
            }
            .setNegativeButton("No") { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Uses the same query as getReport, so the PDF matches the ledger of the last apply, provided
     * employeeId has not changed since.
     */
    private fun getPdf() {
        val finalUrl = "Salaries/GetEmployeeAdvanceLedgerPdf/?loginUserId=" + sharedPreferences.getString(
            "USER_ID", "0"
        ) +
                "&accountId=" + MainActivity.mainAccountId +
                "&employeeId=" + employeeId +
                "&fromDate=" + strStartDate + "&toDate=" + strEndDate +
                "&pageSize=0&pageNo=1"
        apiController.get(finalUrl, activity!!) { response: JSONObject? ->
            response?.let {
                // IsSuccess is checked with has before it is read, so a response without it falls
                // to the message branch.
                if (response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                    // Data carries the file URL. It is passed to DownloadShareFile with the type
                    // "PDF" and a name built from the trimmed employee field, e.g.
                    // "Employee_<name>_ledger".
                    val url = response.getString("Data")
                    progressDialog.dismiss()
                    val d2 = DownloadShareFile(activity!!)
                    d2.execute(
                        url,
                        "PDF",
                        "Employee_" + requireView().findViewById<TextInputEditText>(R.id.etEmployee).text!!.trim() + "_ledger"
                    )
                } else {
                    Toast.makeText(
                        activity,
                        response.getString("Message"), Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Runs for every callback, including a null response, so the progress dialog never
            // stays open after the request ends.
            progressDialog.dismiss()
        }
    }

    /**
     * employeeId lives in the companion, so it is shared by all instances of this fragment.
     * onCreateView resets it only when it inflates a new view; it is read by the share action, the
     * apply button, getReport and getPdf.
     */
    companion object {
        var employeeId = 0
    }
}
