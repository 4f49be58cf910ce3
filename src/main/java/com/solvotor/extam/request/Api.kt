package com.solvotor.extam.request

import com.solvotor.extam.data.LoginUser
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit calls of the app.
 */
interface Api {
    /** The signed-in user with the accounts, fetched again at every start. */
    @GET("users/GetLoginUser")
    fun getLoginUser(@Query("userId") userId: String, @Query("token") token: String): Call<LoginUser>
}
