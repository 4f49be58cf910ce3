/*
 * Shows the signed-in user's personal details and opens an editor for them. On every resume,
 * getProfile shows a progress dialog and requests the user record through VolleyController, using
 * the USER_ID from the USER_DATA preferences. It parses the reply with Gson into profileDataList
 * and, if the fragment still has a view, lets updatePersonalProfile fill the image and text views.
 * The Edit button hands that same profileDataList to UpdatePersonalActivity. onViewCreated must
 * run first, since getProfile uses the preferences and dialog that it sets up.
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
import com.solvotor.extam.ui.UpdatePersonalActivity
import com.solvotor.extam.utils.Utils
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class ProfilePersonalFragment : Fragment(), View.OnClickListener {
    private val TAG = "ProfilePersonalFragment"
    /**
     * Kept across onCreateView calls, so the layout is inflated only once per fragment instance
     * and later calls return the same view.
     */
    private var root: View? = null
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the last parsed profile; it stays null until a non-null reply arrives, and a null
     * reply leaves the previous value in place.
     */
    private var profileDataList: Profile.ProfileDataList? = null
    private lateinit var progressDialog: Dialog
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (null == root)
            root = inflater.inflate(R.layout.fragment_profile_personal, container, false)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sharedPreferences = activity!!.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        progressDialog = Utils.progressDialog(activity!!)

        requireView().findViewById<MaterialButton>(R.id.btnEdit).setOnClickListener(this)

    }

    override fun onResume() {
        super.onResume()
        // Refetching here means the screen is reloaded each time the user comes back from
        // UpdatePersonalActivity or any other screen.
        getProfile()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnEdit -> {
                if (Utils().verifyAvailableNetwork(activity!!)) {
                    val intent = Intent(activity, UpdatePersonalActivity::class.java)
                    // Sent as is, so tapping Edit before the first load finishes passes a null
                    // extra.
                    intent.putExtra("data", profileDataList)

                    startActivity(intent)

                } else {
                    Toast.makeText(activity!!, getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }


    private fun getProfile() {
        progressDialog.show()
        // A missing USER_ID falls back to "0", and accountId is fixed at 0; a stored id of 42
        // gives Users/GetUser/?userId=42&accountId=0.
        val url = "Users/GetUser/?userId=${
            sharedPreferences.getString(
                "USER_ID",
                "0"
            )
        }&accountId=0"
        apiController.get(url, activity!!) {
            if (it != null) {
                profileDataList = Gson().fromJson(it.toString(), Profile.ProfileDataList::class.java)
            }
            // Dismissed whether or not a reply was parsed, so a null reply does not leave the
            // dialog showing.
            progressDialog.dismiss()
            // Skips drawing when the fragment is detached or its view is gone, since
            // updatePersonalProfile calls activity!! and requireView(), which throw then.
            if (profileDataList != null && isAdded && view != null) {
                updatePersonalProfile()
            }


        }


    }

    /**
     * Each text field falls back to "--" when its value is null or empty; expects profileDataList
     * to be non-null.
     */
    private fun updatePersonalProfile() {
        Glide
            .with(activity!!)
            .load(profileDataList!!.thumbImageUrl)
            .placeholder(R.drawable.ic_launcher_background)
            .into(requireView().findViewById<ImageView>(R.id.iv_profile))

        if (!profileDataList!!.fatherName.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvFatherName).text =
                profileDataList!!.fatherName
        } else {
            requireView().findViewById<TextView>(R.id.tvFatherName).text = "--"
        }

        if (!profileDataList!!.motherName.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvMotherName).text =
                profileDataList!!.motherName
        } else {
            requireView().findViewById<TextView>(R.id.tvMotherName).text = "--"
        }

        if (!profileDataList!!.emergencyContactPerson.isNullOrEmpty()) {
            // Only the contact person is checked, so a null relation is still appended and shows
            // as "(null)".
            requireView().findViewById<TextView>(R.id.tvEmergencyPerson).text =
                profileDataList!!.emergencyContactPerson + " (" + profileDataList!!.emergencyContactRelation + ")"
        } else {
            requireView().findViewById<TextView>(R.id.tvEmergencyPerson).text = "--"
        }

        if (!profileDataList!!.emergencyContactNo.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvEmergencyContact).text =
                profileDataList!!.emergencyContactNo
        } else {
            requireView().findViewById<TextView>(R.id.tvEmergencyContact).text = "--"
        }

        if (!profileDataList!!.bloodGroup.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvBloodGroup).text =
                profileDataList!!.bloodGroup
        } else {
            requireView().findViewById<TextView>(R.id.tvBloodGroup).text = "--"
        }

        if (!profileDataList!!.displayPermanentAddress.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvPermanentAddress).text =
                profileDataList!!.displayPermanentAddress
        } else {
            requireView().findViewById<TextView>(R.id.tvPermanentAddress).text = "--"
        }


    }
}
