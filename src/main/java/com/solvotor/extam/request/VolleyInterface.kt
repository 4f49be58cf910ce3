/*
 * Declares the backend calls the screens make by relative path, as POST with a JSON body or as
 * GET, each answered through a callback.
 */
package com.solvotor.extam.request

import android.content.Context
import org.json.JSONObject

/**
 * A backend call by its path relative to the base URL; the handler gets the reply, or null on failure.
 */
interface VolleyInterface {
    fun post(path: String, context: Context, params: JSONObject, completionHandler: (JSONObject?) -> Unit)

    fun get(path: String, context: Context, completionHandler: (JSONObject?) -> Unit)
}
