/*
 * Holds the same response envelope as VendorData, but its Data key carries a list of
 * VendorDataList entries.
 */
package com.solvotor.extam.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import kotlinx.parcelize.Parcelize

/**
 * Only vendorDataArrayList has no default, so Kotlin callers must always pass a list.
 */
@Parcelize
data class VendorList(
    @field:SerializedName("IsSuccess")
    val isSuccess: Boolean = false,
    @field:SerializedName("Data")
    val vendorDataArrayList: ArrayList<VendorDataList>,
    @field:SerializedName("Message")
    val message: String? = null,
    @field:SerializedName("ErrorMessage")
    val errorMessage: String? = null,
    @field:SerializedName("Exception")
    val exception: String? = null
) : Parcelable
