/*
 * Shows one employee's personal details on a profile screen and opens an edit screen for them. The
 * employee id is copied from a static field on EmployeeProfileDetailsFragment when the view is
 * created. Each resume fetches the record again through VolleyController, using the account id
 * from MainActivity. The parsed EmployeeDataList is kept in a field. The response callback
 * dismisses the progress dialog and fills the views if the fragment is still attached, and the
 * edit button hands that same object to UpdateEmployeePersonalActivity.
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
import com.solvotor.extam.ui.UpdateEmployeePersonalActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class EmployeeProfilePersonalFragment: Fragment(), View.OnClickListener {
    private val TAG = "EmployeeProfilePersonalFragment"

    private var root: View? = null
    private var sharedPreferences: SharedPreferences? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    /**
     * Stays 0 until onViewCreated copies the id in, and getProfile sends whatever value it holds.
     */
    private var employeeId = 0
    /**
     * Null until a response reports success. A later failed request leaves the previous value in
     * place, so the views redraw with the older data.
     */
    private var employeeDataList: EmployeeDataList? = null
    /**
     * Created in onViewCreated, which runs before onResume, so getProfile can show it.
     */
    private lateinit var progressDialog: Dialog
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reuse the already inflated layout when the view is recreated
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_employee_profile_personal, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read on each view creation, not on resume, so a new id is picked up only when the view
        // is created again.
        employeeId = EmployeeProfileDetailsFragment.employeeId

        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        requireView().findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        getProfile()
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.btnEdit -> {
                // The network check only decides whether the editor opens. The extra is
                // employeeDataList as it stands, which is still null if no fetch has succeeded.
                if (Utils().verifyAvailableNetwork(activity!!)) {
                    val intent = Intent(activity, UpdateEmployeePersonalActivity::class.java)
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

    private fun getProfile(){
        progressDialog.show()
        // With account 5 and employee 12 this builds
        // "employees/GetEmployee/?accountId=5&employeeId=12".
        val url = "employees/GetEmployee/?accountId="+MainActivity.mainAccountId+"&"+
                "employeeId="+employeeId
        apiController.get(url, activity!!) { response ->
            if (response != null){
                // A response without IsSuccess counts as failure. The whole JSON is deserialised
                // as Employee, and only its employeeDataList is kept.
                if (response.has("IsSuccess") && response.getBoolean("IsSuccess")){
                    val employee = Gson().fromJson(response.toString(), Employee::class.java)
                    employeeDataList = employee.employeeDataList
                }
            }
            // Runs for null, failed and successful responses alike, so the dialog is closed
            // whenever the callback runs.
            progressDialog.dismiss()
            // The callback can arrive after the fragment is detached or its view destroyed, and
            // this check keeps requireView and activity!! from throwing then. It also runs after a
            // failure, redrawing from the previous or null data.
            if (isAdded && view != null) updatePersonalProfile()
        }
    }

    /**
     * Each text field shows its value, or "--" when that value is null or empty.
     */
    private fun updatePersonalProfile() {
        // The image loads asynchronously into iv_profile, showing the launcher background until it
        // arrives.
        Glide.with(activity!!)
            .load(employeeDataList?.thumbImageUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .into(requireView().findViewById<ImageView>(R.id.iv_profile));
        val fatherName = employeeDataList?.fatherName
        if (!fatherName.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvFatherName).text = employeeDataList?.fatherName
        else
            requireView().findViewById<TextView>(R.id.tvFatherName).text = "--"

        val motherName = employeeDataList?.motherName
        if (!motherName.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvMotherName).text = employeeDataList?.motherName
        else
            requireView().findViewById<TextView>(R.id.tvMotherName).text = "--"

        val emergencyPerson = employeeDataList?.emergencyContactPerson
        if (!emergencyPerson.isNullOrEmpty())
            // Only the person's name is checked. With person "X" and relation "Parent" the text
            // becomes "X (Parent)".
            requireView().findViewById<TextView>(R.id.tvEmergencyPerson).text = employeeDataList?.emergencyContactPerson.plus(" (").plus(employeeDataList?.emergencyContactRelation).plus(")")
        else
            requireView().findViewById<TextView>(R.id.tvEmergencyPerson).text = "--"

        val emergencyContact = employeeDataList?.emergencyContactNo
        if (!emergencyContact.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvEmergencyContact).text = employeeDataList?.emergencyContactNo
        else
            requireView().findViewById<TextView>(R.id.tvEmergencyContact).text = "--"

        val bloodGroup = employeeDataList?.bloodGroup
        if (!bloodGroup.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvBloodGroup).text = employeeDataList?.bloodGroup
        else
            requireView().findViewById<TextView>(R.id.tvBloodGroup).text = "--"

        val permanentAddress = employeeDataList?.displayPermanentAddress
        if (!permanentAddress.isNullOrEmpty())
            requireView().findViewById<TextView>(R.id.tvPermanentAddress).text = employeeDataList?.displayPermanentAddress
        else
            requireView().findViewById<TextView>(R.id.tvPermanentAddress).text = "--"
    }
}
