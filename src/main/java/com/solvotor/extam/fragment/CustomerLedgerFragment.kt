/*
 * Shows one customer's ledger between a start date and an end date, optionally narrowed to one
 * project, and lets the user share it as a PDF. onViewCreated reads the customer from the fragment
 * arguments, fills the date fields, builds the project picker dialog and starts the first ledger
 * request. The Apply button re-reads the dates and repeats that request with the selected
 * projectId. getLedger fills the list and computes the footer totals, swapping a shimmer
 * placeholder for either the list or an empty message. Sharing checks storage permissions, asks
 * for confirmation, fetches a PDF link and hands it to DownloadShareFile.
 */
package com.solvotor.extam.fragment

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.CATEGORY_DEFAULT
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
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

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.ListItemsAdapter
import com.solvotor.extam.adapter.VendorLedgerAdapter
import com.solvotor.extam.data.CategoriesAllDataModel
import com.solvotor.extam.data.LedgerData
import com.solvotor.extam.data.ProjectList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.DownloadShareFile
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.fragment_customer_ledger.*

import org.json.JSONObject

/**
 * Acts as the click listener for the project field, the Apply button and the bottom view, and
 * routes all three through onClick by view id.
 */
class CustomerLedgerFragment : Fragment(), View.OnClickListener {
    private val TAG = "CustomerLedgerFragment"
    /**
     * Only createProjectDialog creates it. onClick shows it only after etSearchProject is set, and
     * that happens in the same method, so the lateinit is initialized whenever the dialog is
     * shown.
     */
    lateinit var projectDialog: Dialog
    /**
     * Inflated once and kept. A later onCreateView on the same instance returns the existing view
     * tree instead of inflating a new one.
     */
    private var root: View? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private var customerId: String? = null
    private var customerName: String? = null
    /**
     * 0 stands for all projects. It is the starting value and the id of the first picker entry,
     * and it is sent as projectId in both the ledger and PDF requests.
     */
    var projectId: Int = 0
    var projectName: String? = null
    private var ledgerData: LedgerData? = null
    private var etSearchProject: EditText? = null
    private var tvHeader: TextView? = null
    private var ivBack: ImageView? = null
    private var recyclerViewProject: RecyclerView? = null
    private lateinit var sharedPreferences: SharedPreferences
    private val projectsArrayList = ArrayList<CategoriesAllDataModel>()
    private var projectsAdapter: ListItemsAdapter? = null
    private lateinit var progressDialog: Dialog

