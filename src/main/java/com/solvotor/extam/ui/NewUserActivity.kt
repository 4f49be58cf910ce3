/*
 * Shows a landing screen for a signed-in user with no account yet: two hint texts with bolded
 * phrases, a button that passes the received LoginUser on to CreateNewAccountActivity, and an
 * options menu behind ivOption. onCreate must run first, because it builds the popup menu that
 * onClick later shows. The menu offers a phone call, a help web page and logout. The call path
 * uses request code 122, which onRequestPermissionsResult matches to place the call once
 * CALL_PHONE is granted. Logout wipes the "USER_DATA" preferences, stops the location service and
 * restarts at SplashActivity.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solvotor.extam.R
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.utils.ForegroundLocationService
import com.solvotor.extam.utils.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.android.synthetic.main.activity_new_user.*

class NewUserActivity : AppCompatActivity(), View.OnClickListener {

    private val TAG = "NewUserActivity"
    private lateinit var sharedPreferences: SharedPreferences
    // Passed on unchanged to CreateNewAccountActivity, and stays null if the intent has no
    // "loginUser" extra.
    private var loginUser: LoginUser? = null
    // Built once in onCreate, and onClick relies on it being set before the first ivOption tap.
    private var popup: PopupMenu? = null
    private lateinit var progressDialog: Dialog
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_user)
        if(intent!==null) {
            loginUser = intent.getParcelableExtra("loginUser")
        }
        // This is the same preferences file that the logout branch clears, so every key stored in
        // it is lost on logout.
        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        progressDialog = Utils.progressDialog(this)

        // The replace wraps the phrase in b tags so Html.fromHtml renders only that phrase bold
        // while the rest of the sentence stays plain.
        tv1.text = Html.fromHtml("If you are a business owner. Please Create new account".replace("Create new account", "<b>Create new account</b>"))
        tv2.text = Html.fromHtml("If you are an employee in an organization. Please ask your admin to add you as an employee in EXTAM".replace("EXTAM", "<b>EXTAM</b>"))

        popup = PopupMenu(this, ivOption)
        popup?.menuInflater?.inflate(R.menu.new_user_menu, popup?.menu)

        popup?.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_call_us -> {
                    //contact us
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // The call is not placed here; onRequestPermissionsResult matches code 122
                        // and places it after the user grants the permission.
                        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 122)
                    } else {
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:+910000000000"))
                        startActivity(intent)
                    }
                }
                R.id.action_help -> {
                    // A browser-specific URI scheme is tried first; if no installed app resolves
                    // it, the data is swapped for the plain https address so any browser can open
                    // it.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("googlechrome://navigate?url=https://company-site.example/"))
                    if (intent.resolveActivity(getPackageManager()) == null) {
                        intent.setData(Uri.parse("https://company-site.example/"))
                    }
                    startActivity(intent)
                }
                R.id.action_log_out -> {

                    // With setCancelable(false) the dialog closes only through the Yes or No
                    // button, not by Back or an outside tap.
                    MaterialAlertDialogBuilder(this).
                        setTitle("LogOut").setMessage("Are you sure you want to logout?").
                        setCancelable(false)
                        .setPositiveButton(R.string.yes) { di, _ ->
                            val editor = sharedPreferences.edit()
                            editor.clear()
                            // commit() writes synchronously, so the cleared preferences are stored
                            // before SplashActivity is started.
                            editor.commit()

                            //stop location service
                            ForegroundLocationService.stopService(this)

                            val intent = Intent(applicationContext, SplashActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            // finish() removes this screen so it is not left behind SplashActivity
                            // after logout.
                            finish()
                            di.dismiss()
                        }
                        .setNegativeButton(R.string.no) { di, _ ->
                            di.dismiss()
                        }.show()
                }
            }

            // Returning true marks every menu click as handled, including item ids not matched
            // above.
            true
        }

        btnCreateCompany.setOnClickListener(this)
        ivOption.setOnClickListener(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 122) {
            // An empty grantResults array means the request was interrupted, and it falls to the
            // denied toast like a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission is checked again right before ACTION_CALL, which needs CALL_PHONE
                // granted at the moment of the call.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:+910000000000"))
                startActivity(intent)
            } else {
                Toast.makeText(this, "Permission DENIED", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnCreateCompany -> {
                val intent = Intent(this, CreateNewAccountActivity::class.java)
                // Forwards the same loginUser read in onCreate, which may be null.
                intent.putExtra("loginUser", loginUser)
                startActivity(intent)
            }
            R.id.ivOption -> {
                popup!!.show()
            }

        }
    }
}
