/*
 * Shows the basic profile of the user stored under USER_ID and opens UpdateProfileActivity to edit
 * it. The root view is inflated once and reused, so returning to this page keeps the same views.
 * Each onResume shows the progress dialog and fetches the profile. The callback stores the parsed
 * result in profileDataList, dismisses the dialog and, if the fragment still has a view, fills the
 * picture and text fields through updateBasicProfile. The edit button passes the last loaded
 * profileDataList, which may be null, to the update screen.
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
import com.solvotor.extam.data.Profile
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.ui.UpdateProfileActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class ProfileBasicFragment : Fragment(), View.OnClickListener {
    private val TAG = "ProfileBasicFragment"

    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)
    private lateinit var progressDialog: Dialog
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the last profile parsed from a reply. Only getProfile sets it, and updateBasicProfile
     * and the edit button read it.
     */
    private var profileDataList: Profile.ProfileDataList? = null
    /**
     * Kept across view recreation: onCreateView returns it instead of inflating again.
     */
    private var root: View? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_profile_basic, container, false)
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences =
            requireActivity().getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(requireActivity())

        // setOnClickListener replaces any earlier listener, so repeated onViewCreated calls on the
        // reused root do not stack duplicates.
        requireView().findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Refetching on every resume also picks up edits made in UpdateProfileActivity once it
        // closes and this fragment resumes.
        getProfile()
    }

    override fun onClick(v: View?) {
        // btnEdit is the only view registered with this listener, so it is the only branch.
        when (v!!.id) {
            R.id.btnEdit -> {
                val utils = Utils()
                if (utils.verifyAvailableNetwork(requireActivity())) {
                    val intent = Intent(activity, UpdateProfileActivity::class.java)
                    // This is null if no reply has been parsed yet, and the update screen then
                    // receives a null extra.
                    intent.putExtra("data", profileDataList)
                    startActivity(intent)
                } else {
                    Toast.makeText(requireActivity(), getString(R.string.no_internet),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }


    private fun getProfile() {
        // The dialog opens before the request and is dismissed in the callback whatever the reply.
        progressDialog.show()
        // accountId is fixed at 0 here. For example, USER_ID "42" gives
        // Users/GetUser/?userId=42&accountId=0.
        val url = "Users/GetUser/?userId=" + sharedPreferences.getString(
            "USER_ID",
            "0"
        ) + "&accountId=" + 0
        apiController.get(url, requireActivity()) { response ->
            if(response!=null) profileDataList = Gson().fromJson(response.toString(),Profile.ProfileDataList::class.java)
            progressDialog.dismiss()
            // The dialog is dismissed before this check so it closes even when the view is gone.
            // updateBasicProfile calls requireView() and reads profileDataList with !!, so it
            // needs both an attached view and a parsed profile.
            if (!isAdded || view == null || profileDataList == null) return@get
            updateBasicProfile()
        }
    }

    /**
     * Each text field shows "--" when its value is null or empty. The date of birth goes through
     * getShortDate only when present. Glide shows the placeholder drawable while the picture
     * loads.
     */
    private fun updateBasicProfile() {
        Glide.with(requireActivity())
            .load(profileDataList!!.defaultPictureUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .into(requireView().findViewById<ImageView>(R.id.iv_profile))

        if (!profileDataList!!.name.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvName).text = profileDataList!!.name
        } else {
            requireView().findViewById<TextView>(R.id.tvName).text = "--"
        }

        if (!profileDataList!!.mobileNo.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvMobile).text = profileDataList!!.mobileNo
        } else {
            requireView().findViewById<TextView>(R.id.tvMobile).text = "--"
        }

        if (!profileDataList!!.email.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvEmail).text = profileDataList!!.email
        } else {
            requireView().findViewById<TextView>(R.id.tvEmail).text = "--"
        }

        if (!profileDataList!!.gender.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvGender).text = profileDataList!!.gender
        } else {
            requireView().findViewById<TextView>(R.id.tvGender).text = "--"
        }

        if (!profileDataList!!.dateOfBirth.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvDOB).text = Utils().getShortDate(profileDataList!!.dateOfBirth!!)
        } else {
            requireView().findViewById<TextView>(R.id.tvDOB).text = "--"
        }

        if (!profileDataList!!.displayAddress.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvAddress).text = profileDataList!!.displayAddress
        } else {
            requireView().findViewById<TextView>(R.id.tvAddress).text = "--"
        }
    }
}
