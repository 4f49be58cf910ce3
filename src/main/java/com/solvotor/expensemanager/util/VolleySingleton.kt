/*
 * Keeps one Volley RequestQueue bound to the application context. getInstance builds it on demand
 * under the companion's lock, and addToRequestQueue puts requests on that queue.
 */
package com.solvotor.expensemanager.util

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The app's one Volley request queue, made on first use for the running application.
 */
class VolleySingleton private constructor(private val appContext: Context) {

    private val requestQueue: RequestQueue = Volley.newRequestQueue(appContext)

    fun <T> addToRequestQueue(req: Request<T>) {
        requestQueue.add(req)
    }

    companion object {
        @Volatile
        private var instance: VolleySingleton? = null

        @Synchronized
        fun getInstance(context: Context): VolleySingleton {
            val app = context.applicationContext
            // The first call builds a new queue, and so does any call whose application context is
            // a different object from the stored one; otherwise the existing instance is returned.
            if (instance?.appContext !== app) instance = VolleySingleton(app)
            return instance!!
        }
    }
}
