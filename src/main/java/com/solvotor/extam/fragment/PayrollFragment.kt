/*
 * Shows one month's salaries for the current account and lets the user add salaries or advances,
 * open related report screens, and download and share PDF reports. The year and month spinners
 * write into shared companion fields that the GetSalaries query reads; loadData shows a shimmer
 * placeholder and getSalaries swaps in the list or an empty message. A statement dialog collects a
 * from/to period and an optional employee picked from a second, searchable dialog that
 * getEmployees fills. Every PDF action stores a request path and file title, then runs
 * checkPermissions, the permission result if asked, shareDialog and getPdf, which passes the
 * returned URL to DownloadShareFile.
 */
package com.solvotor.extam.fragment

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.SalariesAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.EmployeeData
import com.solvotor.extam.data.SalaryData
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateAdvanceSalaryActivity
import com.solvotor.extam.ui.CreateUpdatePayrollActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.CommonData
import com.solvotor.extam.utils.DownloadShareFile
import com.solvotor.extam.utils.Utils
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.text.DateFormatSymbols
import java.util.Calendar

/**
 * Must be hosted by MainActivity: the activity casts and its static bottomNavView and
 * mainAccountId are used without checks.
 */
class PayrollFragment : Fragment() {
    private val TAG = "PayrollFragment"

    /**
     * Inflated once and returned again by onCreateView, so coming back from the back stack keeps
     * the same views, adapters and listeners.
     */
    private var root: View? = null
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog

    /**
     * All API calls go through apiController.get; each callback here treats a null response as a
     * failure.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    /**
     * Set only by a successful GetSalaries response; the share-ledger menu action refuses to run
     * while it is null.
     */
    private var salaryData: SalaryData? = null

    /**
     * Set by the first loadData that finds a network, after which onViewCreated skips rebuilding
     * the period spinners, so the reused views keep their chosen year and month.
     */
    private var apiDataReceived = false

    /**
     * Shared by every instance for the life of the process: year and month build both the salary
     * query and the payroll-report path. startTime stays true until a GetSalaries response is
     * handled, so spinner selections before that do not start a second load. Once false it stays
     * false, even for later instances.
     */
    companion object {
        var month = 0
        var year = 0
        var startTime = true
    }

    // Statement Dialog
    private lateinit var statementDialog: Dialog
    /**
     * Statement period, starting at the current year and the zero-based Calendar month; each month
     * spinner selection replaces its value with position + 1.
     */
    private var yearFrom = 0
    private var monthFrom = 0
    private var yearTo = 0
    private var monthTo = 0
    /**
     * Employee chosen in the employee dialog; btnGet sends the all-employees statement path while
     * this is 0, and the per-employee path otherwise.
     */
    private var employeeId = 0

    private lateinit var etEmployee: TextInputEditText

    // Employee Dialog
    private var employeeAdapter: ListItemsAdapter? = null
    /**
     * Rebuilt by getEmployees: the All Employees placeholder first, then one entry per employee
     * from the response.
     */
    private val employeeArrayList = ArrayList<CategoriesAllDataModel>()
    private lateinit var employeeDialog: Dialog

    private lateinit var ivBack: ImageView
    private lateinit var tvHeader: TextView
    private lateinit var etSearchEmployee: EditText
    private lateinit var recyclerViewEmployee: RecyclerView

    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made by
     * checkPermissions.
     */
    private var REQUEST_PERMISSION_CODE = 101
    /**
     * Every caller sets path and title before calling checkPermissions. getPdf is only reached
     * through checkPermissions or the permission result that follows it, so both are set by the
     * time it reads them.
     */
    private lateinit var path: String
    private var title = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_payroll, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE

        (requireActivity() as MainActivity).supportActionBar?.title = getString(R.string.payroll)

