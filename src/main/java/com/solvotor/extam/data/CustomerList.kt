/*
 * Uses the same envelope keys as CustomerData, but the Data array is read into an ArrayList of
 * CustomerDataList entries.
 */
package com.solvotor.extam.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize
import java.util.ArrayList

/**
 * Only isSuccess and the three texts have defaults, so code that builds this class must pass the
 * list itself.
 */
@Parcelize
data class CustomerList (
    @SerializedName("IsSuccess")
    val isSuccess: Boolean = false,

    @SerializedName("Data")
    val customerDataArrayList: ArrayList<CustomerDataList>,
    @SerializedName("Message")
    val message: String? = null,

    @SerializedName("ErrorMessage")
    val errorMessage: String? = null,

    @SerializedName("Exception")
    val exception: String? = null
):Parcelable
