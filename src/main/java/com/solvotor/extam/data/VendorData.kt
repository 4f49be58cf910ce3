/*
 * Holds a response envelope whose Data key carries a single VendorDataList, plus a success flag
 * and messages.
 */
package com.solvotor.extam.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, and SerializedName on the fields maps the capitalized
 * JSON keys that Gson reads.
 */
@Parcelize
data class VendorData(
    @field:SerializedName("IsSuccess")
    val isSuccess: Boolean = false,
    @field:SerializedName("Data")
    val vendorData: VendorDataList? = null,
    @field:SerializedName("Message")
    val message: String? = null,
    @field:SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @field:SerializedName("Exception")
    val exception: String? = null

) : Parcelable
