/*
 * Records one action taken on an expense, as Gson maps it from JSON, tying it to its expense by
 * ExpenseId and noting who acted, when and with what note.
 */
package com.solvotor.extam.data

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Fields are mutable and nullable with null defaults, so an absent key stays null and callers can
 * change values after parsing; ActionOn and ActionBy stay plain strings, unparsed here.
 */
@Parcelize
data class ExpenseActionsList(
  @SerializedName("ExpenseActionId"   )
  var expenseActionId : String? = null,
  @SerializedName("ExpenseId"         )
  var expenseId       : String? = null,
  @SerializedName("ActionType"        )
  var actionType      : String? = null,
  @SerializedName("ActionOn"          )
  var actionOn        : String? = null,
  @SerializedName("ActionBy"          )
  var actionBy        : String? = null,
  @SerializedName("ActionNote"        )
  var actionNote      : String? = null,
  @SerializedName("ActionByUser"      )
  var actionByUser    : String? = null
): Parcelable
