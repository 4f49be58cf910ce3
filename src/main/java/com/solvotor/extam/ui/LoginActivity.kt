/*
 * Hosts the login navigation graph under a toolbar with an empty title and a back icon. The back
 * icon acts on the current destination: on numberFragment it closes the activity, on otpFragment
 * it does a normal back press, stepping back a screen, and on any other destination it does
 * nothing.
 */
package com.solvotor.extam.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.solvotor.extam.R
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        toolbar.title = ""
        toolbar.setTitleTextColor(resources.getColor(R.color.colorText))
        toolbar.setNavigationIcon(R.drawable.ic_back)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            // Both !! require the nav host fragment to be in the layout and to have a current
            // destination.
            val destination = NavHostFragment.findNavController(supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!).currentDestination!!.id
            when (destination) {
                R.id.numberFragment -> finish()
                R.id.otpFragment -> super.onBackPressed()
            }
        }
    }
}
