/*
 * Wraps a single expense result in a success, message, error and exception envelope that Gson
 * decodes and that can be passed between components as a Parcelable.
 */
package com.solvotor.extam.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Unlike the employee envelope, Data holds one ExpenseDataList object rather than a list, is
 * read-only, and may be null.
 */
@Parcelize
data class ExpenseData(
  @SerializedName("IsSuccess" ) val isSuccess : Boolean = false,
  @SerializedName("Data"      ) val expenseData      : ExpenseDataList? = null,
  @SerializedName("Message"   ) val message   : String? = null,
  @SerializedName("ErrorMessage" ) val errorMessage : String? = null,
  @SerializedName("Exception" ) val exception : String? = null
): Parcelable
