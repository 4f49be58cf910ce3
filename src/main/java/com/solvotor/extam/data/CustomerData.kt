/*
 * Holds one customer response: a success flag, a CustomerDataList under the Data key, and optional
 * message, error and exception texts.
 */
package com.solvotor.extam.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcel code, so CustomerDataList must be Parcelable too.
 */
@Parcelize
data class CustomerData (
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,

    @SerializedName("Data")
    val customerData: CustomerDataList,
    @SerializedName("Message")
    val message: String? = null,

    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,

    @SerializedName("Exception")
    val exception: String? = null
):Parcelable