        // USER_ID from this file is sent as loginUserId in every PDF path, falling back to "0"
        // when it is absent.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        // Only on the first creation of the view; afterwards the cached root already holds
        // configured spinners.
        if (!apiDataReceived) {
            // Calendar.MONTH is zero-based (January is 0), which the month preselection below
            // relies on.
            year = Calendar.getInstance().get(Calendar.YEAR)
            month = Calendar.getInstance().get(Calendar.MONTH)

            // Year Spinner
            val years = CommonData.yearArray.toMutableList()
            val yearsAdapter: ArrayAdapter<Int> = ArrayAdapter(
                requireActivity(),
                android.R.layout.simple_spinner_item, CommonData.yearArray
            )
            yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.yearsSpinner).adapter = yearsAdapter
            requireView().findViewById<Spinner>(R.id.yearsSpinner).setSelection(years.indexOf(year))
            requireView().findViewById<Spinner>(R.id.yearsSpinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Reads back the displayed item, so the stored year is exactly the value shown
                    // in the spinner.
                    year = Integer.parseInt(parent!!.getItemAtPosition(position).toString())

                    // Reloads for the new period only after the first salary response has been
                    // handled.
                    if (!startTime) {
                        loadData()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            // Month Spinner
            val months = CommonData.monthArray.toMutableList()
            val monthsAdapter = ArrayAdapter(
                requireActivity(),
                android.R.layout.simple_spinner_item, CommonData.monthArray
            )
            monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.monthsSpinner).adapter = monthsAdapter
            // Preselects by month name. From March on, the zero-based Calendar value already
            // equals the one-based number of the previous month: June (5) selects name index 4,
            // May, and month stays 5. January (0) and February (1) instead select the current
            // month and add one to make it one-based. The lookup expects CommonData.monthArray to
            // hold the same month names as DateFormatSymbols.
            if (month > 1) {
                requireView().findViewById<Spinner>(R.id.monthsSpinner)
                    .setSelection(months.indexOf(DateFormatSymbols().months[month - 1]))
            } else {
                requireView().findViewById<Spinner>(R.id.monthsSpinner)
                    .setSelection(months.indexOf(DateFormatSymbols().months[month]))
                month = month + 1
            }

            requireView().findViewById<Spinner>(R.id.monthsSpinner)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Position 0 is the first month, so month is stored one-based, as the salary
                    // query and report path expect.
                    month = position + 1

                    if (!startTime) {
                        loadData()
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // Both buttons open editor activities; when the user returns, onResume reloads the salary
        // list.
        requireView().findViewById<MaterialButton>(R.id.btnSalary).setOnClickListener {
            startActivity(Intent(requireActivity(), CreateUpdatePayrollActivity::class.java))
        }
        requireView().findViewById<MaterialButton>(R.id.btnAdvance).setOnClickListener {
            startActivity(Intent(requireActivity(), CreateUpdateAdvanceSalaryActivity::class.java))
        }

        // Both dialogs are rebuilt on every onViewCreated, and createEmployeeDialog starts a new
        // employee request each time.
        statementDialog()
        createEmployeeDialog()
    }

    override fun onResume() {
        super.onResume()

        // Reloads each time the fragment becomes visible, which also picks up salaries added in
        // the editor activities.
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.payroll_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Replaces the shared frameLayout container and adds the transaction to the back
            // stack, so Back returns here and reuses the cached root.
            R.id.action_leaves_report -> {
                val fragment = LeavesReportFragment()
                (requireContext() as FragmentActivity).supportFragmentManager.beginTransaction().apply {
                    replace(R.id.frameLayout, fragment)
                    addToBackStack(null)
                    commit()
                }

                true
            }
            R.id.action_advance_ledger -> {
                val fragment = EmployeesAdvanceLedgerFragment()
                (requireContext() as FragmentActivity).supportFragmentManager.beginTransaction().apply {
                    replace(R.id.frameLayout, fragment)
                    addToBackStack(null)
                    commit()
                }

                true
            }
            R.id.action_share_ledger -> {
                // Needs at least one successful GetSalaries response; the report path uses the
                // year and month currently selected.
                if (salaryData != null) {
                    title = "Payroll Report"
                    path =
                        "Salaries/GetMonthlySalarySheetPdf/?loginUserId=" + sharedPreferences.getString("USER_ID", "0") + "&accountId=" + MainActivity.mainAccountId +
                                "&salaryYear=" + year + "&salaryMonth=" + month

                    checkPermissions()
                } else {
                    Toast.makeText(activity, "No report available to share", Toast.LENGTH_SHORT).show()
                }

                true
            }
            R.id.action_salary_statement -> {
                statementDialog.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds the salary statement dialog once per view creation. The dialog's spinners write into
     * the yearFrom, monthFrom, yearTo and monthTo fields, and btnGet turns those values and
     * employeeId into a PDF path.
     */
    private fun statementDialog() {
        statementDialog = Dialog(requireActivity())
        statementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        statementDialog.setContentView(R.layout.custom_salary_dialog)
        // Removes the default window background and stretches the dialog to fill the screen in
        // both directions.
        statementDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        statementDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        etEmployee = statementDialog.findViewById<TextInputEditText>(R.id.etEmployee)
        // employeeDialog is lateinit but is created right after this method in onViewCreated,
        // before any click can arrive.
        etEmployee.setOnClickListener { employeeDialog.show() }

        // Statement period spinners
        val yearFromSpinner = statementDialog.findViewById<Spinner>(R.id.yearsSpinnerFrom)
        val monthFromSpinner = statementDialog.findViewById<Spinner>(R.id.monthsSpinnerFrom)
        val yearToSpinner = statementDialog.findViewById<Spinner>(R.id.yearsSpinnerTo)
        val monthToSpinner = statementDialog.findViewById<Spinner>(R.id.monthsSpinnerTo)
        val btnGet = statementDialog.findViewById<MaterialButton>(R.id.btnGet)

        // Default period is the current month for both ends, kept until a spinner selection
        // replaces it.
        yearFrom = Calendar.getInstance().get(Calendar.YEAR)
        monthFrom = Calendar.getInstance().get(Calendar.MONTH)
        yearTo = Calendar.getInstance().get(Calendar.YEAR)
        monthTo = Calendar.getInstance().get(Calendar.MONTH)

        val years = CommonData.yearArray.toMutableList()
        val yearsAdapter: ArrayAdapter<Int> = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item, CommonData.yearArray
        )
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // The same years adapter is shared by the from and to spinners.
        yearFromSpinner.adapter = yearsAdapter
        yearFromSpinner.setSelection(years.indexOf(yearFrom))
        yearFromSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                yearFrom = Integer.parseInt(parent!!.getItemAtPosition(position).toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val months = CommonData.monthArray.toMutableList()
        val monthsAdapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item, CommonData.monthArray
        )
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        monthFromSpinner.adapter = monthsAdapter
        // Preselects the month by the same name lookup as the main month spinner.
        if (monthFrom > 1) {
            monthFromSpinner.setSelection(months.indexOf(DateFormatSymbols().months[monthFrom - 1]))
        } else {
            monthFromSpinner.setSelection(months.indexOf(DateFormatSymbols().months[monthFrom]))
        }
        monthFromSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                monthFrom = position + 1
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        yearToSpinner.adapter = yearsAdapter
        yearToSpinner.setSelection(years.indexOf(yearTo))
        yearToSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                yearTo = Integer.parseInt(parent!!.getItemAtPosition(position).toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        monthToSpinner.adapter = monthsAdapter
        if (monthTo > 1) {
            monthToSpinner.setSelection(months.indexOf(DateFormatSymbols().months[monthTo - 1]))
        } else {
            monthToSpinner.setSelection(months.indexOf(DateFormatSymbols().months[monthTo]))
        }
        monthToSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                monthTo = position + 1
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        btnGet.setOnClickListener {
            // 0 means no specific employee: either none was picked or the All Employees entry was
            // chosen.
            if (employeeId == 0) {
                title = "Salary Statement"
                path =
                    "Salaries/GetSalaryPaidStatementPdf/?loginUserId=" + sharedPreferences.getString("USER_ID", "0") +
                            "&accountId=" + MainActivity.mainAccountId + "&fromSalaryYear=" + yearFrom +
                            "&fromSalaryMonth=" + monthFrom + "&toSalaryYear=" + yearTo + "&toSalaryMonth=" + monthTo

                checkPermissions()
            } else {
                // The employee's name, trimmed, becomes part of the downloaded file's title.
                title = "${etEmployee.text!!.trim()} Salary Statement"
                path =
                    "Salaries/GetEmployeeSalaryPaidStatementPdf/?loginUserId=" + sharedPreferences.getString("USER_ID", "0") +
                            "&accountId=" + MainActivity.mainAccountId + "&employeeId=" + employeeId + "&fromSalaryYear=" + yearFrom +
                            "&fromSalaryMonth=" + monthFrom + "&toSalaryYear=" + yearTo + "&toSalaryMonth=" + monthTo

                checkPermissions()
            }
        }
    }

    /**
     * Builds the searchable employee picker that etEmployee opens. The list itself arrives later
     * from getEmployees.
     */
    private fun createEmployeeDialog() {
        employeeDialog = Dialog(requireActivity())
        employeeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        employeeDialog.setContentView(R.layout.dialog_layout)
        employeeDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        employeeDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        ivBack = employeeDialog.findViewById(R.id.ivBack)
        tvHeader = employeeDialog.findViewById(R.id.tvHeader)
        etSearchEmployee = employeeDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.employees)

        recyclerViewEmployee = employeeDialog.findViewById(R.id.recyclerView)

        ivBack.setOnClickListener { employeeDialog.dismiss() }

        etSearchEmployee.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing is ignored until the employee response has created the adapter; clearing
                // the box passes an empty query.
                if (employeeAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        employeeAdapter!!.filter.filter(s.toString())
                    } else {
                        employeeAdapter!!.filter.filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        getEmployees()
    }

    private fun getEmployees() {
        // Employees are fetched for the account held in MainActivity.mainAccountId.
        val mRequestURL = "employees/GetEmployees/?accountId=${MainActivity.mainAccountId}"

        // Clearing first keeps repeated calls from onViewCreated from duplicating the placeholder
        // or the employees.
        employeeArrayList.clear()
        // Placeholder for a statement covering every employee, built with zero for both numeric
        // fields.
        employeeArrayList.add(
            CategoriesAllDataModel(
                0, 0, "All Employees",
                null, null, null, null, false, false, false, "", 0, 0, 0, 0,
                null, null, null, null, null, null
            )
        )

        apiController.get(mRequestURL, requireActivity()) { response ->
            if (recyclerViewEmployee != null && response != null) {
                // Only a response whose IsSuccess flag is true fills the list; otherwise only the
                // placeholder stays in the list, which has no adapter yet.
                if (response.getBoolean("IsSuccess")) {
                    val employeeData = Gson().fromJson(response.toString(), EmployeeData::class.java)
                    // Employees take list positions from 1 because position 0 holds the
                    // placeholder; a null employeeId throws here.
                    for (i in employeeData.employeeDataList.indices) {
                        employeeArrayList.add(
                            CategoriesAllDataModel(
                                i + 1, employeeData.employeeDataList[i].employeeId!!, employeeData.employeeDataList[i].name,
                                null, null, null, null, false, false, false,
                                employeeData.employeeDataList[i].thumbImageUrl, 0, 0, 0, 0,
                                null, null, null, null, null, employeeData.employeeDataList[i]
                            )
                        )
                    }
                    // A new layout manager and adapter are attached on each successful response.
                    recyclerViewEmployee.layoutManager = LinearLayoutManager(requireActivity())
                    employeeAdapter = ListItemsAdapter(requireActivity(), employeeArrayList, "Employee")
                    recyclerViewEmployee.adapter = employeeAdapter
                    // Picking an entry writes its name into etEmployee, stores its id for btnGet
                    // and closes the picker.
                    employeeAdapter!!.setOnItemClick { categoriesAllDataModel ->
                        etEmployee.text = Editable.Factory.getInstance().newEditable(categoriesAllDataModel.name)
                        employeeId = categoriesAllDataModel.id
                        employeeDialog.dismiss()
                    }
                }
            }
        }
        // Runs as soon as get returns, not inside the response callback.
        progressDialog.dismiss()
    }

    /**
     * Refreshes the salary list for the current year and month, or shows a no-internet toast and
     * leaves the screen as it is.
     */
    private fun loadData() {
        if (Utils().verifyAvailableNetwork(requireActivity())) {
            // From here on, onViewCreated will skip rebuilding the spinners.
            apiDataReceived = true

            // Hides both the list and the empty message and runs the shimmer until getSalaries
            // handles the response.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewSalary).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoSalary).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()

            getSalaries()
        } else {
            Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests the salaries for the shared year and month and shows either the list or the empty
     * message.
     */
    private fun getSalaries() {
        val mRequestURL =
            "Salaries/GetSalaries/?accountId=${MainActivity.mainAccountId}&salaryYear=$year&salaryMonth=$month"

        apiController.get(mRequestURL, requireActivity()) { response ->
            if (view?.findViewById<RecyclerView>(R.id.recyclerViewSalary) != null) {
                if (response != null) {
                    // Both a failed IsSuccess flag and a null response end with the empty message
                    // shown.
                    if (response.getBoolean("IsSuccess")) {
                        salaryData = Gson().fromJson(response.toString(), SalaryData::class.java)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSalary).layoutManager =
                            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
                        val salariesAdapter = SalariesAdapter(requireActivity(), salaryData!!)
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSalary).adapter = salariesAdapter

                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSalary).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tvNoSalary).visibility = View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewSalary).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.tvNoSalary).visibility = View.VISIBLE
                    }
                } else {
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewSalary).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoSalary).visibility = View.VISIBLE
                }

