/*
 * Forwards every post and get call unchanged to the VolleyInterface it wraps, so callers work with
 * this controller while the wrapped implementation does the network work.
 */
package com.solvotor.extam.request

import android.content.Context
import org.json.JSONObject

class VolleyController(private val volInterface: VolleyInterface) : VolleyInterface {

    override fun post(
        path: String,
        context: Context,
        params: JSONObject,
        completionHandler: (JSONObject?) -> Unit
    ) {
        volInterface.post(path, context, params, completionHandler)
    }

    override fun get(path: String, context: Context, completionHandler: (JSONObject?) -> Unit) {
        volInterface.get(path, context, completionHandler)
    }
}
