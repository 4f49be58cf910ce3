/*
 * Displays one salary or advance-pay record for an employee, chosen by the SalaryId, EmployeeId
 * and AdvancePay fragment arguments. Each onResume calls getSalary, which fetches the record
 * through VolleyController, stores it in salaryDataList and then calls updateSalary to fill the
 * cached root view. The options menu works from that stored record: edit opens the advance or
 * payroll editor, and share runs checkPermissions, then shareDialog, then getPdf, which asks the
 * server for a payslip URL and hands it to DownloadShareFile. onViewCreated sets progressDialog
 * and sharedPreferences, which onResume and the menu callbacks then use.
 */
package com.solvotor.extam.fragment

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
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
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.solvotor.extam.R
import com.solvotor.extam.data.SalaryDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.CreateUpdateAdvanceSalaryActivity
import com.solvotor.extam.ui.CreateUpdatePayrollActivity
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.utils.DownloadShareFile
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.Gson
import org.json.JSONObject

class SalaryDetailsFragment : Fragment() {
    private val TAG = "SalaryDetailsFragment"
    /**
     * The request service and controller belong to this fragment instance, and getSalary and
     * getPdf send their GET calls through them.
     */
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private var root: View? = null
    /**
     * salaryId and employeeId stay 0 unless arguments are present; onViewCreated fills them before
     * getSalary builds its URL.
     */
    private var salaryId: Int = 0
    private var employeeId: Int = 0
    /**
     * Passed to requestPermissions and checked again in onRequestPermissionsResult, so that only
     * this fragment's own storage request is handled there.
     */
    private  val REQUEST_PERMISSION_CODE  = 111
    /**
     * Null until the first successful getSalary response. The edit and share menu actions check it
     * and show a "try after some time" toast while it is still null.
     */
    private var salaryDataList: SalaryDataList? = null
    private lateinit var progressDialog: Dialog
    /**
     * Comes from the AdvancePay argument, not from the fetched record. It sets the toolbar title
     * and hides the share item.
     */
    private var advancePay: Boolean = false
    private var pdfUrl: String? = null
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this call onCreateOptionsMenu is never invoked, and neither the edit nor the
        // share item appears.
        setHasOptionsMenu(true)
        // The inflated view is kept in root and returned again when the view is recreated, so text
        // and visibility set by an earlier updateSalary call carry over.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_salary_details, container, false)
        }
        return root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity!! as MainActivity).supportActionBar!!.apply {
            show()
        }
        MainActivity.bottomNavView!!.visibility = View.VISIBLE
        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key, so an absent id goes into the request as
            // 0.
            salaryId = requireArguments().getInt("SalaryId")
            employeeId = requireArguments().getInt("EmployeeId")
            advancePay =  requireArguments().getBoolean("AdvancePay", false)
        }
        if (advancePay) {
            (activity!! as MainActivity).supportActionBar?.apply {
                title = getString(R.string.advance_details)
            }
        } else {
            (activity!! as MainActivity).supportActionBar?.apply {
                title = getString(R.string.salary_details)
            }
        }
        // getPdf and onCreateOptionsMenu read USER_ID from this store, so it has to be assigned
        // before either of them runs.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // onResume comes after onViewCreated in the fragment lifecycle, so this lateinit dialog
        // already exists when getSalary first shows it.
        progressDialog = Utils.progressDialog(activity!!)
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume means that coming back from the editor activities shows the
        // updated record, not the one held in salaryDataList.
        getSalary()
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.salary_menu, menu)
        val item: MenuItem = menu.findItem(R.id.action_edit)
        // Edit is shown only when the stored USER_ID string equals ownerId as text. For example,
        // "42" matches an ownerId of 42, while the default "0" matches only an ownerId of 0.
        item.isVisible = sharedPreferences.getString("USER_ID", "0") == MainActivity.ownerId.toString()
        val item1: MenuItem = menu.findItem(R.id.action_share)
        item1.isVisible = !advancePay
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                if (salaryDataList != null) {
                    checkPermissions()
                } else {
                    Toast.makeText(activity, "Please try after some time", Toast.LENGTH_SHORT)
                        .show()
                }
                true
            }

            R.id.action_edit -> {
                if (salaryDataList != null) {
                    // The editor is picked from the fetched record's isAdvanceSalary flag, not
                    // from the advancePay argument, and the whole record is passed as the
                    // "SalaryDataList" extra.
                    if (salaryDataList!!.isAdvanceSalary) {
                        val salaryIntent = Intent(activity!!,
                            CreateUpdateAdvanceSalaryActivity::class.java)
                        salaryIntent.putExtra("SalaryDataList", salaryDataList!!)
                        startActivity(salaryIntent)
                    } else {
                        val salaryIntent = Intent(activity!!,
                            CreateUpdatePayrollActivity::class.java)
                        salaryIntent.putExtra("SalaryDataList", salaryDataList!!)
                        startActivity(salaryIntent)
                    }
                } else {
                    Toast.makeText(activity, "Please try after some time", Toast.LENGTH_SHORT)
                        .show()
                }
                true
            }
            else -> {
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                super.onOptionsItemSelected(item)
            }
        }
    }

    private fun getSalary() {
        progressDialog.show()
        // The relative path carries the salary id, the shared mainAccountId and the employee id as
        // query parameters.
        var apiUrl: String =  "Salaries/GetSalary/?salaryId=$salaryId&accountId=${MainActivity.mainAccountId}&employeeId=$employeeId"
        apiController.get(apiUrl, activity!!) {
            // The callback can arrive after the fragment is detached or its view is destroyed.
            // Those cases, and a null response, skip parsing, so updateSalary's requireView calls
            // are reached only while a view exists.
            if (it != null && isAdded && view != null) {
                if (it.has("IsSuccess") && it.getBoolean("IsSuccess")) {
                    // Only the "Data" object is mapped by Gson. When IsSuccess is missing or
                    // false, salaryDataList keeps its earlier value, which is null on the first
                    // load.
                    val jsonObject = JSONObject(it.toString()).getJSONObject("Data")
                    salaryDataList = Gson().fromJson(
                        jsonObject.toString(),
                        SalaryDataList::class.java
                    )
                    updateSalary()
                }
            }
            // Runs on every path, including the skipped ones, so the dialog shown at the start of
            // getSalary is always dismissed.
            progressDialog.dismiss()
        }
    }
    /**
     * Called only after a successful parse. It dereferences salaryDataList and its employee with
     * !!, and writes every field straight into the current view.
     */
    private fun updateSalary() {
        Glide.with(activity!!).load(salaryDataList!!.employee!!.thumbImageUrl).into(requireView().findViewById<ImageView>(
            R.id.ivLogo))
        requireView().findViewById<TextView>(R.id.tvTitle).text = salaryDataList!!.employee!!.name
        // The currency symbol is joined directly to netPay with no separator.
        requireView().findViewById<TextView>(R.id.tvSalary).text = MainActivity.currencySymbol+ salaryDataList!!.netPay
        // Department, designation and employee code each get a labelled line when non-empty, and
        // their view is set to GONE otherwise.
        if (!salaryDataList!!.employee!!.department.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvDepartment).text = "Department: ${salaryDataList!!.employee!!.department}"
        } else {
            requireView().findViewById<TextView>(R.id.tvDepartment).visibility = View.GONE
        }
        if (!salaryDataList!!.employee!!.designation.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvDesignation).text = "Designation: ${salaryDataList!!.employee!!.designation}"
        } else {
            requireView().findViewById<TextView>(R.id.tvDesignation).visibility = View.GONE
        }
        if (!salaryDataList!!.employee!!.employeeCode.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvEmployeeCode).text = "Employee Code: ${salaryDataList!!.employee!!.employeeCode}"
        } else {
            requireView().findViewById<TextView>(R.id.tvEmployeeCode).visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.tvDate).text = "Month: ${salaryDataList!!.salaryMonthName}, ${salaryDataList!!.salaryYear}"
        requireView().findViewById<TextView>(R.id.tvPaymentMode).text = "Payment Mode: ${salaryDataList!!.displayPaymentMode}"
        // salaryDate is turned into a string and formatted by Utils().getDate before it is shown.
        requireView().findViewById<TextView>(R.id.tvDateTime).text = Utils().getDate(salaryDataList!!.salaryDate.toString())
        // An advance record hides the month, leaves and breakdown blocks and reuses tvWorking for
        // the remarks. The payroll branch sets those views back to VISIBLE because the cached root
        // may still hold an earlier advance layout. tvWorking and the advance deduction rows are
        // never restored this way.
        if (salaryDataList!!.isAdvanceSalary) {
            if (salaryDataList!!.remarks.isNullOrEmpty()) {
                requireView().findViewById<TextView>(R.id.tvWorking).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvWorking).text = "Advance given for ${salaryDataList!!.remarks}"
            }
            requireView().findViewById<TextView>(R.id.tvDate).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvLeaves).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layoutDetails).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvDate).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvLeaves).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvWorking).text = "Working Days: ${salaryDataList!!.workingDays}"
            requireView().findViewById<TextView>(R.id.tvLeaves).text = "Paid Leaves: ${salaryDataList!!.paidLeaveDays}"
            requireView().findViewById<ConstraintLayout>(R.id.layoutDetails).visibility = View.VISIBLE
            // From here on, each nullable amount shows its value, or "--" when the server left it
            // out.
            if (salaryDataList!!.basicSalary != null) {
                requireView().findViewById<TextView>(R.id.tvBasicSalary).text = "${salaryDataList!!.basicSalary}"
            } else {
                requireView().findViewById<TextView>(R.id.tvBasicSalary).text = "--"
            }
            if (salaryDataList!!.inLieuOfPF != null) {
                requireView().findViewById<TextView>(R.id.tvProvidentFund).text = "${salaryDataList!!.inLieuOfPF}"
            } else {
                requireView().findViewById<TextView>(R.id.tvProvidentFund).text = "--"
            }
            if (salaryDataList!!.HRA != null) {
                requireView().findViewById<TextView>(R.id.tvHRA).text = "${salaryDataList!!.HRA}"
            } else {
                requireView().findViewById<TextView>(R.id.tvHRA).text = "--"
            }
            if (salaryDataList!!.conveyanceAllowance != null) {
                requireView().findViewById<TextView>(R.id.tvConveyance).text = "${salaryDataList!!.conveyanceAllowance}"
            } else {
                requireView().findViewById<TextView>(R.id.tvConveyance).text = "--"
            }
            if (salaryDataList!!.specialAllowance != null) {
                requireView().findViewById<TextView>(R.id.tvSpecialAllowance).text = "${salaryDataList!!.specialAllowance}"
            } else {
                requireView().findViewById<TextView>(R.id.tvSpecialAllowance).text = "--"
            }
            if (salaryDataList!!.medicalAllowance != null) {
                requireView().findViewById<TextView>(R.id.tvMedicalAllowance).text = "${salaryDataList!!.medicalAllowance}"
            } else {
                requireView().findViewById<TextView>(R.id.tvMedicalAllowance).text = "--"
            }

            if (salaryDataList!!.grossSalary != null) {
                requireView().findViewById<TextView>(R.id.tvTotal).text = "${salaryDataList!!.grossSalary}"
            } else {
                requireView().findViewById<TextView>(R.id.tvTotal).text = "--"
            }
            if (salaryDataList!!.TDS != null) {
                requireView().findViewById<TextView>(R.id.tvTDS).text = "${salaryDataList!!.TDS}"
            } else {
                requireView().findViewById<TextView>(R.id.tvTDS).text = "--"
            }
            if (salaryDataList!!.ESIC != null) {
                requireView().findViewById<TextView>(R.id.tvESIC).text = "${salaryDataList!!.ESIC}"
            } else {
                requireView().findViewById<TextView>(R.id.tvESIC).text = "--"
            }
            if (salaryDataList!!.PF != null) {
                requireView().findViewById<TextView>(R.id.tvPF).text = "${salaryDataList!!.PF}"
            } else {
                requireView().findViewById<TextView>(R.id.tvPF).text = "--"
            }
            if (salaryDataList!!.otherDeducation != null) {
                requireView().findViewById<TextView>(R.id.tvOther).text = "${salaryDataList!!.otherDeducation}"
            } else {
                requireView().findViewById<TextView>(R.id.tvOther).text = "--"
            }
            if (salaryDataList!!.totalDeducation != null) {
                requireView().findViewById<TextView>(R.id.tvDTotal).text = "${salaryDataList!!.totalDeducation}"
            } else {
                requireView().findViewById<TextView>(R.id.tvDTotal).text = "--"
            }
            if (salaryDataList!!.netPay != null) {
                requireView().findViewById<TextView>(R.id.tvGrandTotal).text = "${salaryDataList!!.netPay}"
            } else {
                requireView().findViewById<TextView>(R.id.tvGrandTotal).text = "--"
            }
            // Like the fields above, the difference falls back to "--" when grossSalary or
            // totalDeducation is missing.
            val gross = salaryDataList!!.grossSalary
            val deducation = salaryDataList!!.totalDeducation
            // For example, a gross of 30000 and deductions of 2500 display as 27500.
            requireView().findViewById<TextView>(R.id.tvSalaryAfterDeducation).text = if (gross != null && deducation != null) "${gross - deducation}" else "--"
            // The due-advance row is hidden only when the value is exactly 0. A null value keeps
            // the row visible and still writes the value into it.
            if (salaryDataList!!.dueAdvanceSalary != null && salaryDataList!!.dueAdvanceSalary == 0) {
                requireView().findViewById<TextView>(R.id.tvAdvanceSalary).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAdvanceSalaryText).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvAdvanceSalary).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAdvanceSalaryText).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAdvanceSalary).text = "${salaryDataList!!.dueAdvanceSalary}"
            }
            // Same rule as the due-advance row: only an exact 0 hides the advance deduction row
            // and its label.
            if (salaryDataList!!.advanceSalaryDeducation != null && salaryDataList!!.advanceSalaryDeducation == 0) {
                requireView().findViewById<TextView>(R.id.tvAdvanceSalaryD).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.tvAdvanceSalaryDText).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tvAdvanceSalaryD).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAdvanceSalaryDText).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAdvanceSalaryD).text = "${salaryDataList!!.advanceSalaryDeducation}"
            }

            // This runs after the earlier tvGrandTotal assignment, so with a null netPay the final
            // text is empty and not "--".
            if (salaryDataList!!.netPay != null) {
                requireView().findViewById<TextView>(R.id.tvGrandTotal).text = "${salaryDataList!!.netPay}"
            } else {
                requireView().findViewById<TextView>(R.id.tvGrandTotal).text = ""
            }
        }
    }

    /**
     * Runs only from the share action once a record is loaded. It either asks for both storage
     * permissions or, when both are already granted, goes straight to shareDialog.
     */
    private fun checkPermissions() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted. One denial gives -1 and two give -2, and either starts the request.
        if ((ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) +
                    ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION_CODE)
            } else {
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSION_CODE)
            }
        } else {
            shareDialog()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Uses the same sum as checkPermissions: 0 + 0 counts as granted, while any -1 leads
            // to the explanation dialog.
            if (grantResults.isNotEmpty() && (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                shareDialog()
            } else {
                // The dialog cannot be cancelled. YES opens this app's system settings page, and
                // NO shows a toast and leaves sharing undone.
                MaterialAlertDialogBuilder(activity!!)
                    .setTitle("Please Grant Permissions")
                    .setMessage("To download & share salary pdf please grant Storage permissions, Tap YES for allow permissions to save photos, media and files on your device.")
                    .setPositiveButton("YES") { dialog, _ ->
                        dialog.dismiss()
                        // The settings screen is started in a new task and kept out of history and
                        // recents, targeting the package named in the "package:" URI.
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.data = Uri.parse("package:" + activity!!.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                    .setNegativeButton("NO") { dialog, _ ->
                        Toast.makeText(activity!!,
                            "You can't download and share files",
                            Toast.LENGTH_SHORT).show()
                        dialog.dismiss()
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }
    /**
     * Asks the user to confirm before anything is downloaded. Only Yes, with a network available,
     * leads to getPdf.
     */
    private fun shareDialog() {
       MaterialAlertDialogBuilder(activity!!)
           .setTitle("Share PDF")
           .setMessage("Want to share a pdf file for this salary slip with someone on messaging services?")
           .setPositiveButton("Yes") { dialog, _ ->
               val utils = Utils()
               if (utils.verifyAvailableNetwork(activity!!)) {
                   // The progress dialog is shown here, before the request is sent, and getPdf's
                   // callback dismisses it.
                   progressDialog.show()
                   getPdf()
               } else {
                   // With no network, the PDF request is never made and only a toast appears.
                   Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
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
     * Requests a payslip PDF link for the same salary and employee, sending the stored USER_ID as
     * loginUserId ("0" when none is stored).
     */
    private fun getPdf() {
        var apiUrl: String =  "Salaries/GetEmployeeSalaryPayslipPdf/?loginUserId=${sharedPreferences.getString("USER_ID","0")}&accountId=${MainActivity.mainAccountId}&employeeId=$employeeId&salaryId=$salaryId"
        apiController.get(apiUrl, activity!!) {
            if (it != null) {
                if (it.has("IsSuccess") && it.getBoolean("IsSuccess")) {
                    // On success "Data" holds the file URL. It is passed to DownloadShareFile with
                    // the "PDF" type and a file name built from the employee's name plus
                    // "_Salary_Slip".
                    pdfUrl = it.getString("Data")
                    progressDialog.dismiss()
                    DownloadShareFile(activity!!).execute(pdfUrl, "PDF", "${salaryDataList!!.employee!!.name}_Salary_Slip")
                } else {
                    // On failure the server's "Message" text is shown as a toast, and no download
                    // starts.
                    Toast.makeText(activity, it.getString("Message"), Toast.LENGTH_SHORT).show()
                }
            }
            // Runs for every response, including a null one, so the dialog shown by shareDialog is
            // dismissed even when nothing is downloaded.
            progressDialog.dismiss()
        }
    }
}