    /**
     * Dates sent to the server. They are set in onViewCreated and re-read from the date fields
     * only before a ledger request, so getPdf shares the range last applied, not a date picked but
     * not yet applied.
     */
    private lateinit var strStartDate: String
    private lateinit var strEndDate: String

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this storage request.
     */
    private val REQUEST_PERMISSION_CODE = 111
    private var pdfUrl: String? = null
    private var apiDataReceived: Boolean = false
    private var ledgerAdapter: VendorLedgerAdapter? = null
    /**
     * Initial selection for the start-date picker. uMonth is zero-based as DatePickerDialog
     * expects, so month 01 in the text is stored as 0.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Needed for onCreateOptionsMenu to be called, so the share and filter items appear.
        setHasOptionsMenu(true)
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_customer_ledger, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity?)!!.supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        // Read for USER_ID, which every request below puts in its query string.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity as Context)
        // arguments must hold customerId and customerName, or the !! throws. customerName also
        // titles the action bar and names the shared PDF.
        customerId = arguments!!.getString("customerId")
        customerName = arguments!!.getString("customerName")
        (activity as MainActivity?)!!.supportActionBar?.title =
            "$customerName Ledger"

        // The end date defaults to today in yyyy-MM-dd and the start date to a fixed first day.
        // Both fields show these values before any request is made.
        val todayDate = SimpleDateFormat("yyyy-MM-dd").format(Date())
        strEndDate = todayDate
        strStartDate = "2019-01-01"
        etStartDate.text =
            Editable.Factory.getInstance().newEditable(strStartDate)
        etEndDate.text =
            Editable.Factory.getInstance().newEditable(strEndDate)

        // Without network, neither the project dialog nor the first request is created.
        // etSearchProject then stays null, and tapping the project field does nothing until the
        // view is created again with a connection.
        if (Utils().verifyAvailableNetwork(activity as Context)) {
            createProjectDialog()
            // Results are hidden and the shimmer shown while the request runs. getLedger's
            // callbacks stop the shimmer and show either the list or the empty message.
            layout.visibility = View.GONE
            recyclerViewLedger.visibility = View.GONE
            tvNoLedger.visibility = View.GONE
            layoutBottom.visibility = View.GONE
            shimmerLayout.visibility = View.VISIBLE
            shimmerLayout.startShimmer()
            apiDataReceived = false
            strStartDate = etStartDate.text.toString()
            strEndDate = etEndDate.text.toString()
            if (!apiDataReceived) {
                getLedger()
            }
        } else {
            Toast.makeText(activity as Context, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                .show()
        }

        // Splits the start date into picker fields. The text must be year-month-day with numeric
        // parts, or toInt throws. For the default start date, month 01 becomes index 0 and day 01
        // stays 1.
        val date = strStartDate
        val splitDate = date.split("-")

        uYear = splitDate[0].toInt()
        uMonth = splitDate[1].toInt() - 1
        uDay = splitDate[2].toInt()

        etStartDate.setOnClickListener {

            // The today values only seed the constructor. updateDate below moves the picker to the
            // last chosen start date.
            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // Writes the picked date without zero padding, so month index 2 and day 5 end in -3-5.
            // It stores the same values so the next opening starts there.
            val mDate =
                DatePickerDialog.OnDateSetListener { _, iYear, iMonth, iDay ->
                    etStartDate.text = Editable.Factory.getInstance()
                        .newEditable("$iYear-${iMonth + 1}-$iDay")
                    uYear = iYear
                    uMonth = iMonth
                    uDay = iDay
                }
            val datePickerDialog = DatePickerDialog(
                activity as Context, mDate, year, month,
                day
            )
            // No date after the current moment can be picked.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // The end picker always opens on today, because its choice is not kept in any field.
        etEndDate.setOnClickListener {

            val cal = Calendar.getInstance()
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            val mDate =
                DatePickerDialog.OnDateSetListener { _, iYear, iMonth, iDay ->
                    etEndDate.text =
                        Editable.Factory.getInstance().newEditable("$iYear-${iMonth + 1}-$iDay")
                }

            val datePickerDialog = DatePickerDialog(
                activity as Context, mDate, year, month,
                day
            )

            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }

        etProject.setOnClickListener(this)
        btnApplyNow.setOnClickListener(this)
        bottomView.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The root must hold focus in touch mode for the key listener below to receive the Back
        // key.
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        // Back closes the filter panel first, otherwise leaves the screen
        root!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (layoutFilter.visibility == View.VISIBLE) {
                    layoutFilter.visibility = View.GONE
                } else {
                    activity!!.onBackPressed()
                }
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // ledger_menu supplies the share and filter actions handled in onOptionsItemSelected.
        inflater.inflate(R.menu.ledger_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.action_share_ledger) {
            // Sharing starts with the permission check. The confirmation dialog follows only once
            // both storage permissions are granted.
            checkPermissions()
            true
        } else if (item.itemId == R.id.action_filter) {
            // The filter item toggles the filter panel. Back and the bottom view can also close
            // it.
            if (layoutFilter.visibility == View.VISIBLE) {
                layoutFilter.visibility = View.GONE
            } else {
                layoutFilter.visibility = View.VISIBLE
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.etProject -> {
                // Clears any earlier search and resets the adapter filter, so the full project
                // list shows each time the dialog opens.
                if (etSearchProject != null) {
                    etSearchProject!!.text.clear()
                    projectsAdapter?.filter?.filter("")
                    projectDialog.show()
                }
            }
            // Closes the filter panel, re-reads both date fields and fetches again with the
            // current projectId.
            R.id.btnApplyNow -> {
                if (Utils().verifyAvailableNetwork(activity as Context)) {
                    layoutFilter.visibility = View.GONE
                    layout.visibility = View.GONE
                    recyclerViewLedger.visibility = View.GONE
                    tvNoLedger.visibility = View.GONE
                    layoutBottom.visibility = View.GONE
                    shimmerLayout.visibility = View.VISIBLE
                    shimmerLayout.startShimmer()
                    apiDataReceived = false
                    strStartDate = etStartDate.text.toString()
                    strEndDate = etEndDate.text.toString()
                    if (!apiDataReceived) {
                        getLedger()
                    }
                } else {
                    Toast.makeText(
                        activity as Context,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // A tap here closes an open filter panel and otherwise does nothing.
            R.id.bottomView -> {
                if (layoutFilter.visibility == View.VISIBLE) {
                    layoutFilter.visibility = View.GONE
                }
            }
        }
    }

    private fun checkPermissions() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1. The sum therefore equals
        // PERMISSION_GRANTED only when read and write are both granted: one denial gives -1, two
        // give -2.
        if (ActivityCompat.checkSelfPermission(
                activity as Context,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) + ActivityCompat.checkSelfPermission(
                activity as Context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The same two permissions are requested whether or not a rationale would be shown.
            // The answer arrives in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    activity as Activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity as Activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), REQUEST_PERMISSION_CODE
                )
                return
            }
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ), REQUEST_PERMISSION_CODE
            )
        } else {
            // Both permissions are already held, so the share confirmation opens directly.
            shareDialog()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        per: Array<out String>,
        PResult: IntArray
    ) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Reads the first two results, in the order the permissions were requested. Their sum
            // is 0 only when both are granted, and that case leads to the share dialog.
            if (PResult.isNotEmpty() && PResult[0] + PResult[1] == 0) {
                shareDialog()
            } else {
                // A denial or an empty result opens a dialog that cannot be dismissed by tapping
                // outside. YES opens this app's system settings page, where the permissions can be
                // granted by hand.
                MaterialAlertDialogBuilder(activity as Context)
                    .setTitle("Please Grant Permissions")
                    .setMessage("To download & share ledger pdf please grant Storage permissions, " +
                            "Tap YES for allow permissions to save photos, media and files on your device.")
                    .setPositiveButton("YES") { di: DialogInterface, _: Int ->
                        di.dismiss()
                        // Builds the app details settings intent for this package. NO_HISTORY and
                        // EXCLUDE_FROM_RECENTS keep that screen out of the back stack once left,
                        // and out of the recents list.
                        val intent = Intent()
                        intent.action = ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(
                            CATEGORY_DEFAULT
                        )
                        intent.data =
                            Uri.parse("package:" + activity!!.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        startActivity(intent)
                    }
                    .setNegativeButton("NO") { di: DialogInterface, _: Int ->
                        Toast.makeText(
                            activity as Context,
                            "You can't download and share files",
                            Toast.LENGTH_SHORT
                        ).show()
                        di.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Asks for confirmation before fetching the PDF. Yes checks the network, shows the progress
     * dialog and calls getPdf, which dismisses it.
     */
    private fun shareDialog() {
        MaterialAlertDialogBuilder(activity as Context)
            .setTitle("Share PDF")
            .setMessage("Want to share a pdf file for this ledger with someone on messaging services?")
            .setPositiveButton("Yes") { di: DialogInterface, _: Int ->
                if (Utils().verifyAvailableNetwork(activity as Context)) {
                    progressDialog.show()
                    getPdf()
                } else {
                    Toast.makeText(
                        activity as Context,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                di.dismiss()
            }
            .setNegativeButton("No") { di: DialogInterface, _: Int -> di.dismiss() }
            .setCancelable(false)
            .show()
    }

    private fun getPdf() {
        // Same query as getLedger, built from the applied date range, the selected projectId and
        // this customer. USER_ID falls back to 0 when missing.
        val url =
            "commons/GetCustomerLedgerPdf/?loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "0"
            ) +
                    "&accountId=" +
                    MainActivity.mainAccountId +
                    "&projectId=" +
                    projectId +
                    "&customerId=" +
                    customerId +
                    "&fromDate=" +
                    strStartDate +
                    "&toDate=" +
                    strEndDate
        // The callback receives the parsed JSON object or null. A null response skips straight to
        // dismissing the progress dialog.
        apiController.get(url, activity as Context) {
            if (it != null) {
                if (it.has("IsSuccess") && it.getBoolean("IsSuccess")) {
                    // Data holds the PDF location. It is passed to DownloadShareFile with the type
                    // PDF and a file name built from customerName.
                    pdfUrl = it.getString("Data")
                    progressDialog.dismiss()
                    val downloadShareFile = DownloadShareFile(requireActivity())
                    downloadShareFile.execute(pdfUrl, "PDF", "Customer_${customerName}_ledger")
                } else {
                    // When the server reports failure, its Message is shown.
                    Toast.makeText(
                        activity,
                        it.getString("Message"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Runs on every callback, so the progress dialog also closes after a failure or a null
            // response.
            progressDialog.dismiss()
        }
    }


    /**
     * Builds the full-screen project picker once per view creation and starts loading its list.
     * The list stays empty, and search does nothing, until getProjects receives a successful
     * response.
     */
    private fun createProjectDialog() {
        projectDialog = Dialog(activity as Context)

        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        // A transparent background and MATCH_PARENT size let the dialog cover the whole screen
        // without the default window background.
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        ivBack = projectDialog.findViewById(R.id.ivBack)
        tvHeader = projectDialog.findViewById(R.id.tvHeader)
        etSearchProject = projectDialog.findViewById(R.id.etSearch)
        tvHeader!!.text = getString(R.string.projects)

        recyclerViewProject = projectDialog.findViewById(R.id.recyclerView)

        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }

        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            // Filters on each change. An empty query passes an empty string, the same call onClick
            // uses to restore the full list.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        projectsAdapter?.filter?.filter(s.toString())
                    } else {
                        projectsAdapter?.filter?.filter("")
                    }
                }
            }
        })

