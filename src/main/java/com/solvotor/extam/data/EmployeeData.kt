/*
 * Holds a decoded response envelope whose success flag, employee list and message fields Gson
 * fills from the JSON keys named in the annotations.
 */
package com.solvotor.extam.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code, so an instance can travel in an Intent or Bundle; the
 * list has no default, so code that builds one must supply it.
 */
@Parcelize
data class EmployeeData(
    @SerializedName("IsSuccess")
    var isSuccess : Boolean = false ,
    @SerializedName("Data")
    var employeeDataList : ArrayList<EmployeeDataList>,
    @SerializedName("Message")
    var message  : String? = null,
    @SerializedName("ErrorMessage")
    var errorMessage  : String? = null,
    @SerializedName("Exception")
    var exception  : String? = null
) : Parcelable
