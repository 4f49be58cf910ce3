/*
 * Provides one lazily created Retrofit setup, based on VolleyRequestService.BASE_URL with Gson
 * parsing, and exposes the Api interface through it.
 */
package com.solvotor.extam.utils

import com.solvotor.extam.request.Api
import com.solvotor.extam.request.VolleyRequestService
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient {

    private val retrofit: Retrofit = Retrofit.Builder().baseUrl(VolleyRequestService.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    companion object {
        private var retrofitClient: RetrofitClient? = null

        @Synchronized
        fun retrofitClient(): RetrofitClient {
            if (retrofitClient == null)
                retrofitClient = RetrofitClient()
            return retrofitClient!!
        }
    }

    /**
     * Each read calls retrofit.create, so a new Api proxy is built every time.
     */
    val api: Api get() = retrofit.create(Api::class.java)

}
