/*
 * Decides where the app goes at launch: it restores the saved session, checks permissions and the
 * network, loads the user's profile from the server, and then opens the main, onboarding, login or
 * PIN lock screen. Launches from a notification that carry an account id and find a stored user id
 * and token skip the network and go straight to the main screen or the lock. Otherwise control
 * runs getData, then checkPermissions, then onRequestPermissionsResult or startApp, then
 * getUserData, then getProfileData, then saveProfile and finally goTo. The "USER_DATA" preferences
 * link these steps and the other screens. The loginUser field carries the chosen user to the PIN
 * check.
 */
package com.solvotor.extam.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solvotor.extam.R
import com.solvotor.extam.data.AccountDataList
import com.solvotor.extam.data.AppUpdate
import com.solvotor.extam.data.LoginUser
import com.solvotor.extam.data.LoginUserData
import com.solvotor.extam.utils.RetrofitClient
import com.solvotor.extam.utils.Utils

import kotlinx.android.synthetic.main.activity_splash.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {

    private val TAG = "SplashActivity"
    /**
     * Holds the session in the "USER_DATA" file: user id, country, mobile and token for identity,
     * plus the profile fields, "APP_LOCK_PIN" and the "LOCK" flag read by the lock decision.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Copied from preferences by getData; getUserData treats a null in any of these three as no
     * stored session.
     */
    private var strUserId: String? = null
    private var strCountry: String? = null
    private var strMobile: String? = null
    /**
     * Set either by the notification fast path in onCreate or by saveProfile, and read by the PIN
     * watcher when it opens MainActivity, so it must be assigned before the lock layout is shown.
     */
    private var loginUser: LoginUser? = null
    /**
     * Notification fields filled from the launch intent and passed unchanged to MainActivity. When
     * notAccountId is set, it also overrides the current account in goTo.
     */
    private var notId: String? = null
    private var notFromId: String? = null
    private var notAccountId: String? = null
    private var notType: String? = null
    private var type: String? = null

    private var updateData: AppUpdate? = null
    /**
     * Installed version code, compared in getProfileData with the server's appVersion. The
     * response callback runs after onCreate returns, and by then this has been assigned at the end
     * of onCreate.
     */
    private var versionCode: Int = 0

    /**
     * Request code that onRequestPermissionsResult matches to recognise this screen's permission
     * request.
     */
    private val MY_PERMISSIONS_REQUEST = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_splash)

        sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE)

        layoutSplash.visibility = View.VISIBLE


        // Two launch shapes are handled: an explicit "NotificationId" extra, or a bundle whose
        // keys name the kind of id directly.
        if (intent != null) {
            if (intent.getStringExtra("NotificationId") != null) {
                notId = intent.getStringExtra("NotificationId")
                notFromId = intent.getStringExtra("FromUserId")
                notAccountId = intent.getStringExtra("AccountId")
                notType = intent.getStringExtra("NotificationType")
                if (intent.getStringExtra("Type") != null) {
                    type = intent.getStringExtra("Type")
                }
            } else if (intent.extras != null) {
                // Any of the id keys ends up in notId, so if a bundle holds several, whichever
                // keySet yields last wins. Values are turned into strings with toString, so
                // non-string extras are accepted too.
                for (key in intent.extras!!.keySet()) {
                    when (key) {
                        "VendorId" -> {
                            notId = intent.extras!!.get(key).toString()
                        }
                        "VendorPaymentId" -> {
                            notId = intent.extras!!.get(key).toString()
                        }
                        "TaskId" -> {
                            notId = intent.extras!!.get(key).toString()
                        }
                        "FromUserId" -> {
                            notFromId = intent.extras!!.get(key).toString()
                        }
                        "AccountId" -> {
                            notAccountId = intent.extras!!.get(key).toString()
                        }
                        "TransferId" -> {
                            notId = intent.extras!!.get(key).toString()
                        }
                        "CustomerId" -> {
                            notId = intent.extras!!.get(key).toString()
                        }
                        "NotificationType" -> {
                            notType = intent.extras!!.get(key).toString()
                        }
                        "ProjectId" -> {
                            notId = intent.extras!!.get(key).toString()
                        }
                        "ExpenseId" -> {
                            notId = intent.extras!!.get(key).toString()
                        }
                    }
                }
            }

            // Fast path: a notification account plus a stored user id and token is enough to open
            // the app without fetching the profile. notAccountId must be numeric, because toInt
            // throws on anything else.
            if (notAccountId != null &&
                sharedPreferences.getString("USER_ID", null) != null &&
                sharedPreferences.getString("TOKEN", null) != null
            ) {
                // Minimal user built from the account id carried by the notification
                loginUser = LoginUser(
                    loginUserData = LoginUserData(
                        accountDataList = arrayListOf(
                            AccountDataList(
                                accountId = notAccountId!!
                            )
                        ),
                        currentAccountId = notAccountId!!.toInt()
                    ),
                    isSuccess = true
                )
                // saveProfile stores the PIN with toString, so a user without a PIN is saved as
                // the text "null". The lock is shown only when the stored value differs from that
                // text and the "LOCK" flag is on.
                if (sharedPreferences.getString(
                        "APP_LOCK_PIN",
                        null
                    ) != "null" && sharedPreferences.getBoolean(
                        "LOCK",
                        false
                    )
                ) {
                    layoutSplash.visibility = View.GONE
                    layoutLock.visibility = View.VISIBLE
                    showKeyboard(etPin)
                } else {
                    layoutLock.visibility = View.GONE
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("loginUser", loginUser)
                    intent.putExtra("NotificationId", notId)
                    intent.putExtra("FromUserId", notFromId)
                    intent.putExtra("AccountId", notAccountId)
                    intent.putExtra("NotificationType", notType)
                    intent.putExtra("Type", type)
                    // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, so
                    // Back cannot return to the splash or to anything opened before it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                }
            } else {
                getData()
            }
        } else {
            getData()
        }

        // Read after the launch path has begun. This works because the only reader is the
        // asynchronous profile callback.
        versionCode = packageManager.getPackageInfo(packageName, 0).versionCode

        // Goes back to the splash layout and reruns the whole chain from getData. This is the only
        // way forward after a network failure.
        btnTryAgain.setOnClickListener {
            layoutLock.visibility = View.GONE
            layoutNoConnection.visibility = View.GONE
            layoutSplash.visibility = View.VISIBLE
            getData()
        }

        etPin.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every edit but only checks the PIN once the raw text reaches exactly four
            // characters. The trimmed checks then catch whitespace: " 123" has length 4 but trims
            // to "123", giving "Pin must be 4 digits".
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s!!.isNotEmpty() && s.length == 4) {
                    if (etPin.text.trim().isEmpty()) {
                        Toast.makeText(
                            applicationContext, "Please enter 4 digit pin",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (etPin.text.trim().length < 4) {
                        Toast.makeText(
                            applicationContext, "Pin must be 4 digits",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else if (etPin.text.trim().toString() != sharedPreferences.getString(
                            "APP_LOCK_PIN",
                            null
                        )
                    ) {
                        Toast.makeText(
                            applicationContext, "Incorrect Pin",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        val inputManager = applicationContext
                            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        inputManager?.hideSoftInputFromWindow(
                            currentFocus!!.windowToken,
                            0
                        )

                        val intent = Intent(this@SplashActivity, MainActivity::class.java)
                        intent.putExtra("loginUser", loginUser)
                        intent.putExtra("NotificationId", notId)
                        intent.putExtra("FromUserId", notFromId)
                        intent.putExtra("AccountId", notAccountId)
                        intent.putExtra("NotificationType", notType)
                        intent.putExtra("Type", type)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    }
                }
            }

        })

        // Toggles the PIN between masked and plain text, keyed on the label's current text. After
        // each change the cursor is moved back to the end of the input.
        layoutHideShow.setOnClickListener {
            if (tvHideShow.text == "SHOW") {
                tvHideShow.text = "HIDE"
                ivEye.setImageResource(R.drawable.ic_visibility_off)
                etPin.transformationMethod = HideReturnsTransformationMethod.getInstance()
                etPin.setSelection(etPin.text.length)
            } else {
                tvHideShow.text = "SHOW"
                ivEye.setImageResource(R.drawable.ic_visibility)
                etPin.transformationMethod = PasswordTransformationMethod()
                etPin.setSelection(etPin.text.length)
            }
        }
    }

    /**
     * Hides any open keyboard for the field's window, then toggles the soft input with
     * SHOW_IMPLICIT and focuses the field, so typing lands in the PIN box.
     */
    fun showKeyboard(editText: EditText) {
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        editText.requestFocus()
    }

    /**
     * Maps the screen's densityDpi to its bucket name, or to the bare number for the listed
     * in-between densities. For example, 320 gives "xhdpi" and 300 gives "Unknown code 300". The
     * only use shown is the log line in getData.
     */
    fun determineScreenDensityCode(): String {
        return when (resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> "ldpi"
            DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            DisplayMetrics.DENSITY_HIGH -> "hdpi"
            DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            DisplayMetrics.DENSITY_XXXHIGH -> "xxxhdpi"
            280 -> "280"
            360 -> "360"
            400 -> "400"
            420 -> "420"
            440 -> "440"
            560 -> "560"
            else -> "Unknown code " + resources.displayMetrics.densityDpi
        }
    }

    private fun getData() {
        val displayMetrics = resources.displayMetrics
        // Width in density-independent pixels, computed as pixels divided by the scale factor:
        // 1080 px at density 2.625 gives about 411.4. It is logged only.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        Log.e(TAG, "getData: $dpWidth       " + determineScreenDensityCode())

        // These three values decide in getUserData whether a saved session exists; the token is
        // not checked here.
        strUserId = sharedPreferences.getString("USER_ID", null)
        strCountry = sharedPreferences.getString("COUNTRY_CODE", null)
        strMobile = sharedPreferences.getString("MOBILE_NO", null)

        checkPermissions()
    }

    /**
     * checkSelfPermission returns 0 when granted and -1 when denied, so the sum is 0 only when all
     * six are granted. Two denials give -2, which is not 0 and triggers a request. When all are
     * granted, startApp runs at once.
     */
    private fun checkPermissions() {
        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.CAMERA
            )
            + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CONTACTS
            )
            + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            + ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Whether or not a rationale is due for any permission, the same six permissions are
            // requested with the same code. The answer arrives in onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.READ_CONTACTS
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    MY_PERMISSIONS_REQUEST
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    MY_PERMISSIONS_REQUEST
                )
            }
        } else {
            startApp()
        }
    }

    /**
     * Startup continues with startApp whatever the user granted or denied, and also when the
     * result array is empty, as it is after an interrupted request. Permission results with other
     * request codes are ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        per: Array<out String>,
        PResult: IntArray
    ) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            if (PResult.isNotEmpty()) {
                startApp()
            } else {
                startApp()
            }
        }
    }

    /**
     * First network gate. When offline, the splash and lock layouts are hidden and the
     * no-connection layout with the retry button is shown.
     */
    private fun startApp() {
        if (Utils().verifyAvailableNetwork(applicationContext)) {
            getUserData()
        } else {
            Toast.makeText(
                applicationContext, getString(R.string.no_internet),
                Toast.LENGTH_SHORT
            ).show()
            layoutSplash.visibility = View.GONE
            layoutLock.visibility = View.GONE
            layoutNoConnection.visibility = View.VISIBLE
        }
    }

    /**
     * Non-cancellable dialog. UPDATE opens the store app through a market: link and falls back to
     * the store web page when no activity can handle that link. A mandatory version gets no CANCEL
     * button, so the user cannot go past the dialog. CANCEL continues login through saveProfile
     * with the fetched user.
     */
    private fun showUpdateDialog(appVersionIsMandatory: Boolean, user: LoginUser) {
        val alert = AlertDialog.Builder(this)
        alert.setTitle("New Version Released")
        alert.setMessage("Click on UPDATE to upgrade app and if not installed, please uninstall and install it again.")
        alert.setCancelable(false)
        alert.setPositiveButton(
            "UPDATE"
        ) { dialog, _ ->
            dialog.dismiss()
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.solvotor.extam.app")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.solvotor.extam.app")
                    )
                )
            }

        }
        if (!appVersionIsMandatory) {
            alert.setNegativeButton(
                "CANCEL"
            ) { dialog, _ ->
                dialog.dismiss()
                saveProfile(user)
            }
        }
        alert.create()
        alert.show()
    }

    /**
     * With no complete stored session, it waits two seconds on the splash and then opens
     * LoginActivity if "APP_DEVICE_ID" was ever saved, or GetStartedActivity otherwise. With a
     * session, it checks the network again before fetching the profile.
     */
    private fun getUserData() {
        if (strUserId == null || strCountry == null || strMobile == null) {
            Handler().postDelayed({
                startActivity(Intent(this@SplashActivity, if (sharedPreferences.contains("APP_DEVICE_ID")) LoginActivity::class.java else GetStartedActivity::class.java))
            }, 2000)
        } else {
            if (Utils().verifyAvailableNetwork(applicationContext)) {
                Log.e(TAG, "onResponse: 1")
                getProfileData()
            } else {
                Log.e(TAG, "onResponse: 2")
                layoutSplash.visibility = View.GONE
                layoutNoConnection.visibility = View.VISIBLE
            }
        }
    }

    private fun getProfileData() {
        // Both values are turned into strings with toString, so a missing entry is sent as the
        // text "null" rather than as null.
        val response = RetrofitClient.retrofitClient().api.getLoginUser(
            sharedPreferences.getString("USER_ID", null).toString(),
            sharedPreferences.getString("TOKEN", null).toString()
        )

        response.enqueue(object : Callback<LoginUser> {
            override fun onResponse(call: Call<LoginUser>, response: Response<LoginUser>) {
                // Outcomes: 200 with isSuccess continues to the version check. 200 without
                // isSuccess wipes every saved preference, committing synchronously before
                // LoginActivity starts. 404 goes to login and keeps preferences. Any other code,
                // like a transport failure, shows the no-connection layout.
                if (response.code() == 200) {
                    Log.e(TAG, "onResponse: $response")
                    val user = response.body()!!
                    if (user.isSuccess) {
                        // appVersion arrives as a string and must parse as an integer. For
                        // example, a server "12" against an installed 11 shows the update dialog,
                        // while "11" goes straight to saveProfile.
                        if (user.loginUserData!!.appVersion!!.toInt() > versionCode) {
                            showUpdateDialog(user.loginUserData!!.appVersionIsMandatory!!, user)
                        } else {
                            saveProfile(user)
                        }
                    } else {
                        sharedPreferences.edit().clear().commit()
                        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    }
                } else if (response.code() == 404) {
                    startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                } else {
                    layoutSplash.visibility = View.GONE
                    layoutNoConnection.visibility = View.VISIBLE
                }
            }

            // Called when there is no HTTP response at all. The user can only retry through
            // btnTryAgain.
            override fun onFailure(call: Call<LoginUser>, t: Throwable) {
                layoutSplash.visibility = View.GONE
                layoutNoConnection.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Makes the fetched user the current loginUser and writes the identity fields back, so later
     * launches pass the session check in getUserData. loginUserData must be non-null.
     */
    private fun saveProfile(loginData: LoginUser) {
        loginUser = loginData
        val editor = sharedPreferences.edit()
        editor.putString("USER_ID", loginData.loginUserData!!.userId.toString())
        editor.putString("COUNTRY_CODE", loginData.loginUserData!!.countryCode)
        editor.putString("MOBILE_NO", loginData.loginUserData!!.mobileNo)
        editor.putString("TOKEN", loginData.loginUserData!!.token)

        editor.putString("NAME", loginData.loginUserData!!.name)
        editor.putString("EMAIL", loginData.loginUserData!!.email)
        editor.putString("GENDER", loginData.loginUserData!!.gender)
        editor.putString("DEFAULT_PICTURE", loginData.loginUserData!!.defaultPicture)
        editor.putString("DEFAULT_PICTURE_URL", loginData.loginUserData!!.defaultPictureUrl)
        editor.putString("STATUS", loginData.loginUserData!!.status.toString())
        // toString turns a null PIN into the text "null". This is the value that onCreate's lock
        // check compares against.
        editor.putString("APP_LOCK_PIN", loginData.loginUserData!!.appLockPin.toString())

        // "COUNT" is "1" only when name, email and gender are all present. Any missing one stores
        // "0".
        if (loginData.loginUserData!!.name != null && loginData.loginUserData!!.email != null && loginData.loginUserData!!.gender != null) {
            editor.putString("COUNT", "1")
        } else {
            editor.putString("COUNT", "0")
        }
        // apply writes in the background, so the navigation in goTo does not wait for the disk
        // write.
        editor.apply()

        goTo(loginData)
    }

    /**
     * Mutates the given user, which is also the loginUser field, so the account switch from a
     * notification also reaches the PIN path. When no PIN is set it routes by account list: none
     * opens NewUserActivity, and one or more open MainActivity. A PIN of any non-empty value shows
     * the lock instead.
     */
    private fun goTo(loginUser: LoginUser) {
        if (notAccountId != null) {
            loginUser.loginUserData!!.currentAccountId = notAccountId!!.toInt()
        }

        Log.e(TAG, "goTo: pin set = ${!loginUser.loginUserData!!.appLockPin.isNullOrEmpty()}")
        if (loginUser.loginUserData!!.appLockPin.isNullOrEmpty()) {
            if (loginUser.loginUserData!!.accountDataList!!.isNotEmpty()) {
                if (loginUser.loginUserData!!.accountDataList!!.size == 1) {
                    Log.e(TAG, loginUser.loginUserData!!.accountDataList!![0].subscriptionPlanId.toString())
                    // A single account with subscriptionPlanId 0 also passes its account id to
                    // MainActivity. Every other case with accounts passes only the user.
                    if (loginUser.loginUserData!!.accountDataList!![0].subscriptionPlanId == 0) {
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("loginUser", loginUser)
                        intent.putExtra(
                            "AccountId",
                            loginUser.loginUserData!!.accountDataList!![0].accountId
                        )
                        startActivity(intent)
                        finish()
                    } else {
                        val intent = Intent(this, MainActivity::class.java)
                        intent.putExtra("loginUser", loginUser)
                        startActivity(intent)
                        finish()
                    }
                } else {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra("loginUser", loginUser)
                    startActivity(intent)
                    finish()
                }
            } else {
                val intent = Intent(this, NewUserActivity::class.java)
                intent.putExtra("loginUser", loginUser)
                startActivity(intent)
                finish()
            }
        } else {
            // Navigation stops here until the PIN watcher in onCreate accepts a correct
            // four-character PIN and starts MainActivity with the stored loginUser.
            layoutSplash.visibility = View.GONE
            layoutLock.visibility = View.VISIBLE
            showKeyboard(etPin)
        }
    }
}
