/*
 * Shows the account-details screen and holds the loginUser and accountId it was started with. When
 * Continue is tapped, it passes both values to MainActivity and finishes itself.
 */
package com.solvotor.extam.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.solvotor.extam.R
import com.solvotor.extam.data.LoginUser
import com.google.android.material.button.MaterialButton
import kotlin.system.exitProcess

class CompanyBankInfoActivity : AppCompatActivity(), View.OnClickListener {

    private var loginUser: LoginUser? = null
    private var accountId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_bank_info)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.title = getString(R.string.account_details)
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // exitProcess ends the whole app process, so the back icon does not return to a
            // previous screen.
            exitProcess(0)
        }

        // Missing extras leave both fields null, and they are then forwarded as null.
        if (intent != null) {
            loginUser = intent.getParcelableExtra("loginUser")
            accountId = intent.getStringExtra("accountId")
        }

        findViewById<MaterialButton>(R.id.btnContinue).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.btnContinue -> {
                val intent = Intent(this@CompanyBankInfoActivity, MainActivity::class.java)
                intent.putExtra("loginUser", loginUser)
                // Extra keys are case-sensitive: this one is written as "AccountId", while the
                // incoming value was read as "accountId".
                intent.putExtra("AccountId", accountId)
                startActivity(intent)
                // Finishing removes this screen, so pressing back in MainActivity does not return
                // here.
                finish()
            }
        }
    }
}
