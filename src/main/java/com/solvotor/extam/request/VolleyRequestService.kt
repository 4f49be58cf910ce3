/*
 * Sends requests to BASE_URL plus a relative path through the app-wide VolleySingleton queue, and
 * reports each outcome through the caller's completion handler: a JSONObject on success, or null
 * when Volley reports an error. POST sends a JSONObject body, while GET fetches text and parses it
 * into a JSONObject itself. Both methods set a 20-second timeout with no retries. Both write
 * failures through Utils().addLog, but only while WRITE_EXTERNAL_STORAGE is granted; each entry
 * holds a timestamp, the full URL and the method, and POST entries also hold the parameters.
 */
package com.solvotor.extam.request

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.solvotor.expensemanager.util.VolleySingleton
import com.solvotor.extam.utils.Utils
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject

class VolleyRequestService: VolleyInterface {

    val TAG = "VolleyRequestService"

    companion object {
        /** The backend's base URL, which every request of the app reads. */
        @JvmStatic
        var BASE_URL = "https://api.ledger.example/api/"
    }

    override fun post(
        path: String,
        context: Context,
        parameter: JSONObject,
        completionHandler: (JSONObject?) -> Unit
    ) {
        // JsonObjectRequest sends the parameter object as the request body and parses the response
        // into a JSONObject before the success listener runs.
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            "${BASE_URL}${path}",
            parameter,
            { response ->
                try {
                    // The response is already parsed here, so the catch only sees exceptions
                    // thrown inside the handler; those are logged and the handler is not called
                    // again.
                    completionHandler(response)
                } catch (e: Exception) {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // The pattern gives weekday, day, month abbreviation, year and 24-hour
                        // time in the device's default locale.
                        val createDate =
                            SimpleDateFormat("EEE, d MMM yyyy, HH:mm").format(Calendar.getInstance().time)
                        Utils().addLog(
                            "$createDate --> ${BASE_URL}${path}" +
                                    "\nPOST" +
                                    "\nPARAMETER : $parameter" +
                                    " \nException : $e"
                        )
                    }
                }
            },
            { error ->
                completionHandler(null)
                // Null is delivered before logging, so callers get the same null for timeouts,
                // HTTP errors and connection failures.
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val createDate =
                        SimpleDateFormat("EEE, d MMM yyyy, HH:mm").format(Calendar.getInstance().time)
                    Utils().addLog(
                        "$createDate --> ${BASE_URL}${path}" +
                                "\nPOST" +
                                "\n + PARAMETER : $parameter" +
                                " \nError : ${error}"
                    )
                }
            }
        )

        // With a 20000 ms timeout and 0 retries each request is tried once, so the backoff
        // multiplier has no effect.
        jsonObjectRequest.retryPolicy =
            DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        VolleySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest)
    }

    override fun get(path: String, context: Context, completionHandler: (JSONObject?) -> Unit) {
        // The body is taken as a plain string and converted below, unlike the POST path.
        val stringRequest = StringRequest(
            Request.Method.GET,
            "${BASE_URL}${path}",
            { response ->
                try {
                    // A body that isn't a JSON object makes this constructor throw; the catch only
                    // logs, so the handler is not called in that case.
                    completionHandler(JSONObject(response))
                } catch (e: Exception) {
                    if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        val createDate =
                            SimpleDateFormat("EEE, d MMM yyyy, HH:mm").format(Calendar.getInstance().time)
                        // GET entries have no parameter section because no body is sent.
                        Utils().addLog(
                            "$createDate --> ${BASE_URL}${path}" +
                                    "\nGET" +
                                    "\nException : $e"
                        )
                    }
                }
            },
            { error ->
                completionHandler(null)
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    val createDate =
                        SimpleDateFormat("EEE, d MMM yyyy, HH:mm").format(Calendar.getInstance().time)
                    Utils().addLog(
                        "$createDate --> ${BASE_URL}${path}" +
                                "\nGET" +
                                "\nError : ${error}"
                    )
                }
            }
        )

        stringRequest.retryPolicy =
            DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Uses the same shared queue as POST, which is obtained from the given context.
        VolleySingleton.getInstance(context)
            .addToRequestQueue(stringRequest)
    }
}
