/*
 * Shows a success message after a login or after an account is created, and then sends the user
 * on. Whether the "AccountId" extra is null or empty decides both the message and the next screen.
 * A login goes to MainActivity, and a new account goes to CompanyBankInfoActivity with the account
 * id. Both pass loginUser on, and both only start once a network check passes.
 */
package com.solvotor.extam.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.extam.R
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.utils.Utils
import kotlinx.android.synthetic.main.activity_success.*

class SuccessActivity : AppCompatActivity(), View.OnClickListener {

    private var accountId: String? = null
    private var loginUser: LoginUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success)

        loginUser = intent.getParcelableExtra("loginUser")
        accountId = intent.getStringExtra("AccountId")

        // A missing or empty "AccountId" extra counts as the login flow.
        if (accountId.isNullOrEmpty()){
            tv2.text = getString(R.string.login_success)
        }else{
            tv2.text = "Your account has been created successfully."
        }

        btnStarted.setOnClickListener(this)
    }

    override fun onClick(v: View?) {

        val isNetworkAvailable: Boolean

        if (v!!.id == R.id.btnStarted) {
            isNetworkAvailable = Utils().verifyAvailableNetwork(applicationContext)
            if (isNetworkAvailable) {

                if (accountId.isNullOrEmpty()){
                    val intent = Intent(this@SuccessActivity, MainActivity::class.java)
                    intent.putExtra("loginUser", loginUser)
                    startActivity(intent)
                    // finish removes this screen, so pressing back on the next screen does not
                    // come back here.
                    finish()
                }else{
                    val intent = Intent(this@SuccessActivity, CompanyBankInfoActivity::class.java)
                    intent.putExtra("loginUser", loginUser)
                    // The next screen gets this extra under the lower-case key "accountId", not
                    // the "AccountId" key that onCreate reads.
                    intent.putExtra("accountId", accountId)
                    startActivity(intent)
                    finish()
                }

            } else {
                // Without a network the user stays on this screen and can tap the button again.
                Toast.makeText(applicationContext, getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
