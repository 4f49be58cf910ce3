/*
 * Groundwork shared by the Robolectric tests of the app: Host shapes the emulated device the way
 * the app expects it, and AppTest points the app's request service at a StubBackend on loopback,
 * started once. Each test runs pointAtStandIn first. It then usually signs a user in through post,
 * which writes straight to the backend over HttpURLConnection, and copies the session into the
 * USER_DATA preferences. Replies arrive on other threads, so waitUntil drives the main looper in a
 * polling loop. next uses that loop to catch the activity another activity launched and build it
 * from the same intent. mainWith chains these steps to reach MainActivity through SplashActivity.
 */
package com.solvotor.extam

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.solvotor.extam.request.VolleyRequestService
import com.solvotor.extam.stub.StubBackend
import org.json.JSONObject
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The phone as the app expects it, set up by the tests and the start alike. */
object Host {
    /** The permissions SplashActivity asks for, which the user grants. */
    private val asked = arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS,
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Runs before every test. The permissions are granted up front, so SplashActivity finds them
     * already held. The ANDROID_ID is written only when the secure setting has none, so an
     * existing value is kept.
     */
    fun prepare(app: android.app.Application) {
        // the VM's name as on a phone, so that Retrofit delivers its replies on the main thread as there
        System.setProperty("java.vm.name", "Dalvik")
        shadowOf(app).grantPermissions(*asked)
        // every phone has an ANDROID_ID (GetStartedActivity registers the device under it)
        if (Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) == null)
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    }
}

/** What the tests share: the stand-in backend on loopback, the looper, the screens the app starts. */
abstract class AppTest {

    /**
     * Companion members live as long as the JVM, so one backend and its data serve every test.
     * Tests stay apart by signing in with fresh numbers, not by resetting the backend.
     */
    companion object {
        val backend = StubBackend()
        val baseUrl: String by lazy { backend.start() }
        /**
         * Seeded from the clock so that runs differ. A nanoTime ending in 12345678 gives
         * 9012345678, and newNumber pre-increments it, so the first number used is 9012345679. The
         * remainder is below 10^8, so the result stays ten digits.
         */
        private var phone = 9000000000L + (System.nanoTime() % 100000000L)
    }

    /**
     * Read on every access, because Robolectric gives each test its own Application.
     */
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    /**
     * The file the app keeps its session in; signedIn writes the keys the app reads.
     */
    val prefs get() = app.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)

    @Before
    fun pointAtStandIn() {
        // Reading baseUrl here also starts the backend on the very first test, before any screen
        // can send a request.
        VolleyRequestService.BASE_URL = baseUrl
        Host.prepare(app)
        // each test is a fresh app process: its own background tasks, not those a library of the last test left running
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newCachedThreadPool())
        // FileProvider keeps the first test's folders in a static cache; each test has its own
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A new mobile number for each sign-in, so that tests do not share users. */
    fun newNumber(): String = (++phone).toString()

    /** Runs the main looper until the condition holds (network replies come on other threads). */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        // At most 1000 rounds of idling plus a 10 ms sleep, so the wait lasts at least ten seconds
        // before it fails.
        repeat(1000) {
            // Idling first runs the callbacks that background threads have posted, so the
            // condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The screen the activity started next, built from its intent as Android would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        lateinit var intent: Intent
        waitUntil("${cls.simpleName} to start") {
            // nextStartedActivity removes the intent it returns, so it is captured on the one poll
            // where it is non-null. The lateinit is always set once the wait returns normally.
            shadowOf(from).nextStartedActivity?.also { intent = it } != null
        }
        // Fails here if some other screen was started, rather than building an activity of the
        // wrong class from that intent.
        org.junit.Assert.assertEquals(cls.name, intent.component!!.className)
        // setup takes the activity through create, start, resume and visible, so it is on screen
        // when returned.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Null when no toast has been shown in this test.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Calls the backend directly, as another device of the user would. */
    fun post(path: String, body: JSONObject): JSONObject {
        // A blocking call on the test thread, apart from the app's own request code. For an error
        // status, inputStream throws and the test fails.
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Signs a number in at the backend and stores the session as the app does; returns the user's data. */
    fun signedIn(number: String = newNumber()): JSONObject {
        // The mobile login reply's Data supplies the UserId and Token that the session below is
        // built from.
        val data = post("users/AppLoginWithMobileNo", JSONObject().put("CountryCode", "+91").put("MobileNo", number)
            .put("AuthenticationToken", "t").put("AuthenticationUsing", "Firebase")).getJSONObject("Data")
        // a user who has given a name, an email and a gender (without them the main screen asks for them first)
        post("Users/AddUpdateUser", JSONObject().put("UserId", data.getString("UserId")).put("Name", "User $number")
            .put("Email", "u$number@example.com").put("Gender", "Male"))
        // commit writes synchronously, so the session is in place before the app's screens read
        // it.
        prefs.edit().putString("USER_ID", data.getString("UserId")).putString("COUNTRY_CODE", "+91")
            .putString("MOBILE_NO", number).putString("TOKEN", data.getString("Token")).putString("NAME", "User $number")
            .putString("EMAIL", "u$number@example.com").putString("GENDER", "Male").commit()
        return data
    }

    /** Signs in with the given companies and starts the app into the main screen, as the launcher does. */
    fun mainWith(vararg companies: String): com.solvotor.extam.ui.MainActivity {
        val user = signedIn()
        // Companies are created at the backend before any screen starts, so the splash and main
        // screens load them on their first fetch.
        companies.forEach {
            post("accounts/CreateAccountFromApp", org.json.JSONObject().put("UserId", user.getString("UserId")).put("AccountName", it))
        }
        // Built from the package's launch intent, as the launcher would start the app.
        val splash = org.robolectric.Robolectric.buildActivity(com.solvotor.extam.ui.SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        return next(splash, com.solvotor.extam.ui.MainActivity::class.java)
    }
}
