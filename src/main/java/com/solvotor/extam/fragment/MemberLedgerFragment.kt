/*
 * Shows one member's account ledger, fetched from a server for a date range and an optional
 * project, lists its entries sorted by entityDate with credit, debit and net totals, and can share
 * the same ledger as a PDF. On first view creation onViewCreated reads the arguments, fills
 * default dates, builds the project picker (which loads the project list) and calls getLedger. The
 * filter panel's Apply button copies the date fields into strStartDate and strEndDate and fetches
 * again. The share menu item goes through checkPermissions, then shareDialog, then getPdf.
 * getLedger and getPdf both build their URLs from the shared fields strStartDate, strEndDate,
 * projectId, strUserId and strAccountId.
 */
package com.solvotor.extam.fragment

import android.Manifest
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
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
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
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
import com.solvotor.extam.adapter.LedgerAdapter
import com.solvotor.extam.adapter.ListItemsAdapter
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
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.logging.Logger

import org.json.JSONObject

/**
 * Implements View.OnClickListener so that the project field, the Apply button and bottomView all
 * go through one onClick, which tells them apart by view id.
 */
class MemberLedgerFragment : Fragment(), View.OnClickListener {
    /**
     * Used only to log Volley failures in getLedger's error listener.
     */
    private val log = Logger.getLogger(MemberLedgerFragment::class.java.name)

    /**
     * Cached inflated layout. onCreateView returns this same View whenever it is already set, so a
     * recreated view keeps the fields, list and totals it last showed.
     */
    private var root: View? = null
    /**
     * Created in onViewCreated and shown only while the PDF link is being fetched; getPdf's
     * callback dismisses it.
     */
    private lateinit var progressDialog: Dialog

    //API DATA
    private var ledgerData: LedgerData? = null
    /**
     * Built anew on each successful, non-empty ledger reply.
     */
    private var ledgerAdapter: LedgerAdapter? = null
    /**
     * Stays null until getProjects gets a successful reply, so the search watcher and the
     * etProject click check it before filtering.
     */
    private var projectsAdapter: ListItemsAdapter? = null

    /**
     * Apply also sets this to false just before calling getLedger, which sets it back to true as
     * soon as it queues the request.
     */
    private var apiDataReceived = false
    /**
     * Title, user id and account id come from the fragment arguments; the title also names the
     * action bar and the shared PDF file.
     */
    private var strTitle: String? = null
    private var strUserId: String? = null
    private var strAccountId: String? = null
    /**
     * tvHeader, etSearchProject and ivBack belong to projectDialog's layout and are assigned only
     * in createProjectDialog.
     */
    private lateinit var tvHeader: TextView
    private lateinit var etSearchProject: EditText
    private lateinit var ivBack: ImageView
    /**
     * Nullable so that getProjects' callback can skip its work when the dialog list has not been
     * set up.
     */
    private var recyclerViewProject: RecyclerView? = null
    private lateinit var projectDialog: Dialog
    /**
     * Holds the start date as last applied. It is "yyyy-MM-dd" at first, but the pickers write
     * unpadded text such as "2024-3-5". The date pickers change only the text fields, and this
     * value changes only when a fetch starts.
     */
    private lateinit var strStartDate: String
    private lateinit var strEndDate: String
    /**
     * Start-date picker position with a zero-based month. It is parsed from strStartDate on each
     * view creation and updated by each start-date pick.
     */
    private var uYear = 0
    private var uMonth = 0
    private var uDay = 0
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * apiController.get receives relative paths for projects and the PDF, while getLedger builds
     * its own full URL from VolleyRequestService.BASE_URL.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Set from the Data field of a successful PDF reply and handed straight to DownloadShareFile.
     */
    private var pdfUrl: String? = null
    /**
     * Starts as the numeric "projectId" argument. It is replaced as soon as the user picks a
     * project, and 0 comes from the "All Projects" entry.
     */
    private var projectId = 0
    private var projectName: String? = null
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage permission
     * reply.
     */
    private val REQUEST_PERMISSION_CODE = 111
    /**
     * Backs the project picker. getProjects clears it and always puts "All Projects" with id 0
     * first.
     */
    private val projectsArrayList: ArrayList<CategoriesAllDataModel> = ArrayList()

