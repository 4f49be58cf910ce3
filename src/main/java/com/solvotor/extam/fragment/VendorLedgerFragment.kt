/*
 * Shows one vendor's ledger for a date range and a project, with debit, credit and net totals, and
 * lets the user re-filter it or share it as a PDF. Arguments are read once in onViewCreated, and
 * getLedger fetches the entries with Volley while a shimmer stands in for the content; its
 * callback shows either the list and totals or the empty message. The filter panel holds the two
 * date fields and a project field; the project field opens a dialog that createProjectDialog
 * builds and getProjects fills, and the Apply button refetches with the chosen values. The share
 * menu item goes through checkPermissions, then shareDialog and getPdf, and hands the returned URL
 * to DownloadShareFile. The cached root view and the apiDataReceived flag keep a re-created view
 * from fetching again, and strStartDate, strEndDate and projectId carry the last applied filter
 * into both the ledger and the PDF requests.
 */
package com.solvotor.extam.fragment

import android.Manifest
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
import com.solvotor.extam.ui.MainActivity.Companion.bottomNavView
import com.solvotor.extam.ui.MainActivity.Companion.currencySymbol
import com.solvotor.extam.ui.MainActivity.Companion.decimalDigit
import com.solvotor.extam.utils.DownloadShareFile
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

/**
 * Handles taps on the project field, the Apply button and bottomView through onClick.
 */
class VendorLedgerFragment : Fragment(), View.OnClickListener {

