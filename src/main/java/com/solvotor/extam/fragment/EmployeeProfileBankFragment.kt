/*
 * Shows an employee's bank details and opens the edit screen for them. The employee id is read
 * from EmployeeProfileDetailsFragment's shared employeeId when the view is created. On every
 * resume the profile is fetched through VolleyController and the parsed EmployeeDataList is kept.
 * The four bank fields are then filled from it. Because of the resume fetch, changes made in
 * UpdateEmployeeBankActivity appear on return. The Edit button passes the stored EmployeeDataList
 * to UpdateEmployeeBankActivity, and only when the network is available.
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
import com.solvotor.extam.ui.UpdateEmployeeBankActivity
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

import org.json.JSONObject

class EmployeeProfileBankFragment : Fragment(), View.OnClickListener {
    private val TAG = "EmployeeProfileBankFragment"
    /**
     * The view is inflated once and the same instance is returned each time onCreateView runs
     * again.
     */
    private var root: View? = null
    private lateinit var sharedPreferences: SharedPreferences
    private val service: VolleyRequestService = VolleyRequestService()
    private val apiController: VolleyController = VolleyController(service)
    /**
     * Set again from the details fragment's shared value each time the view is created. It is used
     * to build the profile request.
     */
    var employeeId: Int = 0
    private lateinit var progressDialog: Dialog

    /**
     * Stays null until the first successful response and then keeps the last good result. It is
     * sent to the edit screen as is, so it can be null if Edit is tapped before any load.
     */
    private var employeeDataList: EmployeeDataList? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (root == null) {
            root =
                inflater.inflate(R.layout.fragment_employee_profile_bank, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        employeeId = EmployeeProfileDetailsFragment.employeeId
        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())
        requireView().findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        getProfile()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnEdit -> {
                // The edit screen is opened only with a network connection. Otherwise a toast is
                // shown and nothing else happens.
                if (Utils().verifyAvailableNetwork(requireActivity())) {
                    val intent = Intent(requireActivity(), UpdateEmployeeBankActivity::class.java)
                    intent.putExtra("data", employeeDataList)
                    startActivity(intent)

                } else {
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
        }
    }

    private fun getProfile() {
        // Shown here and closed in the callback, whether the result is null, unsuccessful or
        // parsed.
        progressDialog.show()
        val url = "employees/GetEmployee/?accountId=" + MainActivity.mainAccountId +
                "&employeeId=" + employeeId

        apiController.get(url, requireActivity()) { result: JSONObject? ->
            Log.e(TAG, "getProfile: $result")
            if (result != null) {
                // A missing IsSuccess key counts as failure instead of throwing, so the earlier
                // employeeDataList stays in place.
                val isSuccess: Boolean = result.has("IsSuccess") && result.getBoolean("IsSuccess")
                if (isSuccess) {
                    val data = Gson().fromJson(result.toString(), Employee::class.java)
                    employeeDataList = data.employeeDataList
                }
            }
            progressDialog.dismiss()
            // This runs even when the request failed, showing the last loaded profile. It is
            // skipped if no profile was ever loaded, because employeeDataList is still null.
            if (employeeDataList != null) updateProfile()
        }
    }

    /**
     * Each of the four fields shows its value, or "--" when the value is null or empty. For
     * example, an AccountNo of "" is shown as "--".
     */
    private fun updateProfile() {
        val profileData = employeeDataList
        // The `!!` holds because getProfile calls this only after checking that employeeDataList
        // is not null.
        if (!profileData!!.AccountHolderName.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvHolderName).text =
                "${profileData.AccountHolderName}"
        } else {
            requireView().findViewById<TextView>(R.id.tvHolderName).text = "--"
        }
        if (!profileData.AccountNo.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvAccountNumber).text =
                "${profileData.AccountNo}"
        } else {
            requireView().findViewById<TextView>(R.id.tvAccountNumber).text = "--"
        }
        if (!profileData.BankName.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvBankName).text = "${profileData.BankName}"
        } else {
            requireView().findViewById<TextView>(R.id.tvBankName).text = "--"
        }
        if (!profileData.IFSCCode.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvIFSCCode).text = "${profileData.IFSCCode}"
        } else {
            requireView().findViewById<TextView>(R.id.tvIFSCCode).text = "--"
        }
    }
}