        getProjects()


    }

    private fun getProjects() {
        // Queries the account's projects as page 1 with pageSize 0. USER_ID falls back to the text
        // null here.
        val url = "projects/GetProjects/?accountId=" +
                MainActivity.mainAccountId +
                "&loginUserId=" +
                sharedPreferences.getString(
                    "USER_ID",
                    "null"
                ) + "&pageSize=0&pageNo=1"
        // The list backs the adapter. Clearing it first keeps a second call from adding the
        // entries twice.
        projectsArrayList.clear()

        // The All Projects entry always comes first. Both of its numeric fields are 0, so picking
        // it sets projectId back to 0.
        projectsArrayList.add(CategoriesAllDataModel(0, 0, "All Projects"))

        apiController.get(url, activity as Context) {
            if (recyclerViewProject != null) {
                if (it != null) {
                    // The adapter is created only on success. After a failure or a null response,
                    // the dialog keeps an empty list and has no item click handler.
                    if (it.getBoolean("IsSuccess")) {


                        val projectList = Gson().fromJson(
                            it.toString(),
                            ProjectList::class.java
                        )


                        // Entries with a null name are skipped, but the first argument still uses
                        // i + 1, so its values can have gaps. projectId must be non-null, or the
                        // !! throws.
                        for (i in 0 until projectList.projectDataList.size) {
                            if (projectList.projectDataList[i].name != null) {
                                projectsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        projectList.projectDataList[i].projectId!!.toInt(),
                                        projectList.projectDataList[i].name,
                                        imageUrl = projectList.projectDataList[i].logoUrl
                                    )
                                )
                            }
                        }

                        recyclerViewProject!!.layoutManager = LinearLayoutManager(activity as Context)
                        projectsAdapter = ListItemsAdapter(
                            activity as Context,
                            projectsArrayList, "Project"
                        )
                        recyclerViewProject!!.adapter = projectsAdapter


                        // Selecting a project shows its name in the field and stores its id.
                        // getPdf uses the new projectId at once, while the list changes only when
                        // Apply is pressed.
                        projectsAdapter!!.setOnItemClick { project ->
                            etProject.text =
                                Editable.Factory.getInstance()
                                    .newEditable(project.name)
                            projectName = project.name!!
                            projectId = project.id
                            projectDialog.dismiss()
                        }

                    }
                }
            }
        }
    }


    /**
     * Marks the request as sent, then fetches the ledger with a Volley request built here from the
     * full base URL. Volley delivers the listeners on the main thread.
     */
    private fun getLedger() {
        apiDataReceived = true
        val url =
            "${VolleyRequestService.BASE_URL}" +
                "Commons/GetCustomerLedger/?" +
                "loginUserId=" +
                sharedPreferences.getString("USER_ID", "0") +
                "&accountId=" +
                MainActivity.mainAccountId +
                "&projectId=" +
                projectId +
                "&customerId=" +
                customerId +
                "&fromDate=" +
                strStartDate +
                "&toDate=" +
                strEndDate


        val stringRequest = StringRequest(
            Request.Method.GET, url,
            listener@{ response ->
                if (view == null || activity == null) return@listener

                val res = response!!.toString()
                // The body is parsed twice: as a JSONObject to read IsSuccess, then by Gson into
                // LedgerData. A missing IsSuccess makes getBoolean throw.
                val jsonObject = JSONObject(res)
                val success = jsonObject.getBoolean("IsSuccess")
                if (success) {
                    ledgerData = Gson().fromJson(res, LedgerData::class.java)
                    // Entries are sorted ascending by entityDate so that the last one is the
                    // latest, which the net footer relies on.
                    if (ledgerData!!.ledgerDataArrayList.size > 1) {
                        ledgerData!!.ledgerDataArrayList
                            .sortBy { it.entityDate }
                    }

                    // The adapter is attached before the emptiness check, so even an empty result
                    // replaces the previous list.
                    recyclerViewLedger.layoutManager = LinearLayoutManager(activity)
                    ledgerAdapter = VendorLedgerAdapter(activity as Context, ledgerData!!)
                    recyclerViewLedger.adapter = ledgerAdapter

                    if (ledgerData != null) {
                        if (ledgerData!!.ledgerDataArrayList.size > 0) {
                            layoutBottom.visibility = View.VISIBLE

                            // The totals restart at zero on each response and add up every entry's
                            // rounded invoice and paid amounts. With decimalDigit 2, entries 1.005
                            // and 2.005 round to 1.00 and 2.00 and give 3.00, where rounding their
                            // raw total would give 3.01.
                            var debitNet: BigDecimal = BigDecimal.ZERO
                            var creditNet: BigDecimal = BigDecimal.ZERO

                            for (i in 0 until ledgerData!!.ledgerDataArrayList.size) {
                                // setScale rounds HALF_DOWN to MainActivity.decimalDigit places,
                                // and the rounded amounts are summed with their decimal places.
                                // With decimalDigit 2, "12.755" becomes 12.75.
                                debitNet +=
                                    BigDecimal(ledgerData!!.ledgerDataArrayList[i].invoiceAmount!!)
                                        .setScale(
                                            MainActivity.decimalDigit,
                                            RoundingMode.HALF_DOWN
                                        )

                                // Paid amounts are rounded the same way as invoice amounts, so
                                // credit and debit totals line up.
                                creditNet +=
                                    BigDecimal(ledgerData!!.ledgerDataArrayList[i].paidAmount!!)
                                        .setScale(
                                            MainActivity.decimalDigit,
                                            RoundingMode.HALF_DOWN
                                        )
                            }

                            // Adding scaled values keeps decimalDigit places, so with 2 digits the
                            // footer shows the symbol followed by an amount such as 3.00.
                            tvDebitBottom.text =
                                MainActivity.currencySymbol + debitNet.toString()

                            tvCreditBottom.text =
                                MainActivity.currencySymbol + creditNet.toString()

                            // Net is not debit minus credit. It is the last sorted entry's
                            // entityRemaining, rounded the same way: the balance after the latest
                            // entry.
                            tvNetBottom.text =
                                MainActivity.currencySymbol + BigDecimal(
                                    ledgerData!!.ledgerDataArrayList[ledgerData!!.ledgerDataArrayList.size - 1]
                                        .entityRemaining!!
                                ).setScale(
                                    MainActivity.decimalDigit,
                                    RoundingMode.HALF_DOWN
                                )

                            tvNoLedger.visibility = View.GONE
                            recyclerViewLedger.visibility = View.VISIBLE
                            layout.visibility = View.VISIBLE
                            layoutBottom.visibility = View.VISIBLE
                        } else {
                            // An empty list shows only the no-ledger message.
                            tvNoLedger.visibility = View.VISIBLE
                            layout.visibility = View.GONE
                            recyclerViewLedger.visibility = View.GONE
                            layoutBottom.visibility = View.GONE
                        }

                    } else {
                        tvNoLedger.visibility = View.VISIBLE
                        layout.visibility = View.GONE
                        recyclerViewLedger.visibility = View.GONE
                        layoutBottom.visibility = View.GONE
                    }

                } else {
                    // An IsSuccess of false is shown the same way as an empty ledger.
                    tvNoLedger.visibility = View.VISIBLE
                    layout.visibility = View.GONE
                    recyclerViewLedger.visibility = View.GONE
                    layoutBottom.visibility = View.GONE
                }

                // The shimmer stops after every handled response, whether it succeeded or not.
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE

            },
            errorListener@{ error ->
                Log.e(TAG, "getLedger: $error")
                // Only the view is checked here. The user sees the empty message, while the error
                // itself goes only to the log.
                if (view == null) return@errorListener
                layout.visibility = View.GONE
                recyclerViewLedger.visibility = View.GONE
                layoutBottom.visibility = View.GONE
                shimmerLayout.stopShimmer()
                shimmerLayout.visibility = View.GONE
                tvNoLedger.visibility = View.VISIBLE
            })
        // A 6000 ms timeout with 0 retries means one slow or failed attempt goes straight to the
        // error listener.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            6000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Adding request to request queue
        VolleySingleton.getInstance(activity as Context).addToRequestQueue(stringRequest)
    }


}