    /**
     * Enables the options menu so onCreateOptionsMenu and onOptionsItemSelected are called, and
     * inflates the layout only the first time.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        setHasOptionsMenu(true)
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_member_ledger, container, false)
        }
        return root
    }

    /**
     * Sets up the shared screen chrome and, on the first creation only, the arguments, default
     * dates and first fetch. On every creation it also attaches the date picker and click
     * listeners to the current view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as MainActivity).supportActionBar!!.show()
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        // The "USER_DATA" preferences supply USER_ID for every request URL built here.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())
        // apiDataReceived outlives view recreation. Once a fetch has started, it stays true (unless
        // the view was gone when the reply arrived), so
        // coming back to this fragment skips reading the arguments and does not fetch again. This
        // holds even if that fetch failed.
        if (!apiDataReceived) {
            strTitle = requireArguments().getString("title")
            strUserId = requireArguments().getString("userId")
            strAccountId = requireArguments().getString("accountId")
            // The "projectId" argument must be present and numeric; a null makes !! throw and
            // non-numeric text makes toInt throw.
            projectId = requireArguments().getString("projectId")!!.toInt()
            (requireActivity() as MainActivity).supportActionBar?.title =
                strTitle + " Ledger"
            // Today's date in the default locale as "yyyy-MM-dd", which also becomes the initial
            // end date.
            val todayDate =
                SimpleDateFormat("yyyy-MM-dd").format(Date())
            strEndDate = todayDate
            // The default range runs from this fixed start date up to today.
            strStartDate = "2019-01-01"
            requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                .setText(Editable.Factory.getInstance().newEditable(strStartDate))
            requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                .setText(Editable.Factory.getInstance().newEditable(strEndDate))
            val verifyNetwork: Boolean = Utils().verifyAvailableNetwork(requireActivity())
            if (verifyNetwork) {
                // The project dialog is built here. A click on etProject builds it if this
                // branch did not run.
                createProjectDialog()
                // Hides the content, the empty message and the totals bar, and runs the shimmer
                // placeholder until getLedger's listeners restore the views.
                requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.VISIBLE
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).startShimmer()
                apiDataReceived = false
                // Reading the fields back returns the same text that was just set above.
                strStartDate =
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate).text.toString()
                strEndDate =
                    requireView().findViewById<TextInputEditText>(R.id.etEndDate).text.toString()
                if (!apiDataReceived) {
                    getLedger()
                }
            } else {
                // Offline, no fetch is made and no project dialog is built. apiDataReceived stays
                // false, so the next view creation tries again.
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.no_internet),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Splits the start date on "-" for the picker. "2019-01-01" gives 2019, 0, 1 and
        // "2024-3-5" gives 2024, 2, 5. Any other shape throws here.
        val dateArray: List<String> = strStartDate.split("-")
        uYear = dateArray[0].toInt()
        uMonth = dateArray[1].toInt() - 1
        uDay = dateArray[2].toInt()

        // The picker is first built on today's date and then moved to the last start date. A pick
        // writes the field and the picker fields, but strStartDate changes only on Apply.
        requireView().findViewById<TextInputEditText>(R.id.etStartDate).setOnClickListener {
            // Get Current Date
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                        .setText(
                            Editable.Factory.getInstance()
                                .newEditable("$year-${monthOfYear + 1}-$dayOfMonth")
                        )
                    uYear = year
                    uMonth = monthOfYear
                    uDay = dayOfMonth
                },
                mYear,
                mMonth,
                mDay
            )
            // Today is the latest date either picker allows.
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            // Without this call the picker would open on today instead of the last chosen start
            // date.
            datePickerDialog.updateDate(uYear, uMonth, uDay)
            datePickerDialog.show()
        }

        // Unlike the start picker, this one has no stored position and always opens on today. A
        // pick only writes the field.
        requireView().findViewById<TextInputEditText>(R.id.etEndDate).setOnClickListener {
            // Get Current Date
            val c = Calendar.getInstance()
            val mYear = c[Calendar.YEAR]
            val mMonth = c[Calendar.MONTH]
            val mDay = c[Calendar.DAY_OF_MONTH]
            val datePickerDialog = DatePickerDialog(
                requireActivity(),
                OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                        .setText(
                            Editable.Factory.getInstance()
                                .newEditable("$year-${monthOfYear + 1}-$dayOfMonth")
                        )
                },
                mYear,
                mMonth,
                mDay
            )
            datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
            datePickerDialog.show()
        }
        // These three views go through onClick rather than their own lambdas.
        requireView().findViewById<TextInputEditText>(R.id.etProject).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnApplyNow).setOnClickListener(this)
        requireView().findViewById<View>(R.id.bottomView).setOnClickListener(this)
    }

    /**
     * Gives the cached root view focus each time the fragment resumes, so its key listener gets
     * the back key.
     */
    override fun onResume() {
        super.onResume()
        root!!.isFocusableInTouchMode = true
        root!!.requestFocus()
        root!!.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                } else {
                    requireActivity().onBackPressed()
                }
                return@setOnKeyListener true
            }
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.ledger_menu, menu)
    }

    /**
     * Share starts the permission check, filter shows or hides the filter panel, and other items
     * go to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share_ledger -> {
                checkPermissions()
                return true
            }
            R.id.action_filter -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                } else {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.VISIBLE
                }

                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.etProject -> {
                // The dialog may not exist yet if the first fetch was skipped while offline.
                // Building it here also starts getProjects.
                if (!::projectDialog.isInitialized) createProjectDialog()
                // Clearing the search and filtering with "" shows the full project list each time
                // the dialog opens.
                etSearchProject!!.text.clear()
                if (projectsAdapter != null) {
                    projectsAdapter!!.getFilter().filter("")
                }
                projectDialog!!.show()
            }

            // Repeats the first-load sequence using the current field texts and the last picked
            // projectId, and closes the filter panel first.
            R.id.btnApplyNow -> {
                val verifyNetwork: Boolean = Utils().verifyAvailableNetwork(requireActivity())
                if (verifyNetwork) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.tvNoLedger).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
                        .visibility = View.VISIBLE
                    requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout)
                        .startShimmer()
                    apiDataReceived = false
                    strStartDate =
                        requireView().findViewById<TextInputEditText>(R.id.etStartDate)
                            .text.toString()
                    strEndDate =
                        requireView().findViewById<TextInputEditText>(R.id.etEndDate)
                            .text.toString()
                    if (!apiDataReceived) {
                        getLedger()
                    }
                } else {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // A tap on bottomView closes the filter panel if it is open; otherwise it does
            // nothing.
            R.id.bottomView -> {
                if (requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility == View.VISIBLE) {
                    requireView().findViewById<ConstraintLayout>(R.id.layoutFilter).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Each check returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum equals
     * PERMISSION_GRANTED only when both are granted. For example, one granted and one denied gives
     * -1, which leads to a request.
     */
    private fun checkPermissions() {
        if (ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            + ActivityCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Both branches request the same two permissions with REQUEST_PERMISSION_CODE, and the
            // answer comes back in onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) && !ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), REQUEST_PERMISSION_CODE
                )
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), REQUEST_PERMISSION_CODE
                )
            }
        } else {
            // With both permissions already held, the share dialog opens at once.
            shareDialog()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Indexes 0 and 1 follow the order of the requested array. As in checkPermissions, the
            // sum is 0 only when both are granted.
            if (grantResults.isNotEmpty() && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                shareDialog()
            } else {
                // On refusal, a dialog that cannot be cancelled offers to open this app's system
                // settings page so the user can grant storage access there.
                MaterialAlertDialogBuilder(requireActivity())
                    .setTitle("Please Grant Permissions")
                    .setMessage("To download & share ledger pdf please grant Storage permissions, Tap YES for allow permissions to save photos, media and files on your device.")
                    .setPositiveButton("YES") { dialog, _ ->
                        dialog.dismiss()
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        // The "package:" URI points the details screen at this app.
                        intent.data = Uri.parse("package:" + requireActivity().packageName)
                        // The settings screen opens as its own task and is kept out of history and
                        // recents.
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
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }


    /**
     * Confirms the share, then checks the network. It shows the progress dialog before getPdf so
     * that getPdf's callback can dismiss it.
     */
    private fun shareDialog() {
        MaterialAlertDialogBuilder(requireActivity())
            .setTitle("Share PDF")
            .setMessage("Want to share a pdf file for this ledger with someone on messaging services?")
            .setPositiveButton("Yes") { dialog, _ ->
                val verifyNetwork = Utils().verifyAvailableNetwork(requireActivity())
                if (verifyNetwork) {
                    progressDialog.show()
                    getPdf()
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Asks the server for a PDF of the same ledger. projectId changes as soon as a project is
     * picked while the dates change only on Apply, so the PDF uses the picked project with the
     * last applied dates.
     */
    private fun getPdf() {
        val url = "Commons/GetUserAccountLedgerPdf/?loginUserId=" +
                sharedPreferences.getString(
                    "USER_ID",
                    "0"
                ) + "&accountId=" + strAccountId + "&projectId=" + projectId + "&userId=" + strUserId + "&fromDate=" + strStartDate + "&toDate=" + strEndDate
        // On success, Data is taken as the file URL and passed to DownloadShareFile with "PDF" and
        // a "Member_<title>_ledger" name. On failure the server's Message is shown, and a null
        // response is ignored.
        apiController.get(url, requireActivity()) { response ->
            if (response != null) {
                if (response.has("IsSuccess") && response.getBoolean("IsSuccess")) {
                    pdfUrl = response.getString("Data")
                    progressDialog.dismiss()
                    DownloadShareFile(requireActivity()).execute(
                        pdfUrl,
                        "PDF",
                        "Member_" + strTitle + "_ledger"
                    )
                } else {
                    Toast.makeText(
                        requireActivity(),
                        response.getString("Message"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            // Dismissal runs at the end of every path through the callback, including a null
            // response.
            progressDialog.dismiss()
        }
    }

    /**
     * Builds a full-screen dialog with a transparent background from dialog_layout and wires its
     * back button and search field. It then calls getProjects, which fills the dialog's list.
     */
    private fun createProjectDialog() {
        // Create custom dialog object
        projectDialog = Dialog(requireActivity())
        // Include dialog_layout
        projectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        projectDialog.setContentView(R.layout.dialog_layout)
        // window is non-null for a Dialog once setContentView has run, so the !! holds here.
        projectDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        projectDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        ivBack = projectDialog.findViewById(R.id.ivBack)
        tvHeader = projectDialog.findViewById(R.id.tvHeader)
        etSearchProject = projectDialog.findViewById(R.id.etSearch)
        tvHeader.text = getString(R.string.projects)
        recyclerViewProject = projectDialog.findViewById<RecyclerView>(R.id.recyclerView)
        // Set custom dialog Components
        ivBack.setOnClickListener { projectDialog.dismiss() }
        // Filters the project list on each keystroke. Empty text is passed on as "" and shows
        // every project.
        etSearchProject.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (projectsAdapter != null) {
                    if (s!!.isNotEmpty()) {
                        projectsAdapter!!.getFilter().filter(s.toString())
                    } else {
                        projectsAdapter!!.getFilter().filter("")
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        getProjects()
    }

    /**
     * Reseeds projectsArrayList and loads the account's projects with pageSize=0 and pageNo=1.
     * USER_ID falls back to "null" here, while the other URLs use "0".
     */
    private fun getProjects() {
        val url =
            "projects/GetProjects/?accountId=" + MainActivity.mainAccountId + "&loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "null"
            ) + "&pageSize=0&pageNo=1"
        projectsArrayList.clear()
        // Putting "All Projects" with id 0 first lets the user go back to an unfiltered ledger.
        projectsArrayList.add(
            CategoriesAllDataModel(
                0,
                0,
                "All Projects"
            )
        )
        apiController.get(
            url, requireActivity()
        ) { response ->
            if (recyclerViewProject != null && response != null) {
                if (response.getBoolean("IsSuccess")) {
                    val projectList =
                        Gson().fromJson(response.toString(), ProjectList::class.java)
                    val projectCount = projectList.projectDataList.size
                    for (i in 0 until projectCount) {
                        // Projects with a null name are skipped, but the first argument still
                        // follows i + 1. For example, if only entries 0 and 2 have names, they get
                        // 1 and 3.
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
                    recyclerViewProject!!.layoutManager = LinearLayoutManager(requireActivity())
                    projectsAdapter = ListItemsAdapter(
                        requireActivity(),
                        projectsArrayList, "Project"
                    )
                    recyclerViewProject!!.adapter = projectsAdapter
                    // A pick fills etProject and sets projectName and projectId, then closes the
                    // dialog. The ledger is not fetched again until Apply.
                    projectsAdapter!!.setOnItemClick { data ->
                        requireView().findViewById<TextInputEditText>(R.id.etProject)
                            .setText(Editable.Factory.getInstance().newEditable(data.name))
                        projectName = data.name!!
                        projectId = data.id
                        projectDialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Sends one GET for the ledger through VolleySingleton and fills the list, totals and
     * empty-state views from the reply. Both listeners first check that the view still exists.
     */
    private fun getLedger() {
        // This is set before the request goes out and is not cleared on error while the view is
        // shown, so the
        // view-creation guard does not start a second fetch.
        apiDataReceived = true
        ledgerData = null
        val url =
            "${VolleyRequestService.BASE_URL}Commons/GetUserAccountLedger/?loginUserId=" + sharedPreferences.getString(
                "USER_ID",
                "0"
            ) + "&userId=" + strUserId + "&accountId=" + strAccountId + "&projectId=" + projectId + "&fromDate=" + strStartDate + "&toDate=" + strEndDate
        val request = StringRequest(Request.Method.GET, url,
            listener@{ response: String? ->
                if (view == null) {
                    apiDataReceived = false
                    return@listener
                }
                val rsp =
                    response.toString()
                val jsnobject = JSONObject(rsp)
                // When IsSuccess is false the list area, content and totals bar are hidden and
                // tvNoLedger is shown.
                if (jsnobject.getBoolean("IsSuccess")) {
                    ledgerData = Gson().fromJson(rsp, LedgerData::class.java)
                    if (ledgerData != null) {

                        if (ledgerData!!.ledgerDataArrayList.size > 0) {
                            // Entries are put in ascending order by entityDate before display, so
                            // the last entry is the one the net figure uses.
                            if (ledgerData!!.ledgerDataArrayList.size > 1) {
                                ledgerData!!.ledgerDataArrayList.sortBy { it.entityDate }
                            }
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger)
                                .layoutManager = LinearLayoutManager(requireActivity())
                            ledgerAdapter =
                                LedgerAdapter(requireActivity(), ledgerData!!)
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).adapter =
                                ledgerAdapter
                            // Totals keep decimalDigit places. Each amount is set to decimalDigit
                            // places and then added. For example, "12.75" with 2 digits stays
                            // 12.75 and adds 12.75.
                            var totalCreditAmount = BigDecimal.ZERO.setScale(MainActivity.decimalDigit)
                            var totalDebitAmount = BigDecimal.ZERO.setScale(MainActivity.decimalDigit)
                            for (i in ledgerData!!.ledgerDataArrayList.indices) {
                                // Only "Spent" entries add to the credit total and only "Received"
                                // entries add to the debit total; any other entityType is left out
                                // of both. HALF_DOWN rounds an exact half down, so with
                                // decimalDigit 0 an amount of 2.5 becomes 2 and 3.5 becomes 3.
                                if (ledgerData!!.ledgerDataArrayList[i].entityType == "Spent") {
                                    totalCreditAmount += BigDecimal(ledgerData!!.ledgerDataArrayList[i].entityAmount!!).setScale(
                                        MainActivity.decimalDigit, RoundingMode.HALF_DOWN
                                    )
                                } else if (ledgerData!!.ledgerDataArrayList[i].entityType == "Received") {
                                    totalDebitAmount += BigDecimal(ledgerData!!.ledgerDataArrayList[i].entityAmount!!).setScale(
                                        MainActivity.decimalDigit, RoundingMode.HALF_DOWN
                                    )
                                }
                            }
                            requireView().findViewById<TextView>(R.id.tvCreditBottom).text =
                                MainActivity.currencySymbol + totalCreditAmount
                            requireView().findViewById<TextView>(R.id.tvDebitBottom).text =
                                MainActivity.currencySymbol + totalDebitAmount
                            // Like the two totals, the net keeps decimalDigit places, e.g.
                            // "250.5" with 2 digits shows as 250.50.
                            requireView().findViewById<TextView>(R.id.tvNetBottom).text =
                                MainActivity.currencySymbol + BigDecimal(ledgerData!!.ledgerDataArrayList[ledgerData!!
                                    .ledgerDataArrayList.size - 1].entityRemaining!!).setScale(
                                    MainActivity.decimalDigit,
                                    RoundingMode.HALF_DOWN
                                )
                            requireView().findViewById<TextView>(R.id.tvNoLedger).visibility =
                                View.GONE
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                                View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                                View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id.tvNoLedger).visibility =
                                View.VISIBLE
                            requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                                View.GONE
                            requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                                View.GONE
                            requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                                View.GONE
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.tvNoLedger).visibility =
                            View.VISIBLE
                        requireView().findViewById<ConstraintLayout>(R.id.layout).visibility =
                            View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                            View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                            View.GONE
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.tvNoLedger).visibility =
                        View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility =
                        View.GONE
                }
                // The shimmer is stopped on every reply that gets this far, whatever the result.
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
                requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
            }
        ) errorListener@{ error: VolleyError ->
            log.warning("Volley error: $error")
            // Any Volley failure, such as a timeout, shows the empty state; if the view is already
            // gone it only clears the flag.
            if (view == null) {
                apiDataReceived = false
                return@errorListener
            }
            requireView().findViewById<ConstraintLayout>(R.id.layout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerViewLedger).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutBottom).visibility = View.GONE
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).stopShimmer()
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerLayout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoLedger).visibility =
                View.VISIBLE
        }
        // One attempt with a 60000 ms timeout and no retries, so a slow server leads straight to
        // the error listener.
        request.retryPolicy = DefaultRetryPolicy(
            60000, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Adding request to request queue
        VolleySingleton.getInstance(requireActivity()).addToRequestQueue(request)
    }
}
