/*
 * Shows one employee's salary and deduction figures fetched from the server. onViewCreated takes
 * the employee id from EmployeeProfileDetailsFragment and builds the progress dialog; each
 * onResume then calls getProfile, which requests the record, keeps the parsed EmployeeDataList and
 * passes it to updateProfile to fill the text views. The edit button hands that same stored record
 * to UpdateEmployeeSalaryActivity, and returning from it resumes this fragment, which fetches
 * again. progressDialog must be set in onViewCreated before getProfile runs, which the fragment
 * lifecycle ensures because onViewCreated precedes onResume.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.solvotor.extam.R
import com.solvotor.extam.data.Employee
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.UpdateEmployeeSalaryActivity
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import org.json.JSONObject

class EmployeeProfileSalaryFragment : Fragment(), View.OnClickListener {

    private val TAG = "EmployeeProfileSalaryFragment"

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    /**
     * The layout is inflated once and returned again on later onCreateView calls, so figures set
     * earlier stay visible until the next fetch replaces them.
     */
    private var root: View? = null
    /**
     * Stays 0 until onViewCreated copies it from EmployeeProfileDetailsFragment.
     */
    private var employeeId = 0
    /**
     * Null until a successful response arrives; a later failed fetch leaves the last good record
     * in place.
     */
    private var employeeDataList: EmployeeDataList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_employee_profile_salary, container, false)
        }

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The id is read only when the view is created, so a change to it afterwards is not seen
        // until the view is created again.
        employeeId = EmployeeProfileDetailsFragment.employeeId
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        requireView().findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume, not once, means changes saved in UpdateEmployeeSalaryActivity
        // appear when the user comes back.
        getProfile()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnEdit -> {
                val utils = Utils()
                // The editor opens only when a network is available; otherwise a toast is shown
                // and nothing else happens.
                if (utils.verifyAvailableNetwork(activity!!)) {
                    val intent = Intent(activity, UpdateEmployeeSalaryActivity::class.java)
                    // Passes the last successfully fetched record, which the editor receives as
                    // its starting data.
                    intent.putExtra("data", employeeDataList)
                    startActivity(intent)
                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun getProfile() {
        progressDialog.show()
        // Relative path with both ids in the query; for example, account 5 and employee 12 give
        // employees/GetEmployee/?accountId=5&employeeId=12.
        val url = "employees/GetEmployee/?accountId=${MainActivity.mainAccountId}&employeeId=${employeeId}"
        apiController.get(url, activity!!) { jsonObject: JSONObject? ->
            Log.e(TAG, "getProfile: $jsonObject")
            // A null response, a missing IsSuccess key or IsSuccess false all skip parsing and
            // keep the previous employeeDataList.
            if (jsonObject != null && jsonObject.has("IsSuccess")) {
                if (jsonObject.getBoolean("IsSuccess")) {
                    // The whole response body is mapped onto Employee, whose nested
                    // employeeDataList carries the salary fields.
                    val employee: Employee = Gson().fromJson(jsonObject.toString(), Employee::class.java)
                    employeeDataList = employee.employeeDataList
                }
            }

            // Dismiss and redraw run on every outcome, so the dialog closes even when the request
            // fails and the screen keeps its old figures.
            progressDialog.dismiss()
            updateProfile()
        }
    }

    // Shows each salary field, or "--" when the value is missing
    private fun updateProfile() {
        // The callback can arrive after the view is gone, and requireView would throw then, so
        // drawing stops here; with no record yet there is nothing to show.
        if (employeeDataList == null || view == null) return

        // isNullOrEmpty treats null and "" alike, so a basicSalary of "" shows "--" while "25000"
        // shows 25000; whitespace-only text is shown unchanged.
        if (employeeDataList!!.basicSalary.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvBasicSalary).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvBasicSalary).text = employeeDataList!!.basicSalary
        }

        if (employeeDataList!!.inLieuOfPF.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvProvidentFund).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvProvidentFund).text = employeeDataList!!.inLieuOfPF
        }

        if (employeeDataList!!.HRA.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvHRA).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvHRA).text = employeeDataList!!.HRA
        }

        if (employeeDataList!!.conveyanceAllowance.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvConveyance).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvConveyance).text = employeeDataList!!.conveyanceAllowance
        }

        if (employeeDataList!!.specialAllowance.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvSpecialAllowance).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvSpecialAllowance).text = employeeDataList!!.specialAllowance
        }

        if (employeeDataList!!.medicalAllowance.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvMedicalAllowance).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvMedicalAllowance).text = employeeDataList!!.medicalAllowance
        }

        // Gross salary, total deductions and net pay are shown as the server sends them and are
        // not summed from the fields above.
        if (employeeDataList!!.grossSalary.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvTotal).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvTotal).text = employeeDataList!!.grossSalary
        }

        if (employeeDataList!!.TDS.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvTDS).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvTDS).text = employeeDataList!!.TDS
        }

        if (employeeDataList!!.ESIC.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvESIC).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvESIC).text = employeeDataList!!.ESIC
        }

        if (employeeDataList!!.PF.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvPF).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvPF).text = employeeDataList!!.PF
        }

        if (employeeDataList!!.otherDeducation.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvOther).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvOther).text = employeeDataList!!.otherDeducation
        }

        if (employeeDataList!!.totalDeducation.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvDTotal).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvDTotal).text = employeeDataList!!.totalDeducation
        }

        // Net pay goes into tvGrandTotal, the last field filled.
        if (employeeDataList!!.netPay.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvGrandTotal).text = "--"
        } else {
            requireView().findViewById<TextView>(R.id.tvGrandTotal).text = employeeDataList!!.netPay
        }
    }
}
