package com.solvotor.extam.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.solvotor.extam.R
import com.solvotor.extam.data.LoginUser

/**
 * The main screen: the bottom navigation over the app's main graph, and the signed-in user's current company,
 * which every other screen reads from the companion.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        var mainAccountId: String = "0"
        var mainAccountName: String? = null
        var ownerId: Int = 0
        var decimalDigit: Int = 0
        var currencySymbol: String = ""
        var loginUser: LoginUser? = null
        var bottomNavView: BottomNavigationView? = null
        var attendanceAccountId: String = "0"
        var attendanceProjectId: String = "0"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        loginUser = intent.getParcelableExtra("loginUser")
        val accounts = loginUser?.loginUserData?.accountDataList.orEmpty()
        val wanted = intent.getStringExtra("AccountId") ?: loginUser?.loginUserData?.currentAccountId?.toString()
        val account = accounts.firstOrNull { it.accountId == wanted } ?: accounts.firstOrNull()
        mainAccountId = intent.getStringExtra("AccountId") ?: account?.accountId ?: "0"
        if (account != null) {
            mainAccountName = account.accountName
            ownerId = account.userId
            decimalDigit = account.decimalPlaces
            currencySymbol = account.currencySymbol ?: ""
        }

        bottomNavView = findViewById(R.id.bottom_nav_view)
        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        bottomNavView!!.setupWithNavController(host.navController)
    }
}
