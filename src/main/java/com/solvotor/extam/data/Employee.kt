/*
 * Holds an employee response with the same JSON keys, carrying one EmployeeDataList as Data.
 */
package com.solvotor.extam.data

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Every field is var, so it can be reassigned after parsing; equals and hashCode then change with
 * it.
 */
@Parcelize
data class Employee(
    @SerializedName("IsSuccess")
    var isSuccess: Boolean = false,

    @SerializedName("Data")
    var employeeDataList: EmployeeDataList,
    @SerializedName("Message")
    var message: String? = null,

    @SerializedName("ErrorMessage")
    var errorMessage: String? = null,

    @SerializedName("Exception")
    var exception: String? = null
):Parcelable
