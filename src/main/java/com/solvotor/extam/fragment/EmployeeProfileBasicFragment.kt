/*
 * Loads one employee's profile from the server each time this fragment resumes and fills the
 * basic-profile views, with an edit button that opens the update screen. The employee id comes
 * from the static field of EmployeeProfileDetailsFragment, and the account id from MainActivity.
 * onViewCreated prepares the progress dialog and click listener, then onResume calls getProfile,
 * whose network callback stores employeeDataList and calls updateBasicProfile. The edit click
 * forwards that same stored employeeDataList.
 */
package com.solvotor.extam.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.solvotor.extam.R
import com.solvotor.extam.data.Employee
import com.solvotor.extam.data.EmployeeDataList
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.UpdateEmployeeProfileActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class EmployeeProfileBasicFragment : Fragment(), View.OnClickListener {

    private val TAG = "EmployeeProfileBasicFragment"
    /**
     * Last successfully parsed profile. It is null until the first successful load, and later
     * failed loads leave it unchanged.
     */
    private var employeeDataList: EmployeeDataList? = null
    private var root: View? = null
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Assigned in onViewCreated, which runs before onResume, so getProfile can show it.
     */
    private lateinit var progressDialog: Dialog
    private var employeeId = 0
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Get All views from layout.
        if (root == null) {
            // The inflated view is kept in root, so a later onCreateView on this instance returns
            // the same view instead of inflating again.
            root = inflater.inflate(R.layout.fragment_employee_profile_basic, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get all passed value from EmployeeProfileDetailsFragment.
        employeeId = EmployeeProfileDetailsFragment.employeeId

        // Get All user preferences using SharedPreferences.
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

        // Initialise progress dialog.
        progressDialog = Utils.progressDialog(requireActivity())

        // Handle Button Click Events.
        requireView().findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means that returning from UpdateEmployeeProfileActivity shows
        // the edited values.
        getProfile()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnEdit -> {

                if (Utils().verifyAvailableNetwork(activity!!)) {

                    val intent = Intent(activity, UpdateEmployeeProfileActivity::class.java)
                    // Passes the whole profile to the update screen under the key "data". If no
                    // load has succeeded yet, this extra is null.
                    intent.putExtra("data", employeeDataList)
                    startActivity(intent)
                } else {
                    Toast.makeText(
                        activity!!,
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun getProfile() {

        progressDialog.show()

        // Create a request url.
        val url =
            "employees/GetEmployee/?accountId=" + MainActivity.mainAccountId + "&employeeId=" + employeeId

        apiController.get(url, requireActivity()) {
            if (it != null) {
                // Only a response with IsSuccess true replaces the stored profile. A missing flag,
                // a false flag or a null response keeps the previous data.
                if (it.has("IsSuccess") && it.getBoolean("IsSuccess")) {

                    //Initialise Gson and get all data.
                    val employee = Gson().fromJson(it.toString(), Employee::class.java)
                    employeeDataList = employee.employeeDataList
                }
            }
            // The dialog is dismissed on every callback, successful or not, so it does not stay on
            // screen after an error.
            progressDialog.dismiss()
            // Called after success and failure alike, once employeeDataList has been set by this
            // or an earlier load.
            if (employeeDataList != null) updateBasicProfile()
        }
    }

    /**
     * Writes each field into its view. A null or empty value becomes "--", and labelled fields
     * keep their prefix, for example a missing department shows "Department: --".
     */
    private fun updateBasicProfile() {

        // Get All data from Employee object & set into views.
        Glide.with(requireActivity())
            .load(employeeDataList!!.thumbImageUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .into(requireView().findViewById<ImageView>(R.id.iv_profile))

        if (!employeeDataList!!.name.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvName).text = employeeDataList!!.name
        } else {
            requireView().findViewById<TextView>(R.id.tvName).text = "--"
        }

        if (!employeeDataList!!.mobileNo.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvMobile).text = employeeDataList!!.mobileNo
        } else {
            requireView().findViewById<TextView>(R.id.tvMobile).text = "--"
        }

        if (!employeeDataList!!.email.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvEmail).text = employeeDataList!!.email
        } else {
            requireView().findViewById<TextView>(R.id.tvEmail).text = "--"
        }

        if (!employeeDataList!!.gender.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvGender).text = employeeDataList!!.gender
        } else {
            requireView().findViewById<TextView>(R.id.tvGender).text = "--"
        }

        if (!employeeDataList!!.dateOfBirth.isNullOrEmpty()) {
            // The non-null assertion holds because the isNullOrEmpty check above has already ruled
            // out null. Utils().getShortDate reformats the raw date string.
            requireView().findViewById<TextView>(R.id.tvDOB).text = Utils().getShortDate(
                employeeDataList!!.dateOfBirth!!
            )
        } else {
            requireView().findViewById<TextView>(R.id.tvDOB).text = "--"
        }

        if (!employeeDataList!!.employeeCode.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvEmployeeCode).text =
                "Employee Code: " + employeeDataList!!.employeeCode
        } else {
            requireView().findViewById<TextView>(R.id.tvEmployeeCode).text = "Employee Code: --"
        }

        if (!employeeDataList!!.department.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvDepartment).text =
                "Department: " + employeeDataList!!.department
        } else {
            requireView().findViewById<TextView>(R.id.tvDepartment).text = "Department: --"
        }

        if (!employeeDataList!!.designation.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvDesignation).text =
                "Designation: " + employeeDataList!!.designation
        } else {
            requireView().findViewById<TextView>(R.id.tvDesignation).text = "Designation: --"
        }

        if (!employeeDataList!!.displayAddress.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvAddress).text =
                employeeDataList!!.displayAddress
        } else {
            requireView().findViewById<TextView>(R.id.tvAddress).text = "--"
        }
    }
}
