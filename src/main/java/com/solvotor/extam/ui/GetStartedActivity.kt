/*
 * Runs a four-page onboarding pager whose last page swaps the Next button for a Get Started button
 * that opens LoginActivity. onCreate first queues a device-registration request, then wires the
 * pager, tabs and buttons. The tab listener and the click handler both set button visibility, so
 * the buttons stay correct whether the user swipes or taps Next. updateDevice posts device details
 * and, on a success reply, saves the server's device id under APP_DEVICE_ID in the USER_DATA
 * preferences.
 */
package com.solvotor.extam.ui

import com.solvotor.extam.request.VolleyRequestService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.adapter.GettingStartedAdapter
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_get_started.*
import org.json.JSONObject
import java.util.HashMap

class GetStartedActivity : AppCompatActivity(), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)
        // The request only goes onto the Volley queue here, so screen setup does not wait for it;
        // the reply is handled later in the listener.
        updateDevice()
        // The page count 4 must match the tab positions 0 to 3 handled below, where page 3 is the
        // only one that shows Get Started.
        val adapter = GettingStartedAdapter(supportFragmentManager, 4)
        viewPager.adapter = adapter
        // Linking the pager makes a swipe select the matching tab, which runs onTabSelected; true
        // keeps the tabs in step if the adapter's pages change.
        tabLayout.setupWithViewPager(viewPager, true)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            // Pages 0, 1 and 2 show only Next and page 3 shows only Get Started; INVISIBLE keeps
            // the hidden button's space in the layout.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        btnNext.visibility = View.VISIBLE
                        btnGetStarted.visibility = View.INVISIBLE
                    }
                    1 -> {
                        btnNext.visibility = View.VISIBLE
                        btnGetStarted.visibility = View.INVISIBLE
                    }
                    2 -> {
                        btnNext.visibility = View.VISIBLE
                        btnGetStarted.visibility = View.INVISIBLE
                    }
                    3 -> {
                        btnNext.visibility = View.INVISIBLE
                        btnGetStarted.visibility = View.VISIBLE
                    }
                }
            }
        })
        btnNext.setOnClickListener(this)
        btnGetStarted.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnNext -> {
                // Next moves forward one page from pages 0 to 2; no branch handles page 3, where
                // Next is hidden.
                when {
                    viewPager.currentItem == 0 -> {
                        btnNext.visibility = View.VISIBLE
                        btnGetStarted.visibility = View.INVISIBLE
                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                    }
                    viewPager.currentItem == 1 -> {
                        btnNext.visibility = View.VISIBLE
                        btnGetStarted.visibility = View.INVISIBLE
                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                    }
                    // Leaving page 2 lands on the last page, so the buttons switch here as well as
                    // in onTabSelected.
                    viewPager.currentItem == 2 -> {
                        btnNext.visibility = View.INVISIBLE
                        btnGetStarted.visibility = View.VISIBLE
                        viewPager.setCurrentItem(viewPager.currentItem + 1, true)
                    }
                }
            }
            R.id.btnGetStarted -> {
                // This activity is not finished, so Back from the login screen returns to the
                // onboarding pages.
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * AppDeviceId and UserId are sent as the string 0, and every value is text because the map is
     * typed String to String.
     */
    private fun updateDevice() {
        val jsonBody = HashMap<String, String>()
        jsonBody["AppDeviceId"] = "0"
        jsonBody["UserId"] = "0"
        // The Android secure-settings ID of this device.
        jsonBody["DeviceId"]= Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        jsonBody["DeviceOS"] = "Android"
        jsonBody["DeviceOSVersion"] = Build.VERSION.SDK
        jsonBody["DeviceModel"] = Build.MODEL
        jsonBody["DeviceManufacturer"] = Build.MANUFACTURER
        jsonBody["DeviceName"] = Build.MANUFACTURER + " - " + Build.MODEL
        // toString turns the returned value into text, so a null result would be sent as the text
        // null.
        jsonBody["IPAddress"] = Utils().getMobileIPAddress().toString()
        val requestBody = JSONObject(jsonBody)
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, "${VolleyRequestService.BASE_URL}AppDevices/AddUpdateAppDevice", requestBody,
            Response.Listener { response ->
                val resObj = JSONObject(response.toString())
                // Nothing is stored unless the reply has IsSuccess set to true; a reply without
                // the key, or with false, is ignored.
                if (resObj.has("IsSuccess")) {
                    if (resObj.getBoolean("IsSuccess")) {
                        // The id is read from Data.AppDeviceId; apply updates the in-memory
                        // preferences at once and writes to disk in the background.
                        val json = resObj.getJSONObject("Data")
                        val sharedPreferences: SharedPreferences = getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.putInt("APP_DEVICE_ID", json.getInt("AppDeviceId"))
                        editor.apply()
                    }
                }
            }, Response.ErrorListener {
            })
        // A 10000 ms timeout with 0 retries gives up after one attempt, and with the empty error
        // listener a failure leaves any stored id unchanged.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Queuing through the application context keeps the shared queue from holding a reference
        // to this activity.
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjectRequest)
    }
}