                // The shimmer stops in every case that reaches this point.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE

                // From now on, spinner changes trigger loadData directly.
                startTime = false
            }
        }
    }

    /**
     * Shares the PDF only when both storage permissions are held, otherwise asks for them.
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
     * granted; with one denied it is -1.
     */
    private fun checkPermissions() {
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) + ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != 0
        ) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // The answer arrives in onRequestPermissionsResult under REQUEST_PERMISSION_CODE.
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
        } else {
            // Both permissions are already held, so the share prompt opens at once.
            shareDialog()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION_CODE -> {
                // Same sum rule as checkPermissions: 0 only when the first two results are both
                // granted.
                if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] == 0) {
                    shareDialog()
                } else {
                    MaterialAlertDialogBuilder(requireActivity())
                        .setTitle("Please Grant Permissions")
                        .setMessage(
                            "To download & share report pdf please grant Storage permissions, " +
                                    "Tap YES for allow permissions to save photos, media and files on your device."
                        )
                        .setPositiveButton("YES") { dialog, _ ->
                            dialog.dismiss()

                            // Opens this app's system settings page so the user can grant storage
                            // access there; the fragment does not wait for a result.
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + requireActivity().packageName)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }
                        .setNegativeButton("NO") { dialog, _ ->
                            Toast.makeText(requireActivity(), "You can't download and share files", Toast.LENGTH_SHORT)
                                .show()

                            dialog.dismiss()
                        }
                        .setCancelable(false)
                        .show()
                }
            }
        }
    }

    /**
     * Asks the user to confirm sharing. On Yes with a network it shows the progress dialog and
     * starts getPdf; without a network it shows a toast instead.
     */
    private fun shareDialog() {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Share PDF")
            .setMessage("Want to share a pdf file for this report with someone on messaging services?")
            .setPositiveButton("Yes") { dialog, _ ->
                if (Utils().verifyAvailableNetwork(requireActivity())) {
                    progressDialog.show()
                    getPdf()
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }

                dialog.dismiss()
            }
            .setNegativeButton("No") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
    }

    /**
     * Requests the PDF for the stored path. A response with IsSuccess true must carry the file URL
     * in Data; any other non-null response shows its Message text.
     */
    private fun getPdf() {
        apiController.get(path, requireActivity()) { response ->
            if (response != null) {
                if (response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                    val url = response.getString("Data")
                    // On success the statement dialog closes, whichever action set the path.
                    statementDialog.dismiss()
                    progressDialog.dismiss()

                    // Downloads the file at the returned URL as a PDF named with the stored title.
                    DownloadShareFile(requireActivity()).execute(url, "PDF", title)
                } else {
                    Toast.makeText(activity, response.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            }

            // Runs for every response, including null, so the progress dialog never stays open
            // after the request ends.
            progressDialog.dismiss()
        }
    }
}
