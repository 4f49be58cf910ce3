/*
 * Loads the signed-in user's profile each time the tab resumes, then fills eleven document slots
 * with an icon or a picture and sets two title texts. onResume calls getProfile. Its callback
 * stores the parsed profile in profileDataList and, if the view still exists, calls
 * updateDocuments, which passes each name and url pair to show. The same stored profile is what
 * the edit button sends to UpdateDocumentsActivity, so until the first reply parses, that extra is
 * null. onViewCreated must run before getProfile, because getProfile uses the preferences and
 * progress dialog it sets up.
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
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.solvotor.extam.R
import com.solvotor.extam.data.Profile
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.UpdateDocumentsActivity
import com.solvotor.extam.utils.Utils

/**
 * Documents tab of the profile: shows each document the user keeps (a PDF icon or the picture) and opens
 * UpdateDocumentsActivity with the last loaded profile.
 */
class ProfileDocumentsFragment : Fragment(), View.OnClickListener {
    private val TAG = "ProfileDocumentsFragment"

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Null until a reply parses. A null reply leaves the previous value in place, so the slots are
     * redrawn from the last profile that loaded.
     */
    private var profileDataList: Profile.ProfileDataList? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_profile_documents, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // USER_ID for the profile request is read from this preferences file.
        sharedPreferences = requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())
        view.findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so coming back from UpdateDocumentsActivity redraws the slots
        // from fresh data.
        getProfile()
    }

    override fun onClick(v: View?) {
        if (v!!.id == R.id.btnEdit) {
            // Editing needs a network connection. When offline, only a toast appears and nothing
            // opens.
            if (Utils().verifyAvailableNetwork(requireActivity())) {
                val intent = Intent(activity, UpdateDocumentsActivity::class.java)
                intent.putExtra("data", profileDataList)
                startActivity(intent)
            } else {
                Toast.makeText(requireActivity(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun getProfile() {
        progressDialog.show()
        // A missing USER_ID is sent as "0", and accountId is always 0 in this request.
        val url = "Users/GetUser/?userId=${sharedPreferences.getString("USER_ID", "0")}&accountId=0"
        apiController.get(url, requireActivity()) { response ->
            if (response != null) profileDataList = Gson().fromJson(response.toString(), Profile.ProfileDataList::class.java)
            // Dismissed before the view check, so the dialog closes even when the view is already
            // gone.
            progressDialog.dismiss()
            // view is null once the fragment's view has been destroyed, for example when the user
            // left before the reply came. In that case nothing is drawn.
            if (profileDataList != null && view != null) updateDocuments()
        }
    }

    private fun updateDocuments() {
        // Safe to force because the only caller, getProfile, calls this only after checking that
        // profileDataList is non-null.
        val p = profileDataList!!
        show(R.id.ivTaxId, p.taxationIdentityProof, p.taxationIdentityProofUrl)
        show(R.id.ivAddress, p.addressProof, p.addressProofUrl)
        show(R.id.ivDriving, p.drivingLicenceProof, p.drivingLicenceProofUrl)
        show(R.id.ivOther, p.otherDocunemtProof, p.otherDocunemtProofUrl)
        show(R.id.ivEdu10, p.eduDoc10th, p.eduDoc10thUrl)
        show(R.id.ivEdu12, p.eduDoc12th, p.eduDoc12thUrl)
        show(R.id.ivEduDiploma, p.eduDocDiploma, p.eduDocDiplomaUrl)
        show(R.id.ivEduGraduate, p.eduDocGraduate, p.eduDocGraduateUrl)
        show(R.id.ivEduPostGraduate, p.eduDocPostGraduate, p.eduDocPostGraduateUrl)
        show(R.id.ivEduHigherGraduate, p.eduDocHighestQualification, p.eduDocHighestQualificationUrl)
        show(R.id.ivEduOther, p.eduDocOtherQualification, p.eduDocOtherQualificationUrl)
        // A null title shows "--". An empty title stays empty.
        requireView().findViewById<TextView>(R.id.tvOther).text = p.otherDocunemtTitle ?: "--"
        requireView().findViewById<TextView>(R.id.tvEduOther).text = p.eduDocOtherQualificationTitle ?: "--"
    }

    /** A PDF shows its icon, a picture is loaded from its address, a missing document shows the help icon. */
    private fun show(id: Int, name: String?, url: String?) {
        val iv = requireView().findViewById<ImageView>(id)
        when {
            name.isNullOrEmpty() -> iv.setImageResource(R.drawable.ic_help)
            // The test looks at the file name, not the url, and is case-sensitive. "bill.pdf" gets
            // the PDF icon and Glide is skipped, while "BILL.PDF" falls through to Glide.
            name.contains("pdf") -> iv.setImageResource(R.drawable.ic_pdf)
            else -> Glide.with(requireActivity()).load(url).placeholder(R.drawable.ic_help).into(iv)
        }
    }
}
