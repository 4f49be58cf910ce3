/*
 * Runs a foreground service that keeps an ongoing notification, connects a Google Play services
 * client to the fused location provider and buffers each location fix it receives. Every fix
 * updates the latest latitude and longitude fields and is added to both the list and the JSON
 * array held in the companion object, so the buffered points outlive any single service instance
 * in the process. When the JSON array length reaches a multiple of ten, a chain of checks on
 * network, stored preferences, MainActivity's account id and GPS decides whether the whole array
 * is posted to the server. A successful response replaces the array with an empty one.
 * onStartCommand must run before any callback, because it sets up sharedPreferences,
 * locationManager and the API client that the later steps read.
 */
package com.solvotor.extam.utils

import com.solvotor.extam.request.VolleyRequestService
import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.R
import com.solvotor.extam.data.AttendanceLocation
import com.solvotor.extam.ui.MainActivity
import com.solvotor.extam.ui.SplashActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import org.json.JSONArray
import org.json.JSONObject

class ForegroundLocationService : Service(),
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

    private val TAG = ForegroundLocationService::class.java.simpleName

    /**
     * Used both to create the channel and to build the notification; on Android O and later a
     * notification only shows if its channel id matches an existing channel.
     */
    private val CHANNEL_ID = "EXTAM"

    /**
     * Assigned in onStartCommand; makeServerRequest and the request builders read it, so reaching
     * them before onStartCommand throws UninitializedPropertyAccessException.
     */
    private lateinit var sharedPreferences: SharedPreferences
    private var locationManager: LocationManager? = null
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mLocationRequest: LocationRequest? = null
    private var mLocation: Location? = null
    /**
     * Kept as strings and start at "0" until the first fix; onConnected and onLocationChanged both
     * overwrite them.
     */
    private var latitude = "0"
    private var longitude = "0"

    companion object {
        /**
         * Set to true only when GPS was enabled at start and the client began connecting;
         * onDestroy sets it back to false.
         */
        var isServiceStarted: Boolean = false
        var userLocation = ArrayList<AttendanceLocation>()
        /**
         * Upload buffer: each entry holds LocationOn, Latitude and Longitude, and a successful
         * insertAttendance response replaces it with an empty array.
         */
        var userLocationJsonArray = JSONArray()

        /**
         * The message travels as "inputExtra" and becomes the notification text;
         * startForegroundService requires the service to call startForeground soon after, which
         * onStartCommand does.
         */
        fun startService(context: Context, message: String) {
            val startIntent = Intent(
                context,
                ForegroundLocationService::class.java
            )
            startIntent.putExtra(
                "inputExtra",
                message
            )
            ContextCompat.startForegroundService(context, startIntent)
        }

        /**
         * Stopping the service triggers onDestroy, which removes the location updates and
         * disconnects the client.
         */
        fun stopService(context: Context) {
            val stopIntent = Intent(
                context,
                ForegroundLocationService::class.java
            )
            context.stopService(stopIntent)
        }
    }

    /**
     * The channel is created before the notification is built, and startForeground runs before any
     * location work begins.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val input = intent?.getStringExtra("inputExtra")
        createNotificationChannel()
        val notificationIntent = Intent(this, SplashActivity::class.java)

        var pendingIntent: PendingIntent? = null
        // From Android S on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // used there; older versions use one-shot plus update-current.
        pendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getActivity(
                this, 0, notificationIntent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .addAction(R.mipmap.ic_launcher, "Launch App", pendingIntent)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(input)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()
        // Id 1 names the ongoing notification; a later start command rebuilds it under the same
        // id.
        startForeground(1, notification)
        sharedPreferences = this.getSharedPreferences("USER_DATA", Context.MODE_PRIVATE)
        // The client is built once per instance, so repeated start commands reuse it instead of
        // stacking new connections.
        if (mGoogleApiClient == null) mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .build()
        // When GPS is off the client is not connected, so no fixes arrive, although the
        // notification stays up.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mGoogleApiClient!!.connect()
            isServiceStarted = true
        }

        // If the system kills the service it is not recreated until startService is called again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Updates can only be removed through a connected client, so the removal is guarded while
        // disconnect runs in every case.
        mGoogleApiClient?.let {
            if (it.isConnected) {
                LocationServices.FusedLocationApi.removeLocationUpdates(it, this)
            }
            it.disconnect()
        }
        super.onDestroy()
        isServiceStarted = false
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    //This code creates the channel in Android, and how the notification should look.
    private fun createNotificationChannel() {
        // Notification channels exist from API 26; on earlier versions the builder's priority
        // setting is used instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground ServiceChannel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager!!.createNotificationChannel(serviceChannel)
        }
    }

    /**
     * If neither the fine nor the coarse permission is granted, it returns with no updates
     * requested and the service stays idle.
     */
    override fun onConnected(connectionHint: Bundle?) {
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Returns null when the provider has no cached fix.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        startLocationUpdates()

        if (mLocation == null) {
            startLocationUpdates()
        }
        // A cached fix only seeds latitude and longitude; it is not added to the buffer, since
        // only onLocationChanged does that.
        if (mLocation != null) {
            latitude = mLocation!!.latitude.toString()
            longitude = mLocation!!.longitude.toString()
            Log.d("request", "--->>>>    $latitude, $longitude")
        }
    }

    private fun startLocationUpdates() {
        // Intervals are in milliseconds: 1000 * 0 gives 0 ms wanted, and 1000 * 30 gives 30000 ms,
        // so fixes arrive at most about every 30 seconds.
        mLocationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(1000 * 0.toLong())
            .setFastestInterval(1000 * 30.toLong())
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Runs after the connect call, when the client has already been built in onStartCommand.
        if (mGoogleApiClient != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient,
                mLocationRequest,
                this
            )
        }
    }

    override fun onConnectionSuspended(i: Int) {
        Log.i("TAG", "Connection Suspended")
        // Reconnects straight away; the fused provider needs a connected client to keep delivering
        // fixes.
        mGoogleApiClient!!.connect()
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.i("TAG", "Connection failed. Error: " + connectionResult.errorCode)
    }

    /**
     * Each fix is stored twice: as an AttendanceLocation in userLocation and as a JSON object in
     * the upload buffer, both stamped with the current time from Utils.
     */
    override fun onLocationChanged(location: Location) {
        mLocation = location
        latitude = mLocation!!.latitude.toString()
        longitude = mLocation!!.longitude.toString()
        Log.d("request1", "--->>>>    ${location.latitude}, ${location.longitude}")
        userLocation.add(
            AttendanceLocation(
                null,
                null,
                null,
                null,
                Utils().getCurrentDateTime(),
                latitude,
                longitude,
                null,
                null,
                null,
                null,
                null
            )
        )
        val locationObject = JSONObject()
        locationObject.put("LocationOn", Utils().getCurrentDateTime())
        locationObject.put("Latitude", latitude)
        locationObject.put("Longitude", longitude)
        userLocationJsonArray.put(locationObject)
        // Upload the collected points in batches of ten
        if (userLocationJsonArray.length() % 10 == 0) {
            // The tenth point triggers a send; if a check fails or the request errors, the array
            // is not reset, so the next try comes at twenty points and sends all twenty.
            makeServerRequest()
        }
    }

    /**
     * Sends only when all of these hold: a connected network, the LOCATION preference equal to
     * "ON", a stored ATTENDANCE_ID other than "0", MainActivity.attendanceAccountId other than
     * "0", and GPS enabled; otherwise the buffer keeps growing.
     */
    private fun makeServerRequest() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nInfo = connectivityManager.activeNetworkInfo
        if (nInfo != null && nInfo.isConnected) {
            Log.d("INT", "--->>>>  INTERNET")
            if (sharedPreferences.getString("LOCATION", null) != null) {
                if (sharedPreferences.getString("LOCATION", null) == "ON") {
                    if (sharedPreferences.getString("ATTENDANCE_ID", "0") != "0") {
                        if (MainActivity.attendanceAccountId != "0") {
                            if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                insertAttendance()
                            }
                        }
                    }
                }
            }
        } else {
            Log.d("INT", "--->>>>  NO INTERNET*************")
        }

    }

    /**
     * The body takes the attendance and user ids from preferences and the account and project ids
     * from MainActivity, and carries the whole buffered array.
     */
    private fun insertAttendance() {
        val request = JSONObject()
        request.put("AttendanceId", sharedPreferences.getString("ATTENDANCE_ID", "0"))
        request.put("AccountId", MainActivity.attendanceAccountId)
        request.put("ProjectId", MainActivity.attendanceProjectId)
        request.put("UserId", sharedPreferences.getString("USER_ID", "0"))
        request.put("AttendanceLocations", userLocationJsonArray)
        val jsonObjReq = object: JsonObjectRequest(Request.Method.POST,
            "${VolleyRequestService.BASE_URL}Attendances/InsertAttendanceLocations", request,
            { response ->
                val responseData = response.toString()
                val json = JSONObject(responseData)
                // The buffer is cleared only in the success listener; the empty error listener
                // leaves it intact, so those points are sent again with the next batch.
                userLocationJsonArray = JSONArray()
            }, {
            }) {
        }
        // An 8000 ms timeout with 0 retries gives a single attempt per batch.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(8000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        // Queued on the shared Volley queue, which delivers the listeners on the main thread.
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjReq)
    }

    /**
     * Checks the same conditions as makeServerRequest, testing GPS before the account id, but
     * posts a single point instead of the buffer.
     */
    private fun sendData() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val nInfo = connectivityManager.activeNetworkInfo
        if (nInfo != null && nInfo.isConnected) {
            Log.d("INT", "--->>>>  INTERNET")
            if (sharedPreferences.getString("LOCATION", null) != null) {
                if (sharedPreferences.getString("LOCATION", null) == "ON") {
                    if (sharedPreferences.getString("ATTENDANCE_ID", "0") != "0") {
                        if (locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            if (MainActivity.attendanceAccountId != "0") {
                                attendanceOnServer()
                            }
                        }
                    }
                }
            }
        } else {
            Log.d("INT", "--->>>>  NO INTERNET*************")
        }
    }

    /**
     * Sends only the latest latitude and longitude with a fresh timestamp, IsDeleted set to false
     * and SubmittedBy set to the stored user id.
     */
    private fun attendanceOnServer() {
        val request = JSONObject()
        request.put("AttendanceId", sharedPreferences.getString("ATTENDANCE_ID", "0"))
        request.put("AccountId", MainActivity.attendanceAccountId)
        request.put("ProjectId", MainActivity.attendanceProjectId)
        request.put("UserId", sharedPreferences.getString("USER_ID", "0"))
        request.put("LocationOn", Utils().getCurrentDateTime())
        request.put("Latitude", latitude)
        request.put("Longitude", longitude)
        request.put("IsDeleted", false)
        request.put("SubmittedBy", sharedPreferences.getString("USER_ID", "0"))
        val jsonObjReq = object: JsonObjectRequest(Request.Method.POST,
            "${VolleyRequestService.BASE_URL}Attendances/AddUpdateAttendanceLocation", request,
            { response ->
                val responseData = response.toString()
                val json = JSONObject(responseData)

            }, {
            }) {
        }
        // Same single-attempt policy: 8000 ms timeout and no retries.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(8000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        VolleySingleton.getInstance(applicationContext).addToRequestQueue(jsonObjReq)
    }
}
