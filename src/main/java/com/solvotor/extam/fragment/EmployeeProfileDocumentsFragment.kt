/*
 * Fetches the employee selected in EmployeeProfileDetailsFragment on each resume and shows the
 * name of each proof on file, or -- when there is none. The parsed EmployeeDataList is kept so
 * that the edit button can hand it to the upload screen. Until the first successful reply it is
 * null, so the data extra sent is null too.
 */
package com.solvotor.extam.fragment

import android.content.Intent
import android.os.Bundle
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
import com.solvotor.extam.ui.UpdateEmployeeDocumentsActivity
import com.solvotor.extam.utils.Utils
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

/**
 * The Documents tab of an employee profile: which proofs are on file, and the edit button that
 * opens the upload screen with the employee as the "data" extra.
 */
class EmployeeProfileDocumentsFragment : Fragment() {

    private val apiController = VolleyController(VolleyRequestService())
    private var employeeDataList: EmployeeDataList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_employee_profile_documents, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener {
            // The upload screen opens only while a network is available; otherwise a no-internet
            // toast appears.
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                val intent = Intent(requireActivity(), UpdateEmployeeDocumentsActivity::class.java)
                intent.putExtra("data", employeeDataList)
                startActivity(intent)
            } else
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        val url = "employees/GetEmployee/?accountId=" + MainActivity.mainAccountId +
                "&employeeId=" + EmployeeProfileDetailsFragment.employeeId
        // Fetching again on resume means that proofs uploaded on the edit screen appear on return.
        // A failed reply or a destroyed view leaves the earlier texts and data untouched.
        apiController.get(url, requireActivity()) { result ->
            if (result != null && result.optBoolean("IsSuccess") && view != null) {
                // The whole reply is parsed as Employee, whose employeeDataList holds the proof
                // fields read below.
                employeeDataList = Gson().fromJson(result.toString(), Employee::class.java).employeeDataList
                val e = employeeDataList!!
                show(R.id.tvTaxId, e.taxationIdentityProof)
                show(R.id.tvAddress, e.addressProof)
                show(R.id.tvDriving, e.drivingLicenceProof)
                show(R.id.tvOther, e.otherDocunemtProof)
            }
        }
    }

    private fun show(id: Int, name: String?) {
        // Null and empty names both show --.
        requireView().findViewById<TextView>(id).text = if (name.isNullOrEmpty()) "--" else name
    }
}
