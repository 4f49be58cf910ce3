/*
 * Unlocks the app with a four-digit PIN stored on the device. onCreate copies the login user and
 * notification fields from the launching intent and binds a custom keypad whose digit keys append
 * to etPin. On the check key, the entry is compared with "APP_LOCK_PIN" in the "USER_DATA"
 * preferences. On a match, every copied field is forwarded to MainActivity and this screen
 * finishes.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.solvotor.extam.R
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_pin.*

class PinActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "PinActivity"
    // Read only for "APP_LOCK_PIN"; this screen never writes to it.
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var progressDialog: Dialog
    private var loginUser: LoginUser? = null
    private val service = VolleyRequestService()
    private val apiController = VolleyController(service)

    // These notification fields are only carried through: read from the launching intent and
    // passed on unchanged to MainActivity after a correct PIN.
    private var notId: String? = null
    private var notType: String? = null
    private var notFromId: String? = null
    private var notAccountId: String? = null
    private var type: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this)

        if(intent!=null) {
            loginUser = intent.getParcelableExtra("loginUser")
            notId = intent.getStringExtra("NotificationId")
            notFromId = intent.getStringExtra("FromUserId")
            notAccountId = intent.getStringExtra("AccountId")
            notType = intent.getStringExtra("NotificationType")
            if(intent.getStringExtra("Type")!=null) {
                type = intent.getStringExtra("Type")
            }
        }

        tvOne.setOnClickListener(this)
        tvTwo.setOnClickListener(this)
        tvThree.setOnClickListener(this)
        tvFour.setOnClickListener(this)
        tvFive.setOnClickListener(this)
        tvSix.setOnClickListener(this)
        tvSeven.setOnClickListener(this)
        tvEight.setOnClickListener(this)
        tvNine.setOnClickListener(this)
        tvZero.setOnClickListener(this)
        ivBackSpace.setOnClickListener(this)
        ivCheck.setOnClickListener(this)
    }

    override fun onClick(v: View) {

        when(v.id) {

            R.id.tvOne -> {
                // Each digit key appends at the end of etPin; no length cap is applied here, so a
                // longer entry reaches the comparison unchanged.
                etPin.append("1")
            }
            R.id.tvTwo -> {
                etPin.append("2")
            }
            R.id.tvThree -> {
                etPin.append("3")
            }
            R.id.tvFour -> {
                etPin.append("4")
            }
            R.id.tvFive -> {
                etPin.append("5")
            }
            R.id.tvSix -> {
                etPin.append("6")
            }
            R.id.tvSeven -> {
                etPin.append("7")
            }
            R.id.tvEight -> {
                etPin.append("8")
            }
            R.id.tvNine -> {
                etPin.append("9")
            }
            R.id.tvZero -> {
                etPin.append("0")
            }
            R.id.ivBackSpace -> {
                // Lengths are taken on the trimmed text; for "123" the range 2 to 3 is deleted,
                // leaving "12", and an empty field is left untouched.
                if (etPin.text.trim().length > 0) {
                    etPin.text.delete(etPin.text.trim().length - 1, etPin.text.trim().length)
                }
            }
            R.id.ivCheck -> {
                // The dialog is shown before validation and dismissed on every branch, since the
                // whole check runs synchronously.
                progressDialog.show()
                if (etPin.text.trim().isEmpty()) {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, "Please enter 4 digit pin", Toast.LENGTH_SHORT).show()
                } else if (etPin.text.trim().length < 4) {
                    progressDialog.dismiss()
                    Toast.makeText(applicationContext, "Pin must be 4 digits", Toast.LENGTH_SHORT).show()
                } else {

                    val pin = etPin.text.trim().toString()
                    // With no stored PIN, getString returns null, which never equals a non-empty
                    // entry, so any entry is reported as incorrect.
                    if (pin != sharedPreferences.getString("APP_LOCK_PIN", null)) {
                        progressDialog.dismiss()
                        Toast.makeText(applicationContext, "Incorrect Pin", Toast.LENGTH_SHORT).show()
                    } else {
                        progressDialog.dismiss()
                        Toast.makeText(applicationContext, "Welcome to Extam", Toast.LENGTH_SHORT).show()
                        // All six extras are forwarded even when null, so MainActivity receives
                        // the same values, nulls included, that the launcher sent.
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("loginUser", loginUser)
                        intent.putExtra("NotificationId", notId)
                        intent.putExtra("FromUserId", notFromId)
                        intent.putExtra("AccountId", notAccountId)
                        intent.putExtra("NotificationType", notType)
                        intent.putExtra("Type", type)
                        startActivity(intent)
                        // finish() drops the PIN screen so Back from MainActivity does not return
                        // to it, and the fade replaces the default transition.
                        finish()
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                }
            }
        }
    }
}
