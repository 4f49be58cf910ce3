/*
 * Hosts the app after sign-in. It picks the current company from the session handed in the intent,
 * wires the bottom tabs to the navigation graph and the drawer header to its actions, and lays
 * other screens over the graph in frameLayout. The chosen company lives in the companion and in
 * HomeFragment's static fields, which selectAccount fills together for other screens to read. When
 * the handed company is missing from the session, fetchSession reloads the session before a
 * notified record opens. The drawer's attendance switch starts or stops the location service and
 * keeps the attendance id in the shared preferences.
 */
package com.solvotor.extam.ui

import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.solvotor.extam.R
import com.solvotor.extam.data.AccountDataList
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.fragment.AllProjectsFragment
import com.solvotor.extam.fragment.BanksFragment
import com.solvotor.extam.fragment.CategoriesFragment
import com.solvotor.extam.fragment.CompanyDetailFragment
import com.solvotor.extam.fragment.CustomerDetailFragment
import com.solvotor.extam.fragment.CustomerFragment
import com.solvotor.extam.fragment.DetailsFragment
import com.solvotor.extam.fragment.EmployeesFragment
import com.solvotor.extam.fragment.HomeFragment
import com.solvotor.extam.fragment.OrdersFragment
import com.solvotor.extam.fragment.PayrollFragment
import com.solvotor.extam.fragment.ProfileDetailsFragment
import com.solvotor.extam.fragment.ProjectFragment
import com.solvotor.extam.fragment.RequestFragment
import com.solvotor.extam.fragment.TaskFragment
import com.solvotor.extam.fragment.TaskListFragment
import com.solvotor.extam.fragment.VendorDetailsFragment
import com.solvotor.extam.fragment.VendorFragment
import com.solvotor.extam.request.VolleyController
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.utils.ForegroundLocationService
import com.solvotor.extam.utils.RetrofitClient
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The main screen: the bottom navigation over the app's main graph, the drawer, and the signed-in user's current
 * company, which every other screen reads from the companion.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Process-wide state of the current company and session; selectAccount writes most of it in
     * one go, and other screens read it.
     */
    companion object {
        /**
         * "0" until an account is chosen.
         */
        var mainAccountId: String = "0"
        var mainAccountName: String? = null
        var ownerId: Int = 0
        var decimalDigit: Int = 0
        var currencySymbol: String = ""
        var loginUser: LoginUser? = null
        var bottomNavView: BottomNavigationView? = null
        /**
         * Company of the attendance opened by the switch; "0" while the switch is off.
         */
        var attendanceAccountId: String = "0"
        /**
         * Sent as ProjectId when the switch opens an attendance.
         */
        var attendanceProjectId: String = "0"
    }

    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var header: View
    private lateinit var navController: NavController
    private lateinit var toggle: ActionBarDrawerToggle
    private val apiController = VolleyController(VolleyRequestService())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        loginUser = intent.getParcelableExtra("loginUser")
        val accounts = loginUser?.loginUserData?.accountDataList.orEmpty()
        // A company handed in by the start or a notification wins over the session's current one.
        val handed = intent.getStringExtra("AccountId")
        val notId = intent.getStringExtra("NotificationId")
        val wanted = handed ?: loginUser?.loginUserData?.currentAccountId?.toString()
        // Takes the wanted account, else the first; with no accounts at all, the companion keeps
        // its values.
        selectAccount(accounts.firstOrNull { it.accountId == wanted } ?: accounts.firstOrNull())
        // A handed id missing from the session still becomes mainAccountId: with "12" missing, the
        // first account's fields are set but mainAccountId reads "12" until fetchSession replaces
        // them.
        if (handed != null) mainAccountId = handed

        drawerLayout = findViewById(R.id.drawer_layout)
        toggle = ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toggle.syncState()
        header = findViewById<NavigationView>(R.id.navigation_view).getHeaderView(0)
        showHeader()

        val host = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navController = host.navController
        bottomNavView = findViewById(R.id.bottom_nav_view)
        // Two items open dialogs and return false, so the tab selection does not move to them; the
        // other items clear the screens on frameLayout and let the graph navigate.
        bottomNavView!!.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_book_transaction -> { createTransactionDialog(); false }
                R.id.navigation_key_data -> { keyDataDialog(); false }
                else -> {
                    supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    NavigationUI.onNavDestinationSelected(item, navController)
                }
            }
        }
        // The screens laid on frameLayout come before the tab: Back pops them first (the graph's host is the primary
        // navigation fragment only when none is open) and the one on top owns the toolbar (the tab's menu is off).
        supportFragmentManager.addOnBackStackChangedListener {
            val tabOnTop = supportFragmentManager.backStackEntryCount == 0
            host.childFragmentManager.primaryNavigationFragment?.setMenuVisibility(tabOnTop)
            supportFragmentManager.beginTransaction().setPrimaryNavigationFragment(if (tabOnTop) host else null).commit()
        }

        header.findViewById<View>(R.id.tv_company_name).setOnClickListener { companyDialog() }
        header.findViewById<View>(R.id.iv_company_logo).setOnClickListener {
            // The logo opens the current company's details from HomeFragment.accountDataList,
            // which selectAccount set.
            open(CompanyDetailFragment().apply { arguments = Bundle().apply { putParcelable("account_data", HomeFragment.accountDataList) } })
        }
        header.findViewById<View>(R.id.iv_header).setOnClickListener { open(ProfileDetailsFragment()) }
        header.findViewById<View>(R.id.tv_choose_plan).setOnClickListener {
            startActivity(Intent(this, ChooseSubscriptionActivity::class.java))
        }
        header.findViewById<View>(R.id.tv_subscription_history).setOnClickListener { open(OrdersFragment()) }
        header.findViewById<View>(R.id.tv_set_pin).setOnClickListener {
            startActivity(Intent(this, CreateUpdatePinActivity::class.java))
        }
        header.findViewById<View>(R.id.tv_setting).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        header.findViewById<View>(R.id.tv_share).setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.solvotor.extam.app")
            startActivity(Intent.createChooser(intent, getString(R.string.app_name)))
        }
        header.findViewById<View>(R.id.tv_help).setOnClickListener { openSite() }
        header.findViewById<View>(R.id.tv_about_us).setOnClickListener { openSite() }
        header.findViewById<View>(R.id.tv_log_out).setOnClickListener { logOut() }

        val attendance = header.findViewById<SwitchMaterial>(R.id.btn_attendance)
        // The switch takes the stored state before its listener is attached, so restoring it
        // neither opens an attendance nor restarts the service.
        attendance.isChecked = sharedPreferences.getString("LOCATION", "OFF") == "ON"
        attendance.setOnCheckedChangeListener { _, on ->
            sharedPreferences.edit().putString("LOCATION", if (on) "ON" else "OFF").apply()
            if (on) {
                attendanceAccountId = mainAccountId
                // The fixes the service sends belong to the attendance the server opens here.
                val param = JSONObject().put("AccountId", mainAccountId).put("ProjectId", attendanceProjectId)
                    .put("UserId", sharedPreferences.getString("USER_ID", "0"))
                // The service starts at once without waiting for this reply; ATTENDANCE_ID is
                // stored only when the server reports success.
                apiController.post("Attendances/AddUpdateAttendance", this, param) { result ->
                    if (result != null && result.getBoolean("IsSuccess"))
                        sharedPreferences.edit().putString("ATTENDANCE_ID", result.getJSONObject("Data").getString("AttendanceId")).apply()
                }
                ForegroundLocationService.startService(this, getString(R.string.app_name))
            } else {
                attendanceAccountId = "0"
                sharedPreferences.edit().putString("ATTENDANCE_ID", "0").apply()
                ForegroundLocationService.stopService(this)
            }
        }
        // The company the start hands on (a sole one without a plan, or the one just made) is registered on the web.
        if (handed != null && notId == null) open(RequestFragment())
        // A user without a name, email or gender gives them first.
        if (listOf("NAME", "EMAIL", "GENDER").any { sharedPreferences.getString(it, null).isNullOrEmpty() })
            startActivity(Intent(this, UpdateProfileActivity::class.java))
        // A tapped notification opens the record it names.
        val openRecord = { if (savedInstanceState == null && notId != null && notId != "0") openNotified(intent.getStringExtra("NotificationType"), notId, intent.getStringExtra("Type")) }
        // A company made after the session was fetched, or the bare one a tapped notification hands on: the
        // session again, with that company current; the record opens in it.
        if (handed != null && accounts.none { it.accountId == handed && it.accountName != null }) fetchSession(handed, openRecord) else openRecord()
    }

    override fun onResume() {
        super.onResume()
        // Re-read on resume, so a name, number or picture saved on another screen shows on return.
        showHeader()
    }

    /**
     * Reloads the session with the stored user id and token, then makes accountId current and runs
     * then.
     */
    private fun fetchSession(accountId: String, then: () -> Unit) {
        RetrofitClient.retrofitClient().api.getLoginUser(sharedPreferences.getString("USER_ID", null).toString(),
            sharedPreferences.getString("TOKEN", null).toString()).enqueue(object : Callback<LoginUser> {
            override fun onResponse(call: Call<LoginUser>, response: Response<LoginUser>) {
                // A failed or unsuccessful reply changes nothing and then is not run, so a
                // notified record stays closed.
                val user = response.body()?.takeIf { it.isSuccess } ?: return
                loginUser = user
                // If accountId is not in the fresh list, selectAccount gets null and the companion
                // keeps its values.
                selectAccount(user.loginUserData?.accountDataList?.firstOrNull { it.accountId == accountId })
                showHeader()
                then()
            }

            override fun onFailure(call: Call<LoginUser>, t: Throwable) {}
        })
    }

    private fun openNotified(notificationType: String?, id: String, type: String?) {
        // Builds a Bundle of string arguments from the given pairs.
        fun args(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
        // Each notification type opens its own screen with the id under the key that screen reads,
        // and an unmatched type opens nothing; for "12", a Type of "VendorPayment" opens the
        // vendor payment approval and any other Type the expense approval.
        when (notificationType) {
            "2" -> open(CompanyDetailFragment().apply { arguments = Bundle().apply { putParcelable("account_data", HomeFragment.accountDataList) } })
            "3", "4" -> open(TaskFragment().apply { arguments = args("taskId" to id) })
            "5" -> open(ProjectFragment().apply { arguments = args("project_id" to id, "project_name" to "") })
            "6" -> open(DetailsFragment().apply { arguments = args("type" to "Expense", "id" to id) })
            "7" -> open(DetailsFragment().apply { arguments = args("type" to "Received", "id" to id) })
            "8" -> open(DetailsFragment().apply { arguments = args("type" to "VendorPayment", "id" to id) })
            "10" -> open(VendorDetailsFragment().apply { arguments = args("vendorId" to id, "accountId" to mainAccountId, "projectId" to "0") })
            "11" -> open(CustomerDetailFragment().apply { arguments = Bundle().apply { putInt("customerId", id.toInt()) } })
            "12" -> startActivity(if (type == "VendorPayment") Intent(this, ApproveVendorPaymentActivity::class.java).putExtra("vendorPaymentId", id)
                else Intent(this, ApproveExpenseActivity::class.java).putExtra("expenseId", id))
        }
    }

    /**
     * The toggle turns the home button into the drawer's open and close; other items go to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)

    /** Makes the account the current company of every screen. */
    private fun selectAccount(account: AccountDataList?) {
        // A null account is ignored, so every field keeps the previous company.
        if (account == null) return
        mainAccountId = account.accountId ?: "0"
        mainAccountName = account.accountName
        ownerId = account.userId
        decimalDigit = account.decimalPlaces
        currencySymbol = account.currencySymbol ?: ""
        HomeFragment.accountDataList = account
        // A missing or unparsable allowTransactionDays becomes 0.
        HomeFragment.allowTransactionDays = account.allowTransactionDays?.toIntOrNull() ?: 0
        // The session object follows too, so a later read of currentAccountId sees the picked
        // company.
        loginUser?.loginUserData?.currentAccountId = account.accountId?.toIntOrNull()
    }

    private fun showHeader() {
        header.findViewById<TextView>(R.id.tv_name).text = sharedPreferences.getString("NAME", "")
        // The number shows as country code, a space, then the mobile number.
        header.findViewById<TextView>(R.id.tv_number).text =
            sharedPreferences.getString("COUNTRY_CODE", "") + " " + sharedPreferences.getString("MOBILE_NO", "")
        header.findViewById<TextView>(R.id.tv_company_name).text = mainAccountName
        Glide.with(this).load(sharedPreferences.getString("DEFAULT_PICTURE_URL", null))
            .placeholder(R.mipmap.ic_launcher).into(header.findViewById(R.id.iv_header))
        Glide.with(this).load(HomeFragment.accountDataList?.logoUrl)
            .placeholder(R.mipmap.ic_launcher).into(header.findViewById(R.id.iv_company_logo))
    }

    /** The user's companies; the one picked becomes current and the home screen shows it. */
    private fun companyDialog() {
        // Lists the companies of the current session, which fetchSession may have replaced.
        val accounts = loginUser?.loginUserData?.accountDataList.orEmpty()
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.company_custom_dialog)
        val list = dialog.findViewById<RecyclerView>(R.id.recyclerViewCompany)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.company_layout, parent, false)) {}

            override fun getItemCount() = accounts.size

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val account = accounts[position]
                holder.itemView.findViewById<TextView>(R.id.tvName).text = account.accountName
                Glide.with(this@MainActivity).load(account.logoUrl).placeholder(R.mipmap.ic_launcher)
                    .into(holder.itemView.findViewById<ImageView>(R.id.ivLogo))
                // A pick closes the dialog and drawer and selects the company, then clears the
                // overlaid screens and rebuilds home so it shows the new company.
                holder.itemView.setOnClickListener {
                    dialog.dismiss()
                    drawerLayout.closeDrawer(GravityCompat.START)
                    selectAccount(account)
                    showHeader()
                    supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    // The inclusive pop removes home itself, so the navigate below creates a fresh
                    // home instead of keeping the old one.
                    navController.popBackStack(R.id.navigation_home, true)
                    navController.navigate(R.id.navigation_home)
                }
            }
        }
        dialog.show()
    }

    private fun createTransactionDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.create_transaction_custom_dialog)
        dialog.findViewById<View>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.ivHelp).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, TransactionHelpActivity::class.java))
        }
        // Each card closes the dialog before starting its screen.
        mapOf(R.id.mcvExpense to CreateUpdateExpenseActivity::class.java,
            R.id.mcvEntry to CreateUpdateCreditEntriesActivity::class.java,
            R.id.mcvVendorPayment to CreateUpdateVendorPaymentActivity::class.java,
            R.id.mcvPaymentReceive to CreateUpdatePaymentReceiveActivity::class.java,
            R.id.mcvTransferPayment to CreateUpdateTransferPaymentActivity::class.java,
            R.id.mcvRequestPayment to CreateUpdatePaymentRequestActivity::class.java).forEach { (card, screen) ->
            dialog.findViewById<View>(card).setOnClickListener { dialog.dismiss(); startActivity(Intent(this, screen)) }
        }
        dialog.show()
    }

    private fun keyDataDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.create_keydata_custom_dialog)
        dialog.findViewById<View>(R.id.ivClose).setOnClickListener { dialog.dismiss() }
        // Screens are lambdas, so each tap builds a new fragment instead of reusing one made along
        // with the dialog.
        mapOf(R.id.mcvEmployees to { EmployeesFragment() }, R.id.mcvBank to { BanksFragment() },
            R.id.mcvCategory to { CategoriesFragment() }, R.id.mcvCreatePayroll to { PayrollFragment() },
            R.id.mcvTaskList to { TaskListFragment() }, R.id.mcvVendor to { VendorFragment() }, R.id.mcvCustomer to { CustomerFragment() },
            R.id.mcvProject to { AllProjectsFragment() }).forEach { (card, screen) ->
            dialog.findViewById<View>(card).setOnClickListener { dialog.dismiss(); open(screen()) }
        }
        dialog.show()
    }

    /** Opens a screen over the main graph, as the app's screens open each other. */
    private fun open(fragment: Fragment) {
        // The drawer closes first, so the new screen isn't hidden behind it.
        drawerLayout.closeDrawer(GravityCompat.START)
        // Added to the back stack, so Back pops it and the listener in onCreate gives the menu
        // back to the tab.
        supportFragmentManager.beginTransaction().replace(R.id.frameLayout, fragment).addToBackStack(null).commit()
    }

    private fun openSite() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://company-site.example/")))
    }

    /** Forgets the session on this phone and goes back to the start. */
    private fun logOut() {
        MaterialAlertDialogBuilder(this).setTitle("LogOut").setMessage("Are you sure you want to logout?")
            .setPositiveButton(R.string.yes) { di, _ ->
                di.dismiss()
                // commit() writes at once, so the cleared session is on disk before the app
                // restarts at SplashActivity.
                sharedPreferences.edit().clear().commit()
                // The location service stops with the session, so no fixes are sent after logout.
                ForegroundLocationService.stopService(this)
                val intent = Intent(applicationContext, SplashActivity::class.java)
                // These flags drop the whole task, so Back cannot return to this screen after
                // logout.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()
            }
            .setNegativeButton(R.string.no) { di, _ -> di.dismiss() }
            .show()
    }
}
