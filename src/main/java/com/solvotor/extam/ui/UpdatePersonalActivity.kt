/*
 * Edits the signed-in user's own personal details, including the permanent address, and posts them
 * to Users/UpdatePersonalInfo. onCreate reads the Profile.ProfileDataList extra, opens the
 * USER_DATA preferences and builds the progress dialog. It then fills the boxes through Kotlin
 * synthetic view properties and wires the address checkbox and both buttons. The update button
 * checks the emergency contact pair and the connection before updatePersonal builds the JSON body
 * from the boxes' trimmed text. The user is identified only by the stored USER_ID, which is sent
 * as both UserId and SubmittedBy.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.solvotor.extam.R
import com.solvotor.extam.data.Profile
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_update_pesonal.*
import org.json.JSONObject

/**
 * Edits the signed-in user's personal info (parents, blood group, emergency contact, permanent address), filled
 * from the "data" extra (a Profile.ProfileDataList) that ProfilePersonalFragment sends.
 */
class UpdatePersonalActivity : AppCompatActivity() {

    private val TAG = "UpdatePersonalActivity"
    /**
     * Null when the extra is absent. Then the boxes open empty, and ticking the checkbox clears
     * the address box.
     */
    private var profileDataList: Profile.ProfileDataList? = null
    /**
     * Set in onCreate before any listener can fire, and read only in updatePersonal.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_pesonal)
        profileDataList = intent.getParcelableExtra("data")
        sharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // Also makes this the screen that Utils' keyboard and date-window helpers act on.
        progressDialog = Utils.progressDialog(this)

        toolbar.title = "Update Personal Info"
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        profileDataList?.let {
            // The text property takes an Editable, so each value is wrapped, and orEmpty turns a
            // null field into an empty box.
            etFatherName.text = Editable.Factory.getInstance().newEditable(it.fatherName.orEmpty())
            etMotherName.text = Editable.Factory.getInstance().newEditable(it.motherName.orEmpty())
            etBloodGroup.text = Editable.Factory.getInstance().newEditable(it.bloodGroup.orEmpty())
            etEmergencyPersonName.text = Editable.Factory.getInstance().newEditable(it.emergencyContactPerson.orEmpty())
            etEmergencyPersonRelation.text = Editable.Factory.getInstance().newEditable(it.emergencyContactRelation.orEmpty())
            etEmergencyPersonNumber.text = Editable.Factory.getInstance().newEditable(it.emergencyContactNo.orEmpty())
            // The box starts with the permanent address, which is what updatePersonal sends back
            // as PermanentAddress.
            etAddress.text = Editable.Factory.getInstance().newEditable(it.displayPermanentAddress.orEmpty())
        }

        // Ticking overwrites the box with the profile's current address. Unticking changes
        // nothing, and the copied text stays editable.
        cbSameAddress.setOnCheckedChangeListener { _, checked ->
            if (checked) etAddress.text = Editable.Factory.getInstance().newEditable(profileDataList?.displayAddress.orEmpty())
        }

        // setCancelable is not called here, so back or a tap outside closes only the dialog and
        // keeps the screen open.
        btnCancel.setOnClickListener {
            MaterialAlertDialogBuilder(this).setTitle(R.string.cancel).setMessage(R.string.cancel_message)
                .setPositiveButton(R.string.yes) { _, _ -> finish() }
                .setNegativeButton(R.string.no) { d, _ -> d.dismiss() }.show()
        }

        btnUpdateProfile.setOnClickListener {
            val number = etEmergencyPersonNumber.text.toString().trim()
            // The first matching case wins, and both error cases also move focus to the number
            // box. A name with an empty number fails first, and "12345" fails the length rule. A
            // request is sent with an empty name and an empty number.
            when {
                etEmergencyPersonName.text.toString().trim().isNotEmpty() && number.isEmpty() -> {
                    etEmergencyPersonNumber.error = "Please Enter Emergency Contact Number"
                    etEmergencyPersonNumber.requestFocus()
                }
                number.isNotEmpty() && number.length < 10 -> {
                    etEmergencyPersonNumber.error = "Please Enter valid Number"
                    etEmergencyPersonNumber.requestFocus()
                }
                !Utils().verifyAvailableNetwork(this) ->
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
                else -> updatePersonal()
            }
        }
    }

    private fun updatePersonal() {
        // The dialog goes up before the body is read; the callback is the only thing that
        // dismisses it.
        progressDialog.show()
        val body = JSONObject()
        // UserId and SubmittedBy are the same stored value, "0" when none is saved.
        body.put("UserId", sharedPreferences.getString("USER_ID", "0"))
        body.put("FatherName", etFatherName.text.toString().trim())
        body.put("MotherName", etMotherName.text.toString().trim())
        body.put("BloodGroup", etBloodGroup.text.toString().trim())
        body.put("EmergencyContactPerson", etEmergencyPersonName.text.toString().trim())
        body.put("EmergencyContactRelation", etEmergencyPersonRelation.text.toString().trim())
        body.put("EmergencyContactNo", etEmergencyPersonNumber.text.toString().trim())
        // Sends whatever the box holds at this moment, whether copied by the checkbox or typed.
        body.put("PermanentAddress", etAddress.text.toString().trim())
        body.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0"))
        // A null response only dismisses the dialog and leaves the screen open. Otherwise the
        // server's Message is shown, and the screen closes only when IsSuccess is true.
        apiController.post("Users/UpdatePersonalInfo", this, body) { response ->
            progressDialog.dismiss()
            if (response != null) {
                Toast.makeText(this, response.getString("Message"), Toast.LENGTH_SHORT).show()
                if (response.getBoolean("IsSuccess")) finish()
            }
        }
    }
}