    private val TAG = "VendorLedgerFragment"
    private var ledgerAdapter: VendorLedgerAdapter? = null
    /**
     * Holds the last successfully parsed ledger response; getLedger replaces it on each successful
     * fetch.
     */
    private var ledgerData: LedgerData? = null
    /**
     * Inflated once and returned again by later onCreateView calls, so the list, totals and field
     * text survive a return from the back stack.
     */
    private var root: View? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Set to true as soon as getLedger starts, so a later onViewCreated skips reading arguments
     * and fetching again; it goes back to false only when a response arrives after the view is
     * gone.
     */
    private var apiDataReceived = false
    /**
     * Taken from the fragment arguments and used by getLedger, while getPdf and getProjects use
     * MainActivity.mainAccountId instead.
     */
    private var accountId: String? = null
    private var vendorId: String? = null
    private var vendorName: String? = null
    /**
     * Built by createProjectDialog; onClick checks isInitialized before showing it, because the
     * offline start path never builds it.
     */
    lateinit var projectDialog: Dialog
    private var ivBack: ImageView? = null
    private var tvHeader: TextView? = null
    private var recyclerViewProject: RecyclerView? = null
    /**
     * Bound from the dialog layout in createProjectDialog and cleared by onClick each time the
     * dialog opens.
     */
    private var etSearchProject: EditText? = null
    /**
     * Stays null until getProjects gets a successful response, and the search watcher does nothing
     * while it is null.
     */
    private var projectsAdapter: ListItemsAdapter? = null
    var projectName: String? = null
    /**
     * Starts from the projectId argument and is replaced when a project is picked in the dialog;
     * the "All Projects" entry carries 0.
     */
    var projectId = 0
    /**
     * Hold the applied range as text, zero-padded year-month-day at first but unpadded after a
     * picker choice; they change only when a fetch starts, so unapplied field edits do not reach
     * getPdf.
     */
    private lateinit var strStartDate: String
    private lateinit var strEndDate: String
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private lateinit var progressDialog: Dialog
    /**
     * Set from the Data field of a successful getPdf response before it is passed to
     * DownloadShareFile.
     */
    private var pdfUrl: String? = null
    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made by
     * checkPermissions.
     */
    private val REQUEST_PERMISSION_CODE = 111
    /**
     * One list shared with ListItemsAdapter; getProjects clears and refills it on every call.
     */
    private var projectsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()
    /**
     * Seed the start-date picker; uMonth is 0-based like Calendar months, so the applied text 01
     * becomes 0.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0

    /**
     * setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected for this
     * fragment.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        // Inflating only when root is null means the view, and whatever getLedger put into it, is
        // reused rather than rebuilt.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_vendor_ledger, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar!!.show()
        // Throws on !! if MainActivity has not set bottomNavView.
        bottomNavView!!.visibility = View.VISIBLE
        // getPdf, getProjects and getLedger all read USER_ID from these preferences, so none of
        // them can run before this assignment.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Created here and shown by shareDialog before getPdf, whose callback dismisses it.
        progressDialog = Utils.progressDialog(requireActivity())

        // Only the first view of this instance, or one whose earlier response came back after its
        // view was gone, reads arguments and starts a fetch.
        if (!apiDataReceived) {
            accountId = requireArguments().getString("accountId")
            // The argument is a string parsed to Int, so a missing value throws on !! and a
            // non-numeric one throws NumberFormatException.
            projectId = requireArguments().getString("projectId")!!.toInt()
            vendorId = requireArguments().getString("vendorId")
            vendorName = requireArguments().getString("vendorName")

            (requireActivity() as MainActivity).supportActionBar?.title = "$vendorName Ledger"

            // Uses the default locale, so the end date starts as today's zero-padded
            // year-month-day.
            val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
            strEndDate = today
            // The start of the default range is fixed.
            strStartDate = "2019-01-01"

            requireView().findViewById<TextInputEditText>(R.id.etStartDate).setText(
                Editable.Factory.getInstance().newEditable(strStartDate)
            )
            requireView().findViewById<TextInputEditText>(R.id.etEndDate).setText(
                Editable.Factory.getInstance().newEditable(strEndDate)
            )

            val utils = Utils()
            if (utils.verifyAvailableNetwork(requireActivity())) {
                // The project dialog is built and its list requested only when the network is
                // available; otherwise the first etProject tap builds it.
                createProjectDialog()
                // All content is hidden and the shimmer runs until one of getLedger's listeners
                // stops it.
                requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                apiDataReceived = false
                strStartDate =
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate).text.toString()
                strEndDate =
                    requireView().findViewById<TextInputEditText>(R.id.etEndDate).text.toString()
                if (!apiDataReceived) {
                    getLedger()
                }
            } else {
                // Offline, no request starts and apiDataReceived stays false, so a re-created view
                // tries again.
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                    .show()
            }
        }

        // For "2019-01-01" this gives uYear 2019, uMonth 0 and uDay 1; an unpadded picker value
        // parses the same way because toInt ignores leading zeros.
        val date = strStartDate.split("-")
        uYear = date[0].toInt()
        uMonth = date[1].toInt() - 1
        uDay = date[2].toInt()

        requireView().findViewById<TextInputEditText>(R.id.etStartDate).setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]

            // Launch Date Picker Dialog
            val dpd = DatePickerDialog(
                requireActivity(), { _, year, monthOfYear, dayOfMonth ->
                    // Display Selected date in textbox
                    val date = "$year-${monthOfYear + 1}-$dayOfMonth"

                    // Only the field changes here; strStartDate picks the value up when Apply
                    // starts a fetch.
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate).setText(
                        Editable.Factory.getInstance().newEditable(date)
                    )
                    // Stored so the next open of this picker starts on the chosen day; monthOfYear
                    // is 0-based, hence the +1 in the text.
                    uYear = year
                    uMonth = monthOfYear
                    uDay = dayOfMonth
                }, mYear, mMonth, mDay
            )
            // Days after now cannot be picked.
            dpd.datePicker.maxDate = System.currentTimeMillis()
            dpd.updateDate(uYear, uMonth, uDay)
            dpd.show()
        }
        // Unlike the start picker, this one always opens on today because it never calls
        // updateDate.
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).setOnClickListener {
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]

            // Launch Date Picker Dialog
            val dpd = DatePickerDialog(
                requireActivity(),
                { _, year, monthOfYear, dayOfMonth ->
                    val date = "$year-${monthOfYear + 1}-$dayOfMonth"

                    requireView().findViewById<TextInputEditText>(R.id.etEndDate).setText(
                        Editable.Factory.getInstance().newEditable(date)
                    )
                },
                mYear,
                mMonth,
                mDay
            )
            dpd.datePicker.maxDate = System.currentTimeMillis()
            dpd.show()
        }
        // All three views route to onClick below.
        requireView().findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The root must be focusable and hold focus to receive the back key through its key
        // listener.
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        root!!.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // Back first closes an open filter panel and only leaves the screen when the panel
                // is already hidden.
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.GONE
                } else
                    requireActivity().onBackPressed()
                true
            } else {
                false
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the share and filter actions handled in onOptionsItemSelected.
        inflater.inflate(R.menu.ledger_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share_ledger -> {
                // Sharing waits for the storage permissions; shareDialog runs at once if they are
                // held, or from onRequestPermissionsResult after a grant.
                checkPermissions()
                true
            }
            R.id.action_filter -> {
                // The filter action toggles the panel between shown and hidden.
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.GONE
                } else
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.VISIBLE
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.etProject -> {
                // Covers the case where onViewCreated was offline and never built the dialog.
                if (!::projectDialog.isInitialized) {
                    createProjectDialog()
                }
                etSearchProject!!.text.clear()
                if (projectsAdapter != null) {
                    projectsAdapter!!.filter.filter("")
                }
                projectDialog.show()
            }
            // Repeats the fetch from onViewCreated with the current field dates and projectId, and
            // also closes the filter panel.
            R.id.btnApplyNow -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity())) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                    // getLedger sets the flag back to true as soon as it starts.
                    apiDataReceived = false
                    strStartDate =
                        requireView().findViewById<TextInputEditText>(R.id.etStartDate).text.toString()
                    strEndDate =
                        requireView().findViewById<TextInputEditText>(R.id.etEndDate).text.toString()
                    if (!apiDataReceived) {
                        getLedger()
                    }
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Tapping this view closes the filter panel if it is open and does nothing otherwise.
            R.id.bottomView -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility =
                        View.GONE
                }
            }
        }
    }

    private fun checkPermissions() {
        val readPermission = ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val writePermission = ActivityCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted; one denial gives -1 and two give -2.
        if (readPermission + writePermission != PackageManager.PERMISSION_GRANTED) {
            // Both branches send the same request, so the rationale check does not change the
            // outcome.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // The fragment's requestPermissions sends the result to this fragment's
                // onRequestPermissionsResult.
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
            // Both permissions are already held, so the share prompt is shown directly.
            shareDialog()
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            per: Array<String>,
            PResult: IntArray
    ) {
        when (requestCode) {
            REQUEST_PERMISSION_CODE -> {
                // An empty result array comes back when the request was interrupted; otherwise the
                // same zero-sum test as in checkPermissions requires both grants.
                if (PResult.isEmpty() || PResult[0] + PResult[1] != PackageManager.PERMISSION_GRANTED) {
                    MaterialAlertDialogBuilder(requireActivity())
                        .setTitle("Please Grant Permissions")
                        .setMessage("To download & share ledger pdf please grant Storage permissions, Tap YES for allow permissions to save photos, media and files on your device.")
                        .setPositiveButton("YES") { dialog, _ ->
                            dialog.dismiss()
                            // Opens the system app-details page for this package so the user can
                            // grant storage there; the flags keep that screen out of history and
                            // recents.
                            val intent = Intent()
                            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                            intent.addCategory(Intent.CATEGORY_DEFAULT)
                            intent.data = Uri.parse("package:" + requireActivity().packageName)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                            startActivity(intent)
                        }
                        .setNegativeButton("NO") { dialog, _ ->
                            Toast.makeText(
                                requireActivity(),
                                "You can't download and share files",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Refusing only shows a toast; nothing is shared.
                            dialog.dismiss()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    // Both permissions were granted, so sharing goes on as if they had already
                    // been held.
                    shareDialog()
                }
            }
        }
    }

    /**
     * Asks for confirmation and starts getPdf only when the network is available; the prompt
     * cannot be cancelled from outside and closes after either choice.
     */
    private fun shareDialog() {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Share PDF")
            .setMessage("Want to share a pdf file for this ledger with someone on messaging services?")
            .setPositiveButton("Yes") { dialog, _ ->
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity())) {
                    // The progress dialog stays up until getPdf's callback dismisses it.
                    progressDialog.show()
                    getPdf()
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                }
                dialog.dismiss()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    private fun getPdf() {
        // Uses the last applied strStartDate, strEndDate and projectId, the same values the
        // visible ledger was fetched with, and passes USER_ID "0" when none is stored.
        val url =
            "commons/GetVendorLedgerPdf/?loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "0"
            ) +
                    "&accountId=" + MainActivity.mainAccountId + "&projectId=" + projectId +
                    "&vendorId=$vendorId&fromDate=" + strStartDate +
                    "&toDate=" + strEndDate
        apiController.get(
            url,
            requireActivity()
        ) { response ->
            if (response != null) {
                // A response without IsSuccess counts as a failure and shows its Message.
                if (response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                    pdfUrl = response.getString("Data")
                    progressDialog.dismiss()
                    // DownloadShareFile gets the PDF URL, the "PDF" type and a name built from the
                    // vendor name, for example Vendor_ plus the name plus _ledger.
                    DownloadShareFile(requireActivity()).execute(
                        pdfUrl,
                        "PDF",
                        "Vendor_" + vendorName + "_ledger"
                    )
                } else {
                    Toast.makeText(requireActivity(), response.getString("Message"), Toast.LENGTH_SHORT)
                        .show()
                }
            }
            // Runs for every response, including null, so the progress dialog never stays open
            // after the callback.
            progressDialog.dismiss()
        }

    }

    private fun createProjectDialog() {
        // The dialog is built once per fetch path in onViewCreated, or on the first etProject
        // click if that path did not build it, and reused by later etProject clicks.
        // It must exist before onClick calls projectDialog.show().
        projectDialog = Dialog(requireActivity())
        // The title bar is removed and the window is stretched to full screen with a transparent
        // background.
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        projectDialog.setContentView(R.layout.dialog_layout)

        val window = projectDialog.window
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // These views come from dialog_layout, so they exist only after setContentView above.
        ivBack = projectDialog.findViewById<View>(R.id.ivBack) as ImageView
        tvHeader = projectDialog.findViewById<View>(R.id.tvHeader) as TextView
        etSearchProject = projectDialog.findViewById<View>(R.id.etSearch) as EditText
        tvHeader!!.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById<View>(R.id.recyclerView) as RecyclerView

        ivBack!!.setOnClickListener {
            projectDialog.dismiss()
        }

        // Only onTextChanged acts; it passes the typed query to the adapter filter, or an empty
        // query when the text is cleared.
        etSearchProject!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    // The s!! relies on TextWatcher getting non-null text from an EditText.
                    if (s!!.isNotEmpty())
                        projectsAdapter!!.filter.filter(s.toString())
                    else
                        projectsAdapter!!.filter.filter("")
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })

        // Requested last, because its callback reads recyclerViewProject, which is bound above.
        getProjects()
    }

    private fun getProjects() {
        // pageSize 0 with pageNo 1 is sent for the project list, and a missing USER_ID is sent as
        // the text "null".
        val url =
            "projects/GetProjects/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            ) + "&pageSize=" + 0 + "&pageNo=1"
        // The list is rebuilt on every call, with "All Projects" (id 0) first, so choosing it sets
        // projectId to 0.
        projectsArrayList.clear()
        projectsArrayList.add(CategoriesAllDataModel(0, 0, "All Projects"))

        apiController.get(
            url,
            requireActivity()
        ) { response ->
            if (recyclerViewProject != null) {
                if (response != null) {
                    if (response.getBoolean("IsSuccess")) {
                        // The whole response is parsed with Gson into ProjectList, not just its
                        // data field.
                        val projects =
                            Gson().fromJson(response.toString(), ProjectList::class.java)
                        // Entries with a null name are skipped, but the first argument still comes
                        // from the source index, so skipping the second project numbers the rest
                        // 1, 3, 4 and so on; projectId!! throws if a named project has no id.
                        for (i in 0 until projects.projectDataList.size) {
                            if (projects.projectDataList[i].name != null) {
                                projectsArrayList.add(
                                    CategoriesAllDataModel(
                                        i + 1,
                                        projects.projectDataList[i].projectId!!.toInt(),
                                        projects.projectDataList[i].name,
                                        imageUrl = projects.projectDataList[i].logoUrl
                                    )
                                )
                            }
                        }
                        // A new adapter is attached after each successful load and takes over the
                        // shared list.
                        recyclerViewProject!!.layoutManager = LinearLayoutManager(requireActivity())
                        projectsAdapter =
                            ListItemsAdapter(requireActivity(), projectsArrayList, "Project")
                        recyclerViewProject!!.adapter = projectsAdapter

                        // Choosing a project only updates the field and projectId; the ledger is
                        // fetched again only when Apply is tapped.
                        projectsAdapter!!.setOnItemClick {

                            requireView().findViewById<TextInputEditText>(R.id.etProject).setText(
                                Editable.Factory.getInstance().newEditable(it.name)
                            )
                            projectName = it.name!!
                            projectId = it.id

                            projectDialog.dismiss()
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds its own Volley StringRequest instead of going through apiController, and updates the
     * view only while it still exists.
     */
    private fun getLedger() {
        // Set before the request is queued, so a re-created view does not start a second fetch
        // while this one is in flight.
        apiDataReceived = true
        // An absolute URL built from VolleyRequestService.BASE_URL, using the accountId argument
        // and the last applied range and project.
        val url =
            "${VolleyRequestService.BASE_URL}Commons/GetVendorLedger/?loginUserId=" +
                    sharedPreferences.getString("USER_ID", "0") +
                    "&accountId=$accountId&projectId=$projectId&vendorId=$vendorId" +
                    "&fromDate=" + strStartDate + "&toDate=" + strEndDate
        val request = StringRequest(Request.Method.GET, url, Response.Listener {
            // The response can arrive after the view is destroyed; clearing the flag makes the
            // next onViewCreated fetch again instead of showing a blank ledger.
            if (view == null) {
                apiDataReceived = false
                return@Listener
            }
            // IsSuccess is read with a plain JSONObject before the full Gson parse into
            // LedgerData.
            if (JSONObject(it.toString()).getBoolean("IsSuccess")) {
                ledgerData = Gson().fromJson(it.toString(), LedgerData::class.java)
                val ledgerArray = ledgerData!!.ledgerDataArrayList

                if (ledgerArray.size > 1)
                    ledgerArray.sortBy { ledger -> ledger.entityDate }

                requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).layoutManager =
                    LinearLayoutManager(requireActivity())
                // The adapter is attached before the empty check, so an empty response still
                // replaces any earlier list.
                ledgerAdapter = VendorLedgerAdapter(requireActivity(), ledgerData!!)
                requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).adapter =
                    ledgerAdapter
                if (ledgerData != null) {
                    if (ledgerData!!.ledgerDataArrayList.size > 0) {
                        requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.VISIBLE
                        // Debit sums invoiceAmount and credit sums paidAmount.
                        var totalDebit = BigDecimal.ZERO
                        var totalCredit = BigDecimal.ZERO
                        for (i in 0 until ledgerData!!.ledgerDataArrayList.size) {
                            // Each amount is rounded to decimalDigit places with HALF_DOWN and
                            // added at that scale, so the totals keep fractions. For example,
                            // 12.345 with decimalDigit 2 becomes 12.34, and the amounts 10.6 and
                            // 10.6 total 21.20. A null amount throws on
                            // !!.
                            totalDebit += BigDecimal(ledgerData!!.ledgerDataArrayList[i].invoiceAmount!!).setScale(
                                decimalDigit, RoundingMode.HALF_DOWN)
                            // paidAmount is rounded the same way before it is added.
                            totalCredit += BigDecimal(ledgerData!!.ledgerDataArrayList[i].paidAmount!!).setScale(
                                decimalDigit, RoundingMode.HALF_DOWN)
                        }
                        // The currency symbol is prefixed with no space, for example the symbol
                        // followed by 21.20.
                        requireView().findViewById<TextView>(R.id.tvDebitBottom).text =
                            currencySymbol + totalDebit.toString()
                        requireView().findViewById<TextView>(R.id.tvCreditBottom).text =
                            currencySymbol + totalCredit.toString()
                        // Net is not debit minus credit but the latest entry's entityRemaining at
                        // decimalDigit places; with 2 digits, 150.456 shows as 150.46 under
                        // HALF_DOWN.
                        requireView().findViewById<TextView>(R.id.tvNetBottom).text =
                            currencySymbol + BigDecimal(ledgerData!!.ledgerDataArrayList[ledgerData!!.ledgerDataArrayList.size - 1].entityRemaining!!)
                                .setScale(decimalDigit, RoundingMode.HALF_DOWN).toString()

                        requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                            View.VISIBLE
                    } else {
                        // A successful response with no entries shows only the empty-ledger
                        // message.
                        requireView().findViewById<TextView>(R.id.tvNoLedger).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                            View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                }
            } else {
                // An unsuccessful response shows the same empty state as an empty ledger.
                requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.VISIBLE
                requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                    View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
            }
            // Every outcome of the success listener ends here, so the shimmer never keeps running
            // after a response.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
                .stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility =
                View.GONE
        }, Response.ErrorListener {
            // Network or server errors are logged with the Volley error and then handled like an
            // empty ledger.
            Log.e(TAG, "getLedger: $it")
            // The same guard as in the success listener, so a late error also re-enables fetching.
            if (view == null) {
                apiDataReceived = false
                return@ErrorListener
            }
            requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
                .stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.VISIBLE
        })

        // Waits 6000 ms with no retries, so a slower server shows the empty state at once.
        request.retryPolicy = DefaultRetryPolicy(6000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The shared VolleySingleton queue sends the request, and Volley calls both listeners on
        // the main thread.
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(request)
    }
}
